package com.ixsadex.fusion.service.connectors.job.factory;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.service.stateful.DefaultStatefulJobStore;
import com.ixsadex.apollo.service.stateful.DefaultStatefulJobStoreFactory;
import com.ixsadex.apollo.service.stateful.StatefulJobStore;
import com.ixsadex.fusion.connector.datastore.DefaultConnectorStore;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJobFactory;
import com.ixsadex.fusion.connector.plugin.ext.store.ConnectorDataStoreFactory;
import com.ixsadex.fusion.proto.connectors.service.api.JobsApiServiceGrpc;
import com.ixsadex.fusion.service.connectors.ConnectorServiceFactorySupport;
import com.ixsadex.fusion.service.connectors.ConnectorServicesPlugin;
import com.ixsadex.fusion.service.connectors.job.GrpcJobsApiService;
import com.ixsadex.fusion.service.connectors.job.endpoints.CrawlDBEndpoint;
import com.ixsadex.fusion.service.connectors.job.endpoints.JobEndpoint;
import com.ixsadex.fusion.service.connectors.job.stateful.ConnectorJobManager;
import com.ixsadex.fusion.service.connectors.job.stateful.ConnectorJobRegistry;
import com.ixsadex.fusion.service.connectors.job.stateful.DefaultConnectorJobManager;
import com.ixsadex.fusion.service.connectors.job.stateful.DefaultConnectorJobRegistry;
import com.ixsadex.fusion.service.connectors.job.stateful.StatefulRedirectInterceptor;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserverRegistry;
import com.ixsadex.fusion.service.spi.ServiceContext;
import com.ixsadex.fusion.service.spi.ServiceFactory;

import io.grpc.BindableService;
import io.grpc.ServerInterceptors;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Singleton;

import net.jodah.failsafe.CircuitBreaker;

import org.apache.curator.framework.CuratorFramework;

/**
 * The jobs API service: starts, stops and reports the crawl jobs of connector configs (which node
 * runs a job is kept in ZooKeeper, and calls about it are sent there) and reads and drops their
 * crawl DBs.
 */
public class JobsApiServiceFactory extends ConnectorServiceFactorySupport implements ServiceFactory {

  public JobsApiServiceFactory(ConnectorServicesPlugin plugin,
                               ConnectorServerStreamObserverRegistry pluginStreamRegistry,
                               Set<Module> modules) {
    super(plugin, pluginStreamRegistry, modules);
  }

  /**
   * A job runs on the node that started it, so calls about a job another node owns are passed on
   * to that node.
   */
  @Override
  public BindableService createService(ServiceContext context) {
    Injector injector = createInjector(context, new AbstractModule() {
      @Override
      protected void configure() {
        // a job's thread lives as long as the job runs
        bind(ExecutorService.class).toInstance(Executors.newCachedThreadPool());
        bind(ConnectorJobFactory.class).to(GrpcConnectorJobFactory.class);
        bind(StatefulJobStore.class).to(DefaultStatefulJobStore.class).asEagerSingleton();
        bind(ConnectorJobRegistry.class).to(DefaultConnectorJobRegistry.class).asEagerSingleton();
        bind(ConnectorJobManager.class).to(DefaultConnectorJobManager.class).asEagerSingleton();
        bind(JobEndpoint.class).asEagerSingleton();
        bind(CrawlDBEndpoint.class).asEagerSingleton();
      }

      @Provides
      @Singleton
      DefaultStatefulJobStoreFactory statefulJobStoreFactory(ObjectMapper mapper, MetricRegistry metrics, CuratorFramework curator) {
        return new DefaultStatefulJobStoreFactory(mapper, metrics, curator);
      }

      /**
       * The crawl DB of a config is the connector store its jobs use.
       */
      @Provides
      @Singleton
      ConnectorDataStoreFactory dataStoreFactory(FusionClient fusionClient) {
        return config -> new DefaultConnectorStore(config, new CircuitBreaker(), fusionClient);
      }
    });
    GrpcJobsApiService service = injector.getInstance(GrpcJobsApiService.class);
    StatefulRedirectInterceptor redirect = injector.getInstance(StatefulRedirectInterceptor.class);
    return () -> ServerInterceptors.intercept(service, redirect);
  }

  @Override
  public String getServiceName() {
    return JobsApiServiceGrpc.SERVICE_NAME;
  }
}
