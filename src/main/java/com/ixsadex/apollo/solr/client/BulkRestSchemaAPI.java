/*
 * Each write wraps its body in a one-key map {command: body} and sends it as JSON through command.
 * Add and replace calls serialize the whole model object, while deletes send only the identifying
 * keys.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.solr.client.models.SolrCopyField;
import com.ixsadex.apollo.solr.client.models.SolrDynamicField;
import com.ixsadex.apollo.solr.client.models.SolrField;
import com.ixsadex.apollo.solr.client.models.SolrFieldType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

/**
 * Schema API of Solr 6 and later: reads as {@link RestSchemaAPI}, and every change is one bulk
 * command ("add-field", "replace-field", "delete-copy-field", ...) posted to /{collection}/schema.
 */
public class BulkRestSchemaAPI extends RestSchemaAPI {

  public BulkRestSchemaAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
    super(client, metricRegistry, baseUri);
  }

  /**
   * A package-private variant that takes a SolrLoadBalancer instead of a base URI.
   */
  BulkRestSchemaAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
    super(client, metricRegistry, loadBalancer);
  }

  private void command(String collection, String command, Object body) throws SolrAPIException {
    // The inherited uriTemplate is expanded with the collection name, and the default GET
    // parameters ride along as query parameters of the POST.
    String url = UriBuilder.fromPath(uriTemplate).build(collection).toString();
    doPostRequest(url, getDefaultGetParams(),
        Entity.entity(Collections.singletonMap(command, body), MediaType.APPLICATION_JSON_TYPE));
  }

  private static Map<String, Object> named(String name) {
    // Builds an insertion-ordered map holding only a name, the form the delete commands take. For
    // example, deleteField("books", "title") posts {"delete-field":{"name":"title"}}.
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("name", name);
    return body;
  }

  @Override
  public void addField(String collection, SolrField field) throws SolrAPIException {
    command(collection, "add-field", field);
  }

  @Override
  public void updateField(String collection, SolrField field) throws Exception {
    command(collection, "replace-field", field);
  }

  @Override
  public void deleteField(String collection, String fieldName) throws Exception {
    command(collection, "delete-field", named(fieldName));
  }

  @Override
  public void addCopyField(String collection, SolrCopyField field) throws SolrAPIException {
    command(collection, "add-copy-field", field);
  }

  @Override
  public void deleteCopyField(String collection, SolrCopyField field) throws Exception {
    // A copy field is identified by its source and dest pair; no other properties of the model are
    // sent.
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("source", field.source);
    body.put("dest", field.dest);
    command(collection, "delete-copy-field", body);
  }

  @Override
  public void addDynamicField(String collection, SolrDynamicField field) throws Exception {
    command(collection, "add-dynamic-field", field);
  }

  @Override
  public void updateDynamicField(String collection, SolrDynamicField field) throws Exception {
    command(collection, "replace-dynamic-field", field);
  }

  @Override
  public void deleteDynamicField(String collection, String field) throws Exception {
    command(collection, "delete-dynamic-field", named(field));
  }

  @Override
  public void addFieldType(String collection, SolrFieldType fieldType) throws Exception {
    command(collection, "add-field-type", fieldType);
  }
}
