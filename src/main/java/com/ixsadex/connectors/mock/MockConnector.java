/*
 * Defines a test connector that registers a file and a web data source type. Both types need a
 * non-empty url and add time, count, abort, crash, large_text and three param_* properties.
 * Validation demands time or count and, unless verify_access is false, bumps a static counter
 * where a reachability check would go. Casting a file data source rewrites its url into a file
 * URI. Jobs get the supplied pipeline, or a MockPipeline with its own sink when none is given or
 * null_update_controller is set.
 */
package com.ixsadex.connectors.mock;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;
import com.ixsadex.apollo.pipeline.schema.BooleanType;
import com.ixsadex.apollo.pipeline.schema.IntegerType;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.DataSourceType;
import com.ixsadex.common.models.Defaults;
import com.ixsadex.common.models.SecurityFilter;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.ConnectorUtils;
import com.ixsadex.connectors.datasource.DataSourceManager;
import com.ixsadex.connectors.history.DataSourceHistory;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MockConnector extends Connector {
    private static final Logger LOG = LoggerFactory.getLogger(MockConnector.class);
    
    /**
     * Property names added to both type schemas; TIME and COUNT are also checked in validate,
     * where at least one must be present.
     */
    public static final String TIME = "time";
    public static final String COUNT = "count";
    public static final String ABORT = "abort";
    public static final String CRASH = "crash";
    public static final String LARGE_TEXT = "large_text";
    
    public static final String STRING_PARAM = "param_s";
    public static final String INT_PARAM = "param_i";
    public static final String BOOL_PARAM = "param_b";
    
    /**
     * Keys under which init registers the two types; cast compares the data source type against
     * FILE_TYPE.
     */
    public static final String FILE_TYPE = "file";
    public static final String WEB_TYPE = "web";

    /**
     * Boolean data source property read by createConnectorJob; when true, the supplied pipeline is
     * swapped for a fresh MockPipeline.
     */
    public static final String NULL_UPDATE_CONTROLLER = "null_update_controller";
    /**
     * Static, so it is shared by every connector instance; each reachability check adds one, which
     * lets callers count validations that got past the early return.
     */
    public static AtomicInteger verifiedAccess = new AtomicInteger();

    public MockConnector() {
        init();
    }

    // more complex mock data source - in addition to file url we add
    // some specific parameters
    public class MockType extends DataSourceType {
        protected MockType(String typeDescription) {
            super("mock", typeDescription, "mock");
        }

        /**
         * url must be present and non-empty; INT_PARAM defaults to 2 and the other numeric and
         * boolean properties to 0 or false; STRING_PARAM has no default but must be non-empty when
         * given.
         */
        protected void addConnectorSpecificSchema() {
            addCommitSchema();
            schema.withRequired("url");
            schema.withProperty("url", StringType.create().withMinLength(1));
            schema.withProperty(TIME, IntegerType.create().withDefaultValue(0L)); 
            schema.withProperty(COUNT, IntegerType.create().withDefaultValue(0L));
            schema.withProperty(ABORT, BooleanType.create().withDefaultValue(false));
            schema.withProperty(CRASH, BooleanType.create().withDefaultValue(false));
            schema.withProperty(LARGE_TEXT, BooleanType.create().withDefaultValue(false));
            schema.withProperty(STRING_PARAM, StringType.create().withMinLength(1));
            schema.withProperty(INT_PARAM, IntegerType.create().withDefaultValue(2L));
            schema.withProperty(BOOL_PARAM, BooleanType.create().withDefaultValue(false));
            schema.withProperty("verify_access", BooleanType.create().withDefaultValue(false));
        }

        /**
         * A single COPY rule from field mock to mock_mapped, with null as the third
         * FieldMappingConfig argument.
         */
        public FieldMappingConfig getInitialFieldMapping() {
            List<FieldMappingRule> rules = new ArrayList<>();
            rules.add(new FieldMappingRule("mock", "mock_mapped", FieldMappingRule.Operation.COPY));
            FieldMappingConfig fm = new FieldMappingConfig("mock", rules, null);
            return fm;
        }

        @Override
        public DataSource cast(DataSource input) {
            input = super.cast(input);

            String type = input.getType();
            // Only the file type is rewritten; web data sources inherit this cast and keep their
            // url unchanged.
            if (type.equals(FILE_TYPE)) {
                String path = (String) input.getProperty("url");
                File file = ConnectorUtils.resolveRelativePath(path);
                // The path goes through ConnectorUtils.resolveRelativePath and is stored back as
                // the File's URI string with the file: scheme, so later readers get a URI rather
                // than a plain path.
                input.setProperty("url", file.toURI().toString());
            }

            return input;
        }
        @Override
        public List<ValidationError> validate(DataSource ds) {
            Map<String, Object> map = ds.getProperties();
            List<ValidationError> errors = super.validate(ds);

            // Checks raw map entries, so the error fires only when neither key is in the
            // properties at all; a present value of 0 passes.
            if (map.get(TIME) == null && map.get(COUNT) == null) {
                errors.add(new ValidationError("properties." + TIME, "value.required",
                        "either '" + TIME + "' or '" + COUNT + "' must be specified"));
            }

            // check if configured data source is reachable, unless explicitly disabled
            if (map.get("verify_access") != null && !StringUtils.getBoolean(map.get("verify_access"))) {
                // Taken only when verify_access is present and false; an absent key keeps the
                // check enabled, and the errors gathered so far are returned as they are.
                return errors;
            }
            // Skipped when earlier validation already failed, so verifiedAccess counts only
            // sources that are otherwise valid.
            if (errors.isEmpty()) {
                reachabilityCheck(map, errors);
            }
            return errors;
        }

        private void reachabilityCheck(Map<String, Object> map, List<ValidationError> errors) {
            verifiedAccess.incrementAndGet();
        }
    }

    /**
     * Reuses the file type's properties, cast and validation, and adds crawling and proxy
     * settings.
     */
    public class WebMockType extends MockType {
        protected WebMockType() {
            super(WEB_TYPE);
        }

        @Override
        protected void addConnectorSpecificSchema() {
            super.addConnectorSpecificSchema();
            // ignore_robots takes its default from the datasource group of defaults; the proxy
            // properties below have no defaults or limits.
            schema.withProperty("ignore_robots", BooleanType.create().withDefaultValue(defaults.getBoolean(Defaults.Group.datasource,"ignore_robots")));
            schema.withProperty("proxy_host", StringType.create());
            schema.withProperty("proxy_username", StringType.create());
            schema.withProperty("proxy_password", StringType.create());
            schema.withProperty("proxy_port", IntegerType.create());
        }
    }

    public void init() {
        // also test to see if common lib is included
        LOG.info("Shared lib: " + MockSharedClass.mockSharedString("lucid.mock"));
        LOG.info("Shared lib: " + MockSharedClass1.mockSharedString("lucid.mock"));

        registerDataSourceType(FILE_TYPE, new MockType(FILE_TYPE));
        
        registerDataSourceType(WEB_TYPE, new WebMockType());
    }

    /**
     * Set the DataSourceManager
     *
     * @param dsMgr the DataSource Manager.
     */
    public void setDataSourceManager(DataSourceManager dsMgr) {
        this.dsMgr = dsMgr;
    }
    /**
     * Stored in the inherited field that createConnectorJob hands to each new job, so it must be
     * set before jobs are created for them to receive it.
     */
    public void setHistory(DataSourceHistory history) {
        this.history = history;
    }

    protected ConnectorJob createConnectorJob(DataSource ds, PipelineProcessor pipeline) throws Exception {
        MockConnectorJob job = new MockConnectorJob();
        // With getBoolean defaulting to false, the swap happens only when the flag is explicitly
        // true or no pipeline was given; the replacement builds its own MockSink.
        if (ds.getBoolean(NULL_UPDATE_CONTROLLER, false) || pipeline == null) {
            pipeline = new MockPipeline();
        }
        job.init(this, ds, pipeline, history);
        return job;
    }

    public SecurityFilter buildSecurityFilter(DataSource ds, String user) {
        // Every filter starts from the base query -*:*; the user clause is added only for a
        // non-null user, while the data source id clause is always added.
        SecurityFilter filter = new SecurityFilter("-*:*");
        if (user != null) {
            filter.getNestedClauses().put("user", user);
        }
        filter.getNestedClauses().put("_lw_data_source_s", ds.getId());
        return filter;
    }
}
