/*
 * Flattens a MongoDB document into pipeline documents. Each nested sub-document becomes its own
 * separate document instead of adding fields to its parent, while scalar fields and lists without
 * sub-documents stay on the document that holds them. The recursive walk fills one shared list,
 * and the public conversion returns only the first entry of that list, which is the top-level
 * document.
 */
package com.ixsadex.mongodb.converters;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.index.PipelineDocumentUtils;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.solr.common.SolrInputDocument;

public class FlatRepresentationConverter implements BasicDocumentConverter{

    @Override
    public PipelineDocument convert(DBObject mongoDocument) {
        // Example: {a:1, b:{c:2}} yields [{a:1}, {c:2}]. The inner call inserts {c:2} at index 0,
        // then the outer call inserts {a:1} ahead of it.
        List<PipelineDocument> result = new LinkedList<PipelineDocument>();
        flatRepresentationConvertDocument((BasicDBObject) mongoDocument, result);
        return result.get(0);
    }

    private void flatRepresentationConvertDocument(BasicDBObject document, List<PipelineDocument> solrDocuments) {

        SolrInputDocument solrDocument = new SolrInputDocument();
        Iterator iterator = document.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, Object> field = (Map.Entry<String, Object>) iterator.next();
            String fieldName=field.getKey();
            Object fieldValue= field.getValue();
            if(fieldValue instanceof BasicDBObject) {
                BasicDBObject innerDocument = (BasicDBObject) field.getValue();
                flatRepresentationConvertDocument(innerDocument, solrDocuments);
            } else if(fieldValue instanceof BasicDBList) {
                BasicDBList list = (BasicDBList) fieldValue;
                // A list holding any DBObject element is dropped whole, so none of its values
                // reach the output. An empty list passes this check and is added as an empty
                // array.
                if(this.allElementsAreBasicTypes(list)) {
                    solrDocument.addField(fieldName, list.toArray());
                }
            } else {
                solrDocument.addField(fieldName, fieldValue);
            }
        }
        // Nested documents were added by the recursive calls above, so the outer document goes first.
        solrDocuments.add(0, PipelineDocumentUtils.convertSolrInputDocumentToPipelineDocument(solrDocument));
    }

    private boolean allElementsAreBasicTypes(BasicDBList list) {
        for (Object listEntry : list) {
            if(listEntry instanceof DBObject) {
                return false;
            }
        }
        return true;
    }
}
