/*
 * Picks Solr node URLs from the live nodes held by a SolrLiveNodesCache and throws
 * IllegalStateException whenever none are live. One method keeps returning the same node while it
 * stays live, one picks at random on each call, and one first narrows the nodes through an
 * optional NodeFilterSupport.
 */
package com.ixsadex.apollo.solr.client;

import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SolrLoadBalancer
{
    private static final Logger logger = LoggerFactory.getLogger(SolrLoadBalancer.class);

    private SolrLiveNodesCache nodesCache;
    private NodeFilterSupport nodeFilterSupport;

    private String endpoint;

    SolrLoadBalancer(SolrLiveNodesCache nodesCache)
    {
        this(nodesCache, null);
    }

    SolrLoadBalancer(SolrLiveNodesCache nodesCache, NodeFilterSupport nodeFilterSupport)
    {
        this.nodesCache = nodesCache;
        this.nodeFilterSupport = nodeFilterSupport;
    }

    String getEndpoint()
    {
        List<String> nodes = getAndCheckLiveNodes();

        // Sticky choice: a new random node is picked only when none was chosen yet or the last one
        // has left the live list.
        if (endpoint != null && nodes.contains(endpoint)) return endpoint;

        // set the endpoint to a random live solr node
        endpoint = nodes.get(new Random().nextInt(nodes.size()));
        return endpoint;
    }

    String getRandomEndpoint()
    {
        return randomNode(getAndCheckLiveNodes());
    }

    private List<String> getAndCheckLiveNodes() {
        List<String> nodes = nodesCache.getLiveNodes();
        logger.trace("Live nodes: {}", nodes);
        if (nodes.isEmpty()) {
            final String error = "There are no live Solr nodes available in SolrCloud cluster";
            logger.error(error);
            throw new IllegalStateException(error);
        }
        return nodes;
    }

    String getEndpoint(String nodeFilter) {
        List<String> nodes = getAndCheckLiveNodes();
        // A single live node is returned without consulting the filter.
        if (nodes.size() == 1)
            return nodes.get(0);

        return (nodeFilter != null && nodeFilterSupport != null) ?
            randomNode(nodeFilterSupport.filterLiveNodes(nodes, nodeFilter)) : randomNode(nodes);
    }

    private final String randomNode(List<String> nodes) {
        return nodes.get(new Random().nextInt(nodes.size()));
    }
}
