/*
 * Runs an Azure storage crawl for one connector job by handing the work to a blob or table
 * service. init reads the job's pipeline, context and data source, picks the service from the
 * "service_type" string and initializes it. start runs the service, records any throwable as a job
 * failure, and then always lets the service close the job status. stop forwards to the service, so
 * init must have run before start or stop is called.
 */
package com.ixsadex.connectors.azure;

import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.common.models.Checkpoint;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.connectors.ConnectorException;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.Fetcher;
import com.ixsadex.connectors.azure.service.AzureService;
import com.ixsadex.connectors.azure.service.impl.AzureBlobService;
import com.ixsadex.connectors.azure.service.impl.AzureTableService;
import com.ixsadex.connectors.pipeline.PipelineProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureFetcher extends Fetcher {

    private static final Logger LOG = LoggerFactory.getLogger(AzureFetcher.class);

    private DataSource dataSource;
    private PipelineProcessor pipeline;
    private Context pipelineContext;
    private String type;
    private AzureService service;


    public void init(ConnectorJob job) throws ConnectorException {
        pipeline = job.getPipeline();
        pipelineContext = job.getPipelineContext();
        dataSource = job.getDataSource();

        type = dataSource.getString("service_type");

        if (type.equals("Azure Blob")) {
            service = new AzureBlobService(dataSource, pipeline, pipelineContext, job);
        } else if (type.equals("Azure Table")) {
            service = new AzureTableService(dataSource, pipeline, pipelineContext, job);
        } else{
            // Only the two exact strings above are accepted; any other value leaves service null
            // and fails init.
            throw new ConnectorException("Invalid AzureService implementation");
        }

        service.init();
    }

    @Override
    public void start(Checkpoint initialCheckpoint) {
        try {
            service.start();
        } catch (Throwable t) {
            LOG.error("Exception in azure blob crawl.", t);
            job.getJobStatus().failed(t);
        } finally {
            // This runs after a failure too, so the service ends the job status even after
            // failed(t) was recorded.
            service.finish();
        }
    }

    @Override
    public synchronized void stop() {
        service.stop();
    }

}
