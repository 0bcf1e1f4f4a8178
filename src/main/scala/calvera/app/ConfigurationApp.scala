/*
 * Turns command-line arguments into a rendered HOCON configuration. execute parses the options
 * with scopt, checks the input file and loads it. It may add one fallback entry for each
 * environment substitution the file references, resolves substitutions, and can narrow the result
 * to one path. It returns either an error message or the config, which the object body prints
 * without comments or reports by throwing.
 */
package calvera.app

import java.io.File

import com.typesafe.config.impl.ConfigEnvironmentExtractor
import com.typesafe.config.{Config, ConfigFactory, ConfigRenderOptions}

import scala.collection.JavaConverters._
import scala.util.Try

object ConfigurationApp extends App {

  def execute(args: Array[String]): Either[String, Config] = {
    val parser = new scopt.OptionParser[CommandConfig]("calvera") {
      head("calvera", "0.1")

      opt[File]('i', "inputFile").required().valueName("< file>").action( (x, c) =>
        c.copy(in = x) ).text("inputFile is a required file property")

      opt[String]('p', "path").action( (x,c) =>
        c.copy(path = Some(x)) ).text("the path that identifies the subsection of the config to print")

      opt[String]('f', "forceSubPrefix").action( (x,c) =>
        c.copy(forceEnvSubstitutionPrefix = Some(x)) ).text("the prefix to place in front of all environment variables referenced in the config as a subtitution. If -f \"ENV:\" Optional Environment variables $?{MY_VARIABLE} will be given a value ENV:MY_VARIABLE in the rendered result.")
    }

    parser.parse(args, CommandConfig()) map { commandConfig: CommandConfig =>
      if (!commandConfig.in.exists) {
        Left(s"File [${commandConfig.in}] does not exist.")
      } else if (!commandConfig.in.isFile()) {
        Left(s"File [${commandConfig.in}] is not a file.")
      } else {
        val simpleConfig = ConfigFactory.parseFile(commandConfig.in)

        val additionalConfig: Config = commandConfig.forceEnvSubstitutionPrefix match {
          case None => ConfigFactory.empty
          // An empty prefix is treated like no prefix, so no forced entries are added.
          case Some("") => ConfigFactory.empty
          case Some(prefix) => {
            // Each referenced name maps to the prefix joined to that name; for example, prefix
            // "ENV:" and name HOME give the entry HOME = "ENV:HOME".
            val referencedEnvironment = new ConfigEnvironmentExtractor(simpleConfig).extractEnvironmentVariablesSubstitutions().asScala.map(name => name -> s"$prefix$name").toMap
            ConfigFactory.parseMap(referencedEnvironment.asJava, "Forced Environment")
          }
        }

        // The file's own values take precedence over the forced entries, and resolve() runs after
        // the merge so substitutions can find those entries.
        val config = simpleConfig.withFallback(additionalConfig).resolve()

        // A path to a plain value is reported as an error rather than thrown.
        val trimmedConfig = Try(commandConfig.path match {
          case None => config
          // An empty path is treated like no path, so the whole resolved config is kept.
          case Some("") => config
          case Some(trimmedPath) if (config.hasPath(trimmedPath)) => config.getConfig(trimmedPath)
          case Some(trimmedPath) => {
            // A missing path only prints a warning and yields an empty config, so the result is
            // still Right.
            System.err.println(s"File [${commandConfig.in}] has no path [${trimmedPath}]")
            ConfigFactory.empty
          }
        })

        trimmedConfig.toEither.left.map(_.getMessage)
      }
    } getOrElse
      // scopt yields None when the options are invalid, such as when -i is absent.
      Left("Bad arguments")
  }

  execute(args) match {
    case Right(config) => {
      println(config.root().render(ConfigRenderOptions.defaults().setComments(false).setOriginComments(false)))
    }
    case Left(error) => {
      // sys.error throws a RuntimeException with the message, ending the run.
      sys.error(error)
    }
  }

}

/**
 * Because -i is required, a successful parse always replaces the default in value.
 */
case class CommandConfig(in: File = new File("."), path: Option[String] = None, forceEnvSubstitutionPrefix: Option[String] = None)
