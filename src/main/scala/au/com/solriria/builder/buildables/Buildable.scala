package au.com.solriria.builder.buildables

import java.util.concurrent.ExecutorService

import au.com.solriria.builder.app.BuildyApp.{ConfigPath, DockerTagName}
import au.com.solriria.builder.app.CommandConfig
import com.typesafe.scalalogging.StrictLogging

import scalaz.concurrent.Task

/**
  * A docker image.
  * @param tagName The full docker tag name for this docker image.
  */
case class Docker(tagName: DockerTagName)

/**
  * A piece of composed from a [[ProjectElement]] `with `[[Composable]].
  * @param docker The docker image that is used in composing this docker image.
  * @param yaml The composable generated from this docker image.
  */
case class Composed(docker: Docker, yaml: String)

/**
  * An element from the project file.
  */
trait ProjectElement {

  /**
    * The tag used on this element once docker built.
    */
  def tagName: DockerTagName

  /**
    * The config path to this project element.
    */
  def path: ConfigPath

  /**
    * The name with which to compose this element.
    */
  def composableName: ConfigPath = tagName.replaceAll("[^a-zA-Z0-9]", "")

  /**
    * The id of the element as called in the project file.
    */
  def id: String
}

/**
  * Can be composed into a docker-compose file.
  */
trait Composable {

  /**
    * Build the composable representation of this element.
    * @param docker The docker image this element will use.
    * @param project The project containing this element.
    * @return The composed representation of the docker image.
    */
  def buildComposable(docker: Docker, project: Project): Composed
}

/**
 * An element that produces a docker image by running an external build.
 */
trait Dockerable extends StrictLogging {

  /**
   * The work runs on the given pool when the Task is run. A failed build surfaces as a failed Task
   * rather than a returned value.
   */
  def dockerise(commandConfig: CommandConfig, project: Project)(implicit pool: ExecutorService): Task[Docker]
}
