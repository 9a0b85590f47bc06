/*
 * Adds fields to an existing collection's schema through the Solr Schema API, sending only fields
 * whose names the collection does not already report. All new fields go in one MultiUpdate
 * request, and a failing status is logged and thrown.
 */
package com.ixsadex.spark.util

import com.ixsadex.spark.ml.recommenders.SolrCollection
import org.apache.solr.client.solrj.request.schema.SchemaRequest.{AddField, MultiUpdate}
import org.apache.solr.client.solrj.response.schema.SchemaResponse.UpdateResponse
import org.apache.solr.common.params.ModifiableSolrParams
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.JavaConverters._

/**
 * Empty class whose only shown use is naming the logger below.
 */
class SolrUtils {}

object SolrUtils {

  private val LOG: Logger = LoggerFactory.getLogger(classOf[SolrUtils])

  /**
   * Each map is handed to AddField as-is and needs a String under "name", or the filter throws;
   * repeated names within the list are not removed.
   */
  def indexFieldsToSolr(fields: List[Map[String, AnyRef]], outputCollection: SolrCollection): Unit = {
    val solrBaseUrl = SolrSupport.getSolrBaseUrl(outputCollection.zkConnect)
    val cloudClient = SolrSupport.getCachedCloudClient(outputCollection.zkConnect)
    val collection = outputCollection.collectionName

    // Only the keys of the returned map are used, as the set of existing field names.
    val existingFields = SolrQuerySupport.getFieldTypes(Set.empty, solrBaseUrl + collection + "/", cloudClient, collection).keySet

    val newFieldsToAdd = fields.filter(f => !existingFields.contains(f("name").asInstanceOf[String]))
    // If every field already exists, the method returns without calling the schema API.
    if (newFieldsToAdd.isEmpty) {
      return
    }

    val solrParams = new ModifiableSolrParams();
    // The timeout parameter travels with the MultiUpdate request.
    solrParams.add("updateTimeoutSecs", "30")

    // Add the field
    val addFields = newFieldsToAdd.map(f => {
      new AddField(f.asJava)
    })
    // Each AddField is upcast to SchemaRequest.Update so the Java list has the element type
    // MultiUpdate takes.
    val addFieldsUpdateRequest = new MultiUpdate(addFields.map(f => f: org.apache.solr.client.solrj.request.schema.SchemaRequest.Update).asJava, solrParams)

    // Add the new field to the output collection's schema.
    LOG.info(s"Sending request to Solr schema API to add ${newFieldsToAdd.size} fields ${newFieldsToAdd}")
    val updateResponse: UpdateResponse = addFieldsUpdateRequest.process(cloudClient, collection)
    // Any status of 400 or above counts as failure.
    if (updateResponse.getStatus >= 400) {
      val errMsg = "Schema update request failed due to: " + updateResponse
      LOG.error(errMsg)
      throw new Exception(errMsg)
    }
  }

}
