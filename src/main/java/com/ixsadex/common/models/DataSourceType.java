package com.ixsadex.common.models;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationResult;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.DirectoryItemResults;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract base class for the different types of dataSource. This class defines the schema for end-points specific
 * properties. It also provides many default settings and allows some values to be overridden.
 */
public abstract class DataSourceType {
  private static final Logger LOG = LoggerFactory.getLogger(DataSourceType.class);

  private String dataSourceTypeTitle;

  protected ObjectType baseSchema;

  protected ObjectType schema;

  /**
   * Transient, so Java serialization skips the validator.
   */
  protected transient SchemaValidator sv = new SchemaValidator(new ObjectMapper());

  protected Defaults defaults = Defaults.INSTANCE;

  /**
   * The Guice injector.
   */
  @Inject
  protected Injector injector;

  /**
   * @param category The type of dataSourceType (web, file, db)
   * @param typeDescription A long description of the dataSourceType
   * @param title A short title for the dataSourceType.
   */
  protected DataSourceType(String category, String typeDescription, String title) {
    dataSourceTypeTitle = title;
    // The base schema comes from getSchema(), which is called from this constructor, so a subclass
    // override runs before the subclass's own fields are initialised.
    baseSchema = getSchema();
    // validate() and cast() work only against this inner "properties" object schema, not against
    // the whole base schema.
    schema = (ObjectType) getSchema().getProperties().get("properties");
  }

  @JsonProperty("schema")
  public ObjectType getSchema() { return baseSchema; };

  /**
   * Override this method if your DataSourceType has end-point specific configuration properties.
   * This will add any additional properties that were added.
   */
  protected abstract void addConnectorSpecificSchema();

  /**
   * Tests to see if this {@code DataSourceType} can handle the input string.
   *
   * @param input The input value to be tested
   * @return {@code true} if this {@code DataSourceType} appears to be able to
   *          handle the input value, {@code false} otherwise.
   */
  public boolean canHandleInput(String input) { return false; };

  /**
   * Attempts to suggest a {@code DataSource} configuration based on a user-provided
   * input string. If unable to provide a suggestion, then {@code null} will be
   * returned.
   *
   * @param input The input to provide a {@code DataSource} configuration suggestion for.
   * @param dataSourceType The type of the data source to suggest.
   * @return A {@code DataSource} configuration that may be valid for the user's
   *          input, or {@code null} if no suggestion can be provided.
   */
  public DataSource suggestDSConfig(String input, String dataSourceType) { return null; };

  public String getTitle() { return dataSourceTypeTitle; }

  /**
   * Override this if your datasource supports browsing. By default, it
   * will assume no browsing capabilities and return null.
   * @param dataSource the dataSource
   * @param pageStart can be a cursorMark, you want the page to include the item whose unique key is equal to this value
   * @param limit number of items desired
   * @param maxWaitTimeMs browse timeout in case the external system is slow
   * @param path the path to browse
   * @return the directory items, or null if browsing is not supported
   * @throws Exception
   */
  public DirectoryItemResults getDirectoryItems(DataSource dataSource, String pageStart, int limit, int maxWaitTimeMs, String path) throws Exception {
    return null;
  }

  /**
   * Allows an override at the DataSourceType level to provide an initial default field mapping.
   * By default, this returns an empty field mapping.
   * @return FieldMappingConfig - the initial field mapping for this datasourcetype
   */
  public FieldMappingConfig getInitialFieldMapping() {
    final FieldMappingConfig map = new FieldMappingConfig(null, null, null);
    return map;
  }

  /**
   * Validates the contents of the dataSource object.
   * @param ds the dataSource to be validated.
   * @return {@code List<ValidationError>} containing the details about fields that have failed validation.
   */
  public List<ValidationError> validate(DataSource ds) {
    final List<ValidationError> res = new ArrayList<>();
    // The id must be non-null and one or more letters, digits, underscores or hyphens. For
    // example, "web_crawl-1" passes, while "web crawl" and "" fail.
    if (ds.getId() == null || !Pattern.matches("^[a-zA-Z0-9_-]+$", ds.getId())) {
      res.add(new ValidationError("id", ds.getId(), "invalid id, value must match ^[a-zA-Z0-9_-]+$"));
    }
    try {
      // Nested error fields get the "properties." prefix, so a failure on "url" is reported as
      // "properties.url".
      final ValidationResult vr = sv.validate(ds.getProperties(), schema);
      if (vr.isValid() == false) {
        for (ValidationError err : vr.getErrors()) {
          final ValidationError err1;
          if (err.exception.isPresent()) {
            err1 = new ValidationError("properties." + err.field, err.value, err.error, err.exception.get());
          } else {
            err1 = new ValidationError("properties." + err.field, err.value, err.error);
          }
          res.add(err1);
        }
        // When schema validation fails, the result returns here and the required and unknown-field
        // checks are skipped. Any id error added above is kept.
        return res;
      }
    } catch (Exception e) {
      // Any exception from the validator becomes one error and ends validation early, keeping an
      // earlier id error.
      res.add(new ValidationError("validation", "value.not.allowed", e.toString()));
      return res;
    }
    // This checks for the key only. A required key that is present with a null value counts as
    // present.
    if (schema.getRequired() != null) {
      for (String p : schema.getRequired()) {
        if (ds.getProperties().containsKey(p) == false) {
          res.add(new ValidationError("properties." + p, null, "value.required"));
        }
      }
    }
    // The keys are copied so that removing schema names leaves the data source's own map
    // untouched. Whatever keys remain are not declared in the schema.
    final Set<String> fields = new HashSet<>(ds.getProperties().keySet());
    for (String p : schema.getProperties().keySet()) {
      fields.remove(p);
    }
    if (fields.size() > 0) {
      for (String f : fields) {
        res.add(new ValidationError("properties." + f, null, "value.not.allowed"));
      }
    }
    return res;
  }

  /* Override this method if you would like to add the DocumentBoundaryWalkerComponentSchema to the base Object
   */
  protected void addBoundaryLimitsSchema() {};

  /* Override this method if you would like to add the CommitComponent schema to the base Object
   */
  protected void addCommitSchema() {};

  /* Override this method if you would like to add the VerifyAccessStageSchema to the base Object
   */
  protected void addVerifyAccessSchema() {};

  // Fills in the schema's default values for properties that are not set.
  public DataSource cast(DataSource ds) {
    // The data source's properties map is changed in place and the same instance is returned. A
    // key mapped to null gets the default just as a missing key does.
    final Map<String, Object> map = ds.getProperties();
    for (Map.Entry<String, AnyType> e : schema.getProperties().entrySet()) {
      Object value = map.get(e.getKey());
      // Properties with no default value stay absent.
      if (value == null && e.getValue().getDefaultValue() != null) {
        map.put(e.getKey(), e.getValue().getDefaultValue());
      }
    }
    return ds;
  }
}
