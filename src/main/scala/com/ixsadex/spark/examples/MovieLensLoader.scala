package com.ixsadex.spark.examples

import scala.io.Source
import scala.util.Try

/** One MovieLens rating. */
case class MovieLensRating(userId: String, itemId: String, rating: Double, timestamp: Long)

/**
 * Reads MovieLens rating files in any of their formats: "user::movie::rating::time" (ml-1m),
 * tab-separated (ml-100k u.data) or CSV with a header (ml-latest). Unparseable lines, such as
 * the CSV header, are skipped.
 */
object MovieLensLoader {

  def parseRating(line: String): Option[MovieLensRating] = {
    val fields = if (line.contains("::")) line.split("::") else if (line.contains("\t")) line.split("\t") else line.split(",")
    if (fields.length < 3) None
    else Try(MovieLensRating(fields(0).trim, fields(1).trim, fields(2).trim.toDouble,
      if (fields.length > 3) fields(3).trim.toLong else 0L)).toOption
  }

  def loadRatings(ratingsFile: String): Seq[MovieLensRating] = {
    val source = Source.fromFile(ratingsFile, "UTF-8")
    try source.getLines().flatMap(parseRating).toVector finally source.close()
  }
}
