/*
 * Checks that building a SparkApplication whose config-path property names a missing file throws
 * FileNotFoundException with that path in its message.
 */
package mta.processing

import java.io.FileNotFoundException

import org.junit.Assert._
import org.junit.Test

/**
 * SparkApplicationTest
 *  A missing configuration file stops the application, naming the path.
 */
class SparkApplicationTest {

  @Test
  def missingConfigurationFileIsReported(): Unit = {
    System.setProperty("config-path", "config/missing.conf")
    try {
      new SparkApplication("missing-config")
      // The AssertionError from fail is not a FileNotFoundException, so it escapes the catch and
      // fails the test.
      fail("a missing configuration file was not reported")
    } catch {
      case e: FileNotFoundException => assertTrue(e.getMessage, e.getMessage.contains("config/missing.conf"))
    } finally {
      System.clearProperty("config-path")
    }
  }

}
