/*
 * Reads a JSON request body as a DataSource and returns it only when its connector is non-empty
 * and ConnectorVersion.checkVersion reports V3. Any other body, including one Jackson cannot read,
 * gives an empty Optional.
 */
package com.ixsadex.apollo.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.ixsadex.connectors.models.DataSource;

import java.io.IOException;
import java.util.Optional;

public class V3Helper {

    private static final ObjectMapper objectMapper = new ObjectMapper();

    public static Optional<DataSource> toV3DataSource(String requestBody) {
        try {
            DataSource dataSourceV3 = objectMapper.readValue(requestBody, DataSource.class);
            // Jackson returns null for a JSON null literal, which also ends in an empty Optional
            // here.
            if (dataSourceV3 != null) {
                if (!Strings.isNullOrEmpty(dataSourceV3.getConnector())
                    && ConnectorVersion.checkVersion(dataSourceV3.getConnector()) == ConnectorVersion.V3) {
                    return Optional.of(dataSourceV3);
                }
            }
            return Optional.empty();
        } catch (IOException e) {
            // the body could not be read as a data source
            return Optional.empty();
        }
    }
}
