/*
 * Turns each row that DIH builds into a PipelineDocument and hands it to a running connector job
 * instead of indexing it locally. getInstance finds the job once per request by asking each
 * connector of the shared controller for the request's datasource id, so
 * setConnectorManagerControllerIfNull must have run before any import. The processor then keeps
 * that job, the datasource id and the primary key column for all adds and deletes of the request.
 * Adds feed the job's input, new, failed and skipped counters, deletes become pipeline deletes,
 * and commits are left to the pipeline.
 */
package com.ixsadex.connectors.dih;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.common.models.Defaults;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.manager.ConnectorManagerController;

import java.io.IOException;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Date;

import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.CommitUpdateCommand;
import org.apache.solr.update.DeleteUpdateCommand;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.apache.solr.update.processor.UpdateRequestProcessorFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The update chain of the embedded DIH core: instead of indexing locally, every document the
 * DataImportHandler builds is sent through the pipeline of the connector job of the datasource
 * named by the request parameter {@link #DS_ID_PARAM}. The document id is its "id" field, else its
 * primary key column ({@link #PK_PARAM}); names are matched ignoring case, as databases report
 * column names in their own case. A delete-all ("clean") only deletes this datasource's documents
 * of earlier imports.
 */
public class ForwardingUpdateProcessorFactory extends UpdateRequestProcessorFactory {

  private static final Logger LOG = LoggerFactory.getLogger(ForwardingUpdateProcessorFactory.class);

  public static final String DS_ID_PARAM = "ds_id";
  public static final String PK_PARAM = "pk";

  /**
   * Shared by every factory instance in the JVM; volatile so getInstance sees a value set by
   * another thread without taking the lock.
   */
  private static volatile ConnectorManagerController controller;

  /**
   * Only the first call that finds no controller sets it; later calls are ignored even with a
   * different controller, and synchronized keeps the check and the set atomic.
   */
  public static synchronized void setConnectorManagerControllerIfNull(ConnectorManagerController c) {
    if (controller == null) {
      controller = c;
    }
  }

  @Override
  public UpdateRequestProcessor getInstance(SolrQueryRequest req, SolrQueryResponse rsp, UpdateRequestProcessor next) {
    String dsId = req.getParams().get(DS_ID_PARAM);
    ConnectorJob job = null;
    // The loop stops at the first connector that has a job for dsId; with no controller or no
    // ds_id parameter, job stays null.
    if (controller != null && dsId != null) {
      for (Connector connector : controller.getConnectorsValues()) {
        job = connector.getConnectorJob(dsId);
        if (job != null) {
          break;
        }
      }
    }
    // Failing here rejects the whole update request before any document is handled.
    if (job == null) {
      throw new IllegalStateException("No running connector job for datasource " + dsId);
    }
    return new ForwardingUpdateProcessor(job, dsId, req.getParams().get(PK_PARAM), next);
  }

  static class ForwardingUpdateProcessor extends UpdateRequestProcessor {
    private final ConnectorJob job;
    private final String dsId;
    private final String pk;

    ForwardingUpdateProcessor(ConnectorJob job, String dsId, String pk, UpdateRequestProcessor next) {
      super(next);
      this.job = job;
      this.dsId = dsId;
      this.pk = pk;
    }

    @Override
    public void processAdd(AddUpdateCommand cmd) throws IOException {
      SolrInputDocument in = cmd.getSolrInputDocument();
      String id = null;
      // "id" is tried before pk and the id == null test keeps the first non-null match, so a row
      // with both uses its id field; a null pk parameter just skips the second pass. Example:
      // fields ID=7 and CUST_NO=9 with pk "cust_no" give id "7".
      for (String name : new String[] {"id", pk}) {
        for (String field : in.getFieldNames()) {
          if (id == null && name != null && field.equalsIgnoreCase(name) && in.getFieldValue(field) != null) {
            id = in.getFieldValue(field).toString();
          }
        }
      }
      // A row with no usable id is counted as skipped and does not stop the import.
      if (id == null) {
        LOG.warn("Skipping a row of datasource {} without an id or primary key column: {}", dsId, in);
        job.getJobStatus().incrementCounter("skipped");
        return;
      }
      PipelineDocument doc = new PipelineDocument(id);
      for (SolrInputField field : in) {
        // Only the id field is left out, since it is already the document id; the pk column is
        // copied like any other field.
        if (field.getName().equalsIgnoreCase("id")) {
          continue;
        }
        // A multi-valued field becomes one addField call per value, each converted by plain.
        for (Object value : field.getValues()) {
          doc.addField(field.getName(), plain(value));
        }
      }
      // input is counted before processing, so for rows with an id, input equals new plus failed;
      // a processing failure is logged and counted, not rethrown, so the import goes on.
      job.getJobStatus().incrementCounter("input");
      try {
        job.process(doc);
        job.getJobStatus().incrementCounter("new");
      } catch (Exception e) {
        LOG.warn("Could not process document {} of datasource {}", id, dsId, e);
        job.getJobStatus().incrementCounter("failed");
      }
    }

    @Override
    public void processDelete(DeleteUpdateCommand cmd) throws IOException {
      PipelineDocument delete;
      if (cmd.isDeleteById()) {
        delete = PipelineDocument.newDelete(cmd.getId(), false);
      } else {
        // Field names come from the connector defaults, with the given names as fallback. The
        // original query stays in parentheses so its ORs cannot bypass the added clauses, and
        // double quotes in dsId are escaped for the quoted term. Example: query *:* and ds db1
        // give (*:*) AND dsField:"db1" AND NOT batchField:"<current batch_id>".
        String dsField = Defaults.INSTANCE.getString(Defaults.Group.connectors, "field.data_source", "_lw_data_source_s");
        String batchField = Defaults.INSTANCE.getString(Defaults.Group.connectors, "field.batch_id", "_lw_batch_id_s");
        // The pipeline may send it after the documents of this import (it queues deletes apart), so it spares this batch's.
        delete = PipelineDocument.newDeleteByQuery("(" + cmd.getQuery() + ") AND " + dsField + ":\""
            + dsId.replace("\"", "\\\"") + "\" AND NOT " + batchField + ":\"" + job.getPipelineContext().getString("batch_id") + "\"", false);
      }
      // Only delete-by-id is counted, as a query delete has no known count; unlike adds, a failure
      // here becomes an IOException and stops the request.
      try {
        job.process(delete);
        if (cmd.isDeleteById()) {
          job.getJobStatus().incrementCounter("deleted");
        }
      } catch (Exception e) {
        throw new IOException("Could not delete for datasource " + dsId, e);
      }
    }

    /**
     * next is not called, so no commit reaches the local core.
     */
    @Override
    public void processCommit(CommitUpdateCommand cmd) {
      // The fetcher commits through the pipeline when the import ends.
    }

    /**
     * Strings, numbers, booleans and dates pass through; a Clob is read whole into a String, with
     * JDBC positions starting at 1; anything else becomes its toString. Because plain runs outside
     * processAdd's try, a Clob read error ends that processAdd call.
     */
    private static Object plain(Object value) throws IOException {
      if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
          || value instanceof Date) {
        return value;
      }
      if (value instanceof Clob) {
        try {
          Clob clob = (Clob) value;
          return clob.getSubString(1, (int) clob.length());
        } catch (SQLException e) {
          throw new IOException(e);
        }
      }
      return value.toString();
    }
  }
}
