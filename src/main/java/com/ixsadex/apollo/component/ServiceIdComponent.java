package com.ixsadex.apollo.component;

import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

/**
 * The consistent id of this service process (system property "serviceName", "api" by default),
 * kept under the var directory of the install.
 */
@Singleton
public class ServiceIdComponent extends AbstractConsistentIdComponent {
  public static final String SERVICE_ID_KEY = "serviceId";

  protected final ConfigurationComponent config;

  /**
   * A subclass that passes no configuration must override {@link #getDirectory()}.
   */
  @Inject
  public ServiceIdComponent(ConfigurationComponent config) throws IOException {
    this.config = config;
    init();
  }

  @Override
  protected File getDirectory() {
    String varDir = System.getProperty("var.dir");
    File base = varDir != null ? new File(varDir) : new File(config.getAppHomeDirectory(), "var");
    return new File(base, System.getProperty("serviceName", "api"));
  }

  @Override
  protected String getKey() {
    return SERVICE_ID_KEY;
  }
}
