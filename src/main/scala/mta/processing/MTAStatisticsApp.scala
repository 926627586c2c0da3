package mta.processing

import scala.collection.JavaConverters._

import org.apache.spark.sql.functions.{min, _}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.SaveMode

/**
 * MTA Statistics App
 *  This app takes raw logs from the MTA and computes:
 *    * Speed Excursions of MTA Vehicles over the speed limit
 *    * Aggregate Speed of MTA Vehicles
 *    * Distance Covered by MTA Vehicles
 *
 *  Given the configuration file.
 */
object MTAStatisticsApp {

  def main(args: Array[String]): Unit = {

    val app = new SparkApplication("mta-statistics-app")

    // NYC Speed Limit - is 25 mph ~ 11.176 m/s
    val NYC_SPEED_LIMIT: Double = 11.176

    // Implicits
    import app.sql.implicits._

    /**
     * Options for reading the CSV files from the MTA, taken from the configuration file.
     */
    val csvOptions: scala.collection.Map[String, String] =
      // Values are turned into strings so that numeric or boolean HOCON entries can be passed as
      // reader options, which take only strings.
      app.config.getObject("app.input.options").unwrapped().asScala.mapValues(x => x.toString)

    /**
     * Options of the JDBC connection the tables are written to, taken from the configuration file.
     */
    val jdbcOptions: scala.collection.Map[String, String] =
      app.config.getObject("app.output.options").unwrapped().asScala.mapValues(x => x.toString)

    /**
     * Now, we'll read in the input file using the SparkSession object, `sql`
     * and the file path, which we can retrieve with the config object.
     */
    val mtaReports =
      app.sql
        .read
        .options(csvOptions)
        .csv(app.config.getString("app.input.file"))

    // Filter out `null` islands
    val mtaReportsNotNull = mtaReports
      // Add date columns to perform aggregations
      .withColumn("report_hour", date_format(col("time_received"), "yyyy-MM-dd HH:00:00"))
      .withColumn("report_date", date_format(col("time_received"), "yyyy-MM-dd"))
      .where("next_scheduled_stop_distance!='NULL' AND distance_along_trip!='NULL' AND latitude != 'NULL' AND longitude != 'NULL'")
      .where("latitude <= 90.0 AND latitude >= -90.0 AND longitude <= 180.0 AND longitude >= -180.0")
      .where("latitude != 0.000000 OR longitude !=  0.000000 ")

    /**
     * To speed up the processing of the speed excursions and distance calculations,
     * only select the columns of interest.
     */
    val mtaSelection = mtaReportsNotNull.select(
      $"report_hour",
      $"report_date",
      $"next_scheduled_stop_id".alias("stop_id"),
      to_timestamp($"time_received").alias("time_received"),
      $"vehicle_id",
      $"latitude".cast("double").alias("latitude"),
      $"longitude".cast("double").alias("longitude"),
      unix_timestamp($"time_received").alias("unix_time_received"))
      .sort("time_received")

    val st_distanceUDF = udf(st_distance)

    /**
     * To calculate the distance traveled by the bus from point `A` to point `B`,
     * we use the `lag` operator to examine the Latitude and Longitude of the bus
     * location at the previous report and at the current one. We can do the same to calculate
     * average speed by measuring the distance between time and location.
     */
    val window = Window.partitionBy("vehicle_id").orderBy("time_received")

    // The lag defaults of 0 put each vehicle's first report's previous point at zero coordinates,
    // which st_distance turns into a distance of 0. The null time default leaves that report's time
    // and speed null.
    val windowedDataFrame = mtaSelection
      .withColumn("previous_latitude", lag("latitude", 1, 0).over(window))
      .withColumn("previous_longitude", lag("longitude", 1, 0).over(window))
      .withColumn("previous_time_received", lag("unix_time_received", 1, null).over(window))

    // Cached because four aggregations below reuse it. Speed is in meters per second: distance is
    // in meters and unix timestamps count seconds, so 120 m over 10 s gives 12 m/s, which is above
    // the limit.
    val mtaWithDistance = windowedDataFrame
      .withColumn(
        "distance",
        st_distanceUDF(
          col("latitude"), col("previous_latitude"),
          col("longitude"), col("previous_longitude")
        )
      )
      .withColumn("time", $"unix_time_received" - $"previous_time_received")
      .withColumn("speed", $"distance" / $"time")
      .cache()

    /**
     * Group the reports of each vehicle into sliding 5 minute windows
     * (moving by 1 minute) and keep the windows whose average speed
     * is over the speed limit.
     */
    var speedExcesses = mtaWithDistance
      .groupBy(
        $"vehicle_id",
        $"report_date",
        $"report_hour",
        org.apache.spark.sql.functions.window($"time_received", "5 minute", "1 minute").alias("time_frame")
      ).agg(
        // Calculate the average speed
        avg($"speed").alias("average_speed"),

        // Show vehicle movement
        min($"speed").alias("min_speed"),
        max($"speed").alias("max_speed"),
        min($"latitude").alias("min_latitude"),
        min($"longitude").alias("min_longitude"),
        max($"latitude").alias("max_latitude"),
        max($"longitude").alias("max_longitude"),

        // Count the number of speed reports within 5 min from each bus
        count("vehicle_id").alias("report_count")
      ).where(s"average_speed > $NYC_SPEED_LIMIT")

    // A JDBC table can't hold the window struct, so store its bounds as two columns.
    speedExcesses = speedExcesses
      .withColumn("time_frame_start", $"time_frame.start")
      .withColumn("time_frame_end", $"time_frame.end")
      .drop("time_frame")


    /**
     * Average speed will be computed on an hourly basis. Since our data
     * is already aggregated to the hour, we simply need to calculate
     * the average speed.
     */
    val averageSpeed = mtaWithDistance
      .groupBy("vehicle_id", "report_date", "report_hour")
      .agg(avg($"speed").alias("speed"))

    /**
     * Distance is aggregated on the total distance travelled within the hour.
     * We just sum the distance column to obtain the total distance traveled.
     */
    val distanceTraveled = mtaWithDistance
      .groupBy("vehicle_id", "report_date", "report_hour")
      .agg(sum($"distance").alias("distance"))

    // The count on report_date counts only rows where it is not null, and avg skips the null
    // speeds of rows that have no previous report.
    val dailySummary = mtaWithDistance.groupBy("report_date")
      .agg(
        count("report_date").alias("total_reports"),
        countDistinct("vehicle_id").alias("vehicles_reporting"),
        countDistinct("stop_id").alias("stops_visited"),
        avg("speed").alias("average_speed"),
        sum("distance").alias("distance_traveled")
      )

    // Append adds rows on each run, so processing the same input twice stores each day twice.
    dailySummary
      .write
      .mode(SaveMode.Append)
      .format("jdbc")
      .options(jdbcOptions)
      .option("dbtable", "day_summary")
      .save()

    /**
     * Write the data back out, appending it to the JDBC tables.
     */
    speedExcesses
      .write
      .mode(SaveMode.Append)
      .format("jdbc")
      .options(jdbcOptions)
      .option("dbtable", "speed_excesses")
      .save()

    averageSpeed
      .write
      .mode(SaveMode.Append)
      .format("jdbc")
      .options(jdbcOptions)
      .option("dbtable", "average_speed")
      .save()

    distanceTraveled
      .write
      .mode(SaveMode.Append)
      .format("jdbc")
      .options(jdbcOptions)
      .option("dbtable", "distance_traveled")
      .save()
  }

