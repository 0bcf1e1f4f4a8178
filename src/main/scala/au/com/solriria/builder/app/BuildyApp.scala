package au.com.solriria.builder.app

import java.io.File
import java.nio.charset.Charset
import java.nio.file.{Files, Path, Paths}
import java.util.concurrent.Executors

import au.com.solriria.builder.buildables._
import au.com.solriria.builder.RelativeConfig
import com.typesafe.config.{ConfigFactory, ConfigParseOptions}
import com.typesafe.scalalogging.StrictLogging
import net.ceedubs.ficus.Ficus.{toFicusConfig, _}
import net.ceedubs.ficus.readers.ValueReader
import scopt.{OptionParser, Read}

import scala.collection.JavaConverters.asJavaIterableConverter
import scala.util.control.NonFatal
import scalaz.\/
import scalaz.concurrent.{Strategy, Task}

object BuildyApp extends App with
  StrictLogging {

  val emptyConfig = ConfigFactory.parseString("")

  /**
    * The type of a Docker Tag.
    * i.e. the part after the colon: 'image:latest'.
    */
  type DockerTagName = String

  /**
    * The dot separated path of a config item to build.
    * i.e. edge.subedge or component.
    */
  type ConfigPath = String

  /**
    * Builds a '.yml' file for running a 'docker-compose up' on the application,
    * and as a by product will docker-ise all the components and edges
    * (i.e. turn them into docker images on the local machine).
    *
    * Expects two inputs:
    * <pre>
    *   1. The configuration file containing the definition of the application.
    *   2. The '.zip' file containing the artifacts that should be in the built docker images.
    * </pre>
    * Configuration can be provided on the command line for the following:
    * <pre>
    *   1. Where should the output `.yml` file be written.
    *   2. Where to find the configuration of the application that is to be docker-ised.
    *   3. Where the `.zip` of all the artifacts to be added to the images can be found.
    * </pre>
    *
    * @param args The arguments passed into the app.
    */
  def execute(args: Array[String]): Either[String, String] = {

    /**
      * Reads command line arguments as [[java.nio.file.Path]]s.
      */
    implicit val pathRead: Read[Path] = Read.reads(arg => new File(arg).toPath)

    // parse returns None on bad arguments after printing its own error, which maps to "Bad
    // arguments" below.
    val parser = new OptionParser[CommandConfig]("buildy") {
      head("buildy", "2.6")

      opt[Path]('i', "inputFile").required().valueName("< file>").
        action((x, c) => c.copy(in = x)).
        text("inputFile is a required file property")

      opt[Path]('o', "outputFile").required().valueName("< file>").
        action((x, c) => c.copy(outputFile = x)).
        text("outputFile (location of generated .yml file) is a required property")

      opt[Path]('s', "srcZip").required().valueName("< file>").
        action((x, c) => c.copy(srcZip = x)).
        text("srcZip is a required property and should contain the .zip of the project.")

      opt[String]('f', "filter").valueName("<filter>").
        action((x, c) => c.copy(pathFilter = Some(x))).
        text("Only build components and edges that match this path")

      opt[Unit]('d', "dryrun").action((_, c) => c.copy(dryRun = true)).
        text("no docker images will be generated when set")

      opt[Path]("outputDir").required().valueName("<output dir>").
        action((x, c) => c.copy(outputDir = x)).
        text("outputDir is a required property")

      opt[String]("dockerArgs").action((x, c) => c.copy(maybeDockerArgs = Some(x))).
        text("arguments that will be passed to the docker command")

      opt[Int]('p', "parralellism").action((x, c) => c.copy(parralellism = Some(x))).
        text("the number of builders to run at once")
    }
    // parser.parse returns Option[C]
    parser.parse(args, CommandConfig()).map { commandConfig =>

      /**
        * Does all the hard work of generating the docker images
        * (by calling `buildComposable` on all the items to be included in the
        * `docker-compose.yml` file that should be generated).
        *
        */
      if (!Files.exists(commandConfig.in)) {
        // Existence is checked before the directory test, so a missing path reports "does not
        // exist".
        Left(s"File [${commandConfig.in}] does not exist.")
      } else if (Files.isDirectory(commandConfig.in)) {
        Left(s"File [${commandConfig.in}] is not a file.")
      } else if (!Files.exists(commandConfig.srcZip)) {
        Left(s"File [${commandConfig.srcZip}] does not exist.")
      } else if (Files.isDirectory(commandConfig.srcZip)) {
        Left(s"File [${commandConfig.srcZip}] is a directory.")
      } else {

        if (!Files.exists(commandConfig.outputDir)) {
          Files.createDirectories(commandConfig.outputDir)
        }

        if (!commandConfig.dryRun) {
          // Deleting first means a failed run leaves no stale compose file behind. A dry run
          // leaves any existing file untouched.
          Files.deleteIfExists(commandConfig.outputFile)
        }
        // With allow-missing, an absent file parses as empty config instead of throwing.
        val options = ConfigParseOptions.defaults().setAllowMissing(true)

        // first parse the config file passed in
        val config = ConfigFactory.parseFile(commandConfig.in.toFile, options)

        logger.info("Reading project configuration...")

        implicit val projectReader: ValueReader[Project] = Project.reader

        // now turn it into a Project
        val project = config.as[Project]("\"\"")
        logger.info("Found [{}] components.", project.components.size)
        logger.info("Found [{}] component groups.", project.componentGroups.size)
        logger.info("Found [{}] resources.", project.resources.size)
        logger.info("Found [{}] links.", project.links.size)
        logger.info("Found [{}] volumes.", project.volumes.size)
        logger.info("Found [{}] edges.", project.edges.size)

        // Pool size comes from --parralellism and defaults to 1. Zero or a negative value makes
        // newFixedThreadPool throw IllegalArgumentException. The daemon thread factory means these
        // threads never keep the JVM alive.
        val pool = Executors.newFixedThreadPool(commandConfig.parralellism.getOrElse(1), Strategy.DefaultDaemonThreadFactory)

        def composeResources: Map[MappedResource, Composed] = {
          // now parse the 'dev-resources.conf' file.
          val devResourcesFile = commandConfig.in.resolveSibling("dev-resources.conf")

          // With no dev-resources.conf, every resource falls through to the warning below and is
          // skipped.
          val devResourcesConfig = if (!Files.exists(devResourcesFile)) {
            emptyConfig
          } else {
            logger.info("Found developer mapping file [{}]", devResourcesFile)
            ConfigFactory.parseFile(devResourcesFile.toFile, options)
          }

          project.resources.flatMap { namedResource =>

            val (_, resource) = namedResource

            // The reader is rooted at the project, so dev config entries can reference values in
            // the app config.
            implicit val mappedResourceReader: ValueReader[MappedResource] = RelativeConfig.relative("", project) { relativeContext =>
              MappedResource.relativeReader(resource)(relativeContext)
            }

            // dev config can reference the app config.
            toFicusConfig(devResourcesConfig).getAs[MappedResource](resource.resourceType).map { mappedResource: MappedResource =>
              // Dev config is looked up by resource type. A resource with no entry yields None and
              // is left out of the output.
              mappedResource -> mappedResource.buildComposable(Docker(mappedResource.tagName), project)
            } match {
              case None =>
                logger.warn("No developer config for [{}], will not generate docker-composed.yml entry!", resource.resourceType)
                None
              case some@Some(_) => some
            }
          }
        }

        def composeComponents: Seq[Task[Map[Composable, Composed]]] = {

          /**
            * Component groups are not handled here but are instead handled below by [[composeComponentGroups]].
            */
          val ungroupedComponents = project.components.filter { component =>
            // Grouped components are left to composeComponentGroups, so each component is built
            // exactly once.
            component._2.componentGroup.isEmpty
          }

          val filteredComponents = filterProjectElements(ungroupedComponents, commandConfig.pathFilter).values.toSeq

          filteredComponents.map { component =>
            component.dockerise(commandConfig, project)(pool).map { docker =>
              Map[Composable, Composed](component -> component.buildComposable(docker, project))
            }
          }
        }

        def composeEdges: Seq[Task[Map[Composable, Composed]]] = {
          // Sub-edges are flattened under keys "edge.subEdge", so edge "web" with sub-edge "api"
          // becomes "web.api" and the path filter can match it. A later duplicate key overwrites
          // an earlier one.
          val subEdges: Map[ConfigPath, SubEdge] = project.edges.foldLeft(Map[ConfigPath, SubEdge]()) { (acc, elem) =>
            val (path, edge) = elem

            acc ++ edge.subEdges.map {
              case (subPath, subEdge) => (path + "." + subPath) -> subEdge
            }
          }

          val filteredSubEdges = filterProjectElements(subEdges, commandConfig.pathFilter).values.toSeq
          filteredSubEdges.map { edge =>
            edge.dockerise(commandConfig, project)(pool).map { docker =>
              Map[Composable, Composed](edge -> edge.buildComposable(docker, project))
            }
          }
        }

        def composeComponentGroups: Seq[Task[Map[Composable, Composed]]] = {

          project.componentGroups.map { componentGroup =>

            // The path filter is applied to all components first, then narrowed to members of this
            // group. A group whose members all miss the filter still gets dockerise called with no
            // components.
            val filteredComponents = filterProjectElements(project.components, commandConfig.pathFilter).filter {
              case (_, component) => component.componentGroup.exists(_.name == componentGroup.name)
            }
            // The group sees only its filtered members, not every component in the project.
            val filteredProject = project.copy(components = filteredComponents)

            // The group's dockerise result is discarded. Each member is composed with a Docker
            // built from its own tagName, against the full project rather than filteredProject.
            componentGroup.dockerise(commandConfig, filteredProject)(pool).map { _ =>
              filteredComponents.map {
                case (_, component) =>
                  (component: Composable) -> component.buildComposable(Docker(component.tagName), project)
              }
            }

          }
        }

        def filterProjectElements[V](elements: Map[ConfigPath, V], maybePath: Option[ConfigPath]): Map[ConfigPath, V] = maybePath match {
          case None => elements
          case Some(path) =>
            logger.info("Filtering [{}] by [{}]...", elements.keys, path)
            // This is a plain string prefix match, so "comp" keeps both "comp" and "component2".
            val filtered = elements.filterKeys { key => key.startsWith(path)}
            logger.info("Filtered [{}] by [{}] to [{}].", elements.keys, path, filtered.keys)
            filtered
        }

        // These are lazy Tasks; no image is built until unsafePerformSyncAttempt runs them.
        val tasks: Seq[Task[Map[Composable, Composed]]] = composeComponents ++
          composeEdges ++
          composeComponentGroups

        /**
          * Turn many tasks that generate [[Composed]] items into one task that generates many [[Composed]] items.
          */
        val task: Task[List[Map[Composable, Composed]]] = Task.gatherUnordered(tasks, exceptionCancels = true)

        //  Lets get going!
        val throwableOrResults: Throwable \/ List[Map[Composable, Composed]] = task.unsafePerformSyncAttempt

        // The yaml is assembled only if every task succeeded. Resources are composed only here,
        // after the images, and are never narrowed by the path filter.
        val throwableOrResult = throwableOrResults.map { results =>
          // Results come from gatherUnordered, so the order of yaml entries can differ between
          // runs.
          val lines: Seq[String] = results.flatMap { result =>
            result.values.map(buildable => buildable.yaml)
          }
          // now add the resource part of the yaml file.
          val resourcesLines = composeResources.values.map(mapped => mapped.yaml)

          if (commandConfig.dryRun) {
            logger.info("Start of generated yaml.")
            (lines ++ resourcesLines).foreach(println)
            logger.info("Generated .yml (but didn't write to file).")
          } else {
            val linesAsJava = asJavaIterableConverter((lines ++ resourcesLines).toIterable).asJava
            // Written in the platform default charset, so the bytes depend on the machine running
            // the build.
            Files.write(commandConfig.outputFile, linesAsJava, Charset.defaultCharset)
            logger.info("Wrote generated .yml to [{}].", commandConfig.outputFile)
          }
          "Success"
        }.leftMap {
          case NonFatal(throwable) =>
            s"Exception building components - [${throwable.getMessage}]."
        }
        // Right carries "Success"; Left carries the exception message.
        throwableOrResult.toEither
      }
    }.getOrElse {
      // arguments are bad, error message will have been displayed.
      Left("Bad arguments")
    }
  }

  // Any failure ends the process with exit code 1. Success only logs.
  execute(args) match {
    case Left(error) =>
      logger.error(error)
      sys.exit(1)
    case Right(config) =>
      logger.info(config)
  }
}

