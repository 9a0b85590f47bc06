/*
 * Reports Solr metrics only while this instance holds a ZooKeeper leader latch, so among all
 * instances contending for the latch at most one reports at a time. Each call to report builds a
 * fresh registry of per-collection gauges and reports it with fixed extra properties. It then
 * fetches system info for every node of every search cluster and reports host and JVM memory
 * gauges tagged with that node's base URL, host and port. init must run to start the latch, and
 * until this instance is elected report returns at once; shutdown closes the latch before
 * delegating to the superclass. REST failures are logged and skipped, so a report can carry
 * partial metrics instead of failing.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.google.inject.Singleton;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.resources.SearchClusterClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.CollectionMetrics;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.solr.client.InfoAPI;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.curator.framework.recipes.leader.LeaderLatch;
import org.apache.curator.framework.recipes.leader.LeaderLatchListener;

@AutoBindSingleton
@Singleton
@Deprecated
public class SolrMetricLoggingComponent extends MetricLoggingComponent {
    /**
     * Written by the latch listener callbacks and read by report, which may run on different
     * threads; volatile makes each write visible without locking. It starts false so nothing is
     * reported before an election.
     */
    volatile boolean reportSolrStats = false;
    /**
     * Stays null until init runs, which is why shutdown checks it.
     */
    LeaderLatch leaderLatch;

    private static final String TASK_NAME = "solr-metric-writer";

    @Inject
    public SolrMetricLoggingComponent(ConfigurationComponent configurationComponent,
                                      CollectionManager collectionManager,
                                      MetricRegistry metricRegistry,
                                      CollectionStore collectionStore,
                                      ClientComponent clientComponent,
                                      CuratorComponent curatorComponent,
                                      ScheduledRunnableComponent scheduler,
                                      LinkManager linkManager) {
        super(configurationComponent, collectionManager, metricRegistry, collectionStore, clientComponent, curatorComponent, scheduler, linkManager);
    }

    @WhenReady
    public void init(CuratorComponent curatorComponent,
                     CollectionClientResource collectionResource,
                     SearchClusterComponent.DefaultSolrClient solr,
                     LinkManager linkManager) {
        // The latch path comes from the class's simple name, so every instance of this class on
        // every process contends for the same znode.
        leaderLatch = new LeaderLatch(curatorComponent.get(), "/locks/" + this.getClass().getSimpleName());
        leaderLatch.addListener(new LeaderLatchListener() {
            @Override
            public void isLeader() {
                reportSolrStats = true;
            }

            @Override
            public void notLeader() {
                reportSolrStats = false;
            }
        });
        // A failed start is only logged; the flag then stays false and report never emits anything
        // on this instance.
        try {
            leaderLatch.start();
        } catch (Exception e) {
            log.error("Error while trying to elect a leader to register Solr metrics. Solr metrics may not be reported. Error was: ", e);
        }
    }

    @PreDestroy
    @Override
    public void shutdown() throws IOException {
        // Guards a shutdown that happens before init created the latch.
        if (leaderLatch != null) {
            leaderLatch.close();
        }
        super.shutdown();
    }

    @Override
    public String getTaskName() {
        return TASK_NAME;
    }

    @Override
    public void report() {
        // Non-leaders skip all work, including the REST calls below.
        if (!reportSolrStats) {
            return;
        }

        // first get the hand rolled Solr metrics
        final MetricRegistry collectionMetrics = getCollectionMetrics();

        // One map is shared by every report in this call, so all of them carry the same timestamp.
        // The collection report below goes out without base_url_s and solr_node_name_s because
        // those keys are only added later.
        final Map<String, Object> extraProperties = new HashMap<>();
        extraProperties.put("server_type_s", "solr");
        extraProperties.put("timestamp_tdt", new Date());
        final MetricFilter filter = MetricFilter.ALL;
        // Collection metrics are reported through the overload that takes no host and port.
        report(collectionMetrics.getGauges(filter),
               collectionMetrics.getCounters(filter),
               collectionMetrics.getHistograms(filter),
               collectionMetrics.getMeters(filter),
               collectionMetrics.getTimers(filter),
               extraProperties);

        // now get the system info metrics of each Solr node
        try {
            final Optional<SearchClusterClientResource> maybeSearchClusterClientResource = clientComponent.getResourceClient(SearchClusterClientResource.class);
            if (maybeSearchClusterClientResource.isPresent()) {
                final SearchClusterClientResource searchClusterClientResource = maybeSearchClusterClientResource.get();
                final Collection<SearchCluster> searchClusters = searchClusterClientResource.listSearchClusters();

                for (final SearchCluster searchCluster : searchClusters) {
                    final Map<SolrName, MetricRegistry> metrics = getSearchClusterMetrics(searchCluster, searchClusterClientResource);
                    for (Map.Entry<SolrName, MetricRegistry> entry : metrics.entrySet()) {
                        // These puts overwrite the previous node's values in the shared map, so
                        // each node's report carries only its own URL and name.
                        extraProperties.put("base_url_s", entry.getKey().baseUrl);
                        extraProperties.put("solr_node_name_s", entry.getKey().nodeName);
                        try {
                            // The base URL is parsed to split out host and port; URI.getPort
                            // returns -1 when the URL names no explicit port.
                            final URI uri = new URI(entry.getKey().baseUrl);
                            report(uri.getHost(), uri.getPort(),
                                   entry.getValue().getGauges(filter),
                                   entry.getValue().getCounters(filter),
                                   entry.getValue().getHistograms(filter),
                                   entry.getValue().getMeters(filter),
                                   entry.getValue().getTimers(filter),
                                   extraProperties);
                        } catch (URISyntaxException e) {
                            // If the URL can't be parsed, the node's metrics are still reported,
                            // with the raw base URL as the host and port 0.
                            log.warn("Could not parse URI '" + entry.getKey().baseUrl + "' into a host and port for reporting.");
                            report(entry.getKey().baseUrl, 0,
                                   entry.getValue().getGauges(filter),
                                   entry.getValue().getCounters(filter),
                                   entry.getValue().getHistograms(filter),
                                   entry.getValue().getMeters(filter),
                                   entry.getValue().getTimers(filter),
                                   extraProperties);
                        }
                    }
                }
            } else {
                log.debug("SearchCluster client resource is not yet available, so we can't collect Solr metrics yet");
            }
        } catch (RESTError restError) {
            log.warn("Error getting Solr metrics. This is non-terminal, but we won't have Solr metrics " +
                     "available in the metrics collection: ", restError);
        }
    }

    /**
     * Returns a new registry on each call. It is empty when the client resource isn't available or
     * listing collections fails; a failure for one collection skips only that collection's gauges.
     */
    public MetricRegistry getCollectionMetrics() {
        final MetricRegistry collectionMetrics = new MetricRegistry();
        try {
            final Optional<CollectionClientResource> maybeCollectionClientResource = clientComponent.getResourceClient(CollectionClientResource.class);
            if(maybeCollectionClientResource.isPresent()) {
                final CollectionClientResource collectionClientResource = maybeCollectionClientResource.get();
                final List<com.ixsadex.apollo.common.models.Collection> collections = collectionClientResource.getCollections(AuthorizationContext.DEFAULT);

                for (com.ixsadex.apollo.common.models.Collection collection : collections) {
                    registerCollectionMetrics(collectionMetrics, collection, collectionClientResource);
                }
            } else {
                log.debug("CollectionClientResource not yet available; we can't collect metrics");
            }
        } catch(RESTError restError) {
            log.error("Error while getting collection metrics: ", restError);
        }

        return collectionMetrics;
    }

    /**
     * Builds one registry per node, keyed by base URL and node name. It returns an empty map when
     * fetching the cluster's system info fails.
     */
    private Map<SolrName, MetricRegistry> getSearchClusterMetrics(SearchCluster searchCluster, SearchClusterClientResource searchClusterClientResource) {
        final Map<SolrName, MetricRegistry> returnMap = new HashMap<>();
        try {
            // Keys of the returned map are node names; each value holds that node's host and JVM
            // details.
            final Map<String, InfoAPI.SystemInfo> systemInfo = searchClusterClientResource.getSystemInfo(searchCluster.getId(), null, true);
            for (Map.Entry<String, InfoAPI.SystemInfo> entry : systemInfo.entrySet()) {
                final String nodeName = entry.getKey();
                final InfoAPI.SystemInfo si = entry.getValue();
                final MetricRegistry registry = new MetricRegistry();
                // SolrName doesn't override equals or hashCode, so every node gets its own entry
                // even if two nodes report the same base URL.
                returnMap.put(new SolrName(si.baseUrl, nodeName), registry);

                // Each gauge reads a field of the SystemInfo fetched above, so its value is fixed
                // at fetch time and doesn't change when read later.
                registry.register(MetricRegistry.name("solr", "committedVirtualMemorySize"), new Gauge<Long>() {
                    @Override
                    public Long getValue() {
                        return si.hostInfo.committedVirtualMemorySize;
                    }
                });

                registry.register(MetricRegistry.name("solr", "freePhysicalMemorySize"), new Gauge<Long>() {
                    @Override
                    public Long getValue() {
                        return si.hostInfo.freePhysicalMemorySize;
                    }
                });

                registry.register(MetricRegistry.name("solr", "freeSwapSpaceSize"), new Gauge<Long>() {
                    @Override
                    public Long getValue() {
                        return si.hostInfo.freeSwapSpaceSize;
                    }
                });

                registry.register(MetricRegistry.name("solr", "maxFileDescriptorCount"), new Gauge<Long>() {
                    @Override
                    public Long getValue() {
                        return si.hostInfo.maxFileDescriptorCount;
                    }
                });

                registry.register(MetricRegistry.name("solr", "openFileDescriptorCount"), new Gauge<Long>() {
                    @Override
                    public Long getValue() {
                        return si.hostInfo.openFileDescriptorCount;
                    }
                });

                registry.register(MetricRegistry.name("solr", "processCpuTime"), new Gauge<Long>() {
                    @Override
                    public Long getValue() {
                        return si.hostInfo.processCpuTime;
                    }
                });

                registry.register(MetricRegistry.name("solr", "totalPhysicalMemorySize"), new Gauge<Long>() {
                    @Override
                    public Long getValue() {
                        return si.hostInfo.totalPhysicalMemorySize;
                    }
                });

                registry.register(MetricRegistry.name("solr", "totalSwapSpaceSize"), new Gauge<Long>() {
                    @Override
                    public Long getValue() {
                        return si.hostInfo.totalSwapSpaceSize;
                    }
                });

                registry.register(MetricRegistry.name("solr", "systemLoadAverage"), new Gauge<Double>() {
                    @Override
                    public Double getValue() {
                        return si.hostInfo.systemLoadAverage;
                    }
                });

                // JVM memory gauges are registered only when every object along this chain is
                // present, so nodes without raw memory info simply lack these five metrics.
                if(si.jvminfo != null && si.jvminfo.memoryInfo != null && si.jvminfo.memoryInfo.raw != null) {
                    registry.register(MetricRegistry.name("solr", "memory.raw.free"), new Gauge<Long>() {
                        @Override
                        public Long getValue() {
                            return si.jvminfo.memoryInfo.raw.free;
                        }
                    });

                    registry.register(MetricRegistry.name("solr", "memory.raw.max"), new Gauge<Long>() {
                        @Override
                        public Long getValue() {
                            return si.jvminfo.memoryInfo.raw.max;
                        }
                    });

                    registry.register(MetricRegistry.name("solr", "memory.raw.total"), new Gauge<Long>() {
                        @Override
                        public Long getValue() {
                            return si.jvminfo.memoryInfo.raw.total;
                        }
                    });

                    registry.register(MetricRegistry.name("solr", "memory.raw.used"), new Gauge<Long>() {
                        @Override
                        public Long getValue() {
                            return si.jvminfo.memoryInfo.raw.used;
                        }
                    });

                    registry.register(MetricRegistry.name("solr", "memory.raw.usedPct"), new Gauge<Double>() {
                        @Override
                        public Double getValue() {
                            return si.jvminfo.memoryInfo.raw.usedPct;
                        }
                    });
                }
            }
        } catch (RESTError e) {
            log.error("Error getting info for SearchCluster '" + searchCluster.getId() + "':", e);
        }

        return returnMap;
    }

    /**
     * Gauges are named solr.<collection id>.<metric>; for example, id "products" gives
     * solr.products.documentCount. MetricRegistry.register throws IllegalArgumentException for a
     * name already in the registry, and that exception is not caught here.
     */
    private void registerCollectionMetrics(MetricRegistry registry, com.ixsadex.apollo.common.models.Collection collection, CollectionClientResource collectionClientResource ) {
        try {
            // Metrics are fetched once; if the fetch fails, none of the four gauges for this
            // collection are registered.
            final CollectionMetrics collectionMetrics = collectionClientResource.getCollectionMetrics(collection.id);
            registry.register(MetricRegistry.name("solr", collection.id, "documentCount"), new Gauge<Long>() {
                @Override
                public Long getValue() {
                    return collectionMetrics.getDocumentCount();
                }
            });

            registry.register(MetricRegistry.name("solr", collection.id, "requestCount"), new Gauge<Long>() {
                @Override
                public Long getValue() {
                    return collectionMetrics.getRequestCount();
                }
            });

            registry.register(MetricRegistry.name("solr", collection.id, "sizeInBytes"), new Gauge<Long>() {
                @Override
                public Long getValue() {
                    return collectionMetrics.getSizeInBytes();
                }
            });

            registry.register(MetricRegistry.name("solr", collection.id, "avgTimePerRequest"), new Gauge<Double>() {
                @Override
                public Double getValue() {
                    return collectionMetrics.getAvgTimePerRequestMs();
                }
            });
        } catch (RESTError restError) {
            log.error("Error getting collection metrics for collection '" + collection.id + "':", restError);
        }
    }

    /**
     * Pairs a node's base URL with its node name for use as a map key and report tags.
     */
    private static class SolrName {
        final String baseUrl;
        final String nodeName;

        private SolrName(String baseUrl, String nodeName) {
            this.baseUrl = baseUrl;
            this.nodeName = nodeName;
        }
    }
}
