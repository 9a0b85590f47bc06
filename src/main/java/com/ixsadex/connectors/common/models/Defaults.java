/*
 * Holds the built-in configuration values under the bean name "defaults", grouped by the Group
 * enum into datasource, connectors and ftp settings. Every construction, including through the
 * copy constructor, names the bean, makes itself the static INSTANCE and seeds the values via
 * initDefaultValues. The copy constructor then lays a stored "defaults" config over those seeded
 * values. DataSourceType reads INSTANCE when it is constructed, so a type sees whichever Defaults
 * was built most recently before it.
 */
package com.ixsadex.connectors.common.models;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.connectors.utils.FieldMappingUtil;

import java.util.Collections;

import javax.inject.Inject;

public class Defaults extends ConfigBean {
    private static final String DEFAULTS = "defaults";

    public enum Group implements ConfigBean.Group {
        datasource,
        connectors,
        http,
        ftp,
        click,
        general
    }

    /**
     * Key names shared as constants so that callers and initDefaultValues use the same strings;
     * initDefaultValues seeds each of these keys in the connectors group.
     */
    public static final String CRAWL_ITEM_TIMEOUT_KEY = "crawl.item.timeout";

    public static final String BATCH_ID_FIELD_KEY = "field.batch_id";

    public static final String DATA_SOURCE_ID_FIELD_KEY = "field.data_source";

    public static final String DATA_SOURCE_TYPE_FIELD_KEY = "field.data_source_type";

    public static final String DATA_SOURCE_PIPELINE_FIELD_KEY = "field.data_source_pipeline";

    public static final String DATA_SOURCE_COLLECTION_FIELD_KEY = "field.data_source_collection";

    // the most recently constructed instance
    public static Defaults INSTANCE = new Defaults();

    /**
     * Create a connector config bean
     */
    @Inject
    public Defaults() {
        super();
        // The name is set and INSTANCE reassigned before the values are seeded, so each new
        // Defaults replaces the previous global instance.
        super.setName(DEFAULTS);
        INSTANCE = this;
        initDefaultValues();
    }

    /**
     * Copies values, read-only flag and store only when config is named "defaults", as Settings
     * does for "settings".
     */
    public Defaults(ConfigBean config) {
        // this() runs first, so the built-in values are seeded and INSTANCE is updated even when
        // config is null or has another name; in those cases the result equals a plain new
        // Defaults().
        this();
        if (config != null && DEFAULTS.equals(config.getName())) {
            // putAll overwrites seeded keys with stored ones and keeps seeded keys the stored
            // config lacks; the read-only flag and store are taken from it as well.
            values.putAll(config.getValues());
            setReadOnly(config.isReadOnly());
            setStore(config.getStore());
        }
    }

    /**
     * Initialize the bean default values
     */
    protected void initDefaultValues() {
        // Each init call ties a key and its starting value to a Group.
        this.init(Group.datasource, "commit_on_finish", true);
        this.init(Group.datasource, "bounds", "none");
        this.init(Group.datasource, "crawl_depth", -1);
        // 10 * 1024 * 1024 evaluates to 10485760.
        this.init(Group.datasource, "max_bytes", (10 * 1024 * 1024));
        this.init(Group.datasource, "max_docs", -1);
        this.init(Group.datasource, "max_threads", 1);
        this.init(Group.datasource, "verify_access", true);
        this.init(Group.datasource, "proxy_host", null);
        this.init(Group.datasource, "proxy_port", null);
        this.init(Group.datasource, "proxy_username", null);
        this.init(Group.datasource, "proxy_password", null);
        this.init(Group.datasource, "add_failed_docs", false);
        // Each exclude list starts as the immutable empty list from Collections.emptyList.
        this.init(Group.datasource, "lucid.smbexclude_paths", Collections.<String>emptyList());
        this.init(Group.datasource, "lucid.s3exclude_paths", Collections.<String>emptyList());
        this.init(Group.datasource, "lucid.hdfsexclude_paths", Collections.<String>emptyList());
        this.init(Group.datasource, "lucid.ftpexclude_paths", Collections.<String>emptyList());
        // Built once per construction by FieldMappingUtil and stored under mapping.tika.
        FieldMappingConfig defaultMapping = FieldMappingUtil.defaultFieldMapping();
        this.init(Group.datasource, "mapping.tika", defaultMapping);
        this.init(Group.connectors, "filesystem.crawl.home", null);
        this.init(Group.connectors, Defaults.CRAWL_ITEM_TIMEOUT_KEY, 600000);
        this.init(Group.connectors, Defaults.BATCH_ID_FIELD_KEY, "_lw_batch_id_s");
        this.init(Group.connectors, Defaults.DATA_SOURCE_ID_FIELD_KEY, "_lw_data_source_s");
        this.init(Group.connectors, Defaults.DATA_SOURCE_TYPE_FIELD_KEY, "_lw_data_source_type_s");
        this.init(Group.connectors, Defaults.DATA_SOURCE_PIPELINE_FIELD_KEY, "_lw_data_source_pipeline_s");
        this.init(Group.connectors, Defaults.DATA_SOURCE_COLLECTION_FIELD_KEY, "_lw_data_source_collection_s");
        // FTP defaults
        this.init(Group.ftp, "username", "anonymous");
        // The ftp group's seeded credentials; a stored defaults config passed to the copy
        // constructor can replace them.
        this.init(Group.ftp, "password", "crawl@example.com");
    }
}
