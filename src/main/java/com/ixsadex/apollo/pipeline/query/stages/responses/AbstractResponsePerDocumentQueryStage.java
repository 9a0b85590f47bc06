/*
 * Runs a per-document hook over every document of a query response, so subclasses define only what
 * happens to one document. process reads the inner response and walks either its flat document
 * list or each group's list. It calls processDocument on each document in order, then writes each
 * list back through the response's update methods so the changes are stored. A message without a
 * response is returned unchanged.
 */
package com.ixsadex.apollo.pipeline.query.stages.responses;

import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.Response;
import com.ixsadex.apollo.solr.response.AbstractResponse;
import com.ixsadex.apollo.solr.response.ResponseDocument;

import java.util.List;

public abstract class AbstractResponsePerDocumentQueryStage<C extends StageConfig> extends QueryStage<C> {

    public AbstractResponsePerDocumentQueryStage(StageAssistFactoryParams params) {
        super(params);
    }

    @Override
    public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {

        if (message.response.isPresent()) {

            AbstractResponse rsp = message.response.get().getInnerResponse();
            if (!rsp.isGrouped()) {
                List<ResponseDocument> docs = rsp.getDocuments();
                for (ResponseDocument doc : docs) {
                    processDocument(doc, message, context);
                }
                rsp.updateDocuments(docs);
            } else {
                // Grouped responses keep documents per group value, so each group's list is
                // fetched, processed and written back on its own. An exception from
                // processDocument stops the loop and propagates out of process.
                for (String groupValue : rsp.getGroupValues()) {
                    List<ResponseDocument> docsInGroup = rsp.getDocumentsForGroupValue(groupValue);
                    for (ResponseDocument doc : docsInGroup) {
                        processDocument(doc, message, context);
                    }
                    rsp.updateDocumentsForGroupValue(groupValue, docsInGroup);
                }
            }
        }
        return message;
    }

    protected abstract void processDocument(ResponseDocument doc, QueryRequestAndResponse message, Context context)
        throws Exception;
}
