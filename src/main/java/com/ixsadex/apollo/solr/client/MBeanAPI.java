/*
 * Fetches per-handler query statistics for one Solr core from the admin mbeans endpoint and
 * reduces them to a request count and an average time per request. getQueryMBeans picks the
 * request category and the JSON shape from the server version given at construction. It turns the
 * Solr 7 form into the same MBeanInfo objects that older servers return directly, and
 * getQueryMBeansOfClass then narrows that map by handler class. Requests go through the inherited
 * doGetRequest, against either a fixed base URI or a load balancer.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;

public class MBeanAPI extends BaseSolrAPI {
	private static final String uriTemplate = "/{core}/admin/mbeans";
	/**
	 * Fixed per instance; decides which category and response shape getQueryMBeans asks for.
	 */
	private final InfoAPI.Version solrVersion;
	
	public MBeanAPI(Client client, MetricRegistry metricRegistry, String baseUri, InfoAPI.Version solrVersion) {
		super(client, metricRegistry, baseUri);
		this.solrVersion = solrVersion;
	}

	MBeanAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer, InfoAPI.Version solrVersion) {
		super(client, metricRegistry, loadBalancer);
		this.solrVersion = solrVersion;
	}

	/**
	 * Matches the class name exactly and case-sensitively, and returns a new map keyed by the same
	 * handler names as getQueryMBeans, empty when nothing matches.
	 */
	public Map<String, MBeanInfo> getQueryMBeansOfClass(String core, String clazz) throws Exception {
		Map<String, MBeanInfo> returnMap = new HashMap<String, MBeanAPI.MBeanInfo>();
		Map<String, MBeanInfo> mbeans = getQueryMBeans(core);
		for (Map.Entry<String, MBeanInfo> entry : mbeans.entrySet()) {
			MBeanInfo mbeanInfo = entry.getValue();
			if (clazz.equals(mbeanInfo.clazz)) {
				returnMap.put(entry.getKey(), entry.getValue());
			}
		}
		return returnMap;
	}

	public Map<String, MBeanInfo> getQueryMBeans(String core) throws Exception {
		MultivaluedMap<String, String> params = new MultivaluedHashMap<String, String>();
		params.add("wt", "json");
		// json.nl=map asks Solr to render named lists as JSON objects, which lets the solr-mbeans
		// section bind to nested Maps.
		params.add("json.nl", "map");
		params.add("stats", "true");
		// The core name fills the {core} slot, so core "books" gives /books/admin/mbeans relative
		// to the base.
		String url = UriBuilder.fromPath(uriTemplate).build(core).toString();
		if (this.solrVersion.isSolrVersionAtLeast(7, 0, 0)) {
			// Solr 7 reports query handlers under the QUERY category with flat stats keys
			params.add("cat", MBeanCategory.QUERY.toString());
			Solr7MBeanResponse resp = doGetRequest(url, params, Solr7MBeanResponse.class);
			// Only the QUERY category is read from the reply; any other category in it is ignored.
			Map<String, Solr7MBeanInfo> map = resp.mbeans.get(MBeanCategory.QUERY.toString());
			Map<String, MBeanInfo> res = new HashMap<String, MBeanAPI.MBeanInfo>();
			for (Map.Entry<String, Solr7MBeanInfo> entry : map.entrySet()) {
				Solr7MBeanInfo solr7info = entry.getValue();
				MBeanInfo info = new MBeanInfo();
				info.clazz = solr7info.clazz;
				info.description = solr7info.description;
				info.stats = MBeanStats.fromSolr7Response(solr7info.stats);
				res.put(entry.getKey(), info);
			}
			return res;
		} else {
			// Older servers use QUERYHANDLER, and their stats already carry requests and
			// avgTimePerRequest, so the reply binds straight to MBeanInfo with no conversion.
			params.add("cat", MBeanCategory.QUERYHANDLER.toString());
			MBeanResponse resp = doGetRequest(url, params, MBeanResponse.class);
			return resp.mbeans.get(MBeanCategory.QUERYHANDLER.toString());
		}
	}

	/**
	 * Each constant's toString is both the cat parameter sent and the key looked up in the reply.
	 */
	private static enum MBeanCategory {
		CORE, QUERYHANDLER, UPDATEHANDLER, CACHE, HIGHLIGHTING, QUERYPARSER, OTHER, QUERY
	};

	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class MBeanResponse {
		@JsonProperty("solr-mbeans")
		public Map<String, Map<String, MBeanInfo>> mbeans;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class MBeanInfo {
		@JsonProperty("class")
		public String clazz;
		public String description;
		public MBeanStats stats;

		@Override
		public String toString() {
			return "MBeanInfo [clazz=" + clazz + ", description=" + description + ", stats=" + stats + "]";
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class Solr7MBeanResponse {
		@JsonProperty("solr-mbeans")
		public Map<String, Map<String, Solr7MBeanInfo>> mbeans;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Solr7MBeanInfo {
		@JsonProperty("class")
		public String clazz;
		public String description;
		public Map<String, Object> stats;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class MBeanStats {
		public long requests;
		public float avgTimePerRequest;

		@Override
		public String toString() {
			return "MBeanStats [requests=" + requests + ", avgTimePerRequest=" + avgTimePerRequest + "]";
		}

		/**
		 * Scans every key and keeps the value of any key ending in .totalTime or .requests; when
		 * several keys share a suffix, the last one met in the map's iteration order wins. A value
		 * that does not parse as a long, such as a decimal, is skipped and leaves the earlier
		 * value, zero by default.
		 */
		static MBeanStats fromSolr7Response(Map<String, Object> src) {
			long totalTime = 0L;
			long requests = 0L;
			if (src != null) {
				for (String key : src.keySet()) {
					try {
						if (key.endsWith(".totalTime")) {
							// Value is in nanoseconds
							totalTime = Long.parseLong(src.get(key).toString());
						}
						if (key.endsWith(".requests")) {
							requests = Long.parseLong(src.get(key).toString());
						}
					} catch (NumberFormatException ex) {
						// Ignore and move on
					}
				}
			}
			float avgTimePerRequest = 0f;
			// Guards the division, so with no requests the average stays 0. Example: totalTime
			// 250000000 ns and 50 requests gives 250 ms / 50 = 5.0 ms.
			if (requests > 0) {
				avgTimePerRequest = (totalTime / 1000000f) / requests;
			}

			MBeanStats resp = new MBeanStats();
			resp.avgTimePerRequest = avgTimePerRequest;
			resp.requests = requests;
			return resp;
		}
	}
}
