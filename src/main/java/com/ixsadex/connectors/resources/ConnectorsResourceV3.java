/*
 * Exposes a JAX-RS resource for classic connectors whose endpoints mostly delegate to a connector
 * manager controller. Checked failures are turned into RESTError responses, usually 500 with the
 * general error code. Data sources are created, read, listed, updated and deleted through
 * CrudHelper builders. Each builder wraps a lambda that calls the manager, and ComponentError
 * thrown by the built function is converted back to a RESTError. Starting a job or sampling a data
 * source first writes a job-store entry keyed by data source id, and removal endpoints delete that
 * entry after the manager call. JDBC driver resources live in a blob store filtered by connector
 * name and data source id, and node assignments go through an AssignmentManager built on the same
 * job store.
 */
package com.ixsadex.connectors.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.inject.Injector;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.client.resources.ConnectorsClientResourceV3;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.blobs.BlobFilterParams;
import com.ixsadex.apollo.common.blobs.BlobMetadata;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.crud.CrudHelper;
import com.ixsadex.apollo.component.crud.DeleteBuilder;
import com.ixsadex.apollo.component.crud.DeleteFunction;
import com.ixsadex.apollo.component.crud.ListBuilder;
import com.ixsadex.apollo.component.crud.ListFunction;
import com.ixsadex.apollo.component.crud.ReadBuilder;
import com.ixsadex.apollo.component.crud.ReadFunction;
import com.ixsadex.apollo.component.crud.UpdateBuilder;
import com.ixsadex.apollo.component.crud.UpdateFunction;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.rest.MultiPartFormUtils;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.rest.ServiceStatus;
import com.ixsadex.apollo.rest.Stateful;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemStore;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.ConnectorsErrors;
import com.ixsadex.connectors.DatasourceValidationException;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.datasource.DataSourceSampleCache;
import com.ixsadex.connectors.datasource.DataSourceSampleHelpers;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.db.DbVisitor;
import com.ixsadex.connectors.exception.InvalidDataSourceException;
import com.ixsadex.connectors.exception.JobStateException;
import com.ixsadex.connectors.exception.JobStateNotFoundException;
import com.ixsadex.connectors.job.AssignmentManager;
import com.ixsadex.connectors.job.ConnectorsStatefulJobStoreFactory;
import com.ixsadex.connectors.manager.ConnectorManagerController;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.DirectoryItemResults;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.models.PluginInstallActionStatus;
import com.ixsadex.connectors.models.Resource;
import com.ixsadex.connectors.plugin.install.blobstore.ConnectorPluginBlobInstaller;
import com.ixsadex.connectors.security.ConnectorsSecurityEnforcer;
import com.ixsadex.connectors.suggester.Suggester;
import com.ixsadex.connectors.utils.RandomId;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;
import com.ixsadex.fusion.plugin.exceptions.PluginManagerExceptions;
import com.ixsadex.fusion.plugin.exceptions.SystemException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The annotations place every endpoint under the connectors-classic path, producing and consuming
 * JSON unless a method declares its own media type, as the multipart upload does.
 */