  /**
   * A simple function to determine the distance between coordinates,
   * by implementing the Haversine function.
   *
   * It calculates the distance in kilometers, so let's convert it to meters.
   * When point B has a zero coordinate, the distance is 0.
   * Coordinates:
   *  latitudeA -> Latitude of point A
   *  latitudeB -> Latitude of point B
   *  longitudeA -> Longitude of point A
   *  longitudeB -> Longitude of point B
   */
  val st_distance:(Float, Float, Float, Float) => Double = {
    (latitudeA: Float, latitudeB: Float, longitudeA: Float, longitudeB: Float) =>
      var distance = 0.0
      // Both coordinates of B must be nonzero. A zero in either gives 0, which matches the lag
      // defaults of 0.
      if ((latitudeB != 0) && (longitudeB != 0)) {
        val dlat = math.toRadians(latitudeB  - latitudeA)
        val dlon = math.toRadians(longitudeB - longitudeA)
        val lat1 = math.toRadians(latitudeA)
        val lat2 = math.toRadians(latitudeB)
        // This is the haversine term, between 0 and 1. For one degree of latitude, dlat = 0.017453
        // rad, a = 7.6e-5 and c = 0.017453.
        val a = math.sin(dlat / 2) * math.sin(dlat / 2) +
          math.sin(dlon / 2) * math.sin(dlon / 2) * math.cos(lat1) * math.cos(lat2)
        val c = 2 * math.atan2(math.sqrt(a), math.sqrt(1 - a))
        // 6371 km is the mean Earth radius. The one-degree example gives 6371 * 0.017453 ≈ 111.19
        // km, returned as about 111195 m.
        distance = 6371 * c
      } else {
        distance = 0.0
      }
      // Return distance in meters
      distance * 1000
  }

}
