package com.ixsadex.apollo.service;

import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.servlet.GuiceServletContextListener;
import com.ixsadex.apollo.config.ApolloConfigurationFactory;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.lifecycle.LifecycleManager;

import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.commons.configuration.AbstractConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet context listener of a web application that serves a REST API: when the context starts
 * it builds the injector from {@link #modules()}, starts its lifecycle and hands it to the
 * GuiceFilter; when the context stops it closes the lifecycle.
 */
public abstract class ApolloGuiceContextListener extends GuiceServletContextListener {
  private static final Logger LOG = LoggerFactory.getLogger(ApolloGuiceContextListener.class);

  protected ServletContext servletContext;
  protected volatile Injector injector;
  protected LifecycleManager lifecycleManager;

  /**
   * The modules of the application. The list may be extended while the system is created.
   */
  protected abstract List<Module> modules();

  protected FusionFactory.FusionSystem createFusionSystem(AbstractConfiguration configuration, List<Module> modules) {
    return new DefaultFusionFactory().createSystem(configuration, modules);
  }

  protected AbstractConfiguration getConfiguration() {
    // The platform's layers (system properties, ZooKeeper, property files, hard-coded defaults)
    // unless the process installed its configuration already.
    if (!ConfigurationManager.isConfigurationInstalled()) {
      ConfigurationManager.install(new ApolloConfigurationFactory().createConfiguration());
    }
    return ConfigurationManager.getConfigInstance();
  }

  @Override
  public void contextInitialized(ServletContextEvent servletContextEvent) {
    servletContext = servletContextEvent.getServletContext();
    LOG.info("Starting {} for context {}", getClass().getSimpleName(), servletContext.getContextPath());
    FusionFactory.FusionSystem system = createFusionSystem(getConfiguration(), modules());
    injector = system.getInjector();
    lifecycleManager = system.getLifecycleManager();
    try {
      lifecycleManager.start();
    } catch (Exception e) {
      throw new IllegalStateException("Could not start the lifecycle of " + servletContext.getContextPath(), e);
    }
    super.contextInitialized(servletContextEvent);
  }

  @Override
  public void contextDestroyed(ServletContextEvent servletContextEvent) {
    try {
      super.contextDestroyed(servletContextEvent);
    } finally {
      if (lifecycleManager != null) {
        lifecycleManager.close();
      }
    }
  }

  @Override
  protected Injector getInjector() {
    return injector;
  }
}
