/*
 * Serves JSON endpoints that read and change the regular and dynamic fields of a collection's Solr
 * schema. Each request first resolves the collection through the collection manager, then gets a
 * Solr client from the search cluster component. Reads build Field or DynamicField objects and
 * fill them in with copy-field mappings and with per-field document counts gathered through the
 * Luke API from active replicas. Writes are allowed only in SolrCloud mode. They validate the
 * input against a JSON schema built from live Solr field types and field names, back up the schema
 * file, and then apply the change with copy-field edits and a collection reload. If any step
 * fails, they restore the backup and reload again.
 */
package com.ixsadex.apollo.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.ixsadex.apollo.client.resources.SchemaClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.DynamicField;
import com.ixsadex.apollo.common.models.Field;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.partitioning.DocumentAssignmentStrategy;
import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationResult;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.solr.client.ConfigSetManager;
import com.ixsadex.apollo.solr.client.LukeAPI;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.solr.client.SolrConfigAPI;
import com.ixsadex.apollo.solr.client.StandaloneSolrClient;
import com.ixsadex.apollo.solr.client.ZookeeperAPI;
import com.ixsadex.apollo.solr.client.models.SolrCopyField;
import com.ixsadex.apollo.solr.client.models.SolrDynamicField;
import com.ixsadex.apollo.solr.client.models.SolrField;
import com.ixsadex.apollo.store.ItemReadStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each public endpoint is a thin wrapper that fixes a private Type switch, so regular and dynamic
 * fields share one implementation per operation.
 */
