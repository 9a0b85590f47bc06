/*
 * Contract for reading and changing the schema of a Solr collection, with the collection name as
 * the first argument of every method. Getters return fields, copy fields, dynamic fields, field
 * types and the unique key, with keyed map forms of the field, dynamic-field and field-type lists.
 * Mutators may throw UnsupportedOperationException, as RestSchemaAPI in this package does for most
 * of them.
 */
package com.ixsadex.apollo.solr.client;

import com.ixsadex.apollo.solr.client.models.SolrCopyField;
import com.ixsadex.apollo.solr.client.models.SolrDynamicField;
import com.ixsadex.apollo.solr.client.models.SolrField;
import com.ixsadex.apollo.solr.client.models.SolrFieldType;

import java.util.List;
import java.util.Map;

public interface SchemaAPI {

	List<SolrField> getFields(String collection) throws Exception;

	Map<String, SolrField> getFieldsAsMap(String collection) throws Exception;

	/**
	 * RestSchemaAPI posts the field; its updateField and deleteField always throw.
	 */
	void addField(String collection, SolrField field) throws Exception;

	void updateField(String collection, SolrField field) throws Exception;

	void deleteField(String collection, String fieldName) throws Exception;

	List<SolrCopyField> getCopyFields(String collection) throws Exception;

	void addCopyField(String collection, SolrCopyField field) throws Exception;

	void deleteCopyField(String collection, SolrCopyField field) throws Exception;

	List<SolrDynamicField> getDynamicFields(String collection) throws Exception;

	Map<String, SolrDynamicField> getDynamicFieldsAsMap(String collection) throws Exception;

	void addDynamicField(String collection, SolrDynamicField field) throws Exception;

	void updateDynamicField(String collection, SolrDynamicField field) throws Exception;

	void deleteDynamicField(String collection, String field) throws Exception;

	List<SolrFieldType> getFieldTypes(String collection) throws Exception;

	Map<String, SolrFieldType> getFieldTypesAsMap(String collection) throws Exception;

	String getUniqueKey(String collection) throws Exception;

	/**
	 * The argument is the field type to create; RestSchemaAPI rejects every call.
	 */
	void addFieldType(String collection, SolrFieldType toSolr) throws Exception;

}
