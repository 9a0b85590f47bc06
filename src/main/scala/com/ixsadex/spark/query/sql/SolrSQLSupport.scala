package com.ixsadex.spark.query.sql

import org.apache.spark.sql.catalyst.analysis.{UnresolvedAlias, UnresolvedAttribute, UnresolvedStar}
import org.apache.spark.sql.catalyst.expressions.{Alias, Expression}
import org.apache.spark.sql.catalyst.parser.CatalystSqlParser
import org.apache.spark.sql.catalyst.plans.logical.{Aggregate, LogicalPlan, Project}

object SolrSQLSupport {

  /**
   * The columns a SELECT statement returns, in order: output name -> the column or expression it
   * is computed from. Empty when the output is not known by name (e.g. "SELECT *").
   */
  def parseColumns(sqlText: String): java.util.Map[String, String] = {
    val cols = new java.util.LinkedHashMap[String, String]()
    val plan: LogicalPlan = CatalystSqlParser.parsePlan(sqlText)
    val projection: Seq[Expression] = plan.collectFirst {
      case Project(projectList, _) => projectList
      case Aggregate(_, aggregateExpressions, _) => aggregateExpressions
    }.getOrElse(Nil)
    projection.foreach {
      case _: UnresolvedStar => return new java.util.LinkedHashMap[String, String]()
      case Alias(child, name) => cols.put(name, exprText(child))
      case a: UnresolvedAttribute => cols.put(a.nameParts.last, a.name)
      case UnresolvedAlias(child, _) => cols.put(exprText(child), exprText(child))
      case other => cols.put(exprText(other), exprText(other))
    }
    cols
  }

  private def exprText(e: Expression): String = e match {
    case a: UnresolvedAttribute => a.name
    case other => other.sql
  }
}
