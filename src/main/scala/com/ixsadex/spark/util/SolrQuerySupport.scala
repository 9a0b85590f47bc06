package com.ixsadex.spark.util

import org.apache.solr.client.solrj.request.schema.SchemaRequest
import org.apache.solr.client.solrj.response.QueryResponse
import org.apache.solr.client.solrj.{SolrClient, SolrQuery}
import org.apache.solr.client.solrj.impl.CloudSolrClient
import org.apache.solr.common.params.CursorMarkParams
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._

/** Queries and schema look-ups against Solr collections. */
object SolrQuerySupport {

  private val log = LoggerFactory.getLogger("com.ixsadex.spark.util.SolrQuerySupport")

  /** Number of docs matching the query (all docs if none is given) in the collection. */
  def getNumDocsFromSolr(collection: String, zkHost: String, query: Option[SolrQuery]): Long = {
    val solrQuery = query.map(_.getCopy).getOrElse(new SolrQuery("*:*"))
    if (solrQuery.getQuery == null) solrQuery.setQuery("*:*")
    solrQuery.setRows(0)
    solrQuery.remove(CursorMarkParams.CURSOR_MARK_PARAM)
    val rsp = SolrSupport.getCachedCloudClient(zkHost).query(collection, solrQuery)
    rsp.getResults.getNumFound
  }

  /** Name of the collection's uniqueKey field. */
  def getUniqueKey(zkHost: String, collection: String): String = {
    val rsp = new SchemaRequest.UniqueKey().process(SolrSupport.getCachedCloudClient(zkHost), collection)
    rsp.getUniqueKey
  }

  /**
   * Runs the query from startIndex (paging by start) or, when cursorMark is not null, from that
   * cursor mark. Returns None when Solr could not be queried.
   */
  def querySolr(solrClient: SolrClient, solrQuery: SolrQuery, startIndex: Int, cursorMark: String): Option[QueryResponse] = {
    try {
      if (cursorMark != null) {
        solrQuery.setStart(0)
        solrQuery.set(CursorMarkParams.CURSOR_MARK_PARAM, cursorMark)
      } else {
        solrQuery.setStart(startIndex)
      }
      if (solrQuery.getRows == null) solrQuery.setRows(1000)
      Some(solrClient.query(solrQuery))
    } catch {
      case e: Exception =>
        log.error(s"Query [$solrQuery] to [$solrClient] failed due to: $e", e)
        None
    }
  }

  /** Highest value of versionField among the docs matching the query, if any doc matches. */
  def getMaxVersion(solrClient: SolrClient, collection: String, solrQuery: SolrQuery, versionField: String): Option[Any] = {
    val q = solrQuery.getCopy
    if (q.getQuery == null) q.setQuery("*:*")
    q.remove(CursorMarkParams.CURSOR_MARK_PARAM)
    q.setStart(0)
    q.setRows(1)
    q.setFields(versionField)
    q.setSorts(java.util.Collections.singletonList(new SolrQuery.SortClause(versionField, SolrQuery.ORDER.desc)))
    val docs = solrClient.query(collection, q).getResults
    if (docs.isEmpty) None else Option(docs.get(0).getFirstValue(versionField))
  }

  /**
   * The collection's fields (and, unless the base URL is given as null and dynamic fields are
   * not wanted, its dynamic fields) with their properties, keyed by field name.
   */
  def fetchFieldSchemaInfoFromSolr(solrBaseUrl: String, cloudClient: CloudSolrClient, collection: String): Map[String, Any] = {
    val fieldsReq = new SchemaRequest.Fields(showDefaults())
    val fields = fieldsReq.process(cloudClient, collection).getFields.asScala
    val dynamic = new SchemaRequest.DynamicFields(showDefaults()).process(cloudClient, collection).getDynamicFields.asScala
    (fields ++ dynamic).map(f => f.get("name").toString -> f.asScala.toMap).toMap
  }

  private def showDefaults() = {
    val p = new org.apache.solr.common.params.ModifiableSolrParams()
    p.set("showDefaults", true)
    p
  }

  /**
   * Schema metadata of the given fields (all fields when the set is empty). A field that is not
   * declared gets the metadata of the first dynamic field pattern it matches. With
   * skipDynamicExtensions, dynamic field patterns are not listed themselves when all fields are
   * asked for. Without skipFieldCheck, a requested field that Solr does not know is logged.
   */
  def getFieldTypes(
      fields: Set[String],
      solrBaseUrl: String,
      cloudClient: CloudSolrClient,
      collection: String,
      skipDynamicExtensions: Boolean = true,
      skipFieldCheck: Boolean = false): Map[String, SolrFieldMeta] = {
    val fieldTypeClasses: Map[String, String] =
      new SchemaRequest.FieldTypes().process(cloudClient, collection).getFieldTypes.asScala
        .map(ft => ft.getAttributes.get("name").toString -> String.valueOf(ft.getAttributes.get("class"))).toMap
    val declared = new SchemaRequest.Fields(showDefaults()).process(cloudClient, collection).getFields.asScala
      .map(f => f.get("name").toString -> f.asScala.toMap).toMap
    val dynamic = new SchemaRequest.DynamicFields(showDefaults()).process(cloudClient, collection).getDynamicFields.asScala
      .map(f => f.get("name").toString -> f.asScala.toMap).toList.sortBy(-_._1.length)

    def toMeta(props: Map[String, AnyRef], dynamicBase: Option[String]): SolrFieldMeta = {
      def bool(name: String) = props.get(name).map(v => v.toString.toBoolean)
      val fieldType = String.valueOf(props.getOrElse("type", ""))
      SolrFieldMeta(fieldType, dynamicBase, bool("required"), bool("multiValued"), bool("docValues"), bool("stored"),
        fieldTypeClasses.get(fieldType))
    }

    def matchesPattern(field: String, pattern: String): Boolean =
      if (pattern.startsWith("*")) field.endsWith(pattern.substring(1))
      else if (pattern.endsWith("*")) field.startsWith(pattern.dropRight(1))
      else field == pattern

    if (fields.isEmpty) {
      val all = declared.map { case (name, props) => name -> toMeta(props, None) }
      if (skipDynamicExtensions) all else all ++ dynamic.map { case (name, props) => name -> toMeta(props, Some(name)) }
    } else {
      fields.toSeq.flatMap(field => {
        declared.get(field).map(p => field -> toMeta(p, None)).orElse(
          dynamic.find(d => matchesPattern(field, d._1)).map(d => field -> toMeta(d._2, Some(d._1)))) match {
          case found @ Some(_) => found
          case None =>
            if (!skipFieldCheck) log.warn(s"Field $field is not defined in the schema of collection $collection")
            None
        }
      }).toMap
    }
  }
}
