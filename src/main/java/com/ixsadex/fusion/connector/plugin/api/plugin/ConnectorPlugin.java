/*
 * Collects the parts of one connector plugin: its descriptor, its config class, an ordered list of
 * fetcher definitions, optional config suggester and validator components, and a concurrency flag.
 * A Builder gathers them. Each withFetcher call works out the phase type from the fetcher class
 * and appends a FetcherDef, and build() refuses a plugin with no fetchers. The constructor takes
 * an immutable copy of the fetcher list, so the built plugin does not change when the builder
 * does. Missing components come back as empty Optionals.
 */
package com.ixsadex.fusion.connector.plugin.api.plugin;

import com.google.common.collect.ImmutableList;
import com.google.inject.Module;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Fetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Phase;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.FetcherType;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.suggester.ConfigSuggesterComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.pf4j.PluginDescriptor;

/**
 * What a connector plugin is made of: its config interface, a fetcher per phase (run in the
 * order given) and optional components, each class with the Guice modules it needs.
 */
public class ConnectorPlugin {

  /**
   * System property with a suffix the plugin descriptor finder appends to every plugin id (and so
   * to the connector type), so two instances of the same plugin can register as different types.
   */
  public static final String PLUGIN_TYPE_SUFFIX_KEY = "plugin.type.suffix";

  /**
   * A fetcher class with the phase it runs in.
   */
  public static class FetcherDef {
    private final Phase phase;
    private final Class<? extends Fetcher> fetcherClass;
    /**
     * Built from varargs by Arrays.asList, so the list is fixed-size: setting elements works, but
     * adding or removing throws.
     */
    private final List<Module> modules;

    /**
     * Package-private, so code outside this package gets FetcherDefs only through
     * Builder.withFetcher.
     */
    FetcherDef(Phase phase, Class<? extends Fetcher> fetcherClass, List<Module> modules) {
      this.phase = phase;
      this.fetcherClass = fetcherClass;
      this.modules = modules;
    }

    public Phase getPhase() {
      return phase;
    }

    public Class<? extends Fetcher> getFetcherClass() {
      return fetcherClass;
    }

    public List<Module> getModules() {
      return modules;
    }
  }

  /**
   * A component class with its Guice modules.
   */
  public static class ComponentDef<T> {
    private final Class<? extends T> componentClass;
    private final List<Module> modules;

    ComponentDef(Class<? extends T> componentClass, List<Module> modules) {
      this.componentClass = componentClass;
      this.modules = modules;
    }

    public Class<? extends T> getComponentClass() {
      return componentClass;
    }

    public List<Module> getModules() {
      return modules;
    }
  }

  private final PluginDescriptor metadata;
  private final Class<? extends ConnectorConfig> configClass;
  private final List<FetcherDef> fetcherDefs;
  private final ComponentDef<ConfigSuggesterComponent> configSuggester;
  private final ComponentDef<ValidationComponent> validator;
  private final boolean concurrentFetchers;

  private ConnectorPlugin(Builder builder) {
    this.metadata = builder.metadata;
    this.configClass = builder.configClass;
    // ImmutableList.copyOf keeps the order the fetchers were added in and would throw on a null
    // element. withFetcher always adds a new FetcherDef, so none is null.
    this.fetcherDefs = ImmutableList.copyOf(builder.fetcherDefs);
    this.configSuggester = builder.configSuggester;
    this.validator = builder.validator;
    this.concurrentFetchers = builder.concurrentFetchers;
  }

  public PluginDescriptor getMetadata() {
    return metadata;
  }

  public Class<? extends ConnectorConfig> getConfigClass() {
    return configClass;
  }

  public List<FetcherDef> getFetcherDefs() {
    return fetcherDefs;
  }

  public Optional<ComponentDef<ConfigSuggesterComponent>> getConfigSuggester() {
    // configSuggester is null when withConfigSuggester was never called, which gives
    // Optional.empty().
    return Optional.ofNullable(configSuggester);
  }

  public Optional<ComponentDef<ValidationComponent>> getValidator() {
    return Optional.ofNullable(validator);
  }

  public boolean concurrentFetchers() {
    return concurrentFetchers;
  }

  public static Builder builder(PluginDescriptor metadata, Class<? extends ConnectorConfig> configClass) {
    return new Builder(metadata, configClass);
  }

  public static class Builder {
    private final PluginDescriptor metadata;
    private final Class<? extends ConnectorConfig> configClass;
    private final List<FetcherDef> fetcherDefs = new ArrayList<>();
    private ComponentDef<ConfigSuggesterComponent> configSuggester;
    private ComponentDef<ValidationComponent> validator;
    /**
     * Stays false unless withConcurrentFetchers(true) is called.
     */
    private boolean concurrentFetchers;

    private Builder(PluginDescriptor metadata, Class<? extends ConnectorConfig> configClass) {
      this.metadata = metadata;
      this.configClass = configClass;
    }

    /**
     * Adds a phase: content fetchers make CONTENT phases, others ACCESS_CONTROL phases.
     */
    public Builder withFetcher(String phaseName, Class<? extends Fetcher> fetcherClass, Module... modules) {
      // Any class not assignable to ContentFetcher gets ACCESS_CONTROL, whatever other Fetcher it
      // is. For example, a class implementing AccessControlFetcher added as "acl" yields a phase
      // of type ACCESS_CONTROL named "acl".
      FetcherType type = ContentFetcher.class.isAssignableFrom(fetcherClass) ? FetcherType.CONTENT : FetcherType.ACCESS_CONTROL;
      // Appending keeps call order, which becomes the order of getFetcherDefs. Nothing stops two
      // fetchers from using the same phase name.
      fetcherDefs.add(new FetcherDef(new Phase(type, phaseName), fetcherClass, Arrays.asList(modules)));
      return this;
    }

    public Builder withConfigSuggester(Class<? extends ConfigSuggesterComponent> suggesterClass, Module... modules) {
      // A later call replaces the earlier suggester, so only one is kept; withValidator behaves
      // the same way.
      this.configSuggester = new ComponentDef<>(suggesterClass, Arrays.asList(modules));
      return this;
    }

    public Builder withValidator(Class<? extends ValidationComponent> validatorClass, Module... modules) {
      this.validator = new ComponentDef<>(validatorClass, Arrays.asList(modules));
      return this;
    }

    public Builder withConcurrentFetchers(boolean concurrentFetchers) {
      this.concurrentFetchers = concurrentFetchers;
      return this;
    }

    public ConnectorPlugin build() {
      // Checked at build time rather than when the builder is created, because fetchers are added
      // one at a time after creation.
      if (fetcherDefs.isEmpty()) {
        throw new IllegalStateException("A connector plugin needs at least one fetcher");
      }
      return new ConnectorPlugin(this);
    }
  }
}
