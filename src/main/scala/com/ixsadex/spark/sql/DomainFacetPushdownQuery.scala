/*
 * Turns a Spark SQL join of filtered Solr relations with grouping and aggregates into one Solr
 * JSON facet query whose nested facets use domain joins, and returns the facet result as a
 * DataFrame. pushdownToSolr walks the left and right plans with buildJsonFacetAttributes, which
 * gathers each relation's filter, group fields, aggregates and sorts through
 * buildJsonFacetAttributesForPlan and buildFilterFromCondition. Each entry is rendered by
 * translateFacetAttributesToJson, and the entries are nested, last innermost, into one query sent
 * with a join filter query per entry. Result columns are then cast to the aggregate types and
 * sorted. facetDefaultLimit is reset from configuration at the start of each pushdown, before any
 * facet JSON is built.
 */
package com.ixsadex.spark.sql

import org.apache.spark.sql.types.{DoubleType, IntegerType, LongType, ArrayType}
import org.json4s._
import org.json4s.JsonDSL._
import org.json4s.jackson.JsonMethods.{compact, render, pretty}
import com.ixsadex.spark.{SolrRelation, SolrConf}
import com.ixsadex.spark.sql.Json4sUtil.JValueExtended
import org.apache.solr.client.solrj.SolrQuery
import org.apache.spark.sql.catalyst.expressions.{Expression, NamedExpression, Attribute, AttributeReference, EqualTo, SortOrder}
import org.apache.spark.sql.catalyst.expressions.{NullsFirst, NullsLast, Ascending, Descending}
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.sql.execution.datasources.LogicalRelation

import scala.collection.mutable.ListBuffer

/**
 * joinKeys is read as (from, to) in both the facet domain join and the join filter queries; topN,
 * when given, replaces the configured limit for every terms facet.
 */
