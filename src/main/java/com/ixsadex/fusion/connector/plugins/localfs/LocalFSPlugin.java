/*
 * Registers the local file system connector with the plugin framework. getConnectorPlugin builds
 * one Guice module and passes that same module to both the content fetcher and the validation
 * component, so each gets the local FS, the depth-limit validator, the per-file fetch validator
 * and the config validator. The config suggester is registered without it.
 */
package com.ixsadex.fusion.connector.plugins.localfs;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginModule;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;
import com.ixsadex.fusion.connector.plugins.localfs.fs.LocalFS;
import com.ixsadex.fusion.connector.plugins.localfs.suggester.LocalFSConfigSuggesterComponent;
import com.ixsadex.fusion.connector.plugins.localfs.validation.LocalFSConnectorConfigValidator;
import com.ixsadex.fusion.connector.plugins.localfs.validation.LocalFSDepthLimitValidator;
import com.ixsadex.fusion.connector.plugins.localfs.validation.LocalFSValidationComponent;
import com.ixsadex.fusion.connector.support.fs.FS;
import com.ixsadex.fusion.connector.support.fs.FSFile;
import com.ixsadex.fusion.connector.validation.FSDepthLimitValidator;
import com.ixsadex.fusion.connector.validation.FSFetchInputValidator;

import javax.inject.Inject;

import org.pf4j.PluginWrapper;

public class LocalFSPlugin extends ConnectorPluginModule {

  @Inject
  public LocalFSPlugin(PluginWrapper wrapper) {
    super(wrapper);
  }

  public static class FetcherType {
    public FetcherType() {
    }
  }

  @Override
  public ConnectorPlugin getConnectorPlugin() {

    // AbstractModule for things of which we need one of in each component
    Module fetchModule = new AbstractModule() {
      @Override
      protected void configure() {
        // One LocalFS is created per getConnectorPlugin call, and because toInstance binds that
        // object, every injector built from this module receives the same instance and its open
        // flag.
        bind(FS.class).toInstance(new LocalFS());
        bind(FSDepthLimitValidator.class).to(LocalFSDepthLimitValidator.class);
        bind(new TypeLiteral<Validator<FSFile, FetchInputValidationResult>>(){}).to(FSFetchInputValidator.class);
        // LocalFSValidationComponent asks for this config validator type, so it could not be built
        // without this binding.
        bind(new TypeLiteral<Validator<LocalFSConfig, ConnectorConfigValidationResult>>(){}).to(LocalFSConnectorConfigValidator.class);
      }
    };

    return ConnectorPlugin.builder(getPluginMetadata(), LocalFSConfig.class)
      .withFetcher("content", LocalFSFetcher.class, fetchModule)
      .withConfigSuggester(LocalFSConfigSuggesterComponent.class)
      .withValidator(LocalFSValidationComponent.class, fetchModule)
      .build();
  }

}
