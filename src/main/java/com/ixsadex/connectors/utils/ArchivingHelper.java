/*
 * Forms a raw document id as connectorType.dataSourceId.id, e.g. web.ds1.doc7.
 */
package com.ixsadex.connectors.utils;

public class ArchivingHelper {
    public static String buildRawDocumentId(String connectorType, String dataSourceId, String id) {
        return String.format("%s.%s.%s", connectorType, dataSourceId, id);
    }
}
