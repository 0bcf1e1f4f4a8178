/*
 * Models one buildable unit of a project: it is read from config, built into a docker image by
 * running a builder container, and rendered as a compose service entry. Component.relativeReader
 * turns a relative reader's key, full config path, sub-config and root project into a Component,
 * taking its builder directly or from a named component group. dockerise runs the builder command
 * for a per-component output directory, and buildComposable writes YAML from the project's links
 * and volumes that point at this component.
 */
package au.com.solriria.builder.buildables

import java.nio.file.Files.{createDirectories, notExists}
import java.util.concurrent.ExecutorService

import au.com.solriria.builder.RelativeConfig.RelativeReaderContext
import au.com.solriria.builder.app.BuildyApp.{ConfigPath, DockerTagName}
import au.com.solriria.builder.app.CommandConfig
import com.typesafe.config.Config
import com.typesafe.scalalogging.StrictLogging
import net.ceedubs.ficus.Ficus._
import scalaz.concurrent.Task

import scala.sys.process._

/**
  * A single component within buildy.
  * @param id The id of the component.
  * @param path The path to this component.
  * @param name The proper name of the component.
  * @param builder The builder to use to build this component.
  * @param settings The settings passed through to the builder in the form of a [[com.typesafe.config.Config]] object.
  * @param componentGroup The group this component is a part of.
  * @param project The [[Project]] this component is a part of.
  */
case class Component(
  id: String,
  path: ConfigPath,
  name: String,
  builder: String,
  settings: Option[Config],
  componentGroup: Option[ComponentGroup],
  project: Project
) extends ProjectElement
    with Dockerable
    with Composable
    with StrictLogging {

  /**
   * Joins project id and component id with an underscore, so project "shop" and component "api"
   * give "shop_api"; the builder gets the same value as TAG_NAME.
   */
  override val tagName: DockerTagName = project.id + "_" + this.id

  /**
    * @inheritdoc
    */
  override def buildComposable(docker: Docker, project: Project): Composed = {
    // %DNS_IP% stays a literal placeholder in the YAML; nothing here replaces it.
    val base =
      s"""
         |$composableName:
         |  image: ${docker.tagName}
         |  restart: always
         |  dns: %DNS_IP%""".stripMargin

    // Only links whose target is this component are listed, each as the source's composableName, a
    // colon, then the source's id.
    val componentsLinks = project.links.filter { link =>
      link.to == this
    }

    val linksYaml = if (componentsLinks.isEmpty) {
      base
    } else {
      base + "\n  links:\n" +
        componentsLinks
          .map { link =>
            s"   - ${link.from.composableName}:${link.from.id}"
          }
          .mkString("\n")
    }

    val componentsVolumes = project.volumes.filter { volume =>
      volume.to == this
    }

    val volumesYaml = if (componentsVolumes.isEmpty) {
      linksYaml
    } else {
      linksYaml + "\n  volumes_from:\n" +
        componentsVolumes
          .map { volume =>
            s"   - ${volume.from.composableName}"
          }
          .mkString("\n")
    }

    // DNSDOCK_ALIAS is the id plus ".docker", so id "api" gives "api.docker".
    val labelsYaml = volumesYaml +
      s"""
         |  labels:
         |    source.path: \"$path\"
         |    project.artefact: \"true\"
         |  environment:
         |    - DNSDOCK_ALIAS=$id.docker
      """.stripMargin

    Composed(docker, labelsYaml)
  }

  override def dockerise(commandConfig: CommandConfig, project: Project)(implicit pool: ExecutorService): Task[Docker] = {

    logger.info(s"Processing component [$id] with builder [$builder].")

    // The directory is outputDir/id and is created with any missing parents, even on a dry run.
    val componentOutputDir = commandConfig.outputDir.resolve(this.id)

    if (notExists(componentOutputDir)) {
      createDirectories(componentOutputDir)
    }

    logger.info(s"Will output to [$componentOutputDir].")

    // We are using docker to build our docker images!!!
    val command = commandConfig.dockerRun(componentOutputDir, Seq(s"TAG_NAME=$tagName", s"CONFIG_PATH=$path"), builder)
    val commandLine = command.mkString(" ")

    logger.info(s"Building component [$id] with [$commandLine]...")

    // A dry run returns the tag at once without running the command.
    if (commandConfig.dryRun) {
      Task.now(Docker(this.tagName))
    } else {
      Task {

        // Blocks until the process exits; a non-zero exit fails the Task with an exception.
        val result = (command run DockerLogger.processLogger(this, logger)).exitValue()

        logger.info(s"Result of building [$id] with [$commandLine] was [$result].")

        if (result == 0) {
          Docker(tagName = tagName)
        } else {
          throw new Exception(s"Failed to build docker image for component [$id], result was [$result].")
        }
      }
    }
  }
}

object Component {

  /**
    * A config reader for component.
    */
  def relativeReader(relative: RelativeReaderContext): Component = relative match {

    case (key, path, config, project) =>

      // An unknown builderGroup fails at once with the available group names, even when a builder
      // is set directly.
      val maybeGroup = config.getAs[String]("builderGroup").map { groupName =>
        project.componentGroups.find(_.name == groupName).getOrElse {
          val availableComponentGroups = project.componentGroups.map(_.name).mkString(",")

          throw new IllegalArgumentException(
            s"Could not find config group [${groupName}] for component [${config}]. Available component groups are [${availableComponentGroups}]."
          )
        }
      }

      // An explicit builder wins over the group's builder; with neither, reading fails.
      val builder = config.getAs[String]("builder").getOrElse {
        maybeGroup.map(_.builder).getOrElse {
          throw new IllegalArgumentException(s"Either builder or componentGroup must be defined in [$config].")
        }
      }

      // Quotes are stripped from the key to form the id, and a missing name makes getString throw.
      Component(
        id = key.replaceAll("\"", ""),
        path = path,
        componentGroup = maybeGroup,
        name = config.getString("name"),
        builder = builder,
        settings = config.getAs[Config]("settings"),
        project = project
      )
  }
}
