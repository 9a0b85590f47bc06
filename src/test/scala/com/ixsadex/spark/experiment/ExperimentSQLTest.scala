package com.ixsadex.spark.experiment

import org.apache.spark.sql.Row
import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema
import org.apache.spark.sql.types._
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * ExperimentSQL turns the rows of the experiment's SQL, and the historical docs it cached in the
 * output collection, into variant stats.
 */
class ExperimentSQLTest {

  private def toVariantStats(row: Row): VariantStats = {
    val method = ExperimentSQL.getClass.getDeclaredMethod("toVariantStats", classOf[Row])
    method.setAccessible(true)
    method.invoke(ExperimentSQL, row).asInstanceOf[VariantStats]
  }

  @Test
  def cachedHistoricalDocReadsItsCountAndQueries(): Unit = {
    // the fields writeSolrDocs stores, as read back from the output collection
    val schema = StructType(Seq(StructField("variant_id", StringType), StructField("value_d", DoubleType),
      StructField("count_i", IntegerType), StructField("queries_i", IntegerType)))
    val stats = toVariantStats(new GenericRowWithSchema(Array("historical", 0.2d, 40, 200), schema))
    assertEquals(("historical", 200L, 40L, 0.2d), (stats.id, stats.attempts, stats.successes, stats.value))
    assertEquals(200L, stats.meanAndVariance.count)
  }
}
