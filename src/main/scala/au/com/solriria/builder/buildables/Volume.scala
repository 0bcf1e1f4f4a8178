package au.com.solriria.builder.buildables

import au.com.solriria.builder.RelativeConfig.RelativeReaderContext
import net.ceedubs.ficus.Ficus.{ optionValueReader, toFicusConfig }
import net.ceedubs.ficus.readers.namemappers.implicits._

/**
  * Mapping from a resource to a container.
  * @param from the resource hosting and providing the volume.
  * @param to the container that is mounting the volume,
  */
case class Volume(from: Resource, to: ProjectElement)

object Volume {

  /**
    * Custom reader for [[Volume]]s which allows us to load them in
    * with the context of already loaded [[Resource]]s.
    *
    * Resolves the [[ProjectElement]]s that do the volume consumption based on
    * the components and resources loaded earlier.
    */
  def relativeReader(relative: RelativeReaderContext): Volume = relative match {
    case (_, _, config, project) =>

      // The source must be a resource, while the target may be a component or a resource.
      val fromPath: String = config.getString("from")
      val toPath: String = config.getString("to")
      // The right projections stop at the first Left, so an unresolved from is reported without
      // looking up the to path.
      val errorOrVolume = for {
        from <- project
          .resource(fromPath)
          .toRight(
            s"""Could not resolve link to from path [$fromPath]. Available
             |resources [${project.resources.keys
              .mkString(",")}]"""
          )
          .right
        to <- project
          .tagged(toPath)
          .toRight(
            s"""Could not resolve link to to path [$toPath].Available
             |components [${project.components.keys.mkString(",")}"""
          )
          .right
      } yield Volume(from = from, to = to)

      // A Left is rethrown as the same exception type Link uses for unresolved paths.
      errorOrVolume.fold(
        error => throw new IllegalArgumentException(error),
        identity
      )
  }

}
