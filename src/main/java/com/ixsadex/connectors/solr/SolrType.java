/*
 * Describes the Solr data source: the configuration schema the user fills in, validation of that
 * configuration with an optional live connection check, and the static helpers SolrFetcher uses to
 * build a client and the initial query. newSolrServer picks a plain HTTP client when a base URL is
 * set and a ZooKeeper-backed cloud client otherwise. createInitialQuery turns the paging, sort,
 * filter and field settings into a SolrQuery. validate changes empty properties to null before it
 * checks them, and its connection check reuses the same client and query code as a crawl, limited
 * to zero rows. A nested HTTP client subclass accepts text/xml responses where the XML parser
 * expects application/xml.
 */
package com.ixsadex.connectors.solr;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;
import com.ixsadex.apollo.pipeline.schema.IntegerType;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.apache.solr.client.solrj.ResponseParser;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.impl.XMLResponseParser;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrType extends DataSourceType {

    private static transient Logger LOG = LoggerFactory.getLogger(SolrType.class);
    /**
     * Charset name handed to URLDecoder when error reasons are built.
     */
    private final static String UTF_8 = StandardCharsets.UTF_8.name();
    public static final String SOLR_BASE_URL = "solr_base_url";
    public static final String ZK_HOST_STRING = "zk_host_string";
    public static final String SOURCE_COLLECTION = "source_collection";
    public static final String SOLR_QUERY = "solr_query";
    public static final String SOLR_FILTER_QUERIES = "solr_filter_queries";
    public static final String SOLR_FIELD_LIST = "solr_field_list";
    public static final String SOLR_PAGE_SIZE = "solr_page_size";
    public static final String SOLR_SORT_SPEC = "solr_sort_spec";
    public static final String SOLR_REQUEST_HANDLER = "solr_request_handler";
    public static final String SOLR_QUERY_PARSER = "solr_query_parser";

    /**
     * Solr's internal version field; getInitialFieldMapping moves it to TARGET_VERSION_FIELD so
     * the source value is kept under a separate name.
     */
    public static final String SOURCE_VERSION_FIELD = "_version_";
    public static final String TARGET_VERSION_FIELD = "external_version_s";

    public static final String DEFAULT_SOLR_QUERY = "*:*";
    public static final String DEFAULT_SOLR_FIELD_LIST="*";
    /**
     * Rows per request; in the fetcher this is the page size for both cursor and start/rows
     * paging.
     */
    public static final Long DEFAULT_SOLR_PAGE_SIZE=100L;
    /**
     * Solr's cursorMark paging requires the uniqueKey field in the sort; the default sorts on id.
     */
    public static final String DEFAULT_SOLR_SORT_SPEC="id asc";
    public static final String DEFAULT_SOLR_REQUEST_HANDLER = "/select";

    protected SolrType() {
        super("Repository","A connector that pulls selected documents from an external Solr instance or cluster.", "Solr Index");
    }

    @Override
    protected void addConnectorSpecificSchema() {
        // Neither connection property is required by the schema itself; validate enforces that
        // exactly one of them is set.
        schema.withProperty(SOLR_BASE_URL, StringType.create()
                .withTitle("Standalone Solr server base URL")
                .withDescription("If using a single Solr instance, enter the base URL," +
                        " e.g., " + " http://solrhost.example.com:8983/solr/."));

        schema.withProperty(ZK_HOST_STRING, StringType.create()
                .withTitle("SolrCloud ZooKeeper host string")
                .withDescription("If using a SolrCloud instance, enter the ZooKeeper connect string," +
                        " e.g., zkServerA:2181,zkServerB:2181,zkServerC:2181/solr."));

        schema.withProperty(SOURCE_COLLECTION, StringType.create()
                .withTitle("Source collection")
                .withDescription("Collection or Core name in the source Solr instance/cluster." +
                        " If not defined, the default core will be used."));

        // Query, field list, sort and handler carry defaults and a minimum length of one;
        // createInitialQuery reads them without null checks.
        schema.withProperty(SOLR_QUERY, StringType.create()
                .withTitle("Query to execute")
                .withDescription("Query to select documents from the source Solr instance/cluster." +
                        " If not defined, the default query " + DEFAULT_SOLR_QUERY + " will be used.")
                .withMinLength(1)
                .withDefaultValue(DEFAULT_SOLR_QUERY));

        // createInitialQuery splits this value at commas into separate filter queries; a comma
        // preceded by a backslash is not a separator.
        schema.withProperty(SOLR_FILTER_QUERIES, StringType.create()
                .withTitle("Filter queries to execute")
                .withDescription("Filter queries to select documents from the source Solr instance/cluster. " +
                        "Multiple filter queries should be separated with commas."));

        schema.withProperty(SOLR_FIELD_LIST, StringType.create()
                .withTitle("Stored fields to retrieve")
                .withDescription("Fields to fetch from the source Solr instance/cluster, which must be stored fields. " +
                        "Multiple field names should be separated with commas.")
                .withMinLength(1)
                .withDefaultValue(DEFAULT_SOLR_FIELD_LIST));

        schema.withProperty(SOLR_PAGE_SIZE, IntegerType.create()
                .withTitle("Page size")
                .withDescription("Number of rows per request to Solr.")
                .withDefaultValue(DEFAULT_SOLR_PAGE_SIZE));

        schema.withProperty(SOLR_SORT_SPEC, StringType.create()
                .withTitle("Sort specification")
                .withDescription("Sort order for the request." +
                        " The uniqueKey field must be included as one of the sorted fields.")
                .withDefaultValue(DEFAULT_SOLR_SORT_SPEC)
                .withMinLength(1));

        schema.withProperty(SOLR_REQUEST_HANDLER, StringType.create()
                .withTitle("Solr request handler")
                .withDescription("The request handler to use for the request to the Solr instance/cluster.")
                .withMinLength(1)
                .withDefaultValue(DEFAULT_SOLR_REQUEST_HANDLER));

        schema.withProperty(SOLR_QUERY_PARSER, StringType.create()
                .withTitle("Query parser")
                .withDescription("The query parser to use for the request."));

        // Groups the optional tuning properties under one heading; the connection properties stay
        // outside the group.
        schema.withPropertyGroup("Limit Documents",
                SOLR_FILTER_QUERIES,
                SOLR_FIELD_LIST,
                SOLR_PAGE_SIZE,
                SOLR_SORT_SPEC,
                SOLR_REQUEST_HANDLER,
                SOLR_QUERY_PARSER
        );

        addCommitSchema();
        addVerifyAccessSchema();
    }

    @Override
    public List<ValidationError> validate(DataSource ds) {
        // Base-class errors are collected first, and this method appends to the same list.
        List<ValidationError> errors = super.validate(ds);
        // Runs before the checks so that an empty string counts the same as an unset property; it
        // changes the DataSource passed in.
        removeEmptyProperties(ds);
        // Rejects both the case where neither is set and the case where both are, e.g. a base URL
        // together with a ZooKeeper string gives one value.not.allowed error.
        if (ds.getProperty(SOLR_BASE_URL) == null && ds.getProperty(ZK_HOST_STRING) == null ||
                ds.getProperty(SOLR_BASE_URL) != null && ds.getProperty(ZK_HOST_STRING) != null) {
            errors.add(new ValidationError("properties." + SOLR_BASE_URL, null, "value.not.allowed", new Exception("Exactly one of " + SOLR_BASE_URL + " and " + ZK_HOST_STRING + " must be specified")));
        }
        // SolrCloud needs a collection because the cloud client receives it as its default
        // collection; a name made only of whitespace counts as missing.
        if (ds.getProperty(ZK_HOST_STRING) != null && (ds.getProperty(SOURCE_COLLECTION) == null || ds.getString(SOURCE_COLLECTION).trim().length() == 0)) {
            errors.add(new ValidationError("properties." + SOURCE_COLLECTION, null, "value.required", new Exception(SOURCE_COLLECTION + " is required for SolrCloud")));
        }
        // When verify_access is present and false, the connection check is skipped and only
        // configuration errors are returned.
        if(ds.getProperty("verify_access") != null && !StringUtils.getBoolean(ds.getProperty("verify_access"))){
            return errors;
        }

        // If there are no preliminary errors, ping solr to verify it can connect
        if (errors.isEmpty()) {
            // The network check runs only on a configuration that passed every check above, so
            // newSolrServer sees exactly one connection setting.
            reachabilityCheck(ds, errors);
        }
        return errors;
    }

    /**
     * Proves that the configured server answers the configured query by sending it once with zero
     * rows, so no documents are transferred.
     */
    protected void reachabilityCheck(DataSource ds, List<ValidationError> errors) {
        String zkHost = ds.getString(ZK_HOST_STRING);
        String baseURL = ds.getString(SOLR_BASE_URL);
        // The same test newSolrServer uses to pick the standalone client, so the error is attached
        // to the property actually in use.
        boolean standalone = (baseURL != null);
        SolrClient solrServer = null;
        try {
            solrServer = newSolrServer(ds, true);
            try {
                SolrQuery q = createInitialQuery(ds).setRows(0);
                QueryRequest req = new QueryRequest(q);
                req.setResponseParser(new XMLResponseParser()); // force xml response
                req.process(solrServer);
            } catch (Exception e) {
                LOG.error(e.getMessage() + "\n" + ExceptionUtils.getStackTrace(e), e);
                // Rethrows the cause when there is one, so the ValidationError carries the
                // underlying error, such as a refused connection, rather than the client's
                // wrapper.
                if (null != e.getCause()) {
                    throw e.getCause();
                }
                throw e;
            }
        } catch (Throwable t) {
            if (standalone) {
                errors.add(new ValidationError("properties." + SOLR_BASE_URL, baseURL, "value.not.allowed", t));
            } else {
                errors.add(new ValidationError("properties." + ZK_HOST_STRING, zkHost, "value.not.allowed", t));
            }
        } finally {
            if (solrServer != null) {
                // closeQuietly keeps a failure while closing from replacing the validation result.
                org.apache.solr.common.util.IOUtils.closeQuietly(solrServer);
            }
        }
    }

    /**
     * Returns a Solr Client for querying SolrCloud or Solr Standalone
     */
    static SolrClient newSolrServer(DataSource ds, boolean includeCoreInBaseURL) throws Exception {
        SolrClient solrServer = null;
        String baseURL = ds.getString(SOLR_BASE_URL);
        String collection = ds.getString(SOURCE_COLLECTION);
        // With includeCoreInBaseURL true, the collection is appended for standalone servers: a
        // base ending in /solr with collection c1 becomes .../solr/c1, and a base ending in /solr/
        // gives the same. With false, or a blank collection, the base URL is used unchanged; the
        // flag has no effect on the cloud client.
        if(baseURL != null) {
            if (includeCoreInBaseURL && collection != null && collection.trim().length() > 0) {
                if (baseURL.charAt(baseURL.length() - 1) != '/')
                    baseURL = baseURL + '/';
                baseURL = baseURL + collection;
            }
            solrServer = new HttpSolrServerAcceptingContentTypeTextXml(baseURL);

        } else {
            // Reached only when no base URL is set; a blank ZooKeeper string is rejected with the
            // same message validate uses.
            String zkHost = ds.getString(ZK_HOST_STRING);
            if (zkHost != null && zkHost.trim().length() > 0) {
                CloudSolrClient cloudServer = new CloudSolrClient.Builder().withZkHost(zkHost).build();
                // Queries sent without an explicit collection go to this default collection.
                cloudServer.setDefaultCollection(collection);
                solrServer = cloudServer;
            } else
                throw new Exception("Exactly one of " + SOLR_BASE_URL + " and " + ZK_HOST_STRING + " must be specified");

        }
        return solrServer;
    }

    /**
     * Create a SolrQuery object using the configuration settings
     * @param ds DataSource to create query for
     */
    static SolrQuery createInitialQuery(DataSource ds) {
        // The configured query string becomes q.
        SolrQuery q = new SolrQuery(ds.getString(SOLR_QUERY));
        String fqList = ds.getString(SOLR_FILTER_QUERIES);
        if (fqList != null) {
            // Splits on commas not preceded by a backslash: "type:a,tag:x\,y" yields "type:a" and
            // "tag:x\,y", and the backslash stays in the second filter.
            for(String fq : fqList.split("(?<!\\\\),")) {
                q.addFilterQuery(fq);
            }
        }
        q.set("fl", ds.getString(SOLR_FIELD_LIST));
        // rows is the page size for each request the fetcher makes; the connection check overrides
        // it with 0.
        q.setRows(ds.getInt(SOLR_PAGE_SIZE));
        q.set("sort", ds.getString(SOLR_SORT_SPEC));
        q.setRequestHandler(ds.getString(SOLR_REQUEST_HANDLER));
        // defType is sent only when a parser is configured; when validate ran,
        // removeEmptyProperties already turned an empty value into null.
        if (ds.getProperty(SOLR_QUERY_PARSER) != null)
            q.set("defType", ds.getString(SOLR_QUERY_PARSER));
        q.remove("qt"); // use the request handler specified above, not the servlet path
        // XML is the default format; the fetcher replaces wt according to the server version
        // before paging.
        q.set("wt", "xml");
        return q;
    }

    @Override
    public FieldMappingConfig getInitialFieldMapping() {
        FieldMappingConfig initial = super.getInitialFieldMapping();
        List<FieldMappingRule> rules = new ArrayList<>();
        // The version rule goes first, ahead of the mappings inherited from the base class, and
        // the handling of unmapped fields is carried over from the base configuration.
        rules.add(new FieldMappingRule(SOURCE_VERSION_FIELD, TARGET_VERSION_FIELD, FieldMappingRule.Operation.MOVE));
        rules.addAll(initial.getMappings());
        return new FieldMappingConfig("lucid.solr", rules, initial.getUnmapped());
    }

    /**
     * HttpSolrClient whose response handling also accepts a text/xml content type where the parser
     * expects application/xml; newSolrServer uses it for every standalone server.
     */
    private static class HttpSolrServerAcceptingContentTypeTextXml extends HttpSolrClient {
        HttpSolrServerAcceptingContentTypeTextXml(String baseURL) {
            super(new HttpSolrClient.Builder(baseURL));
        }

        /**
         * Executes the request like HttpSolrClient, but also accepts a text/xml response
         * where application/xml is expected.
         */
        protected NamedList<Object> executeMethod(HttpRequestBase method, final ResponseParser processor) throws SolrServerException {
            // AGENT is the user agent constant inherited from HttpSolrClient.
            method.addHeader( "User-Agent", AGENT );
            InputStream respBody = null;
            // shouldClose and success drive the finally block: the body is closed unless it is
            // handed back raw, and the request is aborted when it did not finish successfully.
            boolean shouldClose = true;

            boolean success = false;
            try {
                // Execute the method.
                HttpResponse response = getHttpClient().execute(method);
                int httpStatus = response.getStatusLine().getStatusCode();

                // Read the contents
                respBody = response.getEntity().getContent();
                // A missing content type header becomes an empty string for the MIME comparison
                // below.
                Header ctHeader = response.getLastHeader("content-type");
                String contentType;
                if(ctHeader != null) {
                    contentType = ctHeader.getValue();
                } else {
                    contentType = "";
                }

                // handle some http level checks before trying to parse the response
                switch (httpStatus) {
                    // 200, 400 and 409 fall through to parsing so that Solr's error body can be
                    // read for the message.
                    case HttpStatus.SC_OK:
                    case HttpStatus.SC_BAD_REQUEST:
                    case HttpStatus.SC_CONFLICT:
                        break;
                    // Redirects are not followed; they fail the request.
                    case HttpStatus.SC_MOVED_PERMANENTLY:
                    case HttpStatus.SC_MOVED_TEMPORARILY:
                        throw new SolrServerException("Server at " + getBaseURL()
                                + " sent back a redirect (" + httpStatus + ").");
                    // Other statuses fail here only when there is no parser; with a parser, the
                    // body is parsed and the error is raised further down.
                    default:
                        if (processor == null) {
                            throw new HttpSolrClient.RemoteSolrException(getBaseURL(), httpStatus, "non ok status: " + httpStatus
                                    + ", message:" + response.getStatusLine().getReasonPhrase(),
                                    null);
                        }
                }
                // Without a parser, the caller receives the open body under the key stream and
                // takes over closing it.
                if (processor == null) {

                    // no processor specified, return raw stream
                    NamedList<Object> rsp = new NamedList<>();
                    rsp.add("stream", respBody);
                    // Only case where stream should not be closed
                    shouldClose = false;
                    success = true;
                    return rsp;
                }

                String procCt = processor.getContentType();
                if (procCt != null) {
                    String procMimeType = ContentType.parse(procCt).getMimeType().trim().toLowerCase(Locale.ROOT);
                    String mimeType = ContentType.parse(contentType).getMimeType().trim().toLowerCase(Locale.ROOT);
                    // Only MIME types are compared, not charset parameters: an expected
                    // application/xml accepts a text/xml; charset=UTF-8 response, while an HTML
                    // error page fails with the page body appended to the message.
                    if (!procMimeType.equals(mimeType) && !(procMimeType.equals("application/xml") && mimeType.equals("text/xml"))) {
                        String msg = "Expected mime type " + procMimeType + " but got " + mimeType + ".";
                        Header encodingHeader = response.getEntity().getContentEncoding();
                        String encoding;
                        if (encodingHeader != null) {
                            encoding = encodingHeader.getValue();
                        } else {
                            encoding = "UTF-8";//try UTF-8
                        }
                        try {
                            msg = msg + " " + IOUtils.toString(respBody, encoding);
                        } catch (IOException e) {
                            throw new HttpSolrClient.RemoteSolrException(getBaseURL(), httpStatus, "Could not parse response with encoding " + encoding, e);
                        }
                        HttpSolrClient.RemoteSolrException e = new HttpSolrClient.RemoteSolrException(getBaseURL(), httpStatus, msg, null);
                        throw e;
                    }
                }

                NamedList<Object> rsp = null;
                // The charset from the entity's content type is passed to the parser.
                String charset = EntityUtils.getContentCharSet(response.getEntity());
                try {
                    rsp = processor.processResponse(respBody, charset);
                } catch (Exception e) {
                    throw new HttpSolrClient.RemoteSolrException(getBaseURL(), httpStatus, e.getMessage(), e);
                }
                // A parsed response with a non-200 status still becomes an exception; the reason
                // comes from the error section's msg, then its trace, and any metadata is
                // attached.
                if (httpStatus != HttpStatus.SC_OK) {
                    NamedList<String> metadata = null;
                    String reason = null;
                    try {
                        NamedList err = (NamedList) rsp.get("error");
                        if (err != null) {
                            reason = (String) err.get("msg");
                            if (reason == null)
                                reason = (String) err.get("trace");
                            metadata = (NamedList<String>) err.get("metadata");
                        }
                    } catch (Exception ex) {
                    }

                    // Fallback reason: the HTTP reason phrase followed by the request URI,
                    // URL-decoded so that query parameters read plainly.
                    if (reason == null) {
                        StringBuilder msg = new StringBuilder();
                        msg.append(response.getStatusLine().getReasonPhrase());
                        msg.append("\n\n");
                        msg.append("request: " + method.getURI());
                        reason = URLDecoder.decode(msg.toString(), UTF_8);
                    }
                    HttpSolrClient.RemoteSolrException rss = new HttpSolrClient.RemoteSolrException(getBaseURL(), httpStatus, reason, null);
                    if(metadata != null) rss.setMetadata(metadata);
                    throw rss;
                }
                success = true;
                return rsp;
            } catch (ConnectException e) {
                throw new SolrServerException("Server refused connection at: "
                        + getBaseURL(), e);
            } catch (SocketTimeoutException e) {
                throw new SolrServerException(
                        "Timeout occured while waiting response from server at: "
                                + getBaseURL(), e);
            } catch (IOException e) {
                throw new SolrServerException(
                        "IOException occured when talking to server at: "
                                + getBaseURL(), e);
            } finally {
                // The abort happens only inside this branch, that is, when a body stream was
                // obtained and not handed back raw.
                if (respBody != null && shouldClose) {
                    try {
                        respBody.close();
                    } catch (IOException e) {
                        LOG.error("", e);
                    } finally {
                        // Abort the request if it did not complete successfully.
                        if (!success) {
                            method.abort();
                        }
                    }
                }
            }

        }
    }

    /**
     * Only exact empty strings become null; a value made of spaces stays set.
     */
    private void removeEmptyProperties(DataSource datasource) {
        if (datasource.getProperty(SOLR_BASE_URL) != null && datasource.getString(SOLR_BASE_URL).isEmpty()) {
            datasource.setProperty(SOLR_BASE_URL, null);
        }
        if (datasource.getProperty(ZK_HOST_STRING) != null && datasource.getString(ZK_HOST_STRING).isEmpty()) {
            datasource.setProperty(ZK_HOST_STRING, null);
        }
        if (datasource.getProperty(SOURCE_COLLECTION) != null && datasource.getString(SOURCE_COLLECTION).isEmpty()) {
            datasource.setProperty(SOURCE_COLLECTION, null);
        }
        if (datasource.getProperty(SOLR_FILTER_QUERIES) != null && datasource.getString(SOLR_FILTER_QUERIES).isEmpty()) {
            datasource.setProperty(SOLR_FILTER_QUERIES, null);
        }
        if (datasource.getProperty(SOLR_QUERY_PARSER) != null && datasource.getString(SOLR_QUERY_PARSER).isEmpty()) {
            datasource.setProperty(SOLR_QUERY_PARSER, null);
        }
    }
}
