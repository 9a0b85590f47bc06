package com.ixsadex.common.models;

/**
 * The datasource as the classic connectors' fetchers and listeners see it: the connectors'
 * {@link com.ixsadex.connectors.models.DataSource} (the copy the framework stores and validates),
 * so a fetcher's datasource can be handed to its type's helpers as is.
 */
public class DataSource extends com.ixsadex.connectors.models.DataSource {

    public static final String ENABLE_SECURITY_TRIMMING = SECURITY_TRIMMING_PROPERTY;

    public DataSource() {
    }

    public DataSource(String id, String connector, String type) {
        super(id, connector, type);
    }

    /** A copy of a stored datasource, for a crawl job. */
    public DataSource(com.ixsadex.connectors.models.DataSource other) {
        super(other);
    }
}
