package com.ixsadex.mongodb.converters;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.mongodb.DBObject;

/**
 * Turns a MongoDB document into the document that is indexed.
 */
public interface BasicDocumentConverter {
    PipelineDocument convert(DBObject mongoDocument);
}
