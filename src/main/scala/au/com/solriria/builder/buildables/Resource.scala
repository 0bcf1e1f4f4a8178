package au.com.solriria.builder.buildables

import au.com.solriria.builder.RelativeConfig.RelativeReaderContext
import com.typesafe.config.Config
import net.ceedubs.ficus.Ficus._
import au.com.solriria.builder.app.BuildyApp._

/**
  * Part of the model.
  *
  * Represents a 'resource' (a kind of external dependency) in the DevOps Pipeline model.
  *
  * @param path The HOCON path of the model element.
  * @param id An identifier for the resource. e.g. 'db'
  * @param resourceType The type of resource - e.g. 'postgres_db'
  * @param settings Each resource type may define additional configuration options.
  */
case class Resource(path: ConfigPath, id: String, resourceType: String, settings: Option[Config]) extends ProjectElement {
  override val tagName: String = id
}

/**
  * Companion object for the Resource class.
  */
object Resource {

  /**
    * Builds a Resource from configuration.
    */
  def relativeReader(relative: RelativeReaderContext): Resource =
    relative match {
      case (_, path, config, _) =>
        // The id and resource_type keys are required, so getString throws if either is missing;
        // settings becomes None when absent.
        Resource(
          path = path,
          id = config.getString("id"),
          resourceType = config.getString("resource_type"),
          settings = config.getAs[Config]("settings")
        )
    }

}

/**
	* A resource mapped into the composed output with its own tag, environment, ports and links.
	*/
case class MappedResource(
		path: ConfigPath,
		tagName: DockerTagName,
		environment: Map[String, String],
		ports:Seq[String],
		links:Seq[String],
		resource:Resource) extends ProjectElement with Composable {

	override def id: String = path

	/**
	 * The image comes from the docker argument's tag name, not from this element's own tagName
	 * field.
	 */
	override def buildComposable(docker: Docker, project:Project): Composed = {

		// The leading newline lets this block be joined directly after other output; %DNS_IP% is
		// emitted literally, not filled in here.
		val base =
			s"""
         |${resource.composableName}:
         |  image: ${docker.tagName}
         |  dns: %DNS_IP%
         |  restart: always""".stripMargin

		// An empty environment yields an empty string, leaving only the DNSDOCK_ALIAS entry.
		val environmentString = environment.map { case (key, value) => s"    - $key=$value" }.mkString("\n")
		val yaml = base +
				s"""
         |  environment:
         |    - DNSDOCK_ALIAS=${resource.id}.docker
         |""".stripMargin + environmentString

		val yamlWithPorts:String = {
			// The ports and links keys are written only when they have entries.
			if(ports.isEmpty) yaml
			else {
				yaml + "\n  ports:\n" + ports.map(port=>s"   - $port").mkString("\n")
			}
		}

		val yamlWithLinks:String = {
			if(links.isEmpty) yamlWithPorts
			else {
				yamlWithPorts + "\n  links:\n" + links.map(link=>s"   - $link").mkString("\n")
			}
		}
		Composed(docker, yamlWithLinks)
	}

}

/**
	* Companion object for the MappedResource class.
	*/
object MappedResource {

	/**
		* Builds a MappedResource for the given resource from configuration.
		*/
	def relativeReader(resource: Resource)(relativeContext: RelativeReaderContext): MappedResource =
		relativeContext match {
			case (_, path, config, _) =>
				// tagName is required; missing environment, ports or links default to empty.
				MappedResource(
					path = path,
					tagName = config.getString("tagName"),
					environment = config.getAs[Map[String, String]]("environment").getOrElse(Map.empty),
					ports = config.getAs[Seq[String]]("ports").getOrElse(Nil),
					links = config.getAs[Seq[String]]("links").getOrElse(Nil),
					resource = resource
				)
		}

}
