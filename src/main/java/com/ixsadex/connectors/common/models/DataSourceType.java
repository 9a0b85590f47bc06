package com.ixsadex.connectors.common.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.StringType;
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

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for datasource types. Validates a datasource's properties against the "properties"
 * sub-schema and fills in schema defaults.
 */
public abstract class DataSourceType {
    private static final Logger LOG = LoggerFactory.getLogger(DataSourceType.class);

    private String dataSourceTypeTitle;
    protected ObjectType baseSchema;
    protected ObjectType schema;
    protected transient SchemaValidator sv = new SchemaValidator(new ObjectMapper());

    /**
     * Refers to whichever Defaults instance was constructed most recently when this object is
     * created.
     */
    protected Defaults defaults = Defaults.INSTANCE;

    @Inject
    protected Injector injector;

    /**
     * Sets the title and takes the base schema and its "properties" schema from {@link #getSchema()}.
     *
     * @param category        the category of the datasource, e.g. FILE_SYSTEM
     * @param typeDescription the description of the datasource type
     * @param title           the title of the datasource type
     */
    protected DataSourceType(String category, String typeDescription, String title) {
        dataSourceTypeTitle = title;
        // getSchema() is overridable and the base version returns baseSchema, still null here. A
        // subclass must therefore override it to return a non-null schema, or this constructor
        // throws NullPointerException.
        this.baseSchema = getSchema();
        if (this.baseSchema == null) {
            // A type without a schema of its own gets the base one: its read-only category and
            // the properties that addConnectorSpecificSchema fills, after the initial field mapping.
            this.baseSchema = ObjectType.create().withTitle(title).withDescription(typeDescription)
                .withProperty("category", StringType.create().withDefaultValue(category).withHints("hidden", "readonly"))
                .withProperty("properties", ObjectType.create().withProperty("initial_mapping",
                    ObjectType.create().withTitle("Initial field mapping").withHints("advanced")));
            this.schema = (ObjectType) baseSchema.getProperties().get("properties");
            addConnectorSpecificSchema();
            return;
        }
        // Throws ClassCastException if "properties" is not an ObjectType. If it is absent, schema
        // is null and later validate or cast calls fail.
        this.schema = (ObjectType) getSchema().getProperties().get("properties");
    }

    /**
     * Gets the schema as a JSON representation.
     *
     * @return The schema
     */
    @JsonProperty("schema")
    public ObjectType getSchema() {
        return this.baseSchema;
    }

    /**
     * Adds any properties needed by this connector for {@link #getSchema()}.
     */
    protected abstract void addConnectorSpecificSchema();


    /**
     * Determine if this datasource type can handle the passed input.
     *
     * @param input The input that the user is trying to validate
     * @return True if we may be able to try to handle the input else false
     */
    public boolean canHandleInput(String input) {
        // Base behaviour is to handle no input; subclasses override to accept some.
        return false;
    }

    /**
     * Pass in the provided input and return a suggested Datasource configuration for it.
     *
     * @param input The provided input from the user
     * @return A datasource configuration with info from the passed input
     */
    public DataSource suggestDSConfig(String input, String dataSourceType) {
        // Base returns null, meaning no suggestion.
        return null;
    }

    /**
     * Gets the title of this particular type as it should be returned to the user.
     *
     * @return The title of this datasource.
     */
    public String getTitle() {
        return this.dataSourceTypeTitle;
    }

    /**
     * A base method for getting the items in next directory down from the starting point.
     *  @param dataSource  The datasource which the item to be retrieved resided.
     * @param pageStart   The place where the page started.
     * @param limit       The maximum number of items to get.
     * @param maxWaitTimeMs  The time in milliseconds before giving up listing objects server-side
     * @param path        The directory to look in.
     */
    public DirectoryItemResults getDirectoryItems(DataSource dataSource, String pageStart, int limit, int maxWaitTimeMs, String path) throws Exception {
        // Base returns null; types that support browsing override this.
        return null;
    }

    /**
     * Gets initial mapping for this datasource.
     *
     * @return The field mapping
     */
    public FieldMappingConfig getInitialFieldMapping() {
        // A mapping with all three arguments null.
        return new FieldMappingConfig(null, null, null);
    }

    public List<ValidationError> validate(DataSource ds) {
        List<ValidationError> res = new ArrayList<>();

        // The id must be non-null and consist only of letters, digits, underscores or hyphens. For
        // example, "my-ds_1" passes and "my ds" fails. An id error does not stop the property
        // checks below.
        if ( (ds.getId() == null) || (!Pattern.matches("^[a-zA-Z0-9_-]+$",ds.getId())) ) {
            res.add(new ValidationError("id",ds.getId(),"invalid id, value must match ^[a-zA-Z0-9_-]+$"));
        }

        try {
            // simple validation of ds.properties
            ValidationResult vr = sv.validate(ds.getProperties(), this.schema);

            // Schema errors return early, so the required and unknown-field checks run only when
            // schema validation passes.
            if (!vr.isValid()) {
                // remap error names to include prefix "properties."
                // e.g. ValidationError("bounds", "goto", "Value should be one of")
                // gets a field name of "properties.bounds"
                for (ValidationError err : vr.getErrors()) {
                    final ValidationError err1;
                    if (err.exception.isPresent()) {
                        err1 = new ValidationError("properties." + err.field, err.value, err.error, err.exception.get());
                    } else {
                        err1 = new ValidationError("properties." + err.field, err.value, err.error);
                    }
                    res.add(err1);
                }
                return res;
            }

        } catch (Exception e) {
            // Any exception from the validator becomes one "validation" error, kept together with
            // any id error.
            res.add(new ValidationError("validation","value.not.allowed", e.toString()));
            return res;
        }

        if (schema.getRequired() != null) {
            // check for required fields
            for (String p : schema.getRequired()) {
                if (!ds.getProperties().containsKey(p)) {
                    res.add(new ValidationError("properties." + p, null, "value.required"));
                }
            }
        }

        // check for unknown fields
        Set<String> fields = new HashSet<>(ds.getProperties().keySet());
        for (String p : schema.getProperties().keySet()) {
            fields.remove(p);
        }
        if (fields.size()>0) {
            for (String f : fields) {
                res.add(new ValidationError("properties." + f, null, "value.not.allowed"));
            }
        }

        // An empty list means the datasource is valid.
        return res;
    }

    /**
     * Hook for subclasses to add the boundary limit schema to this connector.
     */
    protected void addBoundaryLimitsSchema() {
    }

    /**
     * Hook for subclasses to add the "commit_on_finish" schema.
     */
    protected void addCommitSchema() {
    }

    /**
     * Hook for subclasses to add the "verify_access" schema.
     */
    protected void addVerifyAccessSchema() {
    }

    /**
     * put all default values for the datasource properties into the properties provided,
     * unless there is already a value there.
     * @param ds the dataSource to cast
     * @return the dataSource with all properties set, using default values where needed.
     */
    public DataSource cast(DataSource ds) {
        // Mutates the datasource's own properties map and returns the same object. Absent or null
        // values get the schema default; keys without a default, or not in the schema, are left as
        // they are.
        Map<String,Object> map = ds.getProperties();
        for (Map.Entry<String,AnyType> e : this.schema.getProperties().entrySet()) {
            Object value = map.get(e.getKey());
            if (value == null && e.getValue().getDefaultValue() != null) {
                map.put(e.getKey(),e.getValue().getDefaultValue());
            }
        }

        return ds;
    }
}
