/*
 * Pulls every document matching a configured query from an external Solr server and feeds each one
 * into the job's pipeline. start builds a client and the initial query through SolrType, starts
 * the pipeline, then runs crawl. crawl first asks the server for its version via getSolrVersion,
 * then pages through the results and hands each hit to process. process copies the document's
 * fields into a PipelineDocument and updates the job's counters. stop may be called from another
 * thread; it raises the shared stopped flag, which crawl checks between pages and process checks
 * for each document.
 */
package com.ixsadex.connectors.solr;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.common.models.Checkpoint;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.ConnectorException;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.Fetcher;

import java.text.ParseException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.util.Version;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.StreamingResponseCallback;
import org.apache.solr.client.solrj.impl.XMLResponseParser;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrFetcher extends Fetcher {
    //e.g. "4.6.2.2014.04.16.19.27.52" captures 4.6.2
    private static final Pattern SPEC_VERSION_PATTERN = Pattern.compile("(\\d{1,2}(?:\\.\\d{1,2}){1,2})");
    private static transient Logger LOG = LoggerFactory.getLogger(SolrFetcher.class);

    /**
     * Set by stop and read by the crawling thread; atomic so that the change is seen across
     * threads without locking.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Client for the current crawl; it exists only while start is running and is closed and reset
     * to null when start ends.
     */
    private SolrClient solrServer;
    /**
     * Built once per start from the data source; crawl then sets wt, cursorMark and start on this
     * same object for each page.
     */
    private SolrQuery query;

    @Override
    public void init(ConnectorJob job) throws ConnectorException {
        super.init(job);
    }

    public void start(Checkpoint lastCheckpoint) throws ConnectorException {
        job.getJobStatus().starting();
        DataSource ds = job.getDataSource();
        try {
            solrServer = SolrType.newSolrServer(ds, true);
            query = SolrType.createInitialQuery(ds);
            job.getPipeline().start(job.getPipelineContext());
            job.getJobStatus().running();
            // Runs synchronously, so start returns only after the crawl ends, fails or is stopped.
            crawl();
        } catch (Throwable t) {

            job.getJobStatus().failed(t);
            // Exception has already been included in jobStatus, don't propagate.
            return;
        } finally {
            // Runs after a failure too, so a failed job still gets end called; the final state is
            // STOPPED whenever stop raised the flag, otherwise FINISHED.
            if (stopped.get())
                job.getJobStatus().end(JobStatus.State.STOPPED);
            else
                job.getJobStatus().end(JobStatus.State.FINISHED);
            if (solrServer != null)
                org.apache.solr.common.util.IOUtils.closeQuietly(solrServer);
            solrServer = null;
        }
    }

    /**
     * Fetch all documents matching the configured query.
     * Uses cursorMark if possible, otherwise uses start and rows.
     */
    private void crawl() throws Exception {
        // "*" is the cursor value Solr expects on the first cursorMark request.
        String cursorMark = "*";

        LOG.info("Started crawling");

        Version externalSolrVersion = getSolrVersion();
        QueryRequest request = new QueryRequest(query);
        // A null version, returned when the version lookup fails, falls through to XML here and to
        // start/rows paging below.
        if (null != externalSolrVersion && externalSolrVersion.onOrAfter(Version.fromBits(4, 0, 0))) {
            query.set("wt", "javabin");
        } else {
            query.set("wt", "xml");
            request.setResponseParser(new XMLResponseParser());
        }

        int start = 0;
        while (!stopped.get()) {
            // Cursor paging needs Solr 4.7 or later; each request passes the nextCursorMark
            // returned by the previous one.
            if (null != externalSolrVersion && externalSolrVersion.onOrAfter(Version.fromBits(4, 7, 0))) {
                query.set("cursorMark", cursorMark);
                QueryResponse response = solrServer.queryAndStreamResponse(query, new StreamingResponseCallback() {
                    @Override
                    public void streamDocListInfo(long numFound, long start, Float maxScore) {
                    }

                    @Override
                    public void streamSolrDocument(SolrDocument doc) {
                        // Documents go to the pipeline as they stream in, not after the whole page
                        // has arrived.
                        process(doc);
                    }
                });
                String nextCursorMark = response.getNextCursorMark();
                // Solr returns the same mark it was given once no more documents remain, which
                // ends the loop.
                if (cursorMark.equals(nextCursorMark))
                    break;
                cursorMark = nextCursorMark;
            } else {
                query.setStart(start);
                QueryResponse response = request.process(solrServer);
                SolrDocumentList solrDocList = response.getResults();
                for (SolrDocument solrDoc : solrDocList) {
                    process(solrDoc);
                }
                // Example with 100 rows and numFound 250: the requests start at 0, 100 and 200;
                // the last page holds 50, so nextPageStart is 250, which is not below 250, and the
                // loop stops.
                int nextPageStart = start + solrDocList.size();
                if (nextPageStart < solrDocList.getNumFound())
                    start = nextPageStart;
                else
                    break;
            }
        }
        LOG.info("Finished crawling");
    }

    /**
     * Convert the SolrDocument into a PipelineDocument and start the pipeline.
     */
    private void process(SolrDocument solrDoc) {
        // Each document is expected to carry an id field; it becomes the pipeline document id and
        // is skipped when the other fields are copied.
        PipelineDocument doc = PipelineDocument.newDocument(solrDoc.get("id").toString());
        for (String fieldName : solrDoc.getFieldNames()) {
            if (fieldName.equals("id"))
                continue;
            // Iterate through multivalued fields
            Object value = solrDoc.get(fieldName);
            if (value instanceof Iterable) {
                // Each element of a multivalued field becomes its own addField call under the same
                // name, e.g. tags [a, b] adds tags=a and then tags=b.
                for (Object obj : (Iterable) value) {
                    doc.addField(fieldName, obj);
                }
            } else
                doc.addField(fieldName, value);
        }
        try {
            // Checked after the conversion so that once stop is called, no further documents reach
            // the pipeline or the counters.
            if (stopped.get())
                return;
            // input is counted before processing, new and output only after the pipeline returns;
            // with three documents of which one throws, the counters read input 3, new 2, output
            // 2, failed 1.
            job.getJobStatus().incrementCounter("input");
            job.getPipeline().process(doc, job.getPipelineContext());
            job.getJobStatus().incrementCounter("new");
            job.getJobStatus().incrementCounter("output");
        }
        catch (Exception e) { // since we're ignoring errors, we won't throw anything, just count it
            job.getJobStatus().incrementCounter("failed");
        }
    }

    /**
     * Query Solr for version information
     * @return a Version parsed from the Solr spec version, or null if there was an error.
     */
    private Version getSolrVersion() throws Exception {
        // Built with false so that the collection is not appended to the base URL for this
        // request.
        SolrClient client = SolrType.newSolrServer(job.getDataSource(), false);
        SolrQuery q = new SolrQuery();
        q.set("wt", "xml");
        q.set("qt", "/admin/info/system");
        QueryResponse response = null;

        // first try, expect 4.x style path
        boolean tryOldPath = false;

        QueryRequest req = new QueryRequest(q);
        req.setResponseParser(new XMLResponseParser()); // force xml response
        try {
            response = req.process(client);
        } catch (Exception e1) {
            // ignore and try older path
            tryOldPath = true;
        }

        try {
            // Falls back to the /admin/system path when the first call threw, returned nothing, or
            // came back with status 404.
            if (tryOldPath || null == response || 404 == response.getStatus()) {
                q.set("qt", "/admin/system");
                response = req.process(client);
            }
        } finally {
            // Closed even when the fallback request throws; that exception then leaves this
            // method.
            client.close();
        }

        Version version = null;
        // Status 0 in the response header means the request succeeded.
        if (null != response && 0 == response.getStatus()) {

            // The spec version is read from the lucene section of the system info response.
            String specVersion = ((NamedList)response.getResponse().get("lucene")).get("solr-spec-version").toString();

            LOG.info("External Solr spec version: {}", specVersion);
            try {
                Matcher matcher = SPEC_VERSION_PATTERN.matcher(specVersion);
                // lookingAt only anchors at the start of the string; when it does not match, the
                // whole string goes to Version.parse unchanged.
                if (matcher.lookingAt()) {
                    specVersion = matcher.group(1);
                }
                version = Version.parse(specVersion);
            } catch (ParseException e2) {
                LOG.error("Exception parsing external Solr spec version '" + specVersion + "'", e2);
            }
        } else {
            LOG.warn("Could not retrieve Solr spec version - response: " + response);
        }
        return version;
    }

    /**
     * Called when the connector has been stopped gracefully. Note, will get called BEFORE the connector
     * has actually stopped "crawling".
     * @throws com.ixsadex.connectors.ConnectorException
     */
    @Override
    public void stop() throws ConnectorException {
        // The flag is raised before the state changes, so crawl stops after its current page and
        // process turns away further documents; start sets the final state later.
        stopped.set(true);
        job.getJobStatus().setState(JobStatus.State.STOPPING);
        super.stop();
    }

}
