/*
 * Decrypts secret strings outside the main application container by building its own Guice
 * injector. That injector holds only the bindings the decryptor needs. A value of the form
 * $CONFIG:<property> is first looked up in configuration, and the stored value is decrypted. Any
 * other value is decrypted directly. The ZooKeeper configuration and Curator components created in
 * the constructor stay open until close is called.
 */
package com.ixsadex.spark;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.security.DefaultStringDecryptorProvider;
import com.ixsadex.apollo.security.KeyRingProvider;
import com.ixsadex.apollo.security.KeyStoreProvider;
import com.ixsadex.apollo.security.crypto.KeyRing;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.startup.DependencyManager;

import java.io.Closeable;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkSecretDecryptor implements StringDecryptor, Closeable {
  private static final Logger log = LoggerFactory.getLogger(SparkSecretDecryptor.class);
  /**
   * This dependency manager ignores registrations and always reports dependencies as satisfied.
   * Components that register dependencies can therefore be built without any startup sequencing.
   */
  public static class NoOpDependencyManager implements DependencyManager {
    @Override
    public void registerDependencies(Object dependentObject, Collection<DependencyCallback> dependencies) { }
    @Override
    public void isReady(Object readyObject) { }
    @Override
    public Map<Class<?>, Collection<Class<?>>> getUnsatisfiedDependencyMap() { return Collections.EMPTY_MAP; }
    @Override
    public boolean dependenciesSatisfied() { return true; }
    @Override
    public boolean dependenciesSatisfiedOnStartup() { return true; }
  }

  public static class SparkSecretDecryptorModule extends AbstractModule {
    protected void configure() {
      bind(DependencyManager.class).toInstance(new NoOpDependencyManager());
      // Eager singletons give every injection point in this injector the same Curator and
      // configuration instances.
      bind(CuratorComponent.class).asEagerSingleton();
      bind(ObjectMapper.class).toInstance(ObjectMapperFactory.create());
      bind(MetricRegistry.class).toInstance(new MetricRegistry());
      bind(ZooKeeperConfigurationComponent.class).asEagerSingleton();
      bind(ConfigurationComponent.class).asEagerSingleton();
      // These three bindings have no scope, so Guice calls their providers on each lookup.
      bind(StringDecryptor.class).toProvider(DefaultStringDecryptorProvider.class);
      bind(KeyRing.class).toProvider(KeyRingProvider.class);
      bind(KeyStore.class).toProvider(KeyStoreProvider.class);
    }
  }

  // Values of the form "$CONFIG:<property>" are read from configuration before being decrypted
  private static final Pattern configPropRegex =
      Pattern.compile("^\\$CONFIG:([\\w\\.\\-]*)$", Pattern.CASE_INSENSITIVE);

  private StringDecryptor decryptor;
  private ConfigurationComponent config;
  private CuratorComponent curator;
  private ZooKeeperConfigurationComponent zkcc;

  public SparkSecretDecryptor() {
    try {
      // The ZooKeeper configuration component is initialised with the Curator component before
      // ConfigurationComponent is requested from the injector.
      Injector injector = Guice.createInjector(new SparkSecretDecryptorModule());
      decryptor = injector.getInstance(StringDecryptor.class);
      curator = injector.getInstance(CuratorComponent.class);
      zkcc = injector.getInstance(ZooKeeperConfigurationComponent.class);
      zkcc.init(curator);
      config = injector.getInstance(ConfigurationComponent.class);
      log.debug("Successfully initialized Guice Injector for using the Fusion StringDecryptor component: {}", decryptor);
    } catch (Exception exc) {
      // On failure, close releases whatever was already created; its null checks cover a partially
      // built object. Throwables.propagate then rethrows, wrapping checked exceptions in
      // RuntimeException, so construction fails.
      log.error("Failed to initialize Guice Injector to get a Fusion StringDecryptor due to: "+exc, exc);
      try { close(); } catch (IOException ignore) {}
      Throwables.propagate(exc);
    }
  }

  @Override
  public void close() throws IOException {
    try {
      // Curator is cleared after closing, so a later close call skips it.
      if (zkcc != null) zkcc.close();
      if (curator != null) {
        curator.close();
        curator = null;
      }
    } catch (Exception ignore) {}
  }

  @Override
  public String decrypt(String ciphertext) throws Exception {
    // Null and empty input are returned unchanged without calling the decryptor.
    if (ciphertext == null || ciphertext.isEmpty())
      return ciphertext;

    String config_value = null;
    Matcher configMatcher = configPropRegex.matcher(ciphertext);
    // The match ignores case and needs the whole string. For example, "$config:db.pass-1" gives
    // property "db.pass-1", and "$CONFIG:" gives an empty property name. "$CONFIG:a b" does not
    // match, because of the space, and is decrypted as it stands.
    if (configMatcher.matches()) {
      String configProp = configMatcher.group(1);
      String encryptedValue = config.getString(configProp, null);
      // When the property is not set, no decryption happens and null is returned.
      if (encryptedValue != null) {
        config_value = decryptor.decrypt(encryptedValue);
      }
    } else {
      config_value = decryptor.decrypt(ciphertext);
    }
    return config_value;
  }
}
