/*
 * Wraps a ConnectorDelegate and forwards its operations to it, returning the delegate's results
 * and exceptions unchanged. These operations cover config, the datasource type registry, the job
 * lifecycle, validation, closing and datasource lookup. setDelegate must run before any other
 * method, because every other method dereferences the delegate, which starts out null. Besides
 * forwarding, the class keeps two protected copies for subclasses: a DataSourceManager built over
 * the delegate, and the delegate's pipeline. setDelegate and setPipeline are the only places that
 * refresh them.
 */
package com.ixsadex.connectors;

import com.google.inject.Injector;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.delegate.ConnectorDelegate;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.exception.JobStateException;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.loader.ConnectorLoader;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class Connector {



    public Class<? extends ConnectorDb> dbClass;
    public Class<? extends ConnectorJob> jobClass;

    /**
     * Null until setDelegate is called, so calling any other method first throws
     * NullPointerException.
     */
    private ConnectorDelegate delegate;

    /** The connector's datasources and pipeline, as the classic connectors read them. */
    protected DataSourceManager dsMgr;
    /**
     * getPipeline asks the delegate rather than reading this field, so this copy matches it only
     * because setDelegate and setPipeline both write it.
     */
    protected PipelineProcessor pipeline;


    public void setConnectorLoader(ConnectorLoader connectorLoader) {
        delegate.setConnectorLoader(connectorLoader);
    }

    public PipelineProcessor getPipeline() {
        return delegate.getPipeline();
    }

    public void setConfig(ConnectorConfig connectorConfig) {
        delegate.setConfig(connectorConfig);
    }

    public void registerDataSourceType(String type, DataSourceType dsType) {
        delegate.registerDataSourceType(type,dsType);
    }

    public void init() {
        delegate.init();
    }

    public ConnectorConfig getConfig() {
        return delegate.getConfig();
    }

    public ConnectorLoader getConnectorLoader() {
        return delegate.getConnectorLoader();
    }

    public Injector getInjector() {
        return delegate.getInjector();
    }

    public void resetAll(String collection) throws Exception {
        delegate.resetAll(collection);
    }

    /**
     * The pipeline argument goes only to the delegate for this job; it does not replace the
     * connector's own pipeline field.
     */
    public String startJob(String id, PipelineProcessor pipeline) throws Exception {
        return delegate.startJob(id,pipeline);
    }

    public void stopJob(String id) throws Exception {
        delegate.stopJob(id);
    }

    public void abortJob(String id) throws Exception {
        delegate.abortJob(id);
    }

    public JobStatus getJobStatus(String crawlJobId) throws Exception {
        return delegate.getJobStatus(crawlJobId);
    }

    public boolean removeJob(String id) throws ConnectorException {
        return delegate.removeJob(id);
    }

    public List<JobStatus> listJobs() throws Exception {
        return delegate.listJobs();
    }

    public ConnectorJob getConnectorJob(String id) {
        return delegate.getConnectorJob(id);
    }

    public boolean jobIsActive(String id) {
        return delegate.jobIsActive(id);
    }

    public boolean jobHasStarted(String id) throws Exception {
        return delegate.jobHasStarted(id);
    }

    /**
     * The one-argument form leaves the start time limit to the delegate; the overload below passes
     * one explicitly.
     */
    public void waitJobStarted(String id) throws Exception {
        delegate.waitJobStarted(id);
    }

    public void waitJobStarted(String id, long startTimeLimit) throws Exception {
        delegate.waitJobStarted(id,startTimeLimit);
    }

    /**
     * verifyAccess is passed through as given, and a DatasourceValidationException from the
     * delegate propagates unchanged.
     */
    public DataSource validate(DataSource dataSource, boolean verifyAccess) throws DatasourceValidationException {
        return delegate.validate(dataSource, verifyAccess);
    }

    public Map<String, DataSourceType> getDataSourceTypes() {
        return delegate.getDataSourceTypes();
    }

    public void setClosing(String collection, boolean value) {
        delegate.setClosing(collection,value);
    }

    public void reset(String dsId) throws Exception {
        delegate.reset(dsId);
    }

    public void close() throws Exception {
        delegate.close();
    }

    public List<String> close(String collection, boolean dryRun) throws Exception {
        return delegate.close(collection,dryRun);
    }

    public boolean jobExists(String jobId) {
        return delegate.jobExists(jobId);
    }

    public ConnectorDb getConnectorDb(String dsId) throws ExecutionException {
        return delegate.getConnectorDb(dsId);
    }

    public SecurityFilter buildSecurityFilter(DataSource ds, Subject subject) throws Exception {
        return delegate.buildSecurityFilter(ds,subject);
    }

    public void addListener(ConnectorListener connectorListener) {
        delegate.addListener(connectorListener);
    }

    public DataSource getDataSource(String dsId) throws Exception {
        return delegate.getDataSource(dsId);
    }

    public List<DataSource> getDataSources(String collection) throws Exception {
        return delegate.getDataSources(collection);
    }

    public ConnectorJob createConnectorJob(DataSource ds, PipelineProcessor pipeline) throws Exception {
        return delegate.createConnectorJob(ds,pipeline);
    }

    public void assureJobNotRunning(ConnectorJob state) throws JobStateException {
        delegate.assureJobNotRunning(state);
    }

    /**
     * Visible to subclasses only, forwarding the datasource id to the delegate's job lookup.
     */
    protected ConnectorJob getJob(String dsId) {
        return delegate.getJob(dsId);
    }


    /**
     * Order matters: the delegate is stored first, then a fresh DataSourceManager is built over it
     * and its pipeline is copied, so subclasses see state that matches the new delegate. Calling
     * this again discards the previous manager.
     */
    public void setDelegate(ConnectorDelegate delegate) {
        this.delegate = delegate;
        this.dsMgr = new DataSourceManager(delegate);
        this.pipeline = delegate.getPipeline();
    }

    /**
     * Hands the pipeline to the delegate before updating the local copy, so the protected field
     * holds the same pipeline the delegate was given.
     */
    public void setPipeline(PipelineProcessor pipeline) {
        delegate.setPipeline(pipeline);
        this.pipeline = pipeline;
    }

    /**
     * Forwards the datasource unchanged; any checks or persistence are done by the delegate.
     */
    public void updateDataSource(DataSource ds) throws Exception {
        delegate.updateDataSource(ds);
    }
}
