package au.com.solriria.builder

import au.com.solriria.builder.app.BuildyApp.ConfigPath
import au.com.solriria.builder.buildables.Project
import com.typesafe.config.Config
import net.ceedubs.ficus.readers.ValueReader

/**
  * Aliases and utilities for dealing with relative config.
  */
object RelativeConfig {

  /**
    * The arguments passed to a relative reader.
    */
  type RelativeReaderContext = (String, ConfigPath, Config, Project)

  /**
    * Return a config reader for some relative configuration.
    * @param relativePath The path to which the configuration is relative.
    * @param project The root project.
    * @param f The function that turns a path, full path a config and a root project into a T.
    * @tparam A The type of the config being read.
    * @return A value reader for the specified type.
    */
  def relative[A](relativePath: ConfigPath, project: Project)(
      f: RelativeReaderContext => A
  ): ValueReader[A] =
    new ValueReader[A] {

      override def read(config: Config, path: String): A = {
        // Quotes are stripped so a quoted key such as "my.app" under relativePath "components"
        // gives the full path components.my.app.
        val fullPath: ConfigPath = s"${relativePath}.${path.replaceAll("\"", "")}"
        // The lookup keeps the original, possibly quoted, key. Typesafe Config throws if the key
        // is missing or is not an object.
        val subConfig: Config = config.getConfig(path)
        f(path, fullPath, subConfig, project)
      }
    }
}
