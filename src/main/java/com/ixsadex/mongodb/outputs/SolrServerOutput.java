/*
 * Sends pipeline documents to Solr through a SolrClient supplied by the caller, committing after
 * every batchSize additions. The counter is instance state shared by all sendDocument calls, so
 * one instance counts across every document it receives. Deletes are sent without touching the
 * counter or committing.
 */
package com.ixsadex.mongodb.outputs;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrInputDocument;

public class SolrServerOutput implements ConnectorOutput{

    private Logger logger = Logger.getLogger(SolrServerOutput.class);
    private SolrClient solrServer;

    /**
     * With the default of 100, commits happen after the 100th, 200th and later multiples; a value
     * of zero or less makes every document commit.
     */
    private int batchSize = 100;
    private int documentCounter = 0;

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public SolrServerOutput(SolrClient solrServer) {
        this.solrServer=solrServer;
    }

    private SolrInputDocument toSolrDocument(PipelineDocument doc) {
        SolrInputDocument solrDoc = new SolrInputDocument();
        // addField appends values, so flattened fields that share a name end up as one
        // multi-valued Solr field.
        for (PipelineField f : doc.getFlattenedFields()) {
            solrDoc.addField(f.getName(), f.getValue());
        }
        return solrDoc;
    }

    @Override
    public void sendDocument(PipelineDocument document, String action) throws SolrServerException, IOException {
        solrServer.add(toSolrDocument(document));
        documentCounter++;
        if(documentCounter>=batchSize){
            documentCounter=0;
            solrServer.commit();
            logger.info("Performing commit");
        }
    }

    @Override
    public void deleteById(String id) throws SolrServerException, IOException {
        solrServer.deleteById(id);
    }

    @Override
    public void deleteByNamespace(String dbName, String collectionName) throws SolrServerException, IOException {
        String namespace=dbName+"."+collectionName;
        // Escaping keeps query syntax characters in the names literal, so the delete matches the
        // exact db.collection value.
        solrServer.deleteByQuery("_namespace : "+ClientUtils.escapeQueryChars(namespace));
    }

}
