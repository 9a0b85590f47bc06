/*
 * Singleton BaseSparkClientProxy that is built from the same injected mapper, configuration and
 * class path, then marks itself as scripted.
 */
package com.ixsadex.spark.client;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.ConfigurationComponent;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SparkClientProxyScripted extends BaseSparkClientProxy {
  private static final Logger log = LoggerFactory.getLogger(SparkClientProxyScripted.class);

  @Inject
  public SparkClientProxyScripted(ObjectMapper mapper, ConfigurationComponent configurationComponent, SparkClassPath sparkClassPath) {
    super(mapper, configurationComponent, sparkClassPath);
    // Assigned after super() returns, so the base constructor runs before scripted becomes true.
    scripted = true;
  }
}