class DomainFacetPushdownQuery(
    val output: Seq[Attribute],
    val aliasMap: Map[String,String],
    val solrRel: SolrRelation,
    val joinKeys: (String,String),
    val projectList: Seq[NamedExpression],
    val groupingExpressions: Seq[Expression],
    val aggs: Seq[Agg],
    val left: LogicalPlan,
    val right: LogicalPlan,
    val rightSolrRel: SolrRelation,
    val sort: Option[Seq[SortOrder]],
    val topN: Option[Integer] = None) extends SolrPushdownQuery(solrRel) {

  /**
   * Per-terms-facet bucket limit, overwritten from fusion.sql.json_facet_limit on each pushdown,
   * so this 100 only applies if translation runs before any pushdown.
   */
  var facetDefaultLimit = 100

  override def pushdownToSolr(provider: SolrDataFrameProvider, output: Seq[Attribute]): Option[DataFrame] = {

    // Without a SolrConf for the relation the pushdown is declined with None.
    val maybeSolrConf: Option[SolrConf] = initSolrConf(solrRel, provider)
    if (maybeSolrConf.isEmpty) {
      return None
    }

    val solrConf: SolrConf = maybeSolrConf.get

    facetDefaultLimit = provider.getConfiguration.getInt("fusion.sql.json_facet_limit", 100)

    // Each side fills its own fresh buffer; a side whose join condition is not an equality yields
    // an empty list, which makes the subset check below fail whenever the query groups by
    // anything.
    val facetAttributes: List[JsonFacetAttributes] = buildJsonFacetAttributes(left, ListBuffer[JsonFacetAttributes]()) ++
      buildJsonFacetAttributes(right, ListBuffer[JsonFacetAttributes]())

    // Check if grouping fields in facetAttributes list is a superset of grouping fields in the query
    if (groupingExpressions.map(_.asInstanceOf[AttributeReference]
      .name).toSet.subsetOf(facetAttributes.flatMap(_.groupBy).toSet)) {
      // Translate facet attributes to json facet query
      val jObjectForEachPlan: List[(String, JValue)] = facetAttributes.filter(fa => fa.groupBy.nonEmpty).zipWithIndex.map { case (fa, i) => translateFacetAttributesToJson(fa, i) }
      // Nests the per-plan facets from the end backwards: the last entry starts as the innermost,
      // and each earlier entry takes the accumulated object as its facet, so entries A, B, C give
      // A containing B containing C. An entry that already has a facet key is extended inside that
      // facet instead of getting a second one.
      val facetQueryJObject: (String, JValue) = jObjectForEachPlan.reverse.tail.foldLeft(jObjectForEachPlan.last) { (intermediate, current) => {
        if (current._2.has("facet", caseInsensitive = false)) {
          val newJValue: JValue = current._2.transformField {
            case ("facet", JObject(jo)) => {
              // A facet that itself nests further is kept unchanged.
              if (JObject(jo).has("facet", caseInsensitive = false)) {
                JField("facet", JObject(jo))
              } else if (JObject(jo).has("field", caseInsensitive = true)) {
                // For a facet of named terms facets, the accumulated object is appended as a facet
                // inside each object-valued child, e.g. {g2:{...}} becomes {g2:{...,
                // facet:{next}}}.
                JField("facet", JObject(jo).transformField { case (name, JObject(oc)) => JField(name, JObject(oc :+ JField("facet", render(intermediate))))})
              } else {
                // Otherwise, as with an aggregate map, the accumulated pair is added beside the
                // existing entries.
                JField("facet", JObject(jo :+ intermediate))
              }
            }
          }
          (current._1, newJValue)
        } else {
          // With no facet key, the accumulated object is appended as this body's facet; a body
          // that is not an object passes through unchanged.
          val newJValue: JValue = current._2 match {
            case JObject(jo) => JObject(jo :+ JField("facet", render(intermediate)))
            case _ => current._2
          }
          (current._1, newJValue)
        }
      }
      }

      // The (name, body) pair renders as the one-key object {name: body}.
      val facetQueryJValue: JValue = render(facetQueryJObject)
      val jsonFacetQuery: String = compact(facetQueryJValue)
      // Collects every string-valued field entry at any depth, in document order.
      val groupingFieldsInFacetQuery: List[JField] = facetQueryJValue.filterField { case (s, v) => s == "field" && v.isInstanceOf[JString] }

      if (groupingFieldsInFacetQuery.nonEmpty) {
        // The last field found names the count column, e.g. a last field of category gives
        // category_count.
        val countFieldName: String = groupingFieldsInFacetQuery.last._2 match {
          case JString(v) => v + "_count"
          case value => value.toString + "_count"
        }
        // One join filter per collected entry, including entries with no group fields; Java
        // escaping keeps quotes in a filter from ending the v parameter, e.g. a:"x" becomes
        // v="a:\"x\"".
        val joinFilterQueries: Seq[String] = facetAttributes.map(fa => s"""{!join from="${joinKeys._1}" to="${joinKeys._2}" v="${org.apache.commons.lang3.StringEscapeUtils.escapeJava(fa.filter)}"}""")
        logger.debug(s"Executing JSON facet query ${pretty(render(facetQueryJObject))} to collect aggs: ${aggs.mkString(", ")} with filter queries ${joinFilterQueries}")
        val solrQuery: SolrQuery = provider.buildQuery(solrConf)
        solrQuery.setFilterQueries(joinFilterQueries:_*)
        var df: DataFrame = provider.executeJsonFacetQuery(jsonFacetQuery, solrConf, solrQuery, solrRel.solrVersion)
        logger.debug(s"JSON Facet query returned DF with schema: ${df.schema.mkString(", ")}")
        // Convert the first integer-typed column to long
        df.schema.find(_.dataType == IntegerType).foreach(f => {
          df = df.withColumn(f.name, df.col(f.name).cast(LongType))
        })

        // Map the count field to an agg whose alias is missing from the returned columns
        logger.debug(s"aliasMap: ${aliasMap.mkString("; ")}, aggs: ${aggs.mkString(", ")}, countFieldName=${countFieldName}")
        val aliasMapWithCount: Map[String,String] = if (aggs.isEmpty) {
          aliasMap
        } else {
          // The first aggregate whose alias is absent from the result is taken as the count, e.g.
          // a missing alias cnt with category_count adds category_count -> cnt.
          val countFieldAgg: Option[Agg] = aggs.find(a => !df.schema.fieldNames.contains(a.originalAlias))
          logger.debug(s"Found Agg without matching field in output? ${countFieldAgg}")
          if (countFieldAgg.isDefined) {
            logger.debug(s"Adding ${countFieldName} -> ${countFieldAgg.get.originalAlias} to aliasMap")
            aliasMap ++ Map(countFieldName -> countFieldAgg.get.originalAlias)
          } else {
            aliasMap
          }
        }

        // A None from validation is passed through as the result.
        var someDF: Option[DataFrame] = provider.validateJsonFacetResults(df, aliasMapWithCount)
        if (someDF.isDefined) {
          // Convert any double-based aggregations to long if needed
          val dfSchema = someDF.get.schema
          for (agg <- aggs) {
            if (!dfSchema.fieldNames.contains(agg.originalAlias)) {
              logger.error(s"DF schema does not contain agg column ${agg.originalAlias}")
            } else {
              val aggSchemaInDF = someDF.get.schema(agg.originalAlias).dataType
              aggSchemaInDF match {
                // A double result for an aggregate declared LongType is cast to long, and an array
                // of doubles to an array of longs; any other pairing is left as returned.
                case DoubleType if agg.funcType == LongType => {
                  logger.debug(s"Converting column of DoubleType to LongType for func ${agg}")
                  someDF = Some(someDF.get.withColumn(agg.originalAlias, someDF.get(agg.originalAlias).cast(LongType)))
                }
                case ArrayType(DoubleType,_) => agg.funcType match {
                  case ArrayType(LongType,_) => {
                    logger.debug(s"Converting column of Array[DoubleType] to Array[LongType] for func ${agg}")
                    someDF = Some(someDF.get.withColumn(agg.originalAlias, someDF.get(agg.originalAlias).cast(ArrayType(LongType))))
                  }
                  case _ => // noop
                }
                case _ => // noop
              }
            }
          }

          logger.debug(s"Schema for returned dataframe: ${someDF.get.schema.mkString(",")}")
        }
        // Sorting needs a non-empty schema; each sort column is looked up by the SQL text of its
        // expression, so that text must match a result column name.
        if (someDF.isDefined && someDF.get.schema.nonEmpty && sort.isDefined) {
          val sortColumns: Seq[Column] = sort.get.map { s =>
            (s.direction, s.nullOrdering) match {
              case (Ascending, NullsFirst) => someDF.get.apply(s.child.sql).asc_nulls_first
              case (Ascending, NullsLast) => someDF.get.apply(s.child.sql).asc_nulls_last
              case (Descending, NullsFirst) => someDF.get.apply(s.child.sql).desc_nulls_first
              // Descending with nulls last, and any other combination, fall to desc_nulls_last.
              case _ => someDF.get.apply(s.child.sql).desc_nulls_last
            }
          }
          return Some(someDF.get.sort(sortColumns:_*))
        } else {
          someDF
        }
      } else {
        logger.error(s"Could not determine grouping fields in pushdown query ${jsonFacetQuery}. Skipping pushdown ")
        None
      }
    } else {
      logger.error(s"Facet attributes do not contain all group by elements ${facetAttributes}. Grouping expressions: ${groupingExpressions}")
      None
    }
  }

  /**
   * Builds one facet entry for a filtered Solr relation, keeping only grouping columns, aggregates
   * and sorts whose field is in projectList; returns None when the condition can't become a Solr
   * filter.
   */
  def buildJsonFacetAttributesForPlan(plan: LogicalPlan, projectList: Seq[NamedExpression],
                                      solrRelation: SolrRelation,
                                      condition: Expression): Option[JsonFacetAttributes] = {
    val planFilter: Option[String] = buildFilterFromCondition(condition, solrRelation)
    if (planFilter.isEmpty) {
      return None
    }
    val projectFields: Seq[String] = projectList.map(f => f.name)
    // Filter the group by columns, aggs, and sort to only include fields in the projectList
    // Group By field can be an alias, remember to resolve it first before checking projectFields
    val planGroupBy: Seq[String] = groupingExpressions.map { f =>
      // An alias is resolved to its field only for the check; the kept name stays as written, so
      // alias cat for category is kept as cat when category is projected.
      f.asInstanceOf[AttributeReference].name
    }.filter(gf => projectFields.contains(aliasesToFields.getOrElse(gf, gf)))
    // Aggregates with no field are dropped from the entry here.
    val planAggs: Seq[Agg] = aggs.filter(agg => agg.field.isDefined).filter(agg => projectFields.contains(agg.field.get))
    val aggsAliasMap: Map[String, String] = aggs.filter(agg => agg.field.isDefined).map(agg => agg.originalAlias -> agg.field.get).toMap
    val sortField: Seq[(String, String)] =
      if (aggsAliasMap.nonEmpty) {
        // A sort key survives if it is a projected field or an aggregate alias whose field is
        // projected.
        sortsInSolrFormat.filter(s => projectFields.contains(s._1) || aggsAliasMap.get(s._1).exists(f => projectFields.contains(f)))
      } else {
        sortsInSolrFormat.filter(s => projectFields.contains(s._1))
      }
    Some(JsonFacetAttributes(planGroupBy, planFilter.get, planAggs, sortField))
  }

  /**
   * Entries accumulate in the shared listBuffer; the lists returned by recursive calls are ignored
   * and the buffer's contents returned.
   */
  def buildJsonFacetAttributes(plan: LogicalPlan, listBuffer: ListBuffer[JsonFacetAttributes]): List[JsonFacetAttributes] = {
    plan match {
      case Project(projectList, Join(left, right, _, condition))
      => if (condition.isDefined) {
        // A non-equality condition abandons this side with an empty list; a join with no condition
        // returns the buffer without visiting its children.
        if (!condition.get.isInstanceOf[EqualTo]) return List.empty
        buildJsonFacetAttributes(left, listBuffer)
        buildJsonFacetAttributes(right, listBuffer)
        listBuffer.toList
      } else listBuffer.toList

      case Project(projectList, Filter(condition, LogicalRelation(solrRel: SolrRelation, _, _, _))) =>
        buildJsonFacetAttributesForPlan(plan, projectList, solrRel, condition).foreach(facetAttribute => listBuffer += facetAttribute)
        listBuffer.toList

      // A bare Filter uses the relation's full output as its projection.
      case filter@Filter(condition, relation@LogicalRelation(solrRel: SolrRelation, _, _, _)) =>
        buildJsonFacetAttributesForPlan(filter, relation.output, solrRel, condition).foreach(facetAttribute => listBuffer += facetAttribute)
        listBuffer.toList

      // An unmatched plan is logged and adds no entry.
      case _ =>
        logger.error(s"Unmatched plan in domain facet pushdown ${plan}")
        listBuffer.toList

    }
  }

  /**
   * Renders one entry as (first group field, body); groupBy must be non-empty because the fold
   * starts from its last element.
   */
  def translateFacetAttributesToJson(facetAttributes: JsonFacetAttributes, index: Int): (String, JValue) = {
    val limit: Int = topN.map(_.intValue()).getOrElse(facetDefaultLimit)
    val domainJson: (String, JObject) = "domain" ->  ("join" -> ("from" -> joinKeys._1 ) ~ ("to" -> joinKeys._2)) ~ ("filter" -> facetAttributes.filter)
    // count(1), in any letter case, is left out of the aggregate map.
    val aggsMap: Map[String, String] = facetAttributes.aggs.filter(x => x.func.toLowerCase != "count(1)").map(a => a.originalAlias -> a.func).toMap
    val groupByJson= facetAttributes.groupBy.map { groupField =>
      // Use sort clause if it is in group by fields or aggregate columns. Default to count desc
      val sortClause: String = if (facetAttributes.sortField.nonEmpty && facetAttributes.aggs.nonEmpty) {
        facetAttributes.sortField.filter(s => (s._1 == groupField) || aggsMap.contains(s._1)).map(s => s._1 + " " + s._2).mkString(",")
      } else {
        if (facetAttributes.sortField.nonEmpty) facetAttributes.sortField.filter(s => s._1 == groupField).map(s => s._1 + " " + s._2).mkString(",") else "count desc"
      }
      groupField -> ("type" -> "terms") ~ ("field" -> groupField) ~ ("limit" -> JInt(limit)) ~ ("sort" -> sortClause)
    }
    // Earlier group fields enclose later ones: groups [a, b] give (a, {type, field:a, limit, sort,
    // facet:{b:{...}}}).
    var facetJson: (String, JObject) = groupByJson.reverse.tail.foldLeft(groupByJson.last) { (intermediate, current) => (current._1, current._2 ~ ("facet" -> intermediate)) }
    // Only index 0 facets the base documents; later entries switch their domain to the joined
    // documents matching their own filter, with domain placed first.
    if(index != 0) {
      facetJson = (facetJson._1, domainJson ~ facetJson._2)
    }
    // Only the outermost facet would have aggregates
    if (aggsMap.nonEmpty) (facetJson._1, render(facetJson._2 ~ ("facet" -> aggsMap))) else (facetJson._1, render(facetJson._2))
  }

  /**
   * Returns None when the predicate can't be expressed as Solr filters; otherwise the relation's
   * configured filters are added, the not-null range on the from key is removed, and query plus
   * filters are combined into one string.
   */
  def buildFilterFromCondition(condition: Expression, solrRelation: SolrRelation): Option[String] = {
    val planQuery: SolrQuery = new SolrQuery("*:*")
    if (applyPredicateExpressionAsQueryFilters(Some(condition), planQuery)) {
      solrRelation.conf.getFilters.foreach(f => planQuery.addFilterQuery(f))
      val joinKeyNotNull = joinKeys._1+":[* TO *]"
      val fqs = planQuery.getFilterQueries.filterNot(_ == joinKeyNotNull)
      planQuery.remove("fq")
      planQuery.setFilterQueries(fqs:_*)
      Some(combineQueryAndFilters(planQuery))
    } else {
      None
    }
  }

  /**
   * Computed during construction from sort, e.g. ORDER BY price DESC gives (price, desc).
   */
  val sortsInSolrFormat: Seq[(String,String)] = getSortsInSorFormat()

  def getSortsInSorFormat(): Seq[(String,String)] = {
    if (sort.isDefined) {
      sort.get.map { s =>
        val fieldName = s.child match {
          case a: AttributeReference => a.name
          // A non-attribute sort key falls back to the SQL text of its expression.
          case _ => s.child.sql
        }
        (fieldName, s.direction.sql.toLowerCase)
      }
    } else {
      Seq.empty[(String,String)]
    }
  }

  /**
   * Reverses aliasMap so grouping aliases resolve to field names; if two keys share a value, only
   * one of them survives.
   */
  val aliasesToFields: Map[String, String] = aliasMap.map(_.swap)
}