@ServiceName("connectors-classic")
@Path("/connectors-classic")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ConnectorsResourceV3 extends AbstractResource implements ConnectorsClientResourceV3 {


    private static final Logger LOG = LoggerFactory.getLogger(ConnectorsResourceV3.class);

    /**
     * Backs most endpoints: schema, job, data source, history and connector-DB calls all go
     * through it, each wrapped so that a thrown exception becomes a RESTError.
     */
    private final ConnectorManagerController connectorManager;
    private final ConnectorsSecurityEnforcer securityEnforcer;
    /**
     * Entries are keyed by data source id and hold this service's URI as value. saveOrQueueJob
     * writes them, and data source and DB removal delete them. The same store also backs
     * assignmentManager.
     */
    private final ItemStore<String> jobStore;
    private final ServiceInstanceFactory serviceFactory;
    /**
     * Sample cache read by both sample endpoints; a refresh clears it with the same dsId,
     * parserId, limit and wait arguments that are then used to read it.
     */
    private final DataSourceSampleCache dsSampleSource;
    /**
     * Pipeline client resolved once at construction and reused by every pipeline-debug request.
     */
    private final IndexPipelineClientResource indexPipelineResource;
    /**
     * Handles plugin install, update and uninstall; each single status it returns is wrapped in a
     * one-element list by the endpoints.
     */
    private final ConnectorPluginBlobInstaller pluginInstaller;
    private final ClientComponent clientComponent;
    private final ObjectMapper objectMapper;
    private final Injector injector;

    /**
     * Built over jobStore in the constructor, so node assignments and job entries share one store.
     */
    private final AssignmentManager assignmentManager;

    @Context
    private CrudHelper crudHelper;
    @Context
    private UriInfo uriInfo;

    /**
     * Injected constructor that derives its own state: it creates the job store from the factory,
     * builds the assignment manager on it and resolves the index pipeline client. Everything else
     * is stored as given.
     */
    @Inject
    public ConnectorsResourceV3(ServiceInstanceFactory serviceFactory,
                                ConnectorManagerController connectorManager,
                                ConnectorsStatefulJobStoreFactory jobStoreFactory,
                                ConnectorsSecurityEnforcer securityEnforcer,
                                DataSourceSampleCache dsSampleSource,
                                ConnectorPluginBlobInstaller pluginInstaller,
                                ClientComponent clientComponent,
                                ObjectMapper objectMapper,
                                Injector injector) throws Exception {
        super(serviceFactory);
        this.connectorManager = connectorManager;
        this.securityEnforcer = securityEnforcer;
        this.serviceFactory = serviceFactory;
        // The store name equals the name used in @ServiceName and @Path, so entries are scoped to
        // this service.
        this.jobStore = jobStoreFactory.createJobStore("connectors-classic");
        // Has to run after the store is created on the line above, since the manager is built over
        // that exact instance.
        this.assignmentManager = new AssignmentManager(jobStore);
        this.dsSampleSource = dsSampleSource;
        this.indexPipelineResource =
                clientComponent.getResourceClient(IndexPipelineClientResource.class).get();
        this.pluginInstaller = pluginInstaller;
        this.clientComponent = clientComponent;
        this.objectMapper = objectMapper;
        this.injector = injector;
    }

    /**
     * Writes one job-store entry that maps the id to the URI serviceFactory reports for this
     * resource class. A missing store raises a plain Exception, which startJob turns into a 500
     * and the sampling callback turns into a false result.
     */
    private void saveOrQueueJob(String id) throws Exception {
        String jobStorePayload = serviceFactory.getUri(getClazz());
        // The store is checked here rather than in the constructor, so a missing store fails only
        // the calls that write job entries.
        if (jobStore != null) {
            jobStore.putItem(id, jobStorePayload);
        } else {
            throw new Exception("Job store for stateful jobs is not available.");
        }
    }

    /**
     * A bare GET on the root path returns the same connector type set as the plugins endpoint.
     */
    @Override
    @GET
    public Set<String> getConnectorTypes0() throws RESTError {
        return getConnectorTypes();
    }

    @Override
    @GET
    @Path("service/status")
    @Produces(MediaType.APPLICATION_JSON)
    public synchronized ServiceStatus createServiceStatus() {
        ServiceStatus serviceStatus = super.createServiceStatus();
        ServiceStatus mgrStatus = connectorManager.getServiceStatus();
        serviceStatus.setStatus(mgrStatus.getStatus());
        for (ServiceStatus.StatusMessage msg : mgrStatus.getMessages()) {
            serviceStatus.addMessage(msg.getDate(), msg.getMessage());
        }
        return serviceStatus;
    }

    @Override
    @GET
    @Path("plugins")
    public Set<String> getConnectorTypes() throws RESTError {
        // Any exception from the manager becomes a 500 with Errors.General; the same wrapping
        // recurs across most endpoints below.
        try {
            return connectorManager.getConnectorTypes();
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    @Override
    @GET
    @Path("pluginsByCategory")
    public Map<String, Map<String, Collection<Map<String, String>>>> getConnectorTypesByCategory() throws RESTError {
        try {
            return connectorManager.getConnectorTypesByCategory();
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    @Override
    @PUT
    @Path("plugins/{connectorName}/source")
    @Produces(MediaType.APPLICATION_JSON)
    @Stateful(collectAll = true)
    public List<PluginInstallActionStatus> installOrUpdatePlugin(@PathParam("connectorName") String connectorName) {
        return Arrays.asList(pluginInstaller.handlePutOrPost(connectorName));
    }

    @Override
    @DELETE
    @Path("plugins/{connectorName}/source")
    @Produces(MediaType.APPLICATION_JSON)
    @Stateful(collectAll = true)
    public List<PluginInstallActionStatus> uninstallPlugin(@PathParam("connectorName") String connectorName) {
        // Uninstall counterpart of the PUT above, returning the installer's delete status in a
        // one-element list.
        return Arrays.asList(pluginInstaller.handleDelete(connectorName));
    }

    @Override
    @GET
    @Path("plugins/{connector}")
    public Set<String> getConnectorSpecs0(@PathParam("connector") String connector) throws RESTError {
        return getConnectorSchemaTypes(connector);
    }

    @Override
    @GET
    @Path("plugins/{connector}/types")
    public Set<String> getConnectorSchemaTypes(@PathParam("connector") String connector) throws RESTError {
        try {
            // Only the type names are returned; the DataSourceType values of the manager's map are
            // dropped.
            return connectorManager.getConnectorSchemaTypes(connector).keySet();
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    @Override
    @GET
    @Path("plugins/{connector}/types/{type}")
    public String getConnectorSchemaType(@PathParam("connector") String connector,
                                         @PathParam("type") String type) throws RESTError {
        try {
            DataSourceType t = connectorManager.getConnectorSchemaType(connector, type);
            // A connector without that type yields null, which JAX-RS answers with an empty
            // no-content response rather than a 404.
            if (t == null)
                return null;
            // Only the type's schema is serialized, so the body is that schema's JSON text
            // produced by Jackson.
            return objectMapper.writeValueAsString(t.getSchema());
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    @Override
    @PUT
    @Path("plugins/{connector}")
    @Stateful(collectAll = true)
    public void setClosing(@PathParam("connector") String connectorController,
                           @QueryParam("collection") String collection,
                           @QueryParam("close") boolean close) throws RESTError {
        try {
            connectorManager.setClosing(connectorController, collection, close);
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    @Override
    @PUT
    @Path("plugins/{connector}/state")
    @Stateful(collectAll = true)
    public Map<String, Object> reset(@PathParam("connector") String connectorController,
                                     @QueryParam("collection") String collection) throws RESTError {
        try {
            return connectorManager.resetAll(connectorController, collection);
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    /**
     * Shared by both sample endpoints. It optionally clears the cached sample and then reads from
     * the cache. The cache gets a callback that writes a job-store entry for whatever id it passes
     * in, reporting success as true or false.
     */
    private List<PipelineDocument> getDataSourceSamples(String dsId,
                                                        String parserId,
                                                        Integer limit,
                                                        Integer waitSec,
                                                        Boolean refresh)
    throws ExecutionException {
        // refresh is a Boolean that is null when the query parameter is omitted, so it is
        // null-checked before unboxing; null or false keeps the cached entry.
        if (refresh != null && refresh) {
            dsSampleSource.clear(dsId, parserId, limit, waitSec);
        }
        // The callback swallows the job-store failure and returns false instead of throwing,
        // leaving the reaction to the cache; the exception is only logged.
        DataSourceSampleCache.Callback callback = new DataSourceSampleCache.Callback() {
            @Override
            public Boolean apply(@Nullable String tmpDsId) {
                try {
                    saveOrQueueJob(tmpDsId);
                } catch (Exception e) {
                    LOG.error("Error saving/queueing job ID {}", tmpDsId, e);
                    return false;
                }
                return true;
            }
        };
        return dsSampleSource.get(dsId, parserId, callback, limit, waitSec);
    }

    @Override
    @GET
    @Path("datasources/{id}/sample/pipeline-debug")
    @Produces(MediaType.APPLICATION_JSON)
    public IndexPipelineClientResource.IndexPipelineDebugResponse datasourceDocsSamplePipelineDebug(@PathParam("id") String dsId,
                                                              @QueryParam("limit") Integer limit,
                                                              @QueryParam("wait") Integer waitSec,
                                                              @QueryParam("refresh") Boolean refresh,
                                                              @QueryParam("maxFieldLength") @DefaultValue("1024") Integer maxFieldLength,
                                                              @QueryParam("excludeBinaryFields") Boolean excludeBinaryFields,
                                                              @QueryParam("pipelineId") String altPipelineId,
                                                              @QueryParam("parserId") String altParserId,
                                                              @Context RequestParams pipelineParams) throws RESTError {
        try {
            Optional<DataSource> ds = connectorManager.getDataSource(dsId);
            if (!ds.isPresent()) {
                throw new Exception("Unknown datasource " + dsId);
            }

            // Optional.ofNullable only replaces null, so pipelineId= with an empty value keeps the
            // empty string. The parser check below also treats an empty string as absent, so
            // parserId= falls back to the data source's parser.
            String pipeline = Optional.ofNullable(altPipelineId).orElse(ds.get().getPipeline());
            String parserId = StringUtils.isNotEmpty(altParserId) ? altParserId : ds.get().getParserId();

            // Thrown as RESTError so the dedicated catch below rethrows it as a 400 rather than
            // wrapping it into a 500.
            if (pipeline == null) {
                throw new RESTError(Response.Status.BAD_REQUEST,
                        Errors.General, "pipeline ID from http-query-param or DataSource resolved to null");
            }

            String collection = ds.get().getCollection();

            // Since maxFieldLength defaults to 1024, the first term is true when the parameter is
            // omitted, so output fields are transformed by default; excludeBinaryFields=true alone
            // also turns it on.
            Boolean transformFieldValues = maxFieldLength != null
                    || (excludeBinaryFields != null && excludeBinaryFields);

            // limit and wait are passed through as possibly-null Integers; defaults for them are
            // left to the cache.
            List<PipelineDocument> docs =
                    getDataSourceSamples(dsId, parserId, limit, waitSec, refresh);

            IndexPipelineClientResource.IndexPipelineDebugResponse finalDebug =
                    new IndexPipelineClientResource.IndexPipelineDebugResponse();
            for (PipelineDocument doc : docs) {
                // A new PipelineDocument is built from each sample and that instance, not the
                // cached one, is handed to the debug helper.
                doc = new PipelineDocument(doc);
                // The helper fills finalDebug and receives limit; a true result stops the loop, so
                // any documents after that point are not sent through the pipeline.
                if (DataSourceSampleHelpers.collectDocDebugInfo(indexPipelineResource, finalDebug, doc,
                        pipelineParams, pipeline, collection, limit))
                {
                    break;
                }
            }

            // output may still be null when no document produced debug output, so it is checked
            // before iterating; each ContextAndDoc's doc is replaced in place by its transformed
            // version.
            if (transformFieldValues && finalDebug.output != null) {
                for (Map.Entry<String, List<IndexPipelineClientResource.ContextAndDoc>> item : finalDebug.output.entrySet()) {
                    for (IndexPipelineClientResource.ContextAndDoc val : item.getValue()) {
                        val.doc = DataSourceSampleHelpers.transformPipelineDocumentFields(
                                val.doc, excludeBinaryFields, maxFieldLength);
                    }
                }
            }

            return finalDebug;
        } catch (RESTError e) {
            throw e;
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    @Override
    @GET
    @Path("datasources/{id}/sample")
    @Produces(MediaType.APPLICATION_JSON)
    public List<PipelineDocument> datasourceDocsSample(@PathParam("id") String dsId,
                                                       @QueryParam("limit") Integer limit,
                                                       @QueryParam("wait") Integer waitSec,
                                                       @QueryParam("refresh") Boolean refresh,
                                                       @QueryParam("maxFieldLength") @DefaultValue("1024") Integer maxFieldLength,
                                                       @QueryParam("excludeBinaryFields") Boolean excludeBinaryFields) throws RESTError {
        try {
            List<PipelineDocument> docs = new ArrayList<>();
            // The parser id is fixed, so these reads and refreshes touch only the cache entries
            // that use that same parser id.
            for (PipelineDocument doc : getDataSourceSamples(dsId, "_system", limit, waitSec, refresh))
                docs.add(DataSourceSampleHelpers.transformPipelineDocumentFields(
                        new PipelineDocument(doc), excludeBinaryFields, maxFieldLength));
            return docs;
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    @Override
    @GET
    @Path("datasources/{id}/getDirectoryItems")
    @Produces(MediaType.APPLICATION_JSON)
    public DirectoryItemResults getDirectoryItems(
            @PathParam("id") String dsId,
            @QueryParam("pageStart") String pageStart,
            @QueryParam("limit") Integer limit,
            @QueryParam("maxWaitTimeMs") @DefaultValue("180000") Integer maxWaitTimeMs,
            @QueryParam("path") String path) throws RESTError {
        // A new executor is created per request and shut down in the finally block, so its thread
        // ends once the submitted task has finished.
        ExecutorService service = Executors.newSingleThreadExecutor();
        Future<DirectoryItemResults> future = service.submit(() -> {
            Optional<DataSource> ds = connectorManager.getDataSource(dsId);
            if (!ds.isPresent()) {
                throw new Exception("Unknown datasource " + dsId);
            }
            Connector connector = connectorManager.getConnector(ds.get().getConnector());
            // Only the first type the values iterator yields is used when there are several; a
            // connector with none makes the task return null, which JAX-RS answers with no
            // content.
            if (!connector.getDataSourceTypes().isEmpty()) {
                return connector.getDataSourceTypes().values().iterator()
                        .next()
                        .getDirectoryItems(ds.get(), pageStart, limit, maxWaitTimeMs, path);
            }
            return null;
        });

        try {
            // The same maxWaitTimeMs bounds this wait and is also passed to the connector. The
            // future is not cancelled on timeout, so the task may keep running after the client
            // has been given a 408.
            return future.get(maxWaitTimeMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new RESTError(Response.Status.REQUEST_TIMEOUT, Errors.TimeoutExceeded, e);
        } catch (ExecutionException e) {
            // getCause unwraps what the task threw, such as the unknown-datasource Exception, so
            // the 500 carries the real failure rather than the ExecutionException wrapper.
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to a RESTError, so code further up the
            // same thread can still see the interruption.
            Thread.currentThread().interrupt();
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        } finally {
            service.shutdown();
        }
    }

    @Override
    @POST
    @Path("jobs/{id}")
    @Stateful(param = "id")
    public JobStatus startJob(@PathParam("id") String dsId) throws RESTError {
        try {
            saveOrQueueJob(dsId);
            // The manager reports the started job as a map, converted here through
            // JobStatus.fromMap.
            return JobStatus.fromMap(connectorManager.startJob(dsId));
        } catch (InvalidDataSourceException e1) {
            throw new RESTError(Response.Status.BAD_REQUEST, ConnectorsErrors.INVALID_DATASOURCE, e1.getMessage(), e1);
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    @Override
    @GET
    @Path("jobs")
    @Stateful(collectAll = true)
    public List<JobStatus> listJobs(@QueryParam("connector") String connectorController) throws RESTError {

        final List<JobStatus> statuses = new ArrayList<>();
        final List<Map<String, Object>> list;

        try {
            list = connectorManager.listJobs(connectorController);
        } catch (SystemException ex) {
            if (ex.getErrorCode() == PluginManagerExceptions.PluginManagerCode.NOT_FOUND) {
                throw new RESTError(Response.Status.NOT_FOUND, Errors.NoResponse, ex.getMessage());
            }
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, ex);
        } catch (Exception ex) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, ex);
        }

        for (Map<String, Object> entry : list) {
            statuses.add(JobStatus.fromMap(entry));
        }

        return statuses;
    }

    @Override
    @GET
    @Path("jobs/{id}")
    @Stateful(param = "id")
    public JobStatus getJobStatus(@PathParam("id") String jobId) throws RESTError {
        try {
            return connectorManager.getStatus(jobId);
        } catch (JobStateNotFoundException e) {
            throw new RESTError(Response.Status.NOT_FOUND, Errors.NoResponse, e.getMessage());
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    @Override
    @GET
    @Path("jobs/{id}/pipeline")
    @Stateful(param = "id")
    public Map<String, Object> getPipelineStats(@PathParam("id") String jobId) throws RESTError {
        try {
            return connectorManager.getPipelineStats(jobId);
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    @Override
    @DELETE
    @Path("jobs/{id}")
    @Stateful(param = "id")
    public boolean stopJob(@PathParam("id") String jobId,
                           @QueryParam("abort") boolean abort,
                           @QueryParam("wait_time") long waitTime) throws RESTError {
        try {
            return connectorManager.stopJob(jobId, abort, waitTime);
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    @Override
    @DELETE
    @Path("jobs")
    @Stateful(collectAll = true)
    public List<com.ixsadex.connectors.Error> finishAllJobs(@QueryParam("connector") String connectorController,
                                                               @QueryParam("collection") String collection,
                                                               @QueryParam("abort") boolean abort,
                                                               @QueryParam("wait_time") long wait) throws RESTError {
        try {
            return connectorManager.finishAllJobs(connectorController, collection, abort, wait);
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    @Override
    @POST
    @Path("datasources")
    public DataSource addDataSource(DataSource ds,
                                    @DefaultValue("true") @QueryParam("validate") boolean validate) throws RESTError {

        UpdateBuilder<DataSource> builder = UpdateBuilder.newBuilder(datasourceAndVersion -> {
            try {
                DataSource datasource = datasourceAndVersion.get();
                // A posted data source without id gets "id" followed by RandomId.create(), so
                // clients can create one without choosing an id.
                if (datasource.getId() == null) {
                    datasource.setId("id" + RandomId.create());
                }
                // The object returned by the manager replaces the posted one, so the response
                // carries what the manager produced.
                datasource = connectorManager.addDataSource(datasource, validate);
                return ItemReadStore.ItemAndVersion.of(datasource, -1);
            } catch (DatasourceValidationException dse) {
                // report the individual validation errors rather than a generic failure
                throw new RESTValidationError(dse.getErrors());
            } catch (Exception e) {
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
            }
        });

        // build() yields one function that runs the lambda together with the default create
        // strategies added to the builder.
        UpdateFunction<DataSource> creator = crudHelper.addDefaultCreateStrategies(builder).build();
        try {
            // Enters the chain with the posted body at version -1, the same version the lambda
            // uses for its result.
            ItemReadStore.ItemAndVersion<DataSource> dataSourceAndVersion = creator.apply(ItemReadStore.ItemAndVersion.of(ds, -1));
            return dataSourceAndVersion.get();
        } catch (ComponentError componentError) {
            // ComponentError from the CRUD chain is turned back into its REST form; every
            // CRUD-based endpoint in this class follows this pattern.
            throw componentError.toRESTError();
        }
    }

    @Override
    @GET
    @Path("datasources/{id}")
    public DataSource getDataSource(@PathParam("id") String dsId) throws RESTError {
        ReadBuilder<DataSource> builder = ReadBuilder.newBuilder(resourceToRead -> {
            Optional<DataSource> ds = connectorManager.getDataSource(resourceToRead.getId());
            if (!ds.isPresent()) {
                throw new RESTError(Response.Status.NOT_FOUND, Errors.InvalidID,
                        "Unknown Datasource " + dsId);
            }
            return ItemReadStore.ItemAndVersion.of(ds.get(), 1);
        });
        crudHelper.addDefaultReadStrategies(builder);

        ReadFunction<DataSource> readFunction = builder.build();
        try {
            ItemReadStore.ItemAndVersion<DataSource> dataSource = readFunction.apply(FusionResource.datasource(dsId));
            return dataSource.get();
        } catch (ComponentError componentError) {
            throw componentError.toRESTError();
        }
    }

    @Override
    @GET
    @Path("datasources")
    public List<DataSource> getDataSources(@QueryParam("collection") String collection) throws RESTError {
        ListBuilder<DataSource> builder = ListBuilder.newBuilder(() -> {
            try {
                return connectorManager.getDataSources(collection).stream();
            } catch (Exception e) {
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
            }
        });
        // addDefaultListStrategies returns the builder to build from, so its result is reassigned
        // before build().
        builder = crudHelper.addDefaultListStrategies(builder);
        ListFunction<DataSource> listFunction = builder.build();
        try {
            return listFunction.apply().collect(Collectors.toList());
        } catch (ComponentError componentError) {
            throw componentError.toRESTError();
        }
    }

    @Override
    @DELETE
    @Path("datasources/{id}")
    @Stateful(param = "id")
    public void removeDataSource(@PathParam("id") String dsId,
                                 @QueryParam("force") boolean force,
                                 @QueryParam("remove_output") boolean removeOutput) throws RESTError {

        DeleteBuilder builder = DeleteBuilder.newBuilder((resourceToDelete, version) -> {
            try {
                // Order matters: output and the job-store entry are deleted only after the manager
                // has removed the data source, so a failed removal leaves both in place.
                connectorManager.removeDataSource(dsId, force);
                if (removeOutput) {
                    connectorManager.deleteOutputData(dsId);
                }
                jobStore.deleteItem(dsId);
            } catch (JobStateException je) {
                throw new RESTError(Response.Status.CONFLICT, ConnectorsErrors.JOB_STATE_ERROR, je);
            } catch (Exception e) {
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
            }
            return true;
        });
        builder = crudHelper.addDefaultDeleteStrategies(builder);
        DeleteFunction deleter = builder.build();
        try {
            // The delete function is applied to the resource named for dsId with version -1.
            deleter.apply(FusionResource.datasource(dsId), -1);
        } catch (ComponentError componentError) {
            throw componentError.toRESTError();
        }
    }


    @Stateful(collectAll = true)
    @DELETE
    @Path("datasources")
    public List<String> removeDataSources(@QueryParam("collection") String collection,
                                          @QueryParam("force") boolean force,
                                          @QueryParam("remove_output") boolean removeOutput) throws RESTError {
        try {
            List<String> res = connectorManager.removeDataSources(collection, force);
            for (String id : res) {
                if (removeOutput) {
                    connectorManager.deleteOutputData(id);
                }
                jobStore.deleteItem(id);
            }
            return res;
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }


    @Override
    @PUT
    @Path("datasources/{id}")
    public boolean updateDataSource(@PathParam("id") String dsId, DataSource ds,
                                    @DefaultValue("true") @QueryParam(value = "validate") boolean validate) throws DatasourceValidationException, RESTError {

        UpdateBuilder<DataSource> builder = UpdateBuilder.newBuilder(dataSourceAndVersion1 -> {
            DataSource datasource = dataSourceAndVersion1.get();
            // A null body id is accepted; only a non-null mismatch is rejected, e.g. path a with
            // body id b fails as value.not.allowed on the id field.
            if (datasource.getId() != null && !dsId.equals(datasource.getId())) {
                throw new RESTValidationError(new ValidationError("id", datasource.getId(), "value.not.allowed"));
            }
            ds.setId(dsId);
            try {
                if (connectorManager.updateDataSource(datasource, validate))
                    return ItemReadStore.ItemAndVersion.of(datasource, 1);
                else
                    return ItemReadStore.ItemAndVersion.of(datasource, 0);
            } catch (DatasourceValidationException dse) {
                // report the individual validation errors rather than a generic failure
                throw new RESTValidationError(dse.getErrors());
            } catch (Exception e) {
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
            }
        });
        UpdateFunction<DataSource> updater = crudHelper.addDefaultUpdateStrategies(builder, dsId).build();
        try {
            // The request body enters the chain at version -1; the version chosen by the lambda
            // comes back through version().
            ItemReadStore.ItemAndVersion<DataSource> dataSourceAndVersion = updater.apply(ItemReadStore.ItemAndVersion.of(ds, -1));
            // Version 1 maps to true and anything else, including the 0 used when the manager
            // returned false, to false.
            if (dataSourceAndVersion.version() == 1)
                return true;
            else
                return false;
        } catch (ComponentError componentError) {
            throw componentError.toRESTError();
        }
    }

    @Override
    @Deprecated
    @GET
    @Path("plugins/{connector}/resources")
    @Stateful(collectAll = true)
    public List<Resource> listResources(@PathParam("connector") String connectorController,
                                        @QueryParam("collection") String collection,
                                        @QueryParam("id") String dsId) throws RESTError {
        final BlobFilterParams filter = jdbcDriverFilter(connectorController, dsId);
        final List<Resource> resources = new ArrayList<>();

        final BlobClientResource cli = this.clientComponent.getResourceClient(BlobClientResource.class).get();

        final Iterable<Blob> blobs = cli.listBlobManifests(null, false, false, filter);
        for (final Blob b : blobs) {
            final Map<String, String> props = new HashMap<>();
            props.put("name", "file");
            // stripStart removes every leading slash, so a blob id of //lib/driver.zip becomes
            // lib/driver.zip.
            final String name = StringUtils.stripStart(b.getId(), "/");
            props.put("filename", name);
            resources.add(new Resource(name, props));
        }

        return resources;
    }

    @Override
    @POST
    @Path("plugins/{connector}/resources/{name}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Stateful(collectAll = true)
    public void uploadResource(@PathParam("connector") String connectorController,
                               @PathParam("name") String name,
                               @QueryParam("collection") String collection,
                               @QueryParam("id") String dsId,
                               FormDataMultiPart form) throws RESTError {
        try (InputStream is = MultiPartFormUtils.getInputStream(form)) {
            // The form stream is read fully into memory first, and putBlob receives a
            // ByteArrayInputStream over those bytes; try-with-resources closes the form stream
            // afterwards.
            byte[] driverBytes = IOUtils.toByteArray(is);
            final ByteArrayInputStream bais = new ByteArrayInputStream(driverBytes);

            final BlobMetadata metadata = new BlobMetadata();
            // These two metadata keys match the keys jdbcDriverFilter sets, which is how the list,
            // open and delete endpoints find the blob again.
            metadata.put("connectorName", connectorController);
            metadata.put("dsId", dsId);
            // The content type is fixed to application/zip and the blob type to the JDBC driver
            // type, whatever the uploaded file is.
            this.clientComponent.getResourceClient(BlobClientResource.class).get().putBlob(name, IfMatchHeader.BLOB_DEFAULT, "application/zip", BlobResourceType.JDBC_DRIVER.getName(),
                    metadata, true, "both", bais);

        } catch (Exception e) {
            // Any failure, including one while reading the form, is logged with the form and
            // reported as a 500. The message names the content disposition and the cause's
            // message, but the RESTError itself carries no cause.
            LOG.error("Error while saving form data " + form.toString(), e);
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General,
                    "Error while saving the file '" + form.getContentDisposition()
                            + "'. Error was " + e.getMessage()
                            + ". See connectors log for more information.");
        }
    }

    @Override
    @DELETE
    @Path("plugins/{connector}/resources/{name}")
    @Stateful(collectAll = true)
    public void deleteResource(@PathParam("connector") String connectorController,
                               @PathParam("name") String name,
                               @QueryParam("collection") String collection,
                               @QueryParam("id") String dsId) throws RESTError {

        final BlobFilterParams filter = jdbcDriverFilter(connectorController, dsId);
        final BlobClientResource cli = this.clientComponent.getResourceClient(BlobClientResource.class).get();
        final Iterable<Blob> blobs = cli.listBlobManifests(null, false, false, filter);
        for (final Blob b : blobs) {
            cli.deleteFile(b.getId(), IfMatchHeader.DEFAULT, true);
        }
    }

    @Override
    @GET
    @Path("plugins/{connector}/resources/{name}")
    public InputStream openResource(@PathParam("connector") String connectorController,
                                    @PathParam("name") String name,
                                    @QueryParam("collection") String collection,
                                    @QueryParam("id") String dsId) throws RESTError {

        final BlobFilterParams filter = jdbcDriverFilter(connectorController, dsId);
        final BlobClientResource cli = this.clientComponent.getResourceClient(BlobClientResource.class).get();
        final Iterator<Blob> it = cli.listBlobManifests(null, false, false, filter).iterator();
        if (it.hasNext()) {
            final Blob b = it.next();
            final Response resp = cli.getBlob(b.getId());
            // readEntity turns the blob response body into a stream that JAX-RS then writes out to
            // the client.
            return resp.readEntity(InputStream.class);
        }


        throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists,
                "Could not find blob " + name + " in connectorController " + connectorController + " for data source " + dsId + ".");
    }

    /**
     * Builds the blob filter shared by the resource endpoints: JDBC driver blobs whose
     * connectorName and dsId metadata match the given values.
     */
    private BlobFilterParams jdbcDriverFilter(String connectorController, String dsId) {
        final BlobFilterParams filter = new BlobFilterParams();
        filter.setBlobType(BlobResourceType.JDBC_DRIVER);
        filter.put("connectorName", connectorController);
        filter.put("dsId", dsId);
        return filter;
    }

    @GET
    @Path("security_filter/{collection}")
    public SecurityFilter buildSecurityFilter(@PathParam("collection") String collection, @QueryParam("username") String user, @QueryParam("datasources") List<String> datasources) throws RESTError {
        return getSecurityFilter(Subject.createSimpleSubject(user), Sets.newHashSet(collection), Sets.newHashSet(datasources));

    }

    @POST
    @Path("security_filter/{collection}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public SecurityFilter buildSecurityFilterFromSubject(Subject subject, @PathParam("collection") String collection, @QueryParam("datasources") List<String> datasources) throws RESTError {
        return getSecurityFilter(subject, Sets.newHashSet(collection), Sets.newHashSet(datasources));

    }

    @Override
    @POST
    @Path("security_filter")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public SecurityFilter getSecurityFilter(Subject subject, @QueryParam("collectionIds") Set<String> collectionIds, @QueryParam("datasources") Set<String> datasourceIds) throws RESTError {
        try {
            return securityEnforcer.buildSecurityFilter(subject, collectionIds, Lists.newArrayList(datasourceIds));
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    @Override
    @GET
    @Path("suggestions/datasources")
    @Produces(MediaType.APPLICATION_JSON)
    public Response suggestDataSourceConfig(@QueryParam("input") String input) throws RESTError {

        try {
            return Response.ok(objectMapper.writeValueAsString(new Suggester(connectorManager.getConnectorsValues()).getSuggestions(input)), MediaType.APPLICATION_JSON).build();

        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }

    }

    @Override
    @DELETE
    @Path("datasources/{id}/output")
    public void deleteOutputData(@PathParam("id") String dsId)
    throws UnsupportedOperationException, RESTError {
        try {
            connectorManager.deleteOutputData(dsId);
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    @Override
    @GET
    @Path("datasources/{id}/db")
    @Stateful(param = "id")
    public Map<String, Object> getDb(@PathParam("id") String dsId) throws RESTError {
        // Looking the DB up in its own try keeps the null check outside the catch, so a missing DB
        // gives a result instead of an error; the DB endpoints below share this pattern.
        ConnectorDb db = null;
        try {
            db = connectorManager.getConnectorDb(dsId);
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
        if (db == null)
            return Collections.emptyMap();
        try {
            return db.getStats();
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    @Override
    @DELETE
    @Path("datasources/{id}/db")
    @Stateful(param = "id")
    public void dropDb(@PathParam("id") String dsId,
                       @QueryParam("remove_output") boolean removeOutput) throws RESTError {
        try {
            connectorManager.reset(dsId);
            if (removeOutput) {
                connectorManager.deleteOutputData(dsId);
            }
            jobStore.deleteItem(dsId);
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    @Override
    @GET
    @Path("datasources/{id}/db/{table}")
    @Stateful(param = "id")
    public Map<String, Object> getTableStats(@PathParam("id") String dsId,
                                             @PathParam("table") String table) throws RESTError {
        ConnectorDb db = null;
        try {
            db = connectorManager.getConnectorDb(dsId);
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
        if (db == null)
            return Collections.emptyMap();
        try {
            if (!db.hasTable(table)) {
                return Collections.emptyMap();
            }
            return db.getTableStats(table);
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    @Override
    @DELETE
    @Path("datasources/{id}/db/{table}")
    @Stateful(param = "id")
    public boolean dropTable(@PathParam("id") String dsId,
                             @PathParam("table") String table) throws RESTError {
        ConnectorDb db = null;
        try {
            db = connectorManager.getConnectorDb(dsId);
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
        if (db == null)
            return false;
        try {
            return db.dropTable(table);
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    @Override
    @GET
    @Path("datasources/{id}/db/{table}/items")
    @Stateful(param = "id")
    public Map<String, Object> getItems(@PathParam("id") String dsId,
                                        @PathParam("table") String table,
                                        @QueryParam("start") String startKey,
                                        @QueryParam("rows") int rows) throws RESTError {
        ConnectorDb db = null;
        try {
            db = connectorManager.getConnectorDb(dsId);
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
        if (db == null)
            return Collections.emptyMap();
        // res is final so the anonymous visitor can add to it; a key visited twice keeps its first
        // position with the later value.
        final Map<String, Object> res = new LinkedHashMap<String, Object>();

        DbVisitor v = new DbVisitor() {
            @Override
            public void visit(String key, Object value) {
                res.put(key, value);
            }

        };
        if (startKey != null) {
            v.setStartKey(startKey);
        }
        if (rows > 0) {
            v.setRows(rows);
        }
        try {
            db.visit(table, v);
            return res;
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    @Override
    @GET
    @Path("datasources/{id}/db/{table}/items/{item}")
    @Stateful(param = "id")
    public Object getItem(@PathParam("id") String dsId,
                          @PathParam("table") String table,
                          @PathParam("item") String item) throws RESTError {
        ConnectorDb db = null;
        try {
            db = connectorManager.getConnectorDb(dsId);
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
        if (db == null) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, ConnectorsErrors.INVALID_DATASOURCE,
                    "Attempted to delete an item from a datasource ID " + dsId + " " + "but that data source does not exist.");
        }
        try {
            Object result = db.getItem(table, item);
            if (result == null) {
                throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists,
                        "Could not find item " + item + " in table " + table + " for data source " + dsId + ".");
            }
            return result;
        } catch (RESTError e) {
            throw e;
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    @Override
    @DELETE
    @Path("datasources/{id}/db/{table}/items/{item}")
    @Stateful(param = "id")
    public void deleteItem(@PathParam("id") String dsId,
                           @PathParam("table") String table,
                           @PathParam("item") String item) throws RESTError {
        ConnectorDb db = null;
        try {
            db = connectorManager.getConnectorDb(dsId);
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
        if (db == null) {
            return;
        }
        try {
            // String concatenation turns the current millisecond count into the id passed to both
            // update calls.
            String id = System.currentTimeMillis() + "";
            // If removeItem throws, commitUpdates is not reached and the exception becomes a 500.
            db.beginUpdates(id);
            db.removeItem(table, item);
            db.commitUpdates(id);
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }


    @Override
    @PUT
    @Path("validation")
    public DataSource validateDataSource(@QueryParam("remove_unknown_props") boolean removeUnknownProps,
                                         @QueryParam("verify_access") boolean verifyAccess,
                                         DataSource input) throws RESTError {
        try {
            return connectorManager.validateDataSource(input, removeUnknownProps, verifyAccess);
        } catch (DatasourceValidationException dse) {
            // report the individual validation errors rather than a generic failure
            throw new RESTValidationError(dse.getErrors());
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    @Override
    @GET
    @Path("history/{id}")
    public List<Map<String, Object>> getHistory(@QueryParam("cumulative") boolean cumulative,
                                                @PathParam("id") String id) throws RESTError {
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            if (cumulative) {
                list.add(connectorManager.getCumulativeHistory(id));
                return list;
            } else {
                return connectorManager.getHistory(id);
            }
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    @Override
    @DELETE
    @Path("history/{id}")
    public void removeHistory(@PathParam("id") String id) throws RESTError {
        try {
            connectorManager.removeHistory(id);
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    @Override
    @GET
    @Path("usage")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Long> getUsageNumbers() throws RESTError {
        Map<String, Long> res = new HashMap<String, Long>();

        try {
            List<DataSource> dataSources = connectorManager.getDataSources();
            // The total is stored before the loop; per-type keys always contain two more dots than
            // datasources, so they cannot overwrite it.
            res.put("datasources", new Long((long) dataSources.size()));
            for (DataSource ds : dataSources) {
                String key = usageKey(ds.getConnector(), ds.getType());
                // A missing key starts at 1 and an existing count is incremented, reboxed and
                // stored back under the same key.
                Long value = res.get(key);
                if (value == null) {
                    value = 1L;
                } else {
                    value++;
                }
                res.put(key, value);
            }
            return res;
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    @GET
    @Path("datasources/{id}/node_assignment")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAssignedDatasourceNode(@PathParam("id") String dsId) throws RESTError {
        Optional<String> assignedNode = assignmentManager.getAssignment(dsId);
        if (assignedNode.isPresent()) {
            try {
                // writeValueAsString quotes the node name, so a node called node1 is sent as the
                // JSON string literal "node1".
                Response.ResponseBuilder respBuilder = Response.ok(
                        objectMapper.writeValueAsString(assignedNode.get()),
                        MediaType.APPLICATION_JSON
                );
                return respBuilder.build();
            } catch (IOException e) {
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
            }
        } else {
            throw new RESTError(Response.Status.NO_CONTENT, Errors.NotFound);
        }
    }

    @PUT
    @Path("datasources/{id}/node_assignment/{node}")
    @Produces(MediaType.APPLICATION_JSON)
    public void assignDatasourceNode(@PathParam("id") String dsId, @PathParam("node") String node) throws RESTError {
        assignmentManager.assign(dsId, node);
    }

    @DELETE
    @Path("datasources/{id}/node_assignment")
    @Produces(MediaType.APPLICATION_JSON)
    public void unassignDatasourceNode(@PathParam("id") String dsId) throws RESTError {
        assignmentManager.unassign(dsId);
    }

    /**
     * Builds the per-type counter key; a null connector or type appears as the text null, e.g.
     * datasources.null.x.
     */
    private static String usageKey(String connector, String type) {
        return "datasources." + connector + "." + type;
    }

}
