/*
 * Wraps a ServiceNow client to obtain OAuth tokens, fetch record and metadata pages, and push
 * records or deletions into a connector job's pipeline. The constructor starts the client, so
 * shutdown should be called once the service is no longer needed. Tokens from getAccessToken are
 * written onto the shared ServiceNowContext, which also supplies the diagnostic, security-trimming
 * and exclusion settings the other methods read. Field and ACL lookups page through iterators that
 * are handed this service and the same context. processBatch sends each record through exclusion,
 * metadata conversion and the pipeline, while deleteBatch groups record keys into delete-by-query
 * documents of up to ten keys each.
 */
package com.ixsadex.connectors.servicenow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.servicenow.client.ServiceNowClient;
import com.ixsadex.connectors.servicenow.exception.ServiceNowException;
import com.ixsadex.connectors.servicenow.exception.ServiceNowRESTException;
import com.ixsadex.connectors.servicenow.iterator.ServiceNowACLIterator;
import com.ixsadex.connectors.servicenow.iterator.ServiceNowFieldsIterator;
import com.ixsadex.connectors.servicenow.util.ServiceNowMetadataUtil;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowACLWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowFieldsWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowOAuthResponseWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowRecordsWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowResponseWrapper;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.solr.client.solrj.util.ClientUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceNowService {
    private Logger logger = LoggerFactory.getLogger(ServiceNowService.class);

    private ServiceNowClient client;
    /**
     * Shared with the iterators and the metadata util; getAccessToken writes the tokens onto it,
     * so later requests see the new values.
     */
    private ServiceNowContext context;
    private Gson objectMapper;
    private ServiceNowMetadataUtil metadataUtil;


    public ServiceNowService(ServiceNowClient serviceNowClient, ServiceNowContext context, Gson objectMapper) {
        this.client = serviceNowClient;
        this.context = context;
        GsonBuilder builder = new GsonBuilder();
        this.objectMapper = objectMapper;
        // Starting the client here means constructing a service opens it; callers pair this with
        // shutdown.
        this.client.start();
        this.metadataUtil = new ServiceNowMetadataUtil(context);
    }

    /**
     * The flag selects a fresh token request or a refresh; a non-200 reply throws before parsing,
     * and the body is read as UTF-8 JSON.
     */
    public void getAccessToken(boolean isRefreshTokenRequest) throws Exception {
        ServiceNowResponseWrapper responseWrapper = this.client.requestAccessToken(isRefreshTokenRequest);
        validateReponse(responseWrapper);

        ServiceNowOAuthResponseWrapper serviceNowOAuthResponseWrapper = this.objectMapper.fromJson(new String(responseWrapper.body, "UTF-8"), ServiceNowOAuthResponseWrapper.class);
        // Both tokens must be present and non-empty, so a reply carrying only an access token is
        // treated as a failure and its body is put in the exception.
        if (serviceNowOAuthResponseWrapper.access_token != null && !serviceNowOAuthResponseWrapper.access_token.isEmpty()
                && serviceNowOAuthResponseWrapper.refresh_token != null && !serviceNowOAuthResponseWrapper.refresh_token.isEmpty()) {
            context.accessToken = serviceNowOAuthResponseWrapper.access_token;
            context.refreshToken = serviceNowOAuthResponseWrapper.refresh_token;
            if (!isRefreshTokenRequest) {
                logger.info("Access token retrieved successfully");
            } else {
                logger.info("Access token was refreshed successfully");
            }
        } else {
            throw new ServiceNowException("Access token could not be retrieved: " + new String(responseWrapper.body, "UTF-8"));
        }
    }

    public void shutdown() {
        client.shutdown();
    }

    /**
     * Only status 200 passes; any other code, including other 2xx codes, throws with the decoded
     * body and the status.
     */
    private void validateReponse(ServiceNowResponseWrapper responseWrapper) throws ServiceNowRESTException, UnsupportedEncodingException {
        if (responseWrapper.httpStatus != 200) {
            throw new ServiceNowRESTException(new String(responseWrapper.body, "UTF-8"), responseWrapper.httpStatus);
        }
    }

    /**
     * Returns the raw response so the caller can parse the page itself.
     */
    public ServiceNowResponseWrapper getBatch(String queryURL) throws Exception {
        ServiceNowResponseWrapper responseWrapper = this.client.get(queryURL);
        validateReponse(responseWrapper);
        return responseWrapper;
    }

    public ServiceNowFieldsWrapper getFields(String tablename) throws Exception {
        logger.info("retrieving fields of table: {}", tablename);
        ServiceNowFieldsIterator fieldsIterator = new ServiceNowFieldsIterator(this, context, tablename, objectMapper);
        ServiceNowFieldsWrapper fieldsMap = new ServiceNowFieldsWrapper();
        ServiceNowFieldsWrapper fieldsWrapper;
        while (fieldsIterator.hasNext()) {
            fieldsWrapper = fieldsIterator.next();
            // Pages are merged into one map, so a field name repeated on a later page replaces the
            // earlier entry.
            fieldsMap.putAll(fieldsWrapper);
        }
        if (context.diagnosticMode) {
            logger.info("Fields retrieved({}) for table: {}\n{}", fieldsMap.size(), tablename, objectMapper.toJson(fieldsMap));
        }
        return fieldsMap;
    }

    /**
     * Uses two separate failure paths: an error during exclusion or conversion counts only
     * "failed", while a pipeline error counts "input" and "failed". A successful record counts
     * input, new and output, and an excluded record touches no counter.
     */
    private void generateAndSend(String tableName, Map<String, Object> recordData, ServiceNowFieldsWrapper fieldsList, ConnectorJob job, ServiceNowACLWrapper aclsList) {
        PipelineDocument document = null;
        try {
            if (excludeRecord(recordData)) {
                logger.info("Excluding record: {}", recordData.get("sys_id"));
                return;
            }
            document = metadataUtil.process(tableName, recordData, fieldsList);
            if (context.enableSecurityTrimming) {
                // Every record of the table gets the same whole-table ACL list passed in by the
                // caller.
                PipelineField aclField = new PipelineField("acl_ss", aclsList);
                document.addField(aclField);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            job.getJobStatus().incrementCounter("failed");
            return;
        }
        try {
            job.getJobStatus().incrementCounter("input");
            job.getPipeline().process(document, job.getPipelineContext());
            job.getJobStatus().incrementCounter("new");
            job.getJobStatus().incrementCounter("output");
        } catch (Throwable t) {
            job.getJobStatus().incrementCounter("failed");
            logger.info("Error for document {} ", document.getId(), t);
        }
    }

    public void processBatch(String tableName, ServiceNowRecordsWrapper recordsList, ServiceNowFieldsWrapper fieldsWrapper, ConnectorJob job, ServiceNowACLWrapper aclsList) {
        logger.info("retrieved {} records", recordsList.getResult().size());

        // Errors are counted per record inside generateAndSend, so one bad record does not stop
        // the rest of the batch.
        for (Map<String, Object> currentRecordData : recordsList.getResult()) {
            generateAndSend(tableName, currentRecordData, fieldsWrapper, job, aclsList);
        }
    }

    public void deleteBatch(String tablename, ServiceNowRecordsWrapper recordsList, ConnectorJob job) {
        logger.info("retrieved {} records", recordsList.getResult().size());
        Iterator<Map<String, Object>> recordsIterator = recordsList.getResult().iterator();
        Map<String, Object> currentRecord = null;
        StringBuilder deleteBatchQuery = new StringBuilder();
        int deleteCounter = 0;
        while (recordsIterator.hasNext()) {
            currentRecord = recordsIterator.next();
            // Records without a documentkey are skipped and do not count toward the batch of ten.
            String documentId = (String)currentRecord.get("documentkey");
            if (documentId == null || documentId.isEmpty()) {
                continue;
            }
            // Escaping with the Solr helper keeps query syntax characters in the key from breaking
            // the local-params query.
            String escapedID = ClientUtils.escapeQueryChars(documentId);

            // Each key removes both the exact sys_id_s match and any id starting with the key
            // followed by "#".
            deleteBatchQuery.append(String.format("_query_:{!field f='sys_id_s' v='%s'} OR _query_:{!prefix f='sys_id_s' v='%s#'}", escapedID, escapedID));

            // A query is sent on the tenth key or on the last record. With 25 keyed records this
            // sends queries of 10, 10 and 5 keys; after each send the counter and builder start
            // over.
            if (deleteCounter < 9 && recordsIterator.hasNext()) {
                deleteBatchQuery.append(" OR ");
                deleteCounter++;
            } else {
                sendDeleteBatch(deleteBatchQuery.toString(), job);
                deleteCounter = 0;
                deleteBatchQuery = new StringBuilder();
            }
        }
        // Left over when the last records had no documentkey; it ends in " OR ".
        if (deleteBatchQuery.length() > 0) {
            sendDeleteBatch(deleteBatchQuery.substring(0, deleteBatchQuery.length() - " OR ".length()), job);
        }
    }

    /**
     * Pipeline errors are logged and swallowed, and no job counters are changed for deletes.
     */
    private void sendDeleteBatch(String deleteBatchQuery, ConnectorJob job) {
        if (context.diagnosticMode) {
            logger.info("Deleting query batch: {}", deleteBatchQuery);
        }
        PipelineDocument delete = PipelineDocument.newDeleteByQuery(deleteBatchQuery, false);

        try {
            job.getPipeline().process(delete, job.getPipelineContext());
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
        }
    }

    /**
     * Returns true as soon as any configured field holds one of its excluded values. The value is
     * cast to String, so a non-string value raises an exception that generateAndSend counts as a
     * failed record.
     */
    private boolean excludeRecord(Map<String, Object> recordData) {
        if (context.excludedFieldValuesByFieldNames.size() > 0) {
            Object recordFieldValue;
            for (Map.Entry<String, Set<String>> currentExcludeEntry : context.excludedFieldValuesByFieldNames.entrySet()) {
                recordFieldValue = recordData.get(currentExcludeEntry.getKey());
                if (recordFieldValue != null && currentExcludeEntry.getValue().contains((String) recordFieldValue)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects every ACL page for the table; an empty result is only logged and is still returned.
     */
    public ServiceNowACLWrapper getACLByTablename(String tablename) {
        ServiceNowACLWrapper aclWrapper = new ServiceNowACLWrapper();
        ServiceNowACLIterator aclIterator = new ServiceNowACLIterator(this, context, tablename, objectMapper);
        while (aclIterator.hasNext()) {
            aclWrapper.addAll(aclIterator.next());
        }
        if (aclWrapper.isEmpty()) {
            logger.warn("Table {} has no ACL defined, records from this table can not be accessed", tablename);
        }
        return aclWrapper;
    }
}
