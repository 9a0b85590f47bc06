/*
 * Collects documents to add and delete requests, then renders them as one JSON update body for the
 * Solr update handler. toString wraps all add fragments, followed by all delete fragments, in a
 * single pair of braces, and toInputStream sends exactly that text.
 */
package com.ixsadex.fusion.service;

import com.google.common.collect.Lists;
import com.ixsadex.fusion.service.helper.FusionClientHelper;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FusionSolrUpdateRequest {

    private List<Map<String, Object>> documentsToUpdate = Lists.newArrayList();
    private List<FusionClientHelper.SolrDelete> documentsToDelete = Lists.newArrayList();

    /**
     * Each backslash in the id is doubled before the delete is queued, e.g. a\b becomes a\\b.
     */
    public void delete(String id) {
        if (id.contains("\\")) {
            id = id.replace("\\", "\\\\");
        }
        delete(FusionClientHelper.SolrDeleteById.create(id));
    }

    /**
     * Double quotes in the query are escaped, e.g. title:"x y" becomes title:\"x y\".
     */
    public void deleteByQuery(String query) {
        if (query.contains("\"")) {
            query = query.replace("\"", "\\\"");
        }
        delete(FusionClientHelper.SolrDeleteByQuery.create(query));
    }

    public void delete(FusionClientHelper.SolrDelete solrDelete) {
        documentsToDelete.add(solrDelete);
    }

    public void add(Map<String, Object> document) {
        documentsToUpdate.add(document);
    }

    public InputStream toInputStream() {
        return FusionClientHelper.stringToInputStream(this.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        String addDocuments = documentsToUpdate.stream()
                .map(document -> FusionClientHelper.prepareAddSolrDocument(document))
                .collect(Collectors.joining(","));
        sb.append(addDocuments);
        // A separating comma is written only when both lists are non-empty; with neither, the body
        // is just {}, and adds always come before deletes whatever the call order.
        if (documentsToUpdate.size() > 0 && documentsToDelete.size() > 0) {
            sb.append(',');
        }
        String deleteDocuments = documentsToDelete.stream()
                .map(document -> FusionClientHelper.prepareDeleteSolrDocument(document))
                .collect(Collectors.joining(","));
        sb.append(deleteDocuments);
        sb.append('}');
        return sb.toString();
    }
}
