/*
 * Converts a batch of signal Events into pipeline documents and indexes them through an index
 * pipeline into the collection's signals collection. The pipeline client arrives through the
 * @WhenReady callback rather than the constructor. So sendSignalBatch works only after whenReady
 * has run; before that the client field is null.
 */
package com.ixsadex.apollo.service.signal;

import com.google.inject.Singleton;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Event;
import com.ixsadex.apollo.common.pipeline.Command;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.QueryUtils;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.startup.WhenReady;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SignalToPipelineComponent {

    /**
     * This field is not final because it is set after construction, in whenReady.
     */
    private IndexPipelineClientResource pipelineResource;
    private final SignalConfig config;
    private static final Logger LOG = LoggerFactory.getLogger(SignalToPipelineComponent.class);

    @Inject
    public SignalToPipelineComponent(SignalConfig config)  throws Exception {
        this.config = config;
    }

    @WhenReady
    public void whenReady(IndexPipelineClientResource pipelineResource) {
        this.pipelineResource = pipelineResource;
    }

    public void sendSignalBatch(String collection, List<Event> signals, String pipelineId,
                                boolean commit, Boolean async) throws Exception {
        final String signalsCollection = config.getSolrSignalCollection(collection);
        final List<PipelineDocument> docs = transformSignalToPipelineDocs(signals, commit);
        // A null pipeline id falls back to the default signals ingest pipeline.
        if (pipelineId == null) {
            pipelineId = "_signals_ingest";
        }
        try {
            pipelineResource.indexPipelineDocument(pipelineId, signalsCollection, false, false, null, false, async, null,
                    null, null, null, docs, RequestParams.singletonParams("fusion-rda-no-archiving", "false"));
        } catch (com.ixsadex.apollo.common.error.RESTError restError) {
            // Wraps the REST error as the cause, so callers handle a single checked exception
            // type.
            throw new Exception(restError);
        }
    }

    /**
     * Each event becomes one document with its id, epoch, timestamp and type, plus each param
     * under a cleaned "params." field name. A requested commit rides on the batch as described
     * below.
     */
    public static List<PipelineDocument> transformSignalToPipelineDocs(List<Event> signals, boolean commit) throws Exception {
        final List<PipelineDocument> docs = new ArrayList<>(signals.size());
        for (Event signal : signals) {
            PipelineDocument doc = new PipelineDocument();
            doc.setId(signal.id);
            doc.setField("epoch", signal.epoch);
            doc.setField("timestamp", signal.timestamp);
            doc.setField("type", signal.type);

            // Assumes each event's params map is non-null.
            for (String key : signal.params.keySet()) {
                final Object value = signal.params.get(key);

                //performing cleanup on the Solr field names
                //also replace whitespaces with underscores
                String cleanFieldName = QueryUtils.cleanup(key, false, false);
                // Example: if cleanup leaves "page  view" as it is, the whitespace run becomes one
                // underscore, and the field becomes "params.page_view".
                cleanFieldName = cleanFieldName.replaceAll("\\s+", "_");

                //skip field names that are empty after cleanup
                if (cleanFieldName.length() > 0) {
                    String solrFieldName = "params" + "." + cleanFieldName;
                    doc.setField(solrFieldName, value);
                }
            }
            // The guard avoids building the document's string form when debug logging is off.
            if (LOG.isDebugEnabled()) {
                LOG.debug("The document sent to Solr is" + doc.toString());
            }
            docs.add(doc);
        }

        if (commit) {
            LOG.debug("Adding COMMIT command to this batch");
            // Attaching the commit to the last document avoids an extra request document. Only an
            // empty batch gets a standalone commit document.
            if (docs.size() > 0) {
                docs.get(docs.size() - 1).addCommand(Command.COMMAND_COMMIT);
            } else {
                docs.add(PipelineDocument.newCommit());
            }
        }

        return docs;
    }

}
