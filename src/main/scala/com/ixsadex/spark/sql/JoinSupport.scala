package com.ixsadex.spark.sql

import com.ixsadex.spark.SolrRelation
import org.apache.spark.sql.catalyst.expressions.{AttributeReference, EqualTo, Expression}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.datasources.LogicalRelation

object JoinSupport {

  /** The first Solr relation found in the plan (searching depth-first, left before right). */
  def findSolrRelationInPlan(plan: LogicalPlan): Option[SolrRelation] = {
    plan.collectFirst { case LogicalRelation(rel: SolrRelation, _, _, _) => rel }
  }

  /** The condition itself, when it is a single equality. */
  def isEqualToExpression(condition: Option[Expression]): Option[EqualTo] = condition match {
    case Some(eq: EqualTo) => Some(eq)
    case _ => None
  }

  /** The two column names of an equi-join condition "left.a = right.b". */
  def getInnerJoinFields(condition: Option[Expression]): Option[(String, String)] =
    isEqualToExpression(condition).flatMap(eq => (eq.left, eq.right) match {
      case (l: AttributeReference, r: AttributeReference) => Some((l.name, r.name))
      case _ => None
    })
}
