package com.ixsadex.spark

import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.{Instant, LocalDateTime, ZoneId}

import com.ixsadex.spark.util.SolrSupport
import org.apache.solr.client.solrj.SolrQuery

import scala.collection.JavaConverters._
import scala.util.Try

/**
 * Picks the time partitions of a time-partitioned collection that a query needs. Partitions are
 * collections named "<collection>_<start>", where start is formatted with the datetime pattern
 * (default "yyyy_MM_dd") and each partition covers one time period (e.g. "1DAYS", "6HOURS").
 * A range filter on the timestamp field (e.g. "timestamp_tdt:[2018-01-01T00:00:00Z TO NOW]") in
 * the query or its filters limits the partitions to those overlapping the range, and
 * max_active_partitions to the most recent ones.
 */
class TimePartitioningQuery(solrConf: SolrConf, query: SolrQuery, partitions: Option[List[String]] = None) {

  private val baseCollection: String = solrConf.getCollectionAlias.orElse(solrConf.getCollection)
    .map(_.split(",").head.trim).getOrElse(throw new IllegalArgumentException("No collection in " + solrConf))
  private val zone: ZoneId = solrConf.getTimeZoneId.map(ZoneId.of).getOrElse(ZoneId.of("UTC"))
  private val formatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern(solrConf.getDateTimePattern.getOrElse("yyyy_MM_dd")).withZone(zone)
  private val timestampField: String = solrConf.getTimestampFieldName.getOrElse("timestamp_tdt")
  private val (periodAmount, periodUnit) = TimePartitioningQuery.parsePeriod(solrConf.getTimePeriod.getOrElse("1DAYS"))

  /** The partition collections to query, oldest first; the base collection if none are found. */
  def getPartitionsForQuery(): List[String] = {
    val all = partitions.getOrElse(listPartitions()).flatMap(p => startOf(p).map(s => (p, s))).sortBy(_._2)
    if (all.isEmpty) return partitions.getOrElse(List(baseCollection))
    val (from, to) = findRange()
    val inRange = all.filter { case (_, start) =>
      val end = start.plus(periodAmount, periodUnit)
      from.forall(f => end.isAfter(f)) && to.forall(t => !start.isAfter(t))
    }
    val limited = solrConf.getMaxActivePartitions.map(n => inRange.takeRight(n)).getOrElse(inRange)
    limited.map(_._1)
  }

  private def listPartitions(): List[String] = {
    val zkHost = solrConf.getZkHost.getOrElse(throw new IllegalArgumentException("No zkhost in " + solrConf))
    val state = SolrSupport.getCachedCloudClient(zkHost).getZkStateReader.getClusterState
    state.getCollectionsMap.keySet().asScala.filter(_.startsWith(baseCollection + "_")).toList
  }

  private def startOf(partition: String): Option[Instant] = {
    val suffix = partition.stripPrefix(baseCollection + "_")
    Try(LocalDateTime.parse(suffix, formatter).atZone(zone).toInstant)
      .orElse(Try(java.time.LocalDate.parse(suffix, formatter).atStartOfDay(zone).toInstant)).toOption
  }

  private def findRange(): (Option[Instant], Option[Instant]) = {
    val clauses = Option(query.getQuery).toSeq ++ Option(query.getFilterQueries).map(_.toSeq).getOrElse(Nil)
    val pattern = ("\\b" + java.util.regex.Pattern.quote(timestampField) + ":([\\[{])\\s*(\\S+)\\s+TO\\s+(\\S+?)\\s*([\\]}])").r
    clauses.flatMap(c => pattern.findFirstMatchIn(c)).headOption
      .map(m => (TimePartitioningQuery.parseInstant(m.group(2)), TimePartitioningQuery.parseInstant(m.group(3))))
      .getOrElse((None, None))
  }
}

object TimePartitioningQuery {
  private val PeriodRegex = "(\\d+)\\s*([A-Za-z]+)".r

  def parsePeriod(period: String): (Long, ChronoUnit) = period.trim match {
    case PeriodRegex(n, unit) =>
      val u = unit.toUpperCase match {
        case "SECOND" | "SECONDS" => ChronoUnit.SECONDS
        case "MINUTE" | "MINUTES" => ChronoUnit.MINUTES
        case "HOUR" | "HOURS" => ChronoUnit.HOURS
        case "DAY" | "DAYS" => ChronoUnit.DAYS
        case "WEEK" | "WEEKS" => ChronoUnit.WEEKS
        case "MONTH" | "MONTHS" => ChronoUnit.MONTHS
        case "YEAR" | "YEARS" => ChronoUnit.YEARS
        case other => throw new IllegalArgumentException(s"Unknown time unit $other in period $period")
      }
      // Instant arithmetic only supports up to days, so longer periods are given in days
      u match {
        case ChronoUnit.WEEKS => (n.toLong * 7, ChronoUnit.DAYS)
        case ChronoUnit.MONTHS => (n.toLong * 31, ChronoUnit.DAYS)
        case ChronoUnit.YEARS => (n.toLong * 366, ChronoUnit.DAYS)
        case _ => (n.toLong, u)
      }
    case _ => throw new IllegalArgumentException(s"Invalid time period $period, expected e.g. 1DAYS")
  }

  /** Parses a range bound: "*" is open, NOW (optionally with -/+ date math on days/hours) is now. */
  def parseInstant(value: String): Option[Instant] = {
    val v = value.trim.stripPrefix("\"").stripSuffix("\"")
    if (v == "*") None
    else if (v.startsWith("NOW")) {
      val math = "([+-])(\\d+)(DAYS?|HOURS?|MINUTES?)".r
      Some(math.findAllMatchIn(v).foldLeft(Instant.now()) { (t, m) =>
        val amount = m.group(2).toLong * (if (m.group(1) == "-") -1 else 1)
        t.plus(amount, parsePeriod("1" + m.group(3))._2)
      })
    } else Try(Instant.parse(v)).toOption
  }
}
