package mta.processing

import java.sql.DriverManager

import org.junit.Assert._
import org.junit.Test

/**
 * MTAStatisticsAppTest
 *  Runs the app on the sample log, as the program does, into the test database
 *  of src/test/resources/test.conf, and checks the Haversine distance.
 */
class MTAStatisticsAppTest {

  /**
   * The sample holds a fast and a slow vehicle in the same minutes, and a NULL, an
   * out-of-range and a 0/0 report that the filters drop.
   */
  @Test
  def sampleLogAppendsTheFourTables(): Unit = {
    val connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/mta_test", "mta", "mta")
    def query(sql: String): List[List[String]] = {
      val result = connection.createStatement().executeQuery(sql)
      val columns = result.getMetaData.getColumnCount
      Iterator.continually(result).takeWhile(_.next()).map(row => (1 to columns).map(row.getString).toList).toList
    }
    try {
      // The job appends, so each run starts from empty tables.
      connection.createStatement().execute("DROP TABLE IF EXISTS day_summary, speed_excesses, average_speed, distance_traveled")
      System.setProperty("config-path", "src/test/resources/test.conf")
      try MTAStatisticsApp.main(Array()) finally System.clearProperty("config-path")

      val List(List(date, reports, vehicles, stops, speed, distance)) = query("SELECT * FROM day_summary")
      assertEquals(List("2026-03-02", "11", "2", "5"), List(date, reports, vehicles, stops))
      assertEquals(10.298, speed.toDouble, 0.01)
      assertEquals(2780.6, distance.toDouble, 1.0)

      // Only the fast vehicle is over the limit, in 7 windows; the box is numeric, across -74.
      assertEquals(
        List(List("MTA NYCT_1001", "7", "6", "40.7", "-74.005", "40.72", "-73.99", "2026-03-02 07:56:00", "2026-03-02 08:07:00")),
        query("SELECT vehicle_id, count(*), max(report_count), min(min_latitude), min(min_longitude), " +
          "max(max_latitude), max(max_longitude), min(time_frame_start), max(time_frame_end) " +
          "FROM speed_excesses GROUP BY vehicle_id"))
      val perVehicle = query("SELECT vehicle_id, report_hour, speed, distance FROM average_speed " +
        "JOIN distance_traveled USING (vehicle_id, report_date, report_hour) ORDER BY vehicle_id")
      val expected = List(("MTA NYCT_1001", 17.054, 2558.2), ("MTA NYCT_2002", 1.853, 222.4))
      assertEquals(expected.size, perVehicle.size)
      for ((List(vehicle, hour, speed, distance), (expectedVehicle, expectedSpeed, expectedDistance)) <- perVehicle.zip(expected)) {
        assertEquals(List(expectedVehicle, "2026-03-02 08:00:00"), List(vehicle, hour))
        assertEquals(expectedSpeed, speed.toDouble, 0.01)
        assertEquals(expectedDistance, distance.toDouble, 1.0)
      }
    } finally {
      connection.close()
    }
  }

  /**
   * One degree of latitude is about 111195 m; a zero coordinate in point B gives 0.
   */
  @Test
  def stDistanceIsInMetersAndZeroForAZeroPointB(): Unit = {
    assertEquals(111195.0, MTAStatisticsApp.st_distance(41f, 40f, -74f, -74f), 1.0)
    assertEquals(0.0, MTAStatisticsApp.st_distance(40.7f, 0f, -74f, -74f), 0.0)
    assertEquals(0.0, MTAStatisticsApp.st_distance(40.7f, 40.7f, -74f, 0f), 0.0)
  }

}
