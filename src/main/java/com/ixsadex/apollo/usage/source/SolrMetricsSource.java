/*
 * Gathers Solr usage figures across every registered search cluster: cluster, node, collection and
 * document counts, plus search request counts and total search time. Each figure is polled in its
 * own guard, so a failing one is logged and left out while the rest are still reported. Document
 * counts and search stats come both as totals over every collection the Solr clients list and per
 * collection type. The per-type figures count only managed collections whose Solr collection
 * exists. MBeanAggregateStats carries the running sums of requests and time.
 */
package com.ixsadex.apollo.usage.source;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.MetricValue;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.CollectionMetricHelper;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets metrics for all registered Solr clusters
 * 
 */
@Singleton
@AutoBindSingleton(baseClass = ClusterMetricsSource.class, multiple = true)
public class SolrMetricsSource implements ClusterMetricsSource {
	private static final Logger LOG = LoggerFactory.getLogger(SolrMetricsSource.class);

	public static final String NUM_CLUSTERS = "solr.clusters";
	public static final String NUM_NODES = "solr.nodes";
	public static final String NUM_COLLECTIONS = "solr.collections";
	public static final String NUM_DOCS = "solr.docs";
	public static final String NUM_SEARCH_REQUESTS_PREFIX = "solr.search";
	public static final String NUM_SEARCH_REQUESTS_SUFFIX = "requests.rate";
	/**
	 * Built from the prefix and suffix, giving "solr.search.requests.rate". Per-type names insert
	 * the lowercased type between the two parts.
	 */
	public static final String NUM_SEARCH_REQUESTS = NUM_SEARCH_REQUESTS_PREFIX + '.' + NUM_SEARCH_REQUESTS_SUFFIX;
	public static final String SEARCH_TIME_PREFIX = "solr.search";
	public static final String SEARCH_TIME_SUFFIX = "totalTime.rate";
	public static final String SEARCH_TIME = SEARCH_TIME_PREFIX + '.' + SEARCH_TIME_SUFFIX;

	private final CollectionComponent collectionComponent;
	private final CollectionMetricHelper collectionMetrics;
	private final SearchClusterComponent searchClusterComponent;

	@Inject
	public SolrMetricsSource(SearchClusterComponent searchClusterComponent, CollectionComponent collectionComponent, CollectionMetricHelper collectionMetrics) {
		this.searchClusterComponent = searchClusterComponent;
		this.collectionComponent = collectionComponent;
		this.collectionMetrics = collectionMetrics;
	}

	@Override
	public List<MetricValue> getMetrics() {
		List<MetricValue> metrics = new ArrayList<>();
		try {
			metrics.add(MetricValue.gauge(NUM_CLUSTERS, getNumberOfClusters()));
		} catch(IOException e) {
			LOG.warn("Could not poll Solr metric " + NUM_CLUSTERS + ", skipping", e);
		}
		// This call has no try block because getNumberOfNodes catches each cluster's failure
		// itself.
		metrics.add(MetricValue.gauge(NUM_NODES, getNumberOfNodes()));
		try {
			metrics.add(MetricValue.gauge(NUM_COLLECTIONS, getNumberOfCollections()));
		} catch(Exception e) {
			LOG.warn("Could not poll Solr metric " + NUM_COLLECTIONS + ", skipping", e);
		}
		try {
			metrics.add(MetricValue.gauge(NUM_DOCS, getNumberOfDocuments()));
		} catch(Exception e) {
			LOG.warn("Could not poll Solr metric " + NUM_DOCS + ", skipping", e);
		}
		for(Collection.CollectionType collectionType : Collection.CollectionType.values()) {
			// The key is NUM_DOCS followed by the lowercased type name, giving one metric per enum
			// constant.
			String key = NUM_DOCS + '.' + collectionType.toString().toLowerCase();
			try {
				metrics.add(MetricValue.gauge(key, getNumberOfDocuments(collectionType)));
			} catch(Exception e) {
				LOG.warn("Could not poll Solr metric " + key + ", skipping", e);
			}
		}
		try {
			MBeanAggregateStats stats = getTotalSearchStats();
			metrics.add(MetricValue.rate(NUM_SEARCH_REQUESTS, stats.requests));
			// The float time sum is truncated to long. Both rate metrics succeed or fail together
			// and are logged under the request-count name.
			metrics.add(MetricValue.rate(SEARCH_TIME, (long)stats.totalTime));
		} catch (Exception e) {
			LOG.warn("Could not poll Solr metric " + NUM_SEARCH_REQUESTS + ", skipping", e);
		}
		for(Collection.CollectionType collectionType : Collection.CollectionType.values()) {
			String numSearchRequests = NUM_SEARCH_REQUESTS_PREFIX + '.' + collectionType.toString().toLowerCase() + "." + NUM_SEARCH_REQUESTS_SUFFIX;
			String searchTime = SEARCH_TIME_PREFIX + '.' + collectionType.toString().toLowerCase() + "." + SEARCH_TIME_SUFFIX;
			try {
				MBeanAggregateStats stats = getSearchStats(collectionType);
				metrics.add(MetricValue.rate(numSearchRequests, stats.requests));
				metrics.add(MetricValue.rate(searchTime, (long)stats.totalTime));
			} catch (Exception e) {
				LOG.warn("Could not poll Solr metric " + numSearchRequests + ", skipping", e);
			}
		}

		return metrics;
	}

