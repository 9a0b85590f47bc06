/*
 * Builds one combined SecurityFilter for a subject across the data sources known to the connector
 * manager. Data sources are first narrowed by collection and by requested ids. Each one without
 * security trimming is recorded as public. Each trimmed one gets its own filter built
 * asynchronously on a cached thread pool. The calling thread then joins every future and gives the
 * per-id filters and the public ids to the base class to merge. Failing to list data sources, a
 * failing per-source build, or a null per-source filter each become DENY_ALL.
 */
package com.ixsadex.connectors.security;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;
import com.google.inject.Singleton;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.manager.ConnectorManagerController;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilterConstants;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ConnectorsSecurityEnforcer extends BaseSecurityEnforcer {

  private static final Logger logger = LoggerFactory.getLogger(ConnectorsSecurityEnforcer.class);

  private ConnectorManagerController connectorManagerController;
  private ExecutorService executorService;

  @Inject
  public ConnectorsSecurityEnforcer(final ConnectorManagerController connectorManagerController) {
    this.connectorManagerController = connectorManagerController;
    // A cached pool creates threads as needed and reuses idle ones, so many per-source filter
    // builds can run at once.
    this.executorService = Executors.newCachedThreadPool();
  }

  /**
   * Marker type that lets public and pending results share one list before they are split apart by
   * instanceof.
   */
  interface TaskResult {}

  /**
   *  use this to exclude datasources which are public
   */
  private static class PublicDatasourceResult implements TaskResult {
    final String id;
    public PublicDatasourceResult(String id) {
      this.id = id;
    }
  }

  /**
   * use this for datasources which need to be queried for security filters
   */
  private static class SecurityFilterResult implements TaskResult {
    final String id;
    private final CompletableFuture<SecurityFilter> futureFilter;
    public SecurityFilterResult(String id,
                                CompletableFuture<SecurityFilter> futureFilter) {
      this.id = id;
      this.futureFilter = futureFilter;
    }
  }

  /**
   * A null collections set matches every collection, and a null or empty datasourceIds list
   * requests every data source; the call blocks until all per-source filters finish.
   */
  public SecurityFilter buildSecurityFilter(Subject subject, Set<String> collections, List<String> datasourceIds) {

    final List<DataSource> dataSources;
    try {
      dataSources = this.connectorManagerController.getDataSources();
    } catch (Exception e) {
      logger.warn("Exception retrieving datasources", e);
      // If the data sources cannot be listed, everything is denied rather than returning a partial
      // filter.
      return new SecurityFilter(SecurityFilterConstants.DENY_ALL);
    }

    final Stopwatch stopwatch = Stopwatch.createStarted();
    // Example: with ids ["a"], a trimmed source "b" is left out, while an untrimmed source "c" is
    // still kept as public.
    final List<String> dsIds = (datasourceIds == null) ? Collections.<String> emptyList() : datasourceIds;

    // datasources without security trimming count as public
    final Predicate<DataSource> okForPublic = ds -> !ds.isSecurityTrimmingEnabled();

    // security-trimmed datasources outside a non-empty requested id list are left out of the filter
    final Predicate<DataSource> requestedOrPublic = ds ->
        dsIds.isEmpty() || dsIds.contains(ds.getId()) || okForPublic.test(ds);

    final Function<DataSource, TaskResult> toSecurityFilter = ds -> {
      if (okForPublic.test(ds)) {
        return new PublicDatasourceResult(ds.getId());
      } else {
        CompletableFuture<SecurityFilter> task = CompletableFuture.supplyAsync(() -> {
          return buildSecurityFilter(ds, subject);
        }, executorService).exceptionally(ex -> {
          logger.error("Got exception when building security filter for data source " + ds.getId(), ex);
          return new SecurityFilter(SecurityFilterConstants.DENY_ALL);
        });
        return new SecurityFilterResult(ds.getId(), task);
      }
    };

    final Predicate<DataSource> collectionSpecificOrAnyDatasource =
        ds -> collections == null || collections.contains(ds.getCollection());

    // Mapping during collect starts every async build before any join below, so the builds
    // overlap.
    List<TaskResult> tasks = dataSources
        .stream()
        .filter(collectionSpecificOrAnyDatasource)
        .filter(requestedOrPublic)
        .map(toSecurityFilter)
        .collect(Collectors.toList());
    List<String> publicDataSourceIds = tasks.stream()
        .filter(t -> t instanceof PublicDatasourceResult)
        .map(pdr -> ((PublicDatasourceResult) pdr).id)
        .collect(Collectors.toList());
    // join waits for each future in turn; two trimmed data sources with the same id would make
    // toMap throw IllegalStateException.
    Map<String, SecurityFilter> securityFilters = tasks.stream()
        .filter(t -> t instanceof SecurityFilterResult)
        .map(pdr -> (SecurityFilterResult) pdr)
        .map(t -> Maps.immutableEntry(t.id, t.futureFilter.join()))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    // The base class merges the per-source filters and the public ids into the returned filter.
    final SecurityFilter result = super.buildSecurityFilter(securityFilters, publicDataSourceIds);

    stopwatch.stop();
    if (logger.isDebugEnabled()) {
      logger.debug("Building security filters completed in {} ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));
    }

    return result;
  }

  /**
   * Runs on a pool thread; a null filter from the manager is treated as DENY_ALL, so a source
   * never ends up unrestricted by omission.
   */
  private SecurityFilter buildSecurityFilter(final DataSource ds, final Subject subject) {
    try {
      final long filterStart = System.currentTimeMillis();
      SecurityFilter dsFilter = this.connectorManagerController.buildSecurityFilter(ds, subject);
      // Timing is logged only when a filter was actually returned.
      if (dsFilter != null && logger.isDebugEnabled()) {
        logger.debug(
            "Built security filter for datasource {} in {} ms",
            ds.getId(),
            System.currentTimeMillis() - filterStart
        );
      }
      return (dsFilter == null) ? new SecurityFilter(SecurityFilterConstants.DENY_ALL) : dsFilter;
    } catch (Exception e) {
      logger.error("Got exception when building security filter for data source " + ds.getId(), e);
      return new SecurityFilter(SecurityFilterConstants.DENY_ALL);
    }
  }
}
