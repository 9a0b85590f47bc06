package com.ixsadex.common.models;

/**
 * The "defaults" config bean: built-in default values, overridden by those of the stored bean.
 * INSTANCE is the most recently built one.
 */
public class Defaults extends ConfigBean {

    public static final String NAME = "defaults";

    public enum Group implements ConfigBean.Group {
        datasource,
        connectors,
        http,
        ftp,
        general
    }

    public static Defaults INSTANCE = new Defaults(null);

    /**
     * @param stored the stored defaults bean, or null for the built-in values only
     */
    public Defaults(ConfigBean stored) {
        super(NAME);
        initDefaultValues();
        if (stored != null) {
            merge(stored);
            setReadOnly(stored.isReadOnly());
            setStore(stored.getStore());
        }
        INSTANCE = this;
    }

    private void initDefaultValues() {
        init(Group.datasource, "commit_on_finish", true);
        init(Group.datasource, "crawl_depth", -1);
        init(Group.datasource, "max_bytes", 10 * 1024 * 1024);
        init(Group.datasource, "max_docs", -1);
        init(Group.datasource, "max_threads", 1);
        init(Group.datasource, "verify_access", true);
        init(Group.datasource, "ignore_robots", false);
        init(Group.datasource, "add_failed_docs", false);
        init(Group.connectors, "crawl.item.timeout", 600000);
        init(Group.ftp, "username", "anonymous");
    }
}