@ServiceName("schema")
@Path("/collections/{collection}/schema")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SchemaResource extends AbstractResource implements SchemaClientResource {

  private static final Logger LOG = LoggerFactory.getLogger(SchemaResource.class);
  /**
   * Field names that are never offered as copyDests targets in the generated JSON schema; they are
   * removed from the regular field names before the allowed values are set.
   */
  private static final Set<String> IGNORED_COPY_DESTS = new HashSet<>(Arrays.asList("_version_", "_root_", "id"));

  /**
   * Regular field names whose DELETE returns 403 before Solr is contacted; the check is made only
   * for regular fields, not for dynamic ones.
   */
  private static final Set<String> FORBID_REMOVING_FIELDS = new HashSet<>(Arrays.asList("_version_", "_root_", "id", "text"));


  /**
   * Resolves collection ids to stored collection records; a missing record becomes a 404 in
   * checkCollection.
   */
  private final CollectionManager collectionManager;
  /**
   * Supplies the Solr client and the document assignment strategy for each collection.
   */
  private final SearchClusterComponent searchClusterComponent;
  /**
   * Used only for its metric registry when building per-replica Luke clients.
   */
  private final ClientComponent clientComponent;

  /**
   * Checks incoming Field bodies against the ObjectType produced by getSchema before any write.
   */
  private final SchemaValidator schemaValidator;

  /**
   * Dependencies are stored as given; the validator is built from the injected Jackson mapper.
   */
  @Inject
  public SchemaResource(CollectionManager collectionManager, SearchClusterComponent searchClusterComponent, ClientComponent clientComponent, ServiceInstanceFactory serviceInstanceFactory, ObjectMapper mapper) throws Exception {
    super(serviceInstanceFactory);
    this.collectionManager = collectionManager;
    this.searchClusterComponent = searchClusterComponent;
    this.clientComponent = clientComponent;
    this.schemaValidator = new SchemaValidator(mapper);
  }

  /**
   * Selects between the regular and the dynamic side of the Solr schema API in the shared private
   * methods.
   */
  private enum Type {
    FIELDS,
    DYNAMICFIELDS
  }


  /**
   * Returns the JSON schema that clients must follow when posting or putting a regular field.
   */
  @GET
  @Path("fields.schema")
  public ObjectType getSchema(@PathParam("collection") String collectionId) throws RESTError {
    return getSchema(collectionId, Type.FIELDS);
  }

  /**
   * Same as getSchema, but for dynamic fields, whose name must also start or end with '*'.
   */
  @GET
  @Path("dynamicfields.schema")
  public ObjectType getDynamicSchema(@PathParam("collection") String collectionId) throws RESTError {
    return getSchema(collectionId, Type.DYNAMICFIELDS);
  }

  /**
   * Asks the collection's document assignment strategy for its partitions; any failure there is
   * reported as a 500 with the Solr API error code.
   */
  protected String getSolrCollectionName(SolrClient solrClient, String collectionId) throws RESTError {
    DocumentAssignmentStrategy das = searchClusterComponent.getDocumentAssignmentStrategy(collectionId);
    List<String> partitions;
    try {
      partitions = das.getPartitions(true);
    } catch (Exception exc) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, exc.getMessage(), exc);
    }
    if (partitions.isEmpty()) {
      // This get() presumes the collection exists; the callers in this class call checkCollection
      // before reaching here.
      return collectionManager.getCollection(collectionId).get().solrParams.name;
    }
    // With one partition that partition is used; with more, the last one is, so
    // partitions [a, b, c] resolve to c. An empty list falls back to the collection's own Solr
    // name.
    return partitions.size() > 1 ? partitions.get(partitions.size() -1): partitions.get(0);
  }

  /**
   * Builds the JSON schema from the Field or DynamicField class and narrows it with live Solr
   * data: type may only hold existing field type names, and copyDests items may only hold existing
   * field names. The three Solr reads share one try block, so any failure among them yields a
   * single 500.
   */
  private ObjectType getSchema(@PathParam("collection") String collectionId, Type type) throws RESTError {
    checkCollection(collectionId);

    SolrClient client = getSolrClient(collectionId);

    String solrCollectionName = getSolrCollectionName(client, collectionId);

    final Set<String> fieldTypes;
    final Set<String> currentFields;
    final Set<String> allFields;

    try {
      fieldTypes = client.getSchemaAPI().getFieldTypesAsMap(solrCollectionName).keySet();
      // Copied into LinkedHashSets so they can be modified while keeping the order Solr returned.
      currentFields = new LinkedHashSet<>(client.getSchemaAPI().getFieldsAsMap(solrCollectionName).keySet());
      allFields = new LinkedHashSet<>(client.getSchemaAPI().getDynamicFieldsAsMap(solrCollectionName).keySet());
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, "Could not read Solr schema", e);
    }

    currentFields.removeAll(IGNORED_COPY_DESTS);

    // allFields ends up as the dynamic field names followed by the regular names, with the ignored
    // names already gone from the regular part; dynamic {*_s} and regular {id, title} give [*_s,
    // title].
    allFields.addAll(currentFields);
    ObjectType schema;
    if (type == Type.DYNAMICFIELDS) {
      schema = SchemaGenerator.processObject(DynamicField.class);
    } else {
      schema = SchemaGenerator.processObject(Field.class);
    }
    // set field types and inject into schema
    StringType typeSchema = (StringType) schema.getProperties().get("type");
    typeSchema.withAllowedValues(fieldTypes.toArray(new String[0]));

    ArrayType<String> copyDestsSchema = (ArrayType<String>) schema.getProperties().get("copyDests");
    StringType itemSchema = (StringType) (Object) copyDestsSchema.getItems();

    if (type == Type.DYNAMICFIELDS) {
      // Dynamic fields may copy into dynamic patterns or regular fields; toArray returns the
      // elements of allFields whether it reuses the passed array or allocates a new one.
      itemSchema.withAllowedValues(allFields.toArray(currentFields.toArray(new String[0])));
    } else {
      // Regular fields may copy only into regular fields, minus the ignored names.
      itemSchema.withAllowedValues(currentFields.toArray(currentFields.toArray(new String[0])));
    }

    if (type == Type.DYNAMICFIELDS) {
      //Add pattern validation for Dynamic Fields
      StringType nameSchema = (StringType) schema.getProperties().get("name");
      // Accepts names with a leading or trailing '*': '*_s' and 'attr_*' match, while 'a*b' and
      // 'title' do not.
      nameSchema.withPattern("^(\\*.*|.*\\*)$");
    }

    return schema;
  }

  /**
   * Lists regular fields, each with its copy mappings and its indexed document count.
   */
  @GET
  @Path("fields")
  public List<Field> getFields(@PathParam("collection") String collectionId) throws RESTError {
    return (List<Field>)getFields(collectionId, Type.FIELDS);
  }

  /**
   * Lists dynamic fields, each with its copy mappings and the concrete indexed fields it produced.
   */
  @GET
  @Path("dynamicfields")
  public List<DynamicField> getDynamicFields(@PathParam("collection") String collectionId) throws RESTError {
    return (List<DynamicField>)getFields(collectionId, Type.DYNAMICFIELDS);
  }

  /**
   * Reads the field list from Solr and converts each entry, then fills in the whole list in two
   * passes: copy-field mappings first, then Luke index data. Luke failures are only logged, so the
   * list can come back without counts.
   */
  private List<? extends Field> getFields(@PathParam("collection") String collectionId, Type type) throws  RESTError {
    checkCollection(collectionId);

    SolrClient client = getSolrClient(collectionId);

    String solrCollectionName = getSolrCollectionName(client, collectionId);

    final List<? extends SolrField> solrFields;
    try {
      if (type == Type.DYNAMICFIELDS) {
        solrFields = client.getSchemaAPI().getDynamicFields(solrCollectionName);
      } else {
        solrFields = client.getSchemaAPI().getFields(solrCollectionName);
      }
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, "Could not read Solr schema", e);
    }

    List<Field> res = new ArrayList<>();

    for (SolrField solrField: solrFields) {
      final Field field;
      if (type == Type.DYNAMICFIELDS) {
        field = new DynamicField(solrField);
      } else {
        field = new Field(solrField);
      }
      res.add(field);
    }

    // Both passes change the Field objects in res in place.
    addCopyFieldsInfo(res, client, solrCollectionName);
    addLukeInfo(res, client, solrCollectionName);

    return res;
  }

  /**
   * Decides whether addField requires the field to be absent (ADD, otherwise 409) or present
   * (UPDATE, otherwise 404).
   */
  private enum OperationType {
    ADD, UPDATE
  }

  /**
   * Creates a regular field; the body is logged at debug level before any checks run.
   */
  @POST
  @Path("fields")
  public void addField(@PathParam("collection") String collectionId, Field field) throws RESTError {
    LOG.debug("Adding " + field.toString());
    addField(collectionId, field, Type.FIELDS, OperationType.ADD);
  }

  /**
   * Creates a dynamic field through the same path as regular fields.
   */
  @POST
  @Path("dynamicfields")
  public void addDynamicField(@PathParam("collection") String collectionId, DynamicField field) throws RESTError {
    addField(collectionId, field, Type.DYNAMICFIELDS, OperationType.ADD);
  }

  /**
   * Shared by POST and PUT. The steps run in order: collection check, cloud-mode check (400
   * otherwise), validation, existence check against the live schema, schema file backup, then the
   * Solr edits and reload. Failures before the backup leave Solr untouched, and failures after it
   * are rolled back. The collection record's own Solr name is used here, not the partition-based
   * name from getSolrCollectionName.
   */
  private void addField(@PathParam("collection") String collectionId, Field field, Type type, OperationType opType) throws RESTError {

    Collection collection = checkCollection(collectionId);
    String solrCollectionName = collection.solrParams.name;

    SolrClient solrClient = getSolrClient(collectionId);
    if (! solrClient.isCloud()) {
      throw new RESTError(Response.Status.BAD_REQUEST, CollectionErrors.UnsupportedOperationInNonCloudMode,
        "Updating Solr schema fields in non SolrCloud clustering mode is not supported");
    }
    SolrCloudClient client = (SolrCloudClient)solrClient;


    // validate incoming object
    ValidationResult result = schemaValidator.validate(field, getSchema(collectionId, type));
    if (! result.isValid()) {
      // The caller receives every error from the validation result, not only the first.
      throw new RESTValidationError(result.getErrors());
    }

    // The name is looked up in the map of the matching kind, so regular and dynamic fields are
    // checked separately.
    SolrField oldSolrField;
    try {
      if (type == Type.DYNAMICFIELDS) {
        oldSolrField = client.getSchemaAPI().getDynamicFieldsAsMap(solrCollectionName).get(field.name);
      } else {
        oldSolrField = client.getSchemaAPI().getFieldsAsMap(solrCollectionName).get(field.name);
      }
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, "Could not read Solr schema", e);
    }

    if (opType == OperationType.ADD) {
      if (oldSolrField != null) {
        throw new RESTError(Response.Status.CONFLICT, CollectionErrors.FieldExists, "Solr field '" + field.name + "' already exists in collection " + solrCollectionName);
      }
    } else { // UPDATE
      if (oldSolrField == null) {
        throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.FieldNotExists, "Solr field '" + field.name + "' does not exist in collection " + solrCollectionName);
      }
    }

    // make a backup of schema
    String schemaFileName;
    byte []schemaBackup;
    SolrConfigAPI solrConfigAPI;
    ConfigSetManager configSetManager;

    solrConfigAPI = client.getSolrConfigAPI();
    configSetManager = client.getConfigSetManager();

    try {
      schemaFileName = solrConfigAPI.getSchemaFile(solrCollectionName);
      // The raw bytes of the schema file are kept so the catch block below can write them back
      // unchanged.
      schemaBackup = configSetManager.getCollectionConfig(solrCollectionName, schemaFileName);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, "Could not read Solr schema", e);
    }

    try {
      // Old copy rules are read fresh from Solr and removed before the update, and then the rules
      // from the request are added, so an update replaces the whole copyDests list. A field with
      // old copyDests [a, b] updated with [b] ends with only its copy to b.
      if (opType == OperationType.UPDATE) {
        // remove old copy dest mappings
        Field oldField = new Field(oldSolrField);
        addCopyFieldsInfo(Collections.singletonList(oldField), client, solrCollectionName);
        for (String dest: oldField.copyDests) {
          client.getSchemaAPI().deleteCopyField(solrCollectionName, new SolrCopyField(field.name, dest));
        }
      }
      if (type == Type.DYNAMICFIELDS) {
        if (opType == OperationType.ADD) {
          client.getSchemaAPI().addDynamicField(solrCollectionName, new SolrDynamicField(field.toSolrField()));
        } else {
          client.getSchemaAPI().updateDynamicField(solrCollectionName, new SolrDynamicField(field.toSolrField()));
        }
      } else {
        if (opType == OperationType.ADD) {
          client.getSchemaAPI().addField(solrCollectionName, field.toSolrField());
        } else {
          client.getSchemaAPI().updateField(solrCollectionName, field.toSolrField());
        }
      }

      for (String dest: field.copyDests) {
        client.getSchemaAPI().addCopyField(solrCollectionName, new SolrCopyField(field.name, dest));
      }

      // The reload makes the collection pick up the edited schema; a failing reload also triggers
      // the rollback below.
      client.reloadCollection(solrCollectionName);

    } catch (Exception e) {
      // Read before the rollback and its reload run.
      String exception = getCoreInitFailure(client, solrCollectionName);
      try {
        configSetManager.saveCollectionConfig(solrCollectionName, schemaFileName, schemaBackup);
        client.reloadCollection(solrCollectionName);
      } catch (Exception e1) {
        // If the backup cannot be restored, the rollback error is thrown unchecked and the
        // original Solr exception e is not attached.
        throw new RuntimeException("Could not rollback schema.xml changes", e1);
      }
      // A core init message turns the failure into a validation error about the submitted field;
      // otherwise a generic 500 wraps the original exception.
      if (exception != null) {
        throw new RESTValidationError(new ValidationError(null, field, exception));
      }
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, "Could not update Solr schema", e);
    }

  }

  /**
   * Extracts the reason from a schema parsing failure: for '... Schema Parsing Failed: unknown
   * field type foo. Schema file is /conf/schema.xml', group 1 is 'unknown field type foo'.
   */
  private static Pattern SCHEMA_PARSING_EXCEPTION_PATTERN = Pattern.compile(".*Schema Parsing Failed: (.*)\\. Schema file is .*");

  /**
   * Returns the parsed reason when the message matches the pattern, the whole message when it does
   * not, and null when the client reports no failure.
   */
  private String getCoreInitFailure(SolrCloudClient client, String solrCollectionName) {
    String exception = client.getCoresInitFailures(solrCollectionName);
    if (exception != null) {
      Matcher matcher = SCHEMA_PARSING_EXCEPTION_PATTERN.matcher(exception);
      if (matcher.matches()) {
        return matcher.group(1);
      }
    }
    return exception;
  }

  /**
   * The path segment overrides any name in the body, so the body cannot rename the field.
   */
  @PUT
  @Path("fields/{fieldName}")
  public void updateField(@PathParam("collection") String collectionId, @PathParam("fieldName") String fieldName,
                          Field field) throws RESTError {
    field.name = fieldName;
    addField(collectionId, field, Type.FIELDS, OperationType.UPDATE);
  }

  @PUT
  @Path("dynamicfields/{fieldName}")
  public void updateDynamicField(@PathParam("collection") String collectionId, @PathParam("fieldName") String fieldName,
                          DynamicField field) throws RESTError {
    field.name = fieldName;
    addField(collectionId, field, Type.DYNAMICFIELDS, OperationType.UPDATE);
  }

  /**
   * Protected names are refused with 403 before the collection or Solr is looked at.
   */
  @DELETE
  @Path("fields/{field}")
  public void deleteField(@PathParam("collection") String collectionId, @PathParam("field") String fieldName) throws RESTError {

    if (FORBID_REMOVING_FIELDS.contains(fieldName)) {
      throw new RESTError(Response.Status.FORBIDDEN, CollectionErrors.ForbidRemovingField, "Solr field '" + fieldName + "' can not be removed");
    }

    deleteField(collectionId, fieldName, Type.FIELDS);

  }

  @DELETE
  @Path("dynamicfields/{field}")
  public void deleteDynamicField(@PathParam("collection") String collectionId, @PathParam("field") String fieldName) throws RESTError {
    deleteField(collectionId, fieldName, Type.DYNAMICFIELDS);
  }

  /**
   * Deletes a field after removing every copy rule that names it as source or destination. It uses
   * the same backup-and-rollback scheme as addField but does not parse core init failures. Unknown
   * names give 404, and non-cloud clients give 400.
   */
  private void deleteField(@PathParam("collection") String collectionId, @PathParam("field") String fieldName, Type type) throws RESTError {
    Collection collection = checkCollection(collectionId);
    String solrCollectionName = collection.solrParams.name;

    SolrClient solrClient = getSolrClient(collectionId);
    if (! solrClient.isCloud()) {
      throw new RESTError(Response.Status.BAD_REQUEST, CollectionErrors.UnsupportedOperationInNonCloudMode,
        "Deleting Solr schema fields in non SolrCloud clustering mode is not supported");
    }

    SolrCloudClient client = (SolrCloudClient)solrClient;

    SolrField field;
    try {
      if (type == Type.DYNAMICFIELDS) {
        field = client.getSchemaAPI().getDynamicFieldsAsMap(solrCollectionName).get(fieldName);
      } else {
        field = client.getSchemaAPI().getFieldsAsMap(solrCollectionName).get(fieldName);
      }
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, "Could not read Solr schema", e);
    }

    if (field == null) {
      throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.FieldNotExists,
        "Solr field '" + fieldName + "' does not exist in collection " + solrCollectionName);
    }

    final Field f;
    if (type == Type.DYNAMICFIELDS) {
      f = new DynamicField(field);
    } else {
      f = new Field(field);
    }

    // Fills copyDests and copySources from the live copy rules so the loops below know which rules
    // to delete.
    addCopyFieldsInfo(Collections.singletonList(f), client, solrCollectionName);

    // make a backup of schema
    String schemaFileName;
    byte []schemaBackup;
    SolrConfigAPI solrConfigAPI;
    ConfigSetManager configSetManager;

    solrConfigAPI = client.getSolrConfigAPI();
    configSetManager = client.getConfigSetManager();
    try {
      schemaFileName = solrConfigAPI.getSchemaFile(solrCollectionName);
      schemaBackup = configSetManager.getCollectionConfig(solrCollectionName, schemaFileName);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, "Could not read Solr schema", e);
    }

    try {
      // get and remove fields copy mappings
      for (String dest: f.copyDests) {
        client.getSchemaAPI().deleteCopyField(solrCollectionName, new SolrCopyField(fieldName, dest));
      }
      for (String source: f.copySources) {
        client.getSchemaAPI().deleteCopyField(solrCollectionName, new SolrCopyField(source, fieldName));
      }
      // The field itself is deleted only after its copy rules, so no copy rule still names it at
      // that point.
      if (type == Type.DYNAMICFIELDS) {
        client.getSchemaAPI().deleteDynamicField(solrCollectionName, fieldName);
      } else {
        client.getSchemaAPI().deleteField(solrCollectionName, fieldName);
      }

      client.reloadCollection(solrCollectionName);

    } catch (Exception e) {
      try {
        configSetManager.saveCollectionConfig(solrCollectionName, schemaFileName, schemaBackup);
        client.reloadCollection(solrCollectionName);
      } catch (Exception e1) {
        throw new RuntimeException("Could not rollback schema.xml changes", e1);
      }
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, "Could not update Solr schema", e);
    }
  }

  /**
   * One-line lookup shared by every endpoint.
   */
  private SolrClient getSolrClient(String collectionId) throws RESTError {
    SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collectionId);
    return solrClient;
  }

  /**
   * Loads the collection record or throws 404 NotExists; returns the record so writers can read
   * solrParams.name.
   */
  private Collection checkCollection(String collectionId) throws RESTError {
    ItemReadStore.ItemAndVersion<Collection> collection = collectionManager.getCollection(collectionId);
    if (!collection.isPresent()) {
      throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "The Collection with id '" + collectionId + "' does not exist");
    }
    return collection.get();
  }

  /**
   * Reads all copy rules once and indexes them twice, by source and by destination. For each
   * field, rules with the field as source set copyDests, and rules with it as destination set
   * copySources. A rule title->text gives title the copyDests [text] and gives text the
   * copySources [title]. Fields with no matching rule keep their previous lists.
   */
  private void addCopyFieldsInfo(List<? extends Field> fields, SolrClient client, String solrCollectionName) throws RESTError {

    List<SolrCopyField> copyFields;

    try {
      copyFields = client.getSchemaAPI().getCopyFields(solrCollectionName);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, "Could not read Solr schema", e);
    }

    ImmutableListMultimap multimap = Multimaps.index(copyFields, SolrCopyField.SOURCE_FUNCTION);
    ImmutableListMultimap multimap1 = Multimaps.index(copyFields, SolrCopyField.DEST_FUNCTION);

    for (Field field: fields) {
      if (((ListMultimap) multimap).get(field.name) != null && !((ListMultimap) multimap).get(field.name).isEmpty()) {
        field.copyDests = new ArrayList<>(Lists.transform(((ListMultimap) multimap).get(field.name), SolrCopyField.DEST_FUNCTION));
      }
      if (((ListMultimap) multimap1).get(field.name) != null && !((ListMultimap) multimap1).get(field.name).isEmpty()) {
        field.copySources = new ArrayList<>(Lists.transform(((ListMultimap) multimap1).get(field.name), SolrCopyField.SOURCE_FUNCTION));
      }
    }
  }

  /**
   * Gets per-field index stats and groups them by their dynamic base. A dynamic field receives one
   * IndexField per concrete indexed name produced by its pattern, so '*_s' gets entries for
   * 'color_s' and 'size_s'. A regular field only gets numDocs, and only when Luke reported it.
   */
  private void addLukeInfo(List<? extends Field> fields, SolrClient client, String solrCollectionName) {

    Map<String, IndexedFieldInfo> indexedFields = getIndexFields(client, solrCollectionName);
    ImmutableListMultimap multimap = Multimaps.index(indexedFields.values(), IndexedFieldInfo.DYNAMIC_BASE_FUNCTION);

    for (Field field: fields) {
      if (field instanceof DynamicField) {
        for (IndexedFieldInfo fi: (List<IndexedFieldInfo>)multimap.get(field.name)) {
          ((DynamicField)field).indexFields.add(new DynamicField.IndexField(fi.name, fi.docs));
        }
      } else {
        if (indexedFields.get(field.name) != null) {
          field.numDocs = indexedFields.get(field.name).docs;
        }
      }
    }

  }

  /**
   * Collects index stats for a collection, keyed by indexed field name. In cloud mode, each shard
   * is asked through the first active replica whose Luke call succeeds, and counts from different
   * shards are summed; a failing replica is logged and the next one is tried. A failed
   * cluster-state read returns an empty map, so callers get no stats rather than an error.
   */
  private Map<String, IndexedFieldInfo> getIndexFields(SolrClient client, String solrCollectionName) {
    Map<String, IndexedFieldInfo> res = new HashMap<>();
    if (client.isCloud()) {
      SolrCloudClient solrCloudClient = (SolrCloudClient) client;
      ZookeeperAPI.CollectionInfo collectionInfo;
      try {
        collectionInfo = solrCloudClient.getCollectionInfo(solrCollectionName);
      } catch (SolrAPIException | IOException e) {
        LOG.warn("Could not read Solr cluster state, skipping reading info about fields", e);
        return res;
      }
      Map<String, ZookeeperAPI.ShardInfo> shards = collectionInfo.shards;
      for (Map.Entry<String, ZookeeperAPI.ShardInfo> shardEntry: shards.entrySet()) {
        for (Map.Entry<String, ZookeeperAPI.ReplicaInfo> replicaEntry: shardEntry.getValue().replicas.entrySet()) {
          if ("active".equals(replicaEntry.getValue().state)) {
            ZookeeperAPI.ReplicaInfo replica = replicaEntry.getValue();
            String baseUrl = replicaEntry.getValue().baseUrl;
            String core = replica.core;
            LukeAPI lukeApi = new LukeAPI(client.getJerseyClient(), clientComponent.getMetricRegistry(), baseUrl);
            try {
              Map<String, LukeAPI.FieldInfo> indexFields = lukeApi.getIndexFields(core);
              processCoreLukeResponse(indexFields, res);
              // Stops at the first good replica of this shard, and the outer loop moves to the
              // next shard, so replicas of one shard are not counted twice.
              break;
            } catch(Exception e) {
              LOG.warn("Could not get index fields using LukeRequestHandler from core '" + core + "', skipping", e);
            }
          }
        }
      }
    } else {
      // Non-cloud mode queries a single core named after the collection.
      LukeAPI lukeApi = ((StandaloneSolrClient) (Object) client).getLukeAPI();
      try {
        Map<String, LukeAPI.FieldInfo> indexFields = lukeApi.getIndexFields(solrCollectionName);
        processCoreLukeResponse(indexFields, res);
      } catch(Exception e) {
        LOG.warn("Could not get index fields using LukeRequestHandler from core '" + solrCollectionName + "', skipping", e);
      }
    }
    return res;
  }

  /**
   * Merges one core's Luke response into res, adding document counts per field name: 10 docs for
   * 'title' in one shard and 5 in another give 15. The dynamicBase from the first response seen
   * for a name is kept.
   */
  private static void processCoreLukeResponse(Map<String, LukeAPI.FieldInfo> indexFields, Map<String, IndexedFieldInfo> res) {
    for (Map.Entry<String, LukeAPI.FieldInfo> entry: indexFields.entrySet()) {
      String key = entry.getKey();
      int numDocs = entry.getValue().docs;
      if (res.containsKey(key)) {
        res.get(key).docs += numDocs;
      } else {
        res.put(key, new IndexedFieldInfo(key, entry.getValue().dynamicBase, numDocs));
      }
    }
  }

  /**
   * Aggregated Luke data for one indexed field across shards; docs is changed in place while
   * merging.
   */
  private static class IndexedFieldInfo {
    public String name;
    public String dynamicBase;
    public int docs;

    IndexedFieldInfo(String name, String dynamicBase, int docs) {
      this.name = name;
      this.dynamicBase = dynamicBase;
      this.docs = docs;
    }

    @Override
    public String toString() {
      return "IndexedFieldInfo [name=" + name + ", dynamicBase=" + dynamicBase + ", docs=" + docs + "]";
    }

    /**
     * Maps a missing dynamic base to the empty string because Guava's Multimaps.index rejects null
     * keys; fields not produced by any pattern are therefore grouped under ''.
     */
    public static Function<IndexedFieldInfo, String> DYNAMIC_BASE_FUNCTION = new Function<IndexedFieldInfo, String>() {
      @Override
      public String apply(IndexedFieldInfo input) {
        return (input.dynamicBase == null) ? "": input.dynamicBase;
      }
    };
  }

}
