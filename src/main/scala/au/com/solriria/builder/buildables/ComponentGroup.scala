/*
 * Turns a component group read from project config into one docker build run. `dockerise` finds
 * every project component assigned to this group and runs the group's builder image once for all
 * of them. Their tag names and config paths are passed in as `$`-joined environment entries. It
 * returns a `Task` that is already complete when there are no components or on a dry run.
 */
package au.com.solriria.builder.buildables

import java.nio.file.Files
import java.util.concurrent.ExecutorService

import au.com.solriria.builder.RelativeConfig.RelativeReaderContext
import au.com.solriria.builder.app.BuildyApp.{ConfigPath, DockerTagName}
import au.com.solriria.builder.app.CommandConfig
import com.typesafe.scalalogging.StrictLogging

import scala.sys.process._
import scalaz.concurrent.Task

/**
  * A component group, that needs to be dockerised once.
  */
case class ComponentGroup(id: String, path: ConfigPath, subPath: String, name: String, builder: String)
    extends ProjectElement
    with Dockerable with StrictLogging {
  /**
   * Always empty, so every `Docker` that `dockerise` yields for a group carries an empty tag.
   */
  override def tagName: DockerTagName = ""

  override def dockerise(commandConfig: CommandConfig, project: Project)(implicit pool: ExecutorService): Task[Docker] = {
    logger.info("Processing component group [{}] with builder [{}].", name, builder)
    // The directory is created when `dockerise` is called, even on a dry run or with no
    // components, not when the Task runs.
    val componentOutputDir = commandConfig.outputDir.resolve(id)
    if (Files.notExists(componentOutputDir)) {
      Files.createDirectories(componentOutputDir)
    }

    // Membership uses case-class equality, so a component's group must match all five fields of
    // this group.
    val componentsInGroup = project.components.filter { case (_, component) => component.componentGroup.contains(this)}
    if (componentsInGroup.isEmpty) {
      Task.now(Docker("no-op"))
    } else {
      // Both strings come from the same map in the same order, so entries line up, e.g. tags
      // "a:1$b:2" with paths "x$y".
      val tagNames: String = componentsInGroup.map { case (_, component) => component.tagName}.mkString("$")
      val configPaths: String = componentsInGroup.map { case (_, component) => component.path }.mkString("$")

      logger.info("Will output to [{}].", componentOutputDir)

      val command = commandConfig.dockerRun(
        componentOutputDir,
        Seq(s"TAG_NAMES=$tagNames", s"CONFIG_PATHS=$configPaths", s"CONFIG_PATH=$path", s"SUB_PATH=$subPath"),
        builder
      )
      val commandLine = command.mkString(" ")
      logger.info("Building component group [{}] with [{}]...", id, commandLine)

      if (commandConfig.dryRun) {
        Task.now(Docker(tagName))
      } else {
        // The process starts only when the Task runs, and a non-zero exit fails the Task.
        Task {
          val result = command.run(DockerLogger.processLogger(this, logger)).exitValue()

          logger.info("Result of building [{}] with [{}] was [{}].", id, commandLine, result)
          if (result != 0) {
            throw new Exception(s"Failed to build docker image for component group [$id], result was [$result].")
          } else {
            Docker(tagName)
          }
        }
      }
    }
  }
}

object ComponentGroup {

  def relativeReader(relative: RelativeReaderContext): ComponentGroup = {
    // Only the second and third tuple parts are used: the config path and the element's config.
    val (_, path, config, _) = relative

    println(s"Config is [${config}].")

    ComponentGroup(
      id = config.getString("id"),
      path = path,
      subPath = config.getString("sub_path"),
      name = config.getString("name"),
      builder = config.getString("builder")
    )
  }
}
