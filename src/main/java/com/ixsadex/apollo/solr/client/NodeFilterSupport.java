package com.ixsadex.apollo.solr.client;

import java.util.List;

/**
 * Filters the list of live Solr nodes.
 */
public interface NodeFilterSupport {

	/**
	 * Implementations share these constants, so changing their text changes which filter strings
	 * are recognised.
	 */
	public static final String LW_NODE_FILTER_PARAM = "lw.nodeFilter";
	public static final String LW_NODE_FILTER_COLLECTION_PREFIX = "coll:";

	/**
	 * Applies a filter to the live nodes.
	 * 
	 * @param liveNodes    the list of live nodes
	 * @param filterString the filter string
	 * @return the filtered list of live nodes.
	 */
	List<String> filterLiveNodes(List<String> liveNodes, String filterString);
}
