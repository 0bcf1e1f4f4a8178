package au.com.solriria.builder.buildables

import au.com.solriria.builder.RelativeConfig.RelativeReaderContext
import net.ceedubs.ficus.Ficus.{ optionValueReader, toFicusConfig }
import net.ceedubs.ficus.readers.namemappers.implicits._

/**
  * A link from one component to another.
  * @param from the component that initiates communication in the relationship.
  * @param to the component that receives communication in the relationship.
  */
case class Link(from: ProjectElement, to: ProjectElement)

object Link {

  /**
    * Custom reader for [[Link]]s which allows us to load them in
    * with the context of already loaded [[Component]]s.
    *
    * Resolves the [[ProjectElement]]s that do the linking based on
    * the components and resources loaded earlier.
    */
  def relativeReader(relative: RelativeReaderContext): Link = relative match {
    // Both from and to must be present, since getString throws on a missing key. Each may name a
    // component or a resource.
    case (_, _, config, project) =>

      val fromPath = config.getString("from")
      val maybeFrom = project.tagged(fromPath)

      val toPath = config.getString("to")
      val maybeTo = project.tagged(toPath)

      (maybeFrom, maybeTo) match {
        // From is checked first, so when neither resolves only the from path is reported. The
        // message lists component paths only, though resources also resolve.
        case (None, _) =>
          throw new IllegalArgumentException(
            s"""Could not resolve link to from path [$fromPath]. Available
               |components [${project.components.keys.mkString(",")}]"""
          )
        case (_, None) =>
          throw new IllegalArgumentException(
            s"""Could not resolve link to to path [$toPath].Available components [${project.components.keys.mkString(
                 ",")}"""
          )
        case (Some(from), Some(to)) => Link(from = from, to = to)
      }
  }

}
