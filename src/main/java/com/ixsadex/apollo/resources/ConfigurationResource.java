/*
 * Serves the cluster configuration over REST: reads go through the aggregated
 * ConfigurationComponent, while writes go to the ZooKeeper component and are recorded in the
 * history store. find copies every aggregated key into a plain map, narrows it by regex and
 * prefix, and in verbose mode swaps each value for the list of places the key is defined.
 * setProperty optionally encrypts the value, writes it, logs a history event, and for secrets also
 * writes a companion "<key>.encrypted" flag.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.ixsadex.apollo.client.resources.ConfigurationClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.common.models.PropertyLocation;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.config.PropertyFinder;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.config.AggregatedConfiguration;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("configurations")
@Path("/configurations")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ConfigurationResource extends AbstractResource implements ConfigurationClientResource {
  private static final Logger LOG = LoggerFactory.getLogger(ConfigurationResource.class);

  private final ZooKeeperConfigurationComponent zkComponent;
  private final ConfigurationComponent config;
  private final HistoryStore historyStore;
  private final StringEncryptor stringEncryptor;

  @Inject
  public ConfigurationResource(final ZooKeeperConfigurationComponent zkComponent,
                               final ConfigurationComponent config,
                               final HistoryStore historyStore,
                               final ServiceInstanceFactory serviceInstanceFactory,
                               final StringEncryptor stringEncryptor) {
    super(serviceInstanceFactory);

    this.zkComponent = zkComponent;
    this.config = config;
    this.historyStore = historyStore;
    this.stringEncryptor = stringEncryptor;
  }

  @GET
  @Path("{key}")
  @Timed
  @Override
  public String getProperty(@PathParam("key") String key) throws RESTError {
    // A missing key yields null rather than an error.
    return config.getString(key, null);
  }

  @GET
  @Timed
  @Override
  public Map<String, Object> find(
      @QueryParam("pattern")
      final String pattern,
      @QueryParam("prefix")
      final String prefix,
      @QueryParam("verbose")
      boolean verbose) throws RESTError {
    AggregatedConfiguration aggregatedConfiguration = config.getConfiguration();
    Map<String, Object> conf = asMap(aggregatedConfiguration);

    if (pattern != null && !pattern.isEmpty()) {
      // The regex need only occur somewhere in the key, so "solr" keeps "fusion.solr.url".
      conf = filterByPattern(conf, pattern);
    }

    if (prefix != null && !prefix.isEmpty()) {
      // The prefix is quoted and anchored at the start, so only keys beginning with it literally
      // match. When both filters are given, a key must pass both.
      conf = filterByPattern(conf, "^" + Pattern.quote(prefix));
    }

    if (verbose) {
      // Runs after filtering, so locations are looked up only for the keys that survive both
      // filters.
      conf = addLocations(conf, aggregatedConfiguration);
    }

    return conf;
  }

  private Map<String, Object> addLocations(Map<String, Object> conf, AggregatedConfiguration aggregatedConfiguration) {
    Map<String, Object> newConf = new HashMap<>(conf.size());

    for (String key : conf.keySet()) {
      // Each value becomes a list with one PropertyLocation per configuration source that defines
      // the key, carrying that source's value.
      newConf.put(key, PropertyFinder.getPropertyLocations(key, aggregatedConfiguration).stream().map(pl -> {
        return new PropertyLocation(pl.getValue(), pl.getLocation());
      }).collect(Collectors.toList()));
    }

    return newConf;
  }

  private Map<String, Object> asMap(final Configuration conf) {
    Map<String, Object> map = new HashMap<>();
    // Copying into a HashMap gives the filters and the JSON response a plain map that is
    // independent of the configuration object.
    Iterator<String> keys = conf.getKeys();
    while (keys.hasNext()) {
      String key = keys.next();
      map.put(key, conf.getProperty(key));
    }

    return map;
  }

  private Map<String, Object> filterByPattern(final Map<String, Object> conf, final String pattern) {
    Pattern p = Pattern.compile(pattern);
    // Returns a filtered view of conf rather than a copy, so chained filters combine as a logical
    // AND.
    return Maps.filterKeys(conf, Predicates.contains(p));
  }

  @PUT
  @Path("{key}")
  @Timed
  @Override
  public void setProperty(@PathParam("key") String key, String value, @QueryParam("secret") Boolean secret) throws RESTError {
    boolean isEncrypted = false;
    // A null or false secret leaves the value stored as plain text.
    if (secret != null && secret.booleanValue()) {
      try {
        value = stringEncryptor.encrypt(value);
        isEncrypted = true;
      } catch (final Exception e) {
        // An encryption failure is rethrown unchecked, so nothing is written and no history is
        // saved.
        Throwables.propagate(e);
      }
    }

    // The start time is taken before the write; end is set once the ZooKeeper write returns, so
    // the event spans the write. For secrets the detail holds the encrypted value.
    HistoryEvent he = new HistoryEvent(new Date(), null, "configurations", "setProperty", null, null, null);
    he.addDetail(key, value);

    MapConfiguration mapConfiguration = new MapConfiguration(new HashMap<>());
    // With delimiter parsing on, a comma-separated value such as "a,b" is stored as the list [a,
    // b], while "a" stays a single string.
    mapConfiguration.setDelimiterParsingDisabled(false);
    mapConfiguration.setProperty(key, value);
    Object newValue = mapConfiguration.getProperty(key);
    zkComponent.setProperty(key, newValue);

    he.end = new Date();

    // A failure to save history is only logged, because the property has already been written.
    try {
      historyStore.addItemHistory("configurations", key, he);
    } catch (final IOException e) {
      LOG.warn("Could not save history item", e);
    }

    if (isEncrypted) {
      // The flag is written after the value and with secret false, so it is stored in plain text,
      // gets its own history entry, and the recursion stops after one level.
      setProperty(key + ".encrypted", "true", false);
    }
  }

  @POST
  @Path("{key}")
  @Consumes({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
  @Timed
  @Override
  public void createProperty(@PathParam("key") String key, String value, @QueryParam("secret") Boolean secret) throws RESTError {
    // POST has the same effect as PUT, but it also accepts a plain-text body.
    setProperty(key, value, secret);
  }
}
