/*
 * Checks that ConfigurationApp.execute loads example/settings.conf and returns its resolved
 * Config, or a Left message for bad input. The tests cover narrowing the result with -p, forcing
 * referenced environment variables with an -f prefix, and refusing missing files, directories and
 * unknown flags.
 */
package calvera.app

import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

class ConfigurationAppTest {

  val settings = "example/settings.conf"

  @Test def rendersTheResolvedFile(): Unit = {
    val config = ConfigurationApp.execute(Array("-i", settings)).right.get
    assertEquals("Welcome to shop", config.getString("app.greeting"))
    assertEquals(System.getenv("HOME"), config.getString("app.home"))
  }

  @Test def printsOnlyThePathAsked(): Unit = {
    assertEquals("shop", ConfigurationApp.execute(Array("-i", settings, "-p", "app")).right.get.getString("name"))
    // An unknown -p path yields an empty Config rather than a Left.
    assertTrue(ConfigurationApp.execute(Array("-i", settings, "-p", "nope")).right.get.isEmpty)
  }

  @Test def forcesReferencedEnvironmentVariables(): Unit = {
    // With prefix "ENV:" each referenced variable becomes the prefix plus its name, even unset
    // ones such as SOME_UNSET_NAME, while user keeps its plain value "admin".
    val config = ConfigurationApp.execute(Array("-i", settings, "-f", "ENV:", "-p", "app")).right.get
    assertEquals("ENV:HOME", config.getString("home"))
    assertEquals("ENV:SOME_UNSET_NAME", config.getString("region"))
    assertEquals("admin", config.getString("user"))
    // An empty prefix forces nothing, so home comes from the real environment and region is left
    // out.
    val unforced = ConfigurationApp.execute(Array("-i", settings, "-f", "", "-p", "app")).right.get
    assertEquals(System.getenv("HOME"), unforced.getString("home"))
    assertFalse(unforced.hasPath("region"))
  }

  @Test def refusesMissingFilesDirectoriesAndBadArguments(): Unit = {
    assertEquals(Left("File [nope.conf] does not exist."), ConfigurationApp.execute(Array("-i", "nope.conf")))
    val dir = Files.createTempDirectory("calvera")
    assertEquals(Left(s"File [$dir] is not a file."), ConfigurationApp.execute(Array("-i", dir.toString)))
    assertEquals(Left("Bad arguments"), ConfigurationApp.execute(Array("-x")))
  }
}
