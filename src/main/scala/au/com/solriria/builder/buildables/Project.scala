package au.com.solriria.builder.buildables

import au.com.solriria.builder.RelativeConfig
import au.com.solriria.builder.app.BuildyApp.ConfigPath
import com.typesafe.config.Config
import net.ceedubs.ficus.readers.ValueReader
import net.ceedubs.ficus.Ficus.{ mapValueReader, optionValueReader, traversableReader, _ }
import net.ceedubs.ficus.readers.namemappers.implicits._

/**
  * Defines an entire project.
  * @param id The id of the project.
  * @param name The name of the project.
  * @param components The components in the project keyed by path.
  * @param resources The resources that are consumed by the components and configuration.
  * @param links The connections between components.
  * @param edges The configuration of the edges of the components.
  * @param volumes The resource to component volumes.
  * @param componentGroups The groups that components are put into.
 */
case class Project(
    id: String,
    name: String,
    components: Map[ConfigPath, Component],
    resources: Map[ConfigPath, Resource],
    links: Seq[Link],
    edges: Map[ConfigPath, Edge],
    volumes: Seq[Volume],
    componentGroups: Seq[ComponentGroup]
) {

  /**
    * This will retreive a component or resource based on the path.
    * @param path The path to the component or resource.
    * @return the project element if one exists.
    */
  def tagged(path: ConfigPath): Option[ProjectElement] =
    // A component takes priority over a resource at the same path; the resource is returned only
    // when no component has that path.
    components.get(path) match {
      case None            => resources.get(path)
      case Some(component) => Some(component)
    }

  def component(path: ConfigPath): Option[Component] = components.get(path)

  def resource(path: ConfigPath): Option[Resource] = resources.get(path)
}

object Project {

  /**
   * The path argument is unused. Each stage reads against the project built so far, so a reader
   * sees only what earlier stages added: groups, then components and resources, then links,
   * volumes, edges.
   */
  val reader: ValueReader[Project] = (config: Config, path: String) => {
    // Only the name has a default; a missing id makes the config library throw.
    val name = config.as[Option[String]]("name").getOrElse("Unknown project")
    val projectId = config.as[String]("id")
    // Seed project with no elements; each step below adds to a copy of it.
    val baseProject: Project =
      Project(
        id = projectId,
        name = name,
        components = Map(),
        resources = Map(),
        links = Seq(),
        edges = Map(),
        volumes = Seq(),
        componentGroups = Seq()
      )

    // Load the component groups
    val componentGroupReader = RelativeConfig.relative[ComponentGroup](
      "component-groups",
      baseProject
    )(ComponentGroup.relativeReader)
    // A missing component-groups key gives Nil, so groups are optional.
    val componentGroups = config
      .getAs[Seq[ComponentGroup]]("component-groups")(
        optionValueReader(traversableReader[Seq, ComponentGroup](componentGroupReader, implicitly)))
      .getOrElse(Nil)
    val projectWithComponentGroups = baseProject.copy(componentGroups = componentGroups)

    // Load all the components
    val componentReader =
      RelativeConfig.relative[Component]("components", projectWithComponentGroups)(Component.relativeReader)
    val components = config
      .getAs[Map[String, Component]]("components")(optionValueReader(mapValueReader(componentReader)))
      .getOrElse(Map.empty[String, Component])
      .map {
        // The config key is dropped and the component's own path becomes the key; components
        // sharing a path collapse to one entry.
        case (_, component) => component.path -> component
      }

    // Load the resources
    val resourceReader =
      // Resources read against the project without components, so a resource reader cannot resolve
      // a component.
      RelativeConfig.relative[Resource]("resources", projectWithComponentGroups)(Resource.relativeReader)
    val resources = config
      .getAs[Map[String, Resource]]("resources")(optionValueReader(mapValueReader(resourceReader)))
      .getOrElse(Map.empty[String, Resource])
      .map {
        case (_, resource) => resource.path -> resource
      }
    val projectWithComponentsAndResources =
      projectWithComponentGroups.copy(components = components, resources = resources)

    // Load the different projection types
    // Links
    val linkReader =
      RelativeConfig.relative[Link]("topology.links", projectWithComponentsAndResources)(Link.relativeReader)
    // Unlike volumes and edges, topology.links is required; a missing key throws instead of giving
    // an empty list.
    val links = config.as[Seq[Link]]("topology.links")(traversableReader[Seq, Link](linkReader, implicitly))
    val projectWithLinks = projectWithComponentsAndResources.copy(links = links)

    // Volumes
    val volumesReader =
      RelativeConfig.relative[Volume]("topology.volumes", projectWithLinks)(Volume.relativeReader)
    val volumes = config.as[Option[Seq[Volume]]]("topology.volumes")(optionValueReader(traversableReader[Seq, Volume](volumesReader, implicitly))).getOrElse(Nil)
    val projectWithVolumes = projectWithLinks.copy(volumes = volumes)

    // Edges
    val edgeReader: ValueReader[Edge] = RelativeConfig.relative[Edge]("topology.edges", projectWithVolumes)(Edge.relativeReader)
    val edges = config.getAs[Map[String, Edge]]("topology.edges")(optionValueReader(mapValueReader(edgeReader)))
      .getOrElse(Map.empty[String, Edge]).map {
        // Edges are re-keyed by their own path, like components and resources.
        case (_, edge) => edge.path -> edge
      }
    val projectWithEdges = projectWithVolumes.copy(edges = edges)

    // Done.
    projectWithEdges
  }

}
