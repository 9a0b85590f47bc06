/*
 * Copies a Java map into an immutable Scala map; null gives empty.
 */
package com.ixsadex.spark.util

import scala.collection.JavaConverters._

object Utils {
  def convertJavaMapToScalaImmmutableMap[K, V](map: java.util.Map[K, V]): Map[K, V] =
    if (map == null) Map.empty else map.asScala.toMap
}
