/*
 * Reads and partly edits a Solr collection's schema through its REST schema endpoints,
 * implementing SchemaAPI. Each call builds /{collection}/schema plus a sub-path (fields,
 * copyfields, dynamicfields, fieldtypes, uniquekey), sends wt=json through the inherited
 * doGetRequest or doPostRequest, and binds the reply to one of the small response classes at the
 * bottom. Field lists get their unset flags filled in before return, and the AsMap methods index
 * those lists with each model's KEY_FUNCTION. Adding a field or a copy field is posted. Updates,
 * deletes, dynamic-field additions and new field types throw UnsupportedOperationException.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.collect.Maps;
import com.ixsadex.apollo.solr.client.models.SolrCopyField;
import com.ixsadex.apollo.solr.client.models.SolrDynamicField;
import com.ixsadex.apollo.solr.client.models.SolrField;
import com.ixsadex.apollo.solr.client.models.SolrFieldType;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;

public class RestSchemaAPI extends BaseSolrAPI implements SchemaAPI {

	/**
	 * The collection fills {collection}, so "products" with the fields sub-path gives
	 * /products/schema/fields.
	 */
	public static final String uriTemplate = "/{collection}/schema";

	public RestSchemaAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
		super(client, metricRegistry, baseUri);
	}

	RestSchemaAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
		super(client, metricRegistry, loadBalancer);
	}

	@Override
	public List<SolrField> getFields(String collection) throws Exception {
		String url = UriBuilder.fromPath(uriTemplate).build(collection).toString() + "/fields";
		SolrFieldsResponse resp = doGetRequest(url, getDefaultGetParams(),
				SolrFieldsResponse.class);

		List<SolrField> fields = resp.fields;
		for (SolrField field : fields) {
			if (field.stored == null) {
				field.stored = false;
			}
			if (field.indexed == null) {
				field.indexed = false;
			}
			if (field.multiValued == null) {
				field.multiValued = false;
			}
		}
		return fields;
	}

	@Override
	public void addField(String collection, SolrField field) throws SolrAPIException {
		String url = UriBuilder.fromPath(uriTemplate).build(collection).toString() + "/fields";
		// The field is wrapped in a one-element list, so the JSON body is an array holding that
		// single field; the same wt=json params used for GETs are sent.
		doPostRequest(url, getDefaultGetParams(),
				Entity.entity(Collections.singletonList(field), MediaType.APPLICATION_JSON_TYPE));
	}

	@Override
	public void updateField(String collection, SolrField field) throws Exception {
		// Always throws; among plain-field changes only addField is carried out.
		throw new UnsupportedOperationException("Updating fields using Solr Schema API is not supported yet");
	}

	@Override
	public void deleteField(String collection, String fieldName) throws Exception {
		throw new UnsupportedOperationException("Deleting fields using Solr Schema API is not supported yet");
	}

	@Override
	public Map<String, SolrField> getFieldsAsMap(String collection) throws Exception {
		// Guava's uniqueIndex builds an immutable map and throws IllegalArgumentException if two
		// fields yield the same key, so a duplicate in the reply fails the whole call.
		return Maps.uniqueIndex(getFields(collection), SolrField.KEY_FUNCTION);
	}

	@Override
	public List<SolrCopyField> getCopyFields(String collection) throws SolrAPIException, IOException {
		String url = UriBuilder.fromPath(uriTemplate).build(collection).toString() + "/copyfields";
		SolrCopyFieldsResponse resp = doGetRequest(url, getDefaultGetParams(),
				SolrCopyFieldsResponse.class);
		// Returned as bound, with no defaults filled in, unlike getFields.
		return resp.copyFields;
	}

	@Override
	public void addCopyField(String collection, SolrCopyField field) throws SolrAPIException {
		String url = UriBuilder.fromPath(uriTemplate).build(collection).toString() + "/copyfields";
		// Arrays.asList of the one field likewise sends a JSON array with a single entry.
		doPostRequest(url, getDefaultGetParams(),
				Entity.entity(Arrays.asList(field), MediaType.APPLICATION_JSON_TYPE));
	}

	@Override
	public void deleteCopyField(String collection, SolrCopyField field) throws Exception {
		throw new UnsupportedOperationException("Deleting copy fields using Solr Schema API is not supported yet");
	}

	@Override
	public List<SolrDynamicField> getDynamicFields(String collection) throws Exception {
		String url = UriBuilder.fromPath(uriTemplate).build(collection).toString() + "/dynamicfields";
		SolrDynamicFieldsResponse resp = doGetRequest(url, getDefaultGetParams(),
				SolrDynamicFieldsResponse.class);
		List<SolrDynamicField> fields = resp.dynamicFields;
		// Same null-to-false defaulting as getFields, applied to dynamic field definitions.
		for (SolrDynamicField field : fields) {
			if (field.stored == null) {
				field.stored = false;
			}
			if (field.indexed == null) {
				field.indexed = false;
			}
			if (field.multiValued == null) {
				field.multiValued = false;
			}
		}
		return fields;
	}

	@Override
	public void addDynamicField(String collection, SolrDynamicField field) throws Exception {
		// Dynamic fields can be read here but not added, updated or deleted; each of those throws.
		throw new UnsupportedOperationException("Adding dynamic fields using Solr Schema API is not supported yet");
	}

	@Override
	public void updateDynamicField(String collection, SolrDynamicField field) throws Exception {
		throw new UnsupportedOperationException("Updating dynamic fields using Solr Schema API is not supported yet");
	}

	@Override
	public void deleteDynamicField(String collection, String fieldName) throws Exception {
		throw new UnsupportedOperationException("Deleting dynamic fields using Solr Schema API is not supported yet");
	}

	@Override
	public Map<String, SolrDynamicField> getDynamicFieldsAsMap(String collection) throws Exception {
		// Same duplicate-key rule as getFieldsAsMap.
		return Maps.uniqueIndex(getDynamicFields(collection), SolrDynamicField.KEY_FUNCTION);
	}

	@Override
	public List<SolrFieldType> getFieldTypes(String collection) throws Exception {
		String url = UriBuilder.fromPath(uriTemplate).build(collection).toString() + "/fieldtypes";
		SolrFieldTypesResponse resp = doGetRequest(url, getDefaultGetParams(),
				SolrFieldTypesResponse.class);
		return resp.fieldTypes;
	}

	@Override
	public Map<String, SolrFieldType> getFieldTypesAsMap(String collection) throws Exception {
		return Maps.uniqueIndex(getFieldTypes(collection), SolrFieldType.KEY_FUNCTION);
	}

	@Override
	public String getUniqueKey(String collection) throws Exception {
		String url = UriBuilder.fromPath(uriTemplate).build(collection).toString() + "/uniquekey";
		SolrUniqueKeyResponse resp = doGetRequest(url, getDefaultGetParams(),
				SolrUniqueKeyResponse.class);
		// Null when the reply has no uniqueKey property, since binding leaves missing properties
		// unset.
		return resp.uniqueKey;
	}

	@Override
	public void addFieldType(String collection, SolrFieldType fieldType) throws Exception {
		// Always throws UnsupportedOperationException, so no field type is created.
		throw new UnsupportedOperationException("TODO need to discuss this on what this means here to create a new type");		
	}

	/**
	 * A fresh map on each call, so params one request adds cannot leak into another; the POST
	 * methods use it too.
	 */
	protected static MultivaluedMap<String, String> getDefaultGetParams() {
		MultivaluedMap<String, String> defaultParams = new MultivaluedHashMap<String, String>();
		defaultParams.add("wt", "json");
		return defaultParams;
	}

	/**
	 * Each response class ignores unknown JSON properties, so extra sections in a reply do not
	 * fail binding; only the one named list or value is read.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class SolrFieldsResponse {
		public List<SolrField> fields;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class SolrFieldResponse {
		public SolrField field;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class SolrDynamicFieldsResponse {
		public List<SolrDynamicField> dynamicFields;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class SolrFieldTypesResponse {
		public List<SolrFieldType> fieldTypes;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class SolrCopyFieldsResponse {
		public List<SolrCopyField> copyFields;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class SolrUniqueKeyResponse {
		public String uniqueKey;
	}
}
