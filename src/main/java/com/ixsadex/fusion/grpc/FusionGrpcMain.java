/*
 * Boots the server. It routes java.util.logging into SLF4J, builds the service collator from the
 * port properties, and gets an optional Curator client from a separate injector, exiting if there
 * is none. The main Guice injector is then created with the shared executor, the collator, the
 * registry and blob plugin services, and the client, channel and SSL bindings. Next it starts
 * service discovery, registers the registry and blob plugin service as primary services, starts
 * plugin synchronization, and starts the intercepted FusionGrpcServer built from the collator. A
 * shutdown hook tears things down while the main thread blocks until termination.
 */
package com.ixsadex.fusion.grpc;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.ServiceCache;
import com.ixsadex.apollo.service.metrics.CodaHaleMetricsModule;
import com.ixsadex.fusion.connector.client.DefaultConnectorClientManager;
import com.ixsadex.fusion.connector.plugin.ext.logging.wrappers.ThreadFactoryMDC;
import com.ixsadex.fusion.grpc.blob.GrpcBlobPluginService;
import com.ixsadex.fusion.grpc.blob.PluginInstaller;
import com.ixsadex.fusion.grpc.blob.PluginSyncronizer;
import com.ixsadex.fusion.grpc.connectors.ConnectorPluginPath;
import com.ixsadex.fusion.grpc.interceptors.BroadcastingInterceptor;
import com.ixsadex.fusion.grpc.interceptors.ContextServerInterceptor;
import com.ixsadex.fusion.grpc.interceptors.LoggingInterceptor;
import com.ixsadex.fusion.plugin.handler.PluginHandlerModule;
import com.ixsadex.fusion.plugin.module.PluginManagerModule;
import com.ixsadex.fusion.proto.pluginmanager.service.BlobPluginServiceGrpc;
import com.ixsadex.fusion.proto.serviceregistry.ServiceRegistryGrpc;
import com.ixsadex.fusion.service.CuratorBasedFusionClientProvider;
import com.ixsadex.fusion.service.FusionBlobs;
import com.ixsadex.fusion.service.FusionGrpcSystemProperties;
import com.ixsadex.fusion.service.client.channel.ChannelFactory;
import com.ixsadex.fusion.service.client.channel.SslContextBuilderFactory;
import com.ixsadex.fusion.service.client.channel.impl.ConfigurableSslContextBuilderFactory;
import com.ixsadex.fusion.service.client.channel.impl.DiscoveryChannelFactory;
import com.ixsadex.fusion.service.client.descriptor.DiscoveryServiceDescriptorResolver;
import com.ixsadex.fusion.service.client.descriptor.ServiceDescriptorResolver;
import com.ixsadex.fusion.service.client.discovery.ServiceDiscoveryProvider;
import com.ixsadex.fusion.service.client.discovery.ServiceMetadata;
import com.ixsadex.fusion.service.client.resolver.AddressResolver;
import com.ixsadex.fusion.service.client.resolver.impl.ZkBasedGrpcServiceRegistryAddressResolver;
import com.ixsadex.fusion.service.module.CuratorFrameworkModule;
import com.ixsadex.fusion.service.spi.ConnectorClientManager;
import com.ixsadex.fusion.service.spi.ServiceCollator;

import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogManager;

