/*
 * Builds gRPC Contexts that carry logging keys for a connector run by passing key and value pairs
 * to Logging.with. Each single-key helper passes one pair. withConfig starts from
 * Logging.getContext(config) and adds the datasource id, connector type and collection id, and
 * withConfigAndJobRunId adds the job run id as well.
 */
package com.ixsadex.fusion.connector.plugin.ext.logging;

import com.ixsadex.fusion.connector.plugin.Logging;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;

import io.grpc.Context;

public class ConnectorContextHelper {
    /**
     * These key names are shared by the single-key helpers and the config-based builders, so
     * changing a string renames that key in both.
     */
    private static String CONNECTOR_TYPE = "connectorType";
    private static String DATASOURCE_ID = "datasourceId";
    private static String COLLECTION_ID = "collectionId";
    private static String JOB_RUN_ID = "jobRunId";


    public static Context withConnectorType(String value) {
        return Logging.with(CONNECTOR_TYPE, value);
    }

    public static Context withDatasourceId(String value) {
        return Logging.with(DATASOURCE_ID, value);
    }

    public static Context withCollectionId(String value) {
        return Logging.with(COLLECTION_ID, value);
    }

    public static Context withJobRunId(String value) {
        return Logging.with(JOB_RUN_ID, value);
    }

    public static Context withConfigAndJobRunId(ConnectorConfig config, String jobRunId) {
        // After the base context, keys and values alternate, so each key must stay directly before
        // its value.
        return Logging.with(
                Logging.getContext(config),

                DATASOURCE_ID,
                config.id(),

                CONNECTOR_TYPE,
                config.type(),

                COLLECTION_ID,
                config.collectionId(),

                JOB_RUN_ID,
                jobRunId
        );
    }


    public static Context withConfig(ConnectorConfig config) {
        return Logging.with(
                Logging.getContext(config),


                DATASOURCE_ID,
                config.id(),

                CONNECTOR_TYPE,
                config.type(),

                COLLECTION_ID,
                config.collectionId()
        );
    }
}
