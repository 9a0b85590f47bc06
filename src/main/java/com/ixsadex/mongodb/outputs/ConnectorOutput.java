package com.ixsadex.mongodb.outputs;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

/**
 * Where a MongoDB connector sends the documents it reads and the deletes it sees.
 */
public interface ConnectorOutput {

    /**
     * @param action the operation the document comes from: insert, update or sync
     */
    void sendDocument(PipelineDocument document, String action) throws Exception;

    void deleteById(String id) throws Exception;

    /**
     * Deletes every document read from the collection.
     */
    void deleteByNamespace(String dbName, String collectionName) throws Exception;
}
