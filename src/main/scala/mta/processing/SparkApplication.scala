package mta.processing

import scala.collection.JavaConverters._

import java.io.File
import java.nio.file.{Files, Paths}

import com.typesafe.config.{ConfigFactory, Config}

import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession

/**
 * SparkApplication
 *  Builds the Spark configuration and session of an application
 *  from its configuration file.
 */
final class SparkApplication(appId: String) {

  sys.props.put("app-name", appId)

  /**
   * Every Spark application needs a SparkSession to work with, which
   * in turn is built from a SparkContext that is configured via the
   * SparkConf object. Here we use Typesafe Config to aid in the
   * development and reading of configuration files.
   */
  {
    val configFile: String = {
      // Set with -Dconfig-path. The default path is relative to the working directory.
      sys.props.getOrElse("config-path", "config/base.conf")
    }

    if (!Files.exists(Paths.get(configFile))) {
      throw new java.io.FileNotFoundException(s"Configuration file not found: $configFile")
    }
  }

  /**
   * The configuration file, found to exist above.
   */
  val config: Config = {
    ConfigFactory.parseFile(new File(sys.props.getOrElse("config-path", "config/base.conf")))
  }

  /**
   * Extra Spark settings, taken from `app.spark.conf` in the configuration file.
   */
  private lazy val sparkConfig = {
    config.getObject("app.spark.conf").unwrapped().asScala.mapValues(x => x.toString)
  }

  /**
   * setAll runs after setMaster, so a spark.master key in app.spark.conf overrides
   * app.spark.master.
   */
  @transient lazy val conf: SparkConf = {
    new SparkConf()
      .setAppName(appId)
      .setMaster(config.getString("app.spark.master"))
      .setAll(sparkConfig)
  }

  /**
   * Built on first access. getOrCreate returns an already active session if there is one.
   */
  @transient lazy val sql: SparkSession = {
    SparkSession.builder.config(conf).getOrCreate()
  }

}
