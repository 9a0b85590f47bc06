/*
 * Mounts the Jersey REST application under Guice's servlet module. It binds the context path under
 * the name "contextPath" and, when an injector supplier is given, bridges Guice into every HK2
 * service locator created afterwards. It then registers features, request-scoped HK2 factories,
 * license filters and a metrics listener on the given ResourceConfig, and serves a
 * ServletContainer built from it at /v1. The injector is taken from the supplier only when a
 * locator appears, so this module can be created before the injector it will bridge exists. Every
 * registration happens before the container is built from the config.
 */
package com.ixsadex.apollo.service;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.jersey2.InstrumentedResourceMethodApplicationListener;
import com.google.inject.Injector;
import com.google.inject.name.Names;
import com.google.inject.servlet.ServletModule;
import com.ixsadex.apollo.common.archiving.ParsingContextMetadata;
import com.ixsadex.apollo.common.archiving.ParsingContextMetadataProvider;
import com.ixsadex.apollo.common.blobs.BlobFilterParams;
import com.ixsadex.apollo.common.blobs.BlobFiltersProvider;
import com.ixsadex.apollo.common.blobs.BlobMetadata;
import com.ixsadex.apollo.common.blobs.BlobMetadataProvider;
import com.ixsadex.apollo.component.crud.CrudHelper;
import com.ixsadex.apollo.component.crud.CrudHelperFactory;
import com.ixsadex.apollo.component.crud.OrchestratorCreateStrategy;
import com.ixsadex.apollo.component.crud.OrchestratorCreateStrategyFactory;
import com.ixsadex.apollo.component.crud.OrchestratorDeleteStrategy;
import com.ixsadex.apollo.component.crud.OrchestratorDeleteStrategyFactory;
import com.ixsadex.apollo.component.crud.OrchestratorUpdateStrategy;
import com.ixsadex.apollo.component.crud.OrchestratorUpdateStrategyFactory;
import com.ixsadex.apollo.license.AddLicensedFlagOnStageFilter;
import com.ixsadex.apollo.license.LicenseCheckFilter;
import com.ixsadex.apollo.rest.ObjectTypesWithIds;
import com.ixsadex.apollo.rest.ParserContextAdditionalInfo;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.rest.RequestParamsFactory;
import com.ixsadex.apollo.rest.providers.JsonFeature;
import com.ixsadex.apollo.rest.providers.ObjectTypesWithIdsProvider;
import com.ixsadex.apollo.rest.providers.ParserContextAdditionalInfoProvider;
import com.ixsadex.apollo.rest.security.AuthorizationContextProvider;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.service.stateful.StatefulInterceptionService;

import java.util.Set;
import java.util.function.Supplier;

import javax.inject.Singleton;

import org.glassfish.hk2.api.InterceptionService;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.api.ServiceLocatorFactory;
import org.glassfish.hk2.api.ServiceLocatorListener;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.jvnet.hk2.guice.bridge.api.GuiceBridge;
import org.jvnet.hk2.guice.bridge.api.GuiceIntoHK2Bridge;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JerseyModule extends ServletModule {
  private static final Logger logger = LoggerFactory.getLogger(JerseyModule.class);
  /**
   * Modified in place by configureServlets, not copied.
   */
  private final ResourceConfig config;
  /**
   * Read lazily each time an HK2 locator is added; a null supplier turns the Guice-to-HK2 bridge
   * off.
   */
  private final Supplier<Injector> injector;
  private String contextPath;
  /**
   * Receives per-resource-method metrics from the listener registered in configureServlets.
   */
  private final MetricRegistry registry;

  public JerseyModule(ResourceConfig resourceConfig, String contextPath, MetricRegistry registry,
                      Supplier<Injector> injector) {

    this.contextPath = contextPath;
    this.registry = registry;
    this.injector = injector;
    config = resourceConfig;
  }

  @Override
  protected void configureServlets() {
    // Makes the context path injectable wherever @Named("contextPath") String is requested.
    bind(String.class).annotatedWith(Names.named("contextPath")).toInstance(contextPath);

    // Without a supplier no bridge is installed, and Jersey resources cannot obtain Guice-bound
    // objects through HK2.
    if (injector != null) {
      // The listener goes on the process-wide ServiceLocatorFactory instance. It therefore fires
      // for every locator created later in the JVM, not only Jersey's, and each call to
      // configureServlets adds another listener.
      ServiceLocatorFactory.getInstance().addListener(new ServiceLocatorListener() {
        @Override
        public void initialize(Set<ServiceLocator> initialLocators) {
          // Stub
        }

        @Override
        public void locatorAdded(ServiceLocator serviceLocator) {
          // The bridge must be initialized first, because that installs the GuiceIntoHK2Bridge
          // service fetched on the next line. injector.get() runs at locator creation, so the
          // injector must be available by then.
          GuiceBridge.getGuiceBridge().initializeGuiceBridge(serviceLocator);
          GuiceIntoHK2Bridge guiceBridge = serviceLocator.getService(GuiceIntoHK2Bridge.class);
          guiceBridge.bridgeGuiceInjector(injector.get());
        }

        @Override
        public void locatorDestroyed(ServiceLocator destroyed) {
          // Stub
        }
      });
    }

    config.register(JsonFeature.class);
    config.register(MultiPartFeature.class);
    // No scope is given for these factories, so HK2's default scope applies to each of them.
    config.register(new AbstractBinder() {
      @Override
      protected void configure() {
        bindFactory(RequestParamsFactory.class).to(RequestParams.class);

        bindFactory(AuthorizationContextProvider.class).to(AuthorizationContext.class);

        bindFactory(ObjectTypesWithIdsProvider.class).to(ObjectTypesWithIds.class);

        bindFactory(BlobMetadataProvider.class).to(BlobMetadata.class);

        bindFactory(BlobFiltersProvider.class).to(BlobFilterParams.class);

        bindFactory(ParsingContextMetadataProvider.class).to(ParsingContextMetadata.class);

        // HK2 consults InterceptionService implementations when creating services. Singleton scope
        // keeps one StatefulInterceptionService per locator.
        bind(StatefulInterceptionService.class).to(InterceptionService.class).in(Singleton.class);


        bindFactory(OrchestratorCreateStrategyFactory.class).to(OrchestratorCreateStrategy.class);

        bindFactory(OrchestratorUpdateStrategyFactory.class).to(OrchestratorUpdateStrategy.class);

        bindFactory(OrchestratorDeleteStrategyFactory.class).to(OrchestratorDeleteStrategy.class);

        bindFactory(CrudHelperFactory.class).to(CrudHelper.class);

        bindFactory(ParserContextAdditionalInfoProvider.class).to(ParserContextAdditionalInfo.class);
      }
    });

    // Both license filters are registered by class, so Jersey instantiates and injects them
    // itself.
    config.register(LicenseCheckFilter.class);

    config.register(AddLicensedFlagOnStageFilter.class);

    // Records metrics for resource methods carrying Dropwizard metrics annotations into the
    // registry passed to the constructor.
    config.register(new InstrumentedResourceMethodApplicationListener(registry));

    // Built only after all register calls, so the container sees the fully populated config.
    ServletContainer servletContainer = new ServletContainer(config);

    // Mapping both patterns sends the bare /v1 path and every path beneath it to Jersey.
    serve("/v1", "/v1/*").with(servletContainer);

    logger.info("Registered application's Jersey servlet");
  }
}
