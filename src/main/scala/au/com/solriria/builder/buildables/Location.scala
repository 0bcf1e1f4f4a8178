package au.com.solriria.builder.buildables

import au.com.solriria.builder.RelativeConfig._
import net.ceedubs.ficus.Ficus._

/**
  * A location is an endpoint for routing. For example /index.
  *
  * @param path The path to were this was defined.
  * @param location The string that represents the start of the location. NGINX will match using the 'starts with' method.
  * @param targetLocation The target location that nginx will tell the target system to serve.
  * @param target The target of this configuration (where will the paths be routed to).
  * @param targetName The target name required by docker compose for links.
  * @param targetPort The port that the target is listening to.
  */
case class Location(
    path: String,
    location: Option[String],
    targetLocation: Option[String],
    target: ProjectElement,
    targetName: String,
    targetPort: Int
)

object Location {

  def relativeReader(relative: RelativeReaderContext): Location = relative match {
    case (_, path, config, project) =>
      // The target must name a tagged project element. Otherwise this fails, listing the component
      // and resource keys that could have been used.
      val element: ProjectElement = project.tagged(config.getString("target")) match {
        case None =>
          val available = (project.components.keys ++ project.resources.keys).mkString(",")
          throw new IllegalArgumentException(
            s"No target found for location [$config]. Available targets [$available].")
        case Some(target) => target
      }

      val location = config.as[Option[String]]("location")
      // forall is true on None, so an absent location passes. A present one must begin with "/"
      // for nginx prefix matching.
      if (!location.forall(_.startsWith("/"))) {
        throw new IllegalArgumentException(s"Location [$location] does not start with '/'.")
      }

      val targetLocation = config.as[Option[String]]("targetLocation")

      // The same rule applies to targetLocation: it is optional, but must start with "/" when
      // given.
      if (!targetLocation.forall(_.startsWith("/"))) {
        throw new IllegalArgumentException(s"Target location [$targetLocation] does not start with '/'.")
      }

      // targetName and targetPort are required, and getString or getInt throws when one is missing
      // or of the wrong type.
      Location(
        path,
        location,
        targetLocation,
        element,
        config.getString("targetName"),
        config.getInt("targetPort")
      )
  }

}
