/*
 * Declares the configuration schema of the ServiceNow data source and validates a configured
 * source, first offline and then against the live instance. validate rejects empty table names and
 * malformed exclusion clauses, then loads a ServiceNowContext, builds a ServiceNowService, obtains
 * an access token and pages through each table's fields. A table passes if its first field page is
 * non-empty, and every excluded field name must occur in at least one crawled table. A client may
 * be injected through the second constructor; otherwise a REST client is created from the loaded
 * context, and either way it is shut down and cleared at the end of validate. Problems are
 * returned as a list of validation errors rather than thrown.
 */
package com.ixsadex.connectors.servicenow;

import com.google.gson.Gson;
import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.BooleanType;
import com.ixsadex.apollo.pipeline.schema.IntegerType;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.servicenow.client.ServiceNowClient;
import com.ixsadex.connectors.servicenow.client.impl.ServiceNowRESTClient;
import com.ixsadex.connectors.servicenow.iterator.ServiceNowFieldsIterator;
import com.ixsadex.connectors.servicenow.util.ServiceNowUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceNowType extends DataSourceType {

    private Logger logger = LoggerFactory.getLogger(ServiceNowType.class);

    /**
     * Property names under which the settings are declared in the schema; validate reads the table
     * and exclusion lists by the same keys.
     */
    public static final String SERVICENOW_INSTANCE_URL = "servicenow_instance_url";
    public static final String SERVICENOW_USERNAME = "servicenow_username";
    public static final String SERVICENOW_PASSWORD = "servicenow_password";
    public static final String SERVICENOW_BATCH_SIZE = "batch_size";
    public static final String OAUTH_APPLICATION_CLIENT_ID = "oauth_application_client_id";
    public static final String OAUTH_APPLICATION_CLIENT_SECRET = "oauth_application_client_secret";
    public static final String TABLES_TO_CRAWL = "tables_to_crawl";

    public static final String DIAGNOSTIC_MODE = "diagnostic_mode";
    public static final String ENABLE_SECURITY_TRIMMING = "enable_security_trimming";

    public static final String EXCLUDE_FIELD_NAME_VALUE = "exclude_field_name_value";
    /**
     * Set by the second constructor or lazily in validate, and reset to null after every
     * validation.
     */
    private ServiceNowClient client;
    private Gson objectMapper;

    public ServiceNowType() {
        super("Repository",
                "Connects to a ServiceNow web service. This requires that OAuth has been enabled for the ServiceNow instance.",
                "ServiceNow");

        // This Gson instance is shared with the service and field iterators that validate creates.
        objectMapper = ServiceNowFetcher.createServiceNowGson();
    }

    public ServiceNowType(ServiceNowClient client) {
        this();
        // Because validate clears the client in its finally block, an injected client is used for
        // one validation only.
        this.client = client;
    }

    /**
     * The URL, username, password, client id and client secret are each required; the tables list
     * needs at least one non-empty entry, and batch size defaults to 100 within the range up to
     * 10000.
     */
    @Override
    protected void addConnectorSpecificSchema() {
        schema.withProperty(SERVICENOW_INSTANCE_URL,
                StringType.create()
                        .withDescription("The ServiceNow instance address.")
                        .withTitle("ServiceNow Instance URL")
                        .withMinLength(1));

        schema.withProperty(SERVICENOW_USERNAME,
                StringType.create()
                    .withDescription("A user with access to all of the tables configured below. This user should also have access to related" +
                                     " tables, as appropriate, in order to retrieve content referenced in other tables.")
                    .withTitle("ServiceNow username")
                    .withMinLength(1));

        schema.withProperty(SERVICENOW_PASSWORD,
                StringType.create()
                    .withTitle("ServiceNow password")
                    .withDescription("Password to access the ServiceNow instance.")
                    .withMinLength(1)
                    .withHints("secret"));

        schema.withProperty(OAUTH_APPLICATION_CLIENT_ID,
                StringType.create()
                    .withTitle("OAuth application Client Id")
                    .withDescription("OAuth application Client ID. This ID is created after registering the OAuth endpoint for the ServiceNow instance.")
                    .withMinLength(1));

        schema.withProperty(OAUTH_APPLICATION_CLIENT_SECRET,
                StringType.create()
                    .withTitle("OAuth application Client Secret")
                    .withDescription("OAuth application Client Secret. This key is created after registering the OAuth endpoint for the ServiceNow instance.")
                    .withMinLength(1)
                    .withHints("secret"));

        schema.withProperty(ENABLE_SECURITY_TRIMMING,
                BooleanType.create()
                    .withTitle("Enable Security Trimming")
                    .withDescription("Security trimming restricts query results to records the user is allowed to access by indexing user access information with other document metadata. " +
                            "Enable this option to index user access metadata.")
                    .withDefaultValue(Boolean.FALSE));

        schema.withProperty(TABLES_TO_CRAWL, ((ArrayType)ArrayType.createStringArray(StringType.create().withMinLength(1))
                .withDescription("ServiceNow tables to fetch content from. " +
                        "At least one table name should be entered"))
                .withTitle("ServiceNow tables to crawl")
                .withMinItems(1));

        // Entries are plain strings here; the fieldName=fieldValue format is checked only in
        // validate.
        schema.withProperty(EXCLUDE_FIELD_NAME_VALUE, (ArrayType) ArrayType.createStringArray(StringType.create())
                .withTitle("Exclude records by field values")
                .withDescription("Records can be excluded based on values of specific fields. Enter exclusions in the format " +
                        "fieldName=fieldValue, e.g., workflow_state=review."));

        schema.withProperty(SERVICENOW_BATCH_SIZE,
                IntegerType.create()
                    .withTitle("Batch size").withDescription("Number of records to fetch in batch requests. " +
                        "The default is 100 to avoid the ServiceNow REST request timeout of 60 seconds. " +
                        "Only increase the batch size if you are sure a higher batch size will not trigger the timeout.")
                    .withDefaultValue(100L)
                    .withMinimum(1L, false)
                    .withMaximum(10000L, false)
                    .withHints("advanced"));

        schema.withProperty(DIAGNOSTIC_MODE,
                BooleanType.create()
                    .withTitle("Diagnostic Mode")
                    .withDefaultValue(Boolean.FALSE)
                    .withDescription("Enable to print more detailed information to the logs about each request.")
                    .withHints("advanced"));


        schema.withPropertyGroup("Limit Documents", new String[] { TABLES_TO_CRAWL, EXCLUDE_FIELD_NAME_VALUE});
        schema.withPropertyGroup("Crawl Performance", new String[] { SERVICENOW_BATCH_SIZE});
        schema.withRequired(new String[] { SERVICENOW_INSTANCE_URL });
        schema.withRequired(new String[] { SERVICENOW_USERNAME });
        schema.withRequired(new String[] { SERVICENOW_PASSWORD });
        schema.withRequired(new String[] { OAUTH_APPLICATION_CLIENT_ID });
        schema.withRequired(new String[] { OAUTH_APPLICATION_CLIENT_SECRET });
    }

    @Override
    public List<ValidationError> validate(DataSource dataSource) {
        logger.info("Validating ServiceNow datasource properties");
        List<ValidationError> errors = super.validate(dataSource);
        ServiceNowContext context = null;

        // A missing property yields an empty list, so this loop does nothing.
        List<String> tablesToCrawl = (List<String>)dataSource.getProperty(TABLES_TO_CRAWL, Collections.emptyList());
        for (String currentTable : tablesToCrawl) {
            // The first empty name returns at once, skipping the exclusion, connection and
            // batch-size checks.
            if (currentTable.isEmpty()) {
                errors.add(new ValidationError("Tables to crawl", "value.not.allowed", "Table name can not be empty"));
                return errors;
            }
        }

        List<String> excludedList = (List<String>) dataSource.getProperty(EXCLUDE_FIELD_NAME_VALUE, Collections.emptyList());
        for (String currentExclude : excludedList) {
            // Splitting on "=" must give exactly two parts: "workflow_state=review" passes,
            // "a=b=c" gives three parts, and "a=" gives one part because split drops the trailing
            // empty string. "=b" gives two parts and is caught by the empty check below.
            String[] split = currentExclude.split("=");
            if (split == null || split.length != 2) {
                errors.add(new ValidationError("Exclude by field name and field value", "value.not.allowed", "Invalid exclude clause: " + currentExclude + ". Format should be fieldName=fieldValue"));
                return errors;
            }
            String fieldName = split[0];
            String fieldValue = split[1];
            if (fieldName == null || fieldName.isEmpty() || fieldValue == null || fieldValue.isEmpty()) {
                errors.add(new ValidationError("Exclude by field name and field value", "value.not.allowed",
                        "Field name and field value can not be empty in the exclude clause." +
                        " Field name: [" + fieldName + "],  Field value: [" + fieldValue + "]"));
                return errors;
            }
        }


        // The context is loaded only after the offline checks have passed.
        context = ServiceNowUtil.loadProperties(dataSource);

        if (context.diagnosticMode) {
            logger.info(context.toString());
        }

        if (client == null) {
            client = new ServiceNowRESTClient(context);
        }

        // Constructing the service starts the client, which the finally block shuts down even on
        // early returns.
        ServiceNowService service = new ServiceNowService(client, context, this.objectMapper);
        try {
            // A failed token request lands in the catch below and is reported as invalid
            // credentials.
            service.getAccessToken(false);

            // A copy, so found names can be removed without changing the context; names are
            // removed as soon as any table shows them.
            Map<String, Set<String>> remainingExcludedFields = new HashMap<>();
            remainingExcludedFields.putAll(context.excludedFieldValuesByFieldNames);
            Map<String, String> pageFieldsWrapper;
            // Check authentication and tables
            for (String currentTable : context.tablesToCrawl) {

                logger.info("Retrieving fields of table: {}", currentTable);
                ServiceNowFieldsIterator fieldsIterator = new ServiceNowFieldsIterator(service, context, currentTable, this.objectMapper);

                pageFieldsWrapper = new HashMap<>();
                boolean validatedTable = false;
                // Validate that this is a valid table and that any excluded fields are valid for this table. The fields
                // may be on a different page, so check  them across pages.
                while (fieldsIterator.hasNext()) {
                    pageFieldsWrapper = fieldsIterator.next();
                    // Only the first page decides whether the table is valid; an empty first page
                    // returns immediately, and the finally block still shuts the service down.
                    if (!validatedTable) {
                        validatedTable = true;
                        if (pageFieldsWrapper.size() == 0) {
                            logger.error("Invalid table name: {}", currentTable);
                            errors.add(new ValidationError("Table to Crawl", "value.not.allowed", "Invalid table name: " + currentTable));
                            return errors;
                        }
                        logger.info("Valid table: {}", currentTable);
                    }

                    // With no exclusions only the first page is needed, so paging stops after the
                    // table check.
                    if (context.excludedFieldValuesByFieldNames.size() == 0) {
                        break;
                    }

                    Iterator<Map.Entry<String, Set<String>>> remainingFieldsIterator = remainingExcludedFields.entrySet().iterator();
                    while (remainingFieldsIterator.hasNext()){
                        Map.Entry<String, Set<String>>entry = remainingFieldsIterator.next();
                        // Matching is by field name alone across all tables: if workflow_state is
                        // on page 2 of one table and priority is in another table, both exclusions
                        // are accepted.
                        if (pageFieldsWrapper.containsKey(entry.getKey())) {
                            logger.info("Valid field: {}", entry.getKey());
                            remainingFieldsIterator.remove();
                        }
                    }
                }
            }

            // Any name left over was not found in any crawled table.
            if (remainingExcludedFields.size() != 0) {
                logger.error("Invalid field name(s): {}", remainingExcludedFields.keySet().toArray());
                errors.add(new ValidationError("Table to Crawl", "value.not.allowed", "Invalid field name(s): " + remainingExcludedFields.toString()));
                return errors;
            }

        } catch (Throwable t) {
            // Every failure inside the try, including REST errors while paging fields, becomes the
            // single "Invalid credentials" error.
            logger.error(t.getMessage(), t);
            errors.add(new ValidationError("Invalid credentials", "value.not.allowed", "Invalid credentials"));
        } finally {
            service.shutdown();
            // Clearing the client makes the next validation build a new one from its own context.
            client = null;
        }
        // Checked last, so it runs only when no earlier step returned; values from 1 to 10000
        // inclusive are accepted.
        if (context.batchSize < 1 || context.batchSize > 10000) {
            errors.add(new ValidationError("batch size", "value.not.allowed", "Batch size should value should be more than 1 and less than 10000"));
        }
        return errors;
    }
}
