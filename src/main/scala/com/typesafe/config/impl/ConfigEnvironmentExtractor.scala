package com.typesafe.config.impl

import java.util

import com.typesafe.config.{Config, ConfigResolveOptions, ConfigResolver, ConfigValue}

/**
  * Finds the environment variables that a config references as substitutions.
  * @param config The parsed, still unresolved, config.
  */
class ConfigEnvironmentExtractor(config: Config) {

  /**
    * Resolves the config without the system environment; every substitution that the config
    * itself does not define is asked of the resolver, which records its name.
    * @return The names of the substitutions that would come from the environment.
    */
  def extractEnvironmentVariablesSubstitutions(): util.Set[String] = {
    val names = new util.LinkedHashSet[String]()
    val recorder = new ConfigResolver {
      override def lookup(path: String): ConfigValue = {
        names.add(path)
        null
      }

      override def withFallback(fallback: ConfigResolver): ConfigResolver = this
    }
    config.resolve(ConfigResolveOptions.noSystem().setAllowUnresolved(true).appendResolver(recorder))
    names
  }
}