/**
  * Holds the configuration extracted from the command line.
  */
case class CommandConfig(in: Path = Paths.get("./environment.conf"),
                         srcZip: Path = Paths.get("."),
                         outputFile: Path = Paths.get("./docker-compose.yml"),
                         maybeDockerArgs: Option[String] = None,
                         outputDir: Path = Paths.get(System.getProperty("user.home")).resolve(".buildy"),
                         dryRun: Boolean = false,
                         pathFilter: Option[String] = None,
                         parralellism: Option[Int] = None) {

  /**
    * The extra docker args, split on whitespace with empty tokens dropped, so " --net host " becomes
    * "--net", "host"; quotes are not honoured.
    */
  def dockerArgs: Seq[String] = maybeDockerArgs.map(_.trim.split("\\s+").filter(_.nonEmpty).toSeq).getOrElse(Seq.empty)

  /**
    * The argument list of a builder's `docker run`: the source zip is mounted to /input/src.zip and
    * outputDir to /var/output/, the extra docker args come before the image so docker treats them as
    * run options, and the host docker socket is mounted so the builder can build and tag the image
    * itself. An argument list, so paths with spaces stay whole.
    */
  def dockerRun(outputDir: Path, environment: Seq[String], builder: String): Seq[String] =
    Seq("docker", "run", "--rm", "-v", s"$srcZip:/input/src.zip", "-v", s"$outputDir:/var/output/") ++ dockerArgs ++
      Seq("-v", "/var/run/docker.sock:/var/run/docker.sock") ++ environment.flatMap(Seq("-e", _)) :+ builder
}
