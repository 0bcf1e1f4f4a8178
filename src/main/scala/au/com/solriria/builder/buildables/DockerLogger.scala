package au.com.solriria.builder.buildables

import com.typesafe.scalalogging.Logger

import scala.sys.process._

object DockerLogger {

  /**
    * Custom Process logger which prefixes the output with the component id.
    * @param projectElement The element being logged.
    * @param logger The logger to dump output to.
    * @return A process logger to use when running external commands.
    */
  def processLogger(projectElement: ProjectElement, logger: Logger): ProcessLogger =
    // Stdout lines go to info and stderr lines to error, each tagged with the element id.
    ProcessLogger(
      line => logger.info("[{}] - {}", projectElement.id, line),
      line => logger.error("[{}] - {}", projectElement.id, line)
    )

}