import javax.inject.Singleton;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class FusionGrpcMain {
  private static final Logger logger = LoggerFactory.getLogger(FusionGrpcMain.class);

  public static void main(String[] args) throws Exception {
    try {
      // Any Throwable raised during startup, errors included, is logged and ends the JVM with
      // status 1.
      init(args);
    } catch (Throwable t) {
      logger.error("Initialization error!", t);
      System.exit(1);
    }
  }

  /**
   * Ensures that any java util logging from thirdparty library gets recorded.
   */
  private static void setupJavaUtilLogging() {
    // Resetting drops JUL's default handlers, including the console one, so records reach SLF4J
    // only through the bridge and are not printed twice.
    LogManager.getLogManager().reset();
    SLF4JBridgeHandler.removeHandlersForRootLogger();
    SLF4JBridgeHandler.install();
  }

  private static void init(String[] args) throws Exception {
    setupJavaUtilLogging();

    // Created before the injector because it is bound as an instance. It is filled with primary
    // services below, before the server builder reads it.
    ServiceCollator serviceCollator = new DefaultServiceCollator(FusionGrpcSystemProperties.GRPC_SERVER_PORT,
      FusionGrpcSystemProperties.GRPC_PLUGIN_SERVER_START_PORT, FusionGrpcSystemProperties.GRPC_PLUGIN_SERVER_END_PORT);
    // A separate injector used only to obtain Curator. Its result is bound into the main injector
    // as an instance.
    Injector curatorInjector = Guice.createInjector(new CuratorFrameworkModule());

    Optional<CuratorFramework> curatorFramework = curatorInjector.getInstance(Key.get(new TypeLiteral<Optional<CuratorFramework>>() {
    }));
    if (!curatorFramework.isPresent()) {
      logger.error("Could not start GRPC server");
      System.exit(1);
    }

    ThreadFactory threadFactory = new ThreadFactoryMDC("rpc-server-%d");

    // With an unbounded LinkedBlockingQueue, the pool adds threads above the 16 core threads only
    // when an offer to the queue fails, which does not happen. Work therefore queues on 16
    // threads, and the 1-second keep-alive applies only to threads above that core count.
    ExecutorService executorService = new ThreadPoolExecutor(
      16, // core threads
      32, // max threads
      1L,
      TimeUnit.SECONDS,
      new LinkedBlockingQueue<>(),
      threadFactory, (r, executor) -> {
      // Given the unbounded queue, this handler runs only for tasks submitted after the executor
      // is shut down.
      throw new RuntimeException("Request executor unable to handle call.");
    });

    Module serverModule =
      new AbstractModule() {
        protected void configure() {
          install(new CodaHaleMetricsModule());
          bind(ExecutorService.class).toInstance(executorService);
          bind(ServiceCollator.class).toInstance(serviceCollator);
          // Eager singletons are built when the injector is created, so wiring failures surface at
          // startup and are handled by main's catch.
          bind(ServiceRegistryGrpc.ServiceRegistryImplBase.class).to(DefaultServiceRegistry.class).asEagerSingleton();
          bind(FusionClient.class).toProvider(CuratorBasedFusionClientProvider.class).asEagerSingleton();
          bind(FusionBlobs.class).asEagerSingleton();
          bind(BlobPluginServiceGrpc.BlobPluginServiceImplBase.class).to(GrpcBlobPluginService.class).asEagerSingleton();
          bind(PluginInstaller.class).asEagerSingleton();
          bind(PluginSyncronizer.class).asEagerSingleton();
          bind(ConnectorClientManager.class).to(DefaultConnectorClientManager.class).asEagerSingleton();
          // The Optional is present here because the absent case exited above.
          bind(CuratorFramework.class).toInstance(curatorFramework.get());
          bind(AddressResolver.class).to(ZkBasedGrpcServiceRegistryAddressResolver.class).asEagerSingleton();
          bind(SslContextBuilderFactory.class).to(ConfigurableSslContextBuilderFactory.class).asEagerSingleton();
          bind(ChannelFactory.class).to(DiscoveryChannelFactory.class).asEagerSingleton();
          bind(SslContextBuilderFactory.class).to(ConfigurableSslContextBuilderFactory.class).asEagerSingleton();
          bind(ServiceDescriptorResolver.class).to(DiscoveryServiceDescriptorResolver.class).asEagerSingleton();
        }

        @Provides
        @Singleton
        protected ServiceDiscovery<ServiceMetadata> getServiceDiscovery(CuratorFramework curatorFramework) {
          // As a singleton, this is the same discovery instance that DefaultServiceRegistry
          // receives and that is started below.
          return new ServiceDiscoveryProvider(curatorFramework).get();
        }

        @Provides
        @Singleton
        private ServiceCache getServiceCache(CuratorFramework curator) {
          return new ServiceCache(curator, "/services");
        }
      };

    Injector injector = Guice.createInjector(
        serverModule,
        new PluginHandlerModule(),
        new PluginManagerModule(ConnectorPluginPath.get())
    );

    ServiceDiscovery<ServiceMetadata> serviceDiscovery = injector.getInstance(new Key<ServiceDiscovery<ServiceMetadata>>() {});
    // Must start before the server starts, because FusionGrpcServer.start registers every
    // descriptor through the registry, which writes to this discovery instance.
    serviceDiscovery.start();

    ServiceRegistryGrpc.ServiceRegistryImplBase registry = injector.getInstance(ServiceRegistryGrpc.ServiceRegistryImplBase.class);
    BlobPluginServiceGrpc.BlobPluginServiceImplBase pluginManagerService = injector.getInstance(BlobPluginServiceGrpc.BlobPluginServiceImplBase.class);
    // Both services get the primary port and fresh UUID ids. They must be added before build,
    // which reads the collator.
    serviceCollator.addPrimaryService(registry);
    serviceCollator.addPrimaryService(pluginManagerService);

    PluginSyncronizer pluginSynchronizer = injector.getInstance(PluginSyncronizer.class);
    pluginSynchronizer.startPluginSynchronization();

    ChannelFactory channelFactory = injector.getInstance(ChannelFactory.class);
    SslContextBuilderFactory sslContextBuilderFactory = injector.getInstance(SslContextBuilderFactory.class);

    // The three interceptors, in the order listed, are given to the builder along with the
    // collator and SSL factory.
    FusionGrpcServerBuilder serverBuilder = new FusionGrpcServerBuilder(serviceCollator, sslContextBuilderFactory)
      .interceptors(
        new ContextServerInterceptor(),
        new BroadcastingInterceptor(channelFactory),
        new LoggingInterceptor());

    final FusionGrpcServer server = serverBuilder.executor(executorService).build();
    server.start();

    // The hook stops plugins first, then closes Curator, then shuts the server down, all on the
    // hook thread.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      pluginSynchronizer.stopPlugins();
      System.err.println("*** PluginManager shut down");
      curatorFramework.get().close();
      System.err.println("*** Shutting down gRPC server since JVM is shutting down");
      server.shutdown();
      System.err.println("*** FusionGrpcMain shut down");
    }));
    // Keeps the main thread alive until the server has terminated.
    server.awaitTermination();
  }
}
