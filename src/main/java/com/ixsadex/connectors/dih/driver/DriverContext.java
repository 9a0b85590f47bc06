package com.ixsadex.connectors.dih.driver;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents a new driver from possibly a resource in blob store
 */
public interface DriverContext {

    /**
     * Name of the resource
     *
     * @return the expected jar resource name
     */
    String getName();

    /**
     * Length (in bytes) of the actual resource
     *
     * @return byte length of the resource
     */
    long getLength();

    /**
     * Provide the inputStream to copy down
     *
     * @return  an inputStream of the provided resource
     * @throws IOException when anything goes wrong in opening the InputStream
     */
    InputStream getInputStream() throws IOException;
}
