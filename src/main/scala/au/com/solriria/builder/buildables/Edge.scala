package au.com.solriria.builder.buildables

import au.com.solriria.builder.RelativeConfig
import au.com.solriria.builder.RelativeConfig.RelativeReaderContext
import au.com.solriria.builder.app.BuildyApp.ConfigPath
import com.typesafe.config.ConfigUtil

import scala.collection.JavaConverters._

/**
  * An edge of the system, holding the sub-edges that each become an nginx image.
  * @param path The path to where this was defined.
  * @param subEdges The sub-edges of this edge, keyed by their name within it.
  */
case class Edge(path: ConfigPath, subEdges: Map[String, SubEdge])

object Edge {

  /**
    * Reads each key under the edge as a [[SubEdge]], named after the edge's own key.
    */
  def relativeReader(relative: RelativeReaderContext): Edge = relative match {
    case (key, path, config, project) =>
      val subEdgeReader = RelativeConfig.relative(path, project) { context =>
        SubEdge.relativeReader(key.replaceAll("\"", ""))(context)
      }
      Edge(path, config.root.keySet.asScala.map { name =>
        name -> subEdgeReader.read(config, ConfigUtil.quoteString(name))
      }.toMap)
  }
}
