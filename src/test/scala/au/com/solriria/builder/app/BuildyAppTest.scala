/*
 * Runs BuildyApp.execute end to end against the example project and checks its Left messages, the
 * exceptions its readers throw, and the docker-compose YAML it prints or writes. Each test builds
 * an argument array with args, optionally swaps in a config changed by extra HOCON, and either
 * captures standard output through dryRun or reads the written output file. Dry runs pass -d and
 * must leave the output file untouched, while a real run writes the file and the builders'
 * folders.
 */
package au.com.solriria.builder.app

import java.io.ByteArrayOutputStream
import java.nio.file.{Files, Path, Paths}

import org.junit.Assert._
import org.junit.Test

import scala.util.Try

class BuildyAppTest {

  /**
   * Resolved against the working directory, so the tests expect to run from the project root where
   * the example folder lives.
   */
  val example: Path = Paths.get("example").toAbsolutePath
  /**
   * JUnit 4 makes a new instance for each test method, so each test gets its own temporary
   * directory and output file.
   */
  val work: Path = Files.createTempDirectory("buildy")
  val output: Path = work.resolve("docker-compose.yml")

  def args(in: Path, more: String*): Array[String] =
    Array("-i", in.toString, "-s", example.resolve("src.zip").toString, "-o", output.toString,
      "--outputDir", work.resolve("build output").toString) ++ more

  /** The example application with `extra` written over it. */
  def changed(extra: String): Path =
    // The written file includes the example config and then adds extra, so HOCON lets the later
    // keys override or add to the example's values without copying it.
    Files.write(work.resolve("app.conf"), s"include file(${'"'}${example.resolve("app.conf")}${'"'})\n$extra".getBytes)

  /**
   * Prepends -d to the extra arguments and captures what execute prints, asserting the run itself
   * still returned Right("Success").
   */
  def dryRun(more: String*): String = {
    val out = new ByteArrayOutputStream()
    assertEquals(Right("Success"), Console.withOut(out)(BuildyApp.execute(args(example.resolve("app.conf"), "-d" +: more: _*))))
    out.toString
  }

  @Test def badArgumentsAndFilesAreRefused(): Unit = {
    assertEquals(Left("Bad arguments"), BuildyApp.execute(Array("-i", "app.conf")))
    val missing = work.resolve("missing.conf")
    assertEquals(Left(s"File [$missing] does not exist."), BuildyApp.execute(args(missing)))
    assertEquals(Left(s"File [$work] is not a file."), BuildyApp.execute(args(work)))
    val in = example.resolve("app.conf").toString
    assertEquals(Left(s"File [$missing] does not exist."), BuildyApp.execute(Array("-i", in, "-s", missing.toString, "-o", "x", "--outputDir", work.toString)))
    assertEquals(Left(s"File [$work] is a directory."), BuildyApp.execute(Array("-i", in, "-s", work.toString, "-o", "x", "--outputDir", work.toString)))
  }

  @Test def readersReportWhatDoesNotResolve(): Unit = {
    // Reader failures surface as thrown exceptions rather than Left values, so the message is
    // taken from the failed Try.
    def error(extra: String): String = Try(BuildyApp.execute(args(changed(extra), "-d"))).failed.get.getMessage
    val location = "topology.edges.public.www.locations = [{ target = components.web, targetName = web, targetPort = 80"
    assertTrue(error("components.x { name = x, builderGroup = nope }").startsWith("Could not find config group [nope]"))
    assertTrue(error("components.x { name = x }").startsWith("Either builder or componentGroup must be defined"))
    // Links and volumes report which side failed, for example "from path [components.nope]" versus
    // "to path [components.nope]" below.
    assertTrue(error("topology.links = [{ from = components.nope, to = components.web }]").startsWith("Could not resolve link to from path [components.nope]"))
    assertTrue(error("topology.volumes = [{ from = resources.nope, to = components.web }]").startsWith("Could not resolve link to from path [resources.nope]"))
    assertTrue(error("topology.volumes = [{ from = resources.files, to = components.nope }]").startsWith("Could not resolve link to to path [components.nope]"))
    assertTrue(error(location.replace("components.web", "components.nope") + " }]").startsWith("No target found for location"))
    assertEquals("Location [Some(api)] does not start with '/'.", error(location + ", location = api }]"))
    assertEquals("Target location [Some(api)] does not start with '/'.", error(location + ", targetLocation = api }]"))
  }

  @Test def dryRunPrintsEveryElementAndWritesNothing(): Unit = {
    // A file already at the output path must still read "kept" after the dry run, proving -d
    // writes nothing.
    Files.write(output, "kept".getBytes)
    val yaml = dryRun()
    assertTrue(yaml.contains("shopweb:\n  image: shop_web\n  restart: always\n  dns: %DNS_IP%\n  links:\n   - shopapi:api\n  volumes_from:\n   - files\n"))
    assertTrue(yaml.contains("shopapi:\n  image: shop_api\n  restart: always\n  dns: %DNS_IP%\n  links:\n   - db:db\n"))
    assertTrue(yaml.contains("shopworker:\n  image: shop_worker\n"))
    assertTrue(yaml.contains("shoppublicwwwnginx:\n  image: shop_public_www_nginx\n  links:\n   - shopweb:web\n   - shopapi:api\n  ports:\n   - 80\n  labels:\n   source.path: \"topology.edges.public.www\"\n"))
    assertEquals("kept", new String(Files.readAllBytes(output)))
  }

  @Test def filterKeepsOnlyMatchingPaths(): Unit = {
    val yaml = dryRun("-f", "components.w")
    assertTrue(yaml.contains("shopweb:") && yaml.contains("shopworker:") && yaml.contains("db:"))
    // The check uses "\nshopapi:" because "shopapi:" also occurs inside shopweb's link line "-
    // shopapi:api", which the filter keeps.
    assertFalse(yaml.contains("\nshopapi:") || yaml.contains("nginx"))
  }

  @Test def resourcesAreMappedByTheirType(): Unit = {
    val yaml = dryRun()
    assertTrue(yaml.contains("db:\n  image: postgres:9.6\n  dns: %DNS_IP%\n  restart: always\n  environment:\n    - DNSDOCK_ALIAS=db.docker\n    - POSTGRES_PASSWORD=secret\n    - POSTGRES_USER=shop\n  ports:\n   - 5432:5432"))
    assertTrue(yaml.contains("files:\n  image: busybox:latest\n"))
    // The example's cache resource is expected to produce no entry of any kind.
    assertFalse(yaml.contains("cache"))
  }

  @Test def realBuildRunsTheBuildersAndWritesTheYaml(): Unit = {
    assertEquals(Right("Success"), BuildyApp.execute(args(example.resolve("app.conf"), "-p", "2", "--dockerArgs", "--net host")))
    val yaml = new String(Files.readAllBytes(output))
    Seq("shopweb:", "shopapi:", "shopworker:", "shoppublicwwwnginx:", "db:", "files:").foreach(entry => assertTrue(entry, yaml.contains(entry)))
    // The builders' outputs land in named folders under "build output", a path with a space in it.
    Seq("web", "services").foreach(folder => assertTrue(folder, Files.isDirectory(work.resolve("build output").resolve(folder))))
  }

  @Test def failedBuilderFailsTheRun(): Unit = {
    // Points the web component at a builder that the test expects to fail, so execute returns a
    // Left and the YAML is never written.
    val result = BuildyApp.execute(args(changed("components.web.builder = builders/Node-Build")))
    assertTrue(result.toString, result.left.get.startsWith("Exception building components - ["))
    assertFalse(Files.exists(output))
  }
}