	/**
	 * Counts every entry in the cluster cache, whether cloud or not.
	 */
	private int getNumberOfClusters() throws IOException {
		return searchClusterComponent.getSearchClusterCache().getItems().size();
	}

	private long getNumberOfNodes() {
		long res = 0;
		List<SearchCluster> clusters = searchClusterComponent.getSearchClusterCache().getItems();
		for(SearchCluster sc : clusters) {
			if (sc.isCloud()) {
				try {
					// For a cloud cluster, the count is the size of its live-nodes cache. Catching
					// Throwable keeps one failing cluster from dropping the other clusters'
					// counts.
					res += ((SolrCloudClient) searchClusterComponent.getSolrClientForSearchCluster(sc.getId())).getSolrLiveNodesCache().getLiveNodes().size();
				} catch (Throwable e) {
					LOG.warn("Could not poll number of Solr nodes in search cluster " + sc.getConnectString(), e);
				}
			} else {
				// A cluster that is not cloud counts as exactly one node.
				res += 1;
			}
		}
		return res;
	}

	private long getNumberOfCollections() throws Exception {
		long res = 0;
		List<SearchCluster> clusters = searchClusterComponent.getSearchClusterCache().getItems();
		for(SearchCluster sc : clusters) {
			SolrClient solrClient = searchClusterComponent.getSolrClientForSearchCluster(sc.getId());
			// Counts are summed per cluster, so a collection name that exists on two clusters
			// counts twice.
			res += solrClient.listCollections().size();
		}
		return res;
	}

	private long getNumberOfDocuments() throws Exception {
		long res = 0;
		List<SearchCluster> clusters = searchClusterComponent.getSearchClusterCache().getItems();
		for (SearchCluster sc : clusters) {
			SolrClient solrClient = searchClusterComponent.getSolrClientForSearchCluster(sc.getId());
			// A failure in any single collection aborts the whole total, and getMetrics then omits
			// the metric.
			for (String collection : solrClient.listCollections()) {
				res += getNumberOfDocumentsInCollection(solrClient, collection);
			}
		}
		return res;
	}

	private long getNumberOfDocuments(Collection.CollectionType collectionType) throws Exception {
		long res = 0;
		java.util.Collection<Collection> collections = collectionComponent.listCollections();
		for(Collection collection : collections) {
			// Only collections managed by the collection component are counted here. Solr
			// collections it does not know are missing from the per-type totals even though they
			// count in the overall total.
			if(collectionType == collection.type) {
				String solrCollectionName = collection.solrParams.name;
				SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collection.id);
				// A managed collection whose Solr collection does not exist is skipped, and the
				// type's total does not fail.
				if(solrClient.collectionExists(solrCollectionName)) {
					res += getNumberOfDocumentsInCollection(solrClient, solrCollectionName);
				}
			}
		}
		return res;
	}

	private long getNumberOfDocumentsInCollection(SolrClient solrClient, String collection) throws Exception {
		return collectionMetrics.getNumberOfDocuments(solrClient, collection);
	}

	private MBeanAggregateStats getTotalSearchStats() throws Exception {
		// Starts at zero, so clusters with no collections give 0 requests and 0 time rather than
		// an error.
		MBeanAggregateStats res = new MBeanAggregateStats(0, 0);
		List<SearchCluster> clusters = searchClusterComponent.getSearchClusterCache().getItems();
		for (SearchCluster sc : clusters) {
			SolrClient solrClient = searchClusterComponent.getSolrClientForSearchCluster(sc.getId());
			for (String collection : solrClient.listCollections()) {
				try {
					CollectionMetricHelper.RequestsAndTime item = collectionMetrics.getAggregatedSearchStats(solrClient, collection);
					res.requests += item.requests;
					res.totalTime += item.totalTime;
				} catch(SolrAPIException e) {
					// A 404 for one collection adds nothing and the loop goes on. Any other Solr
					// API error ends the whole total.
					if(e.error.code == 404) {
						// ignore
					} else {
						throw e;
					}
				}
			}
		}
		return res;
	}

	private MBeanAggregateStats getSearchStats(Collection.CollectionType collectionType) throws Exception {
		MBeanAggregateStats res = new MBeanAggregateStats(0, 0);
		java.util.Collection<Collection> collections = collectionComponent.listCollections();
		for(Collection collection : collections) {
			if(collection.type == collectionType) {
				String solrCollectionName = collection.solrParams.name;
				SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collection.id);
				if(solrClient.collectionExists(solrCollectionName)) {
					try {
						// Here the helper takes the managed collection itself, unlike the
						// client-and-name form used for the overall totals.
						CollectionMetricHelper.RequestsAndTime item = collectionMetrics.getAggregatedSearchStats(collection);
						res.requests += item.requests;
						res.totalTime += item.totalTime;
					} catch(SolrAPIException e) {
						if(e.error.code == 404) {
							// ignore
						} else {
							throw e;
						}
					}
				}

			}
		}
		return res;
	}

	/**
	 * Mutable accumulator holding requests as a long and totalTime as a float. The outer class
	 * updates the private fields directly, which Java allows for a nested class.
	 */
	private static class MBeanAggregateStats {
		private long requests;
		private float totalTime;

		MBeanAggregateStats(long requests, float totalTime) {
			this.requests = requests;
			this.totalTime = totalTime;
		}
	}
}
