package au.com.solriria.builder.buildables

import java.util.concurrent.ExecutorService

import au.com.solriria.builder.app.CommandConfig
import au.com.solriria.builder.RelativeConfig._
import com.typesafe.config.Config
import com.typesafe.scalalogging.StrictLogging
import net.ceedubs.ficus.Ficus._
import net.ceedubs.ficus.readers.ValueReader

import scala.sys.process._
import scalaz.concurrent.Task

/**
  * A gateway to our system.
  *
  * @param path     The path to where this was defined.
  * @param name     The name of this edge.
  * @param edgeName The name that this edge is assigned.
  * @param edgeType The type of this edge.
  * @param locations The locations that the edge routes to.
  */
case class SubEdge(
    override val path: String,
    name: String,
    edgeName: String,
    edgeType: String,
    edgeBuilder: String,
    dnsPrefix: String,
    locations: Seq[Location],
    project: Project
) extends ProjectElement with Dockerable with Composable with StrictLogging {

  /**
   * The project id prefix tells apart same-named edges in different projects, e.g.
   * "shop_public_api_nginx".
   */
  override def tagName: String = s"${project.id}_$id"

  /**
   * Example: edgeName "public" and name "api" give "public_api_nginx".
   */
  override def id: String = s"${edgeName}_${name}_nginx"

  override def buildComposable(docker: Docker, project: Project): Composed = {
    val yaml =
      s"$composableName:\n" +
          s"""  image: ${docker.tagName}\n""" +
          "  links:\n" +
          locations.map(l => s"""   - ${l.target.composableName}:${l.targetName}""").mkString("\n") + "\n" +
          "  ports:\n" +
          "   - 80"

    // Labels are appended after the ports entry, and the path is quoted so YAML reads it as a
    // single string.
    val labelledYaml = yaml + s"""\n  labels:\n   source.path: \"$path\"\n   project.artefact: \"true\"\n"""
    Composed(docker, labelledYaml)
  }

  /**
    * Given some configuration, build a docker image and tag it.
    *
    * @param commandConfig The configuration for building the docker image.
    * @param pool The thread pool to use when running async commands.
    * @return An asynchronous task that when run will build a docker container.
    */
  override def dockerise(commandConfig: CommandConfig, project: Project)(
      implicit pool: ExecutorService): Task[Docker] = {

    logger.info(s"Processing edge [$id].")
    val command = commandConfig.dockerRun(commandConfig.outputDir, Seq(s"TAG_NAME=$tagName", s"CONFIG_PATH=${path}"), edgeBuilder)
    val commandLine = command.mkString(" ")
    logger.debug(s"Building edge [$id] with [$commandLine]...")

    // A dry run only reports the tag, and no container runs.
    if (commandConfig.dryRun) {
      Task.now(Docker(tagName))
    } else {
      Task {
        val result = command ! DockerLogger.processLogger(this, logger)
        logger.info(s"Result of edge [$id] with [$commandLine] was [$result].")
        // Any non-zero exit code fails the Task with the exception below.
        if (result == 0) {
          Docker(tagName = tagName)
        } else {
          throw new Exception(s"Failed to build docker image for edge [$this], result was [$result].")
        }
      }
    }
  }
}

object SubEdge {

  val defaultBuilder = "docker.builder.example:5000/builds/nginx-build"

  def relativeReader(edgeName: String)(implicit relativeContext: RelativeReaderContext): SubEdge = {
    val (key: String, path: String, config: Config, project: Project) = relativeContext
    // This implicit reader lets config.as[Seq[Location]] read each location using this edge's path
    // and project.
    implicit val locationReader: ValueReader[Location] = relative(path, project) { Location.relativeReader }
    // The builder is optional and falls back to defaultBuilder when absent.
    val builder = config.getAs[String]("builder").getOrElse(SubEdge.defaultBuilder)
    // Quotes are stripped from the key. Type, dnsPrefix and locations are required, and a missing
    // one throws.
    SubEdge(path, key.replaceAll("\"", ""), edgeName, config.getString("type"), builder, config.getString("dnsPrefix"), config.as[Seq[Location]]("locations"), project)
  }
}
