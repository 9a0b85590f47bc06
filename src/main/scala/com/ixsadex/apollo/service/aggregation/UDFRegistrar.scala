package com.ixsadex.apollo.service.aggregation

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.expressions.{UserDefinedAggregateFunction, UserDefinedFunction}

import scala.collection.JavaConverters._

object UDFRegistrar {

  /**
    * Registers any given UDF/UDAFs with the Spark session
    *
    * @param session Spark session to register the UDFs with
    * @param udfs A java Map containing name to UDF mappings
    */
  def registerUDFs(session: SparkSession, udfs: java.util.Map[String, _]): Unit = {
    registerUDFs(session, None, udfs)
  }

  /**
    * Registers any given UDF/UDAFs with the Spark session given a SQL string to scan for possible UDFs
    *
    * @param session Spark session to register the UDFs with
    * @param sql An optional SQL string to scan for possible UDFs
    * @param udfs A java Map containing name to UDF mappings
    */
  def registerUDFs(session: SparkSession, sql: String, udfs: java.util.Map[String, _]): Unit = {
    // Option turns a null sql into None, so every UDF in the map is then registered.
    registerUDFs(session, Option(sql), udfs)
  }

  /**
    * Registers any given UDF/UDAFs with the Spark session given an optional SQL string to scan for possible UDFs
    *
    * @param session Spark session to register the UDFs with
    * @param sql An optional SQL string to scan for possible UDFs
    * @param udfs A java Map containing name to UDF mappings
    */
  def registerUDFs(session: SparkSession, sql: Option[String], udfs: java.util.Map[String, _]): Unit = {
    udfs.asScala.foreach({
      case (name: String, udf: UserDefinedAggregateFunction) =>
        // A name is registered only if the SQL contains "name(" with no space before the
        // parenthesis. Functions already in the catalog are never overwritten.
        if ((sql.isEmpty || sql.get.contains(s"$name(")) && !session.catalog.functionExists(name))
          session.udf.register(name, udf)
      case (name: String, udf: UserDefinedFunction) =>
        if ((sql.isEmpty || sql.get.contains(s"$name(")) && !session.catalog.functionExists(name))
          session.udf.register(name, udf)
      // Any other value type aborts the whole call. A null value matches no case and throws a
      // MatchError.
      case (name: String, other: Any) => throw new IllegalArgumentException(s"Unable to register $other (of type ${other.getClass} named $name")
    })
  }

}
