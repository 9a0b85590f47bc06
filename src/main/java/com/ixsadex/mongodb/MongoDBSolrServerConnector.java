/*
 * Builds a Solr client from the connector properties, optionally clears indexed documents, and
 * installs a batching Solr output before running the parent connector. Setup failures are wrapped
 * and reported through fireExceptionThrown, not thrown, and the parent run still follows.
 */
package com.ixsadex.mongodb;

import com.ixsadex.mongodb.exceptions.UnknownSolrServerException;
import com.ixsadex.mongodb.outputs.SolrServerOutput;

import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.ConcurrentUpdateSolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;

/**
 * MongoDB Solr Connector that exports data to Solr.
 */
public class MongoDBSolrServerConnector extends BasicMongoDBSolrConnector {
  public MongoDBSolrServerConnector(ConnectorProperties properties) {
    super(properties);

    setTimestampStore(new FileTimestampStore("last_timestamp.txt"));
  }

  @Override
  public void run() {

    // Apply options
    try {
      SolrClient solrServer = null;

      // Create a solr server
      int numThreads = properties.getSolrServerThreadCount();
      int queueSize = properties.getSolrQueueSize();
      // Only a thread count above one selects the concurrent client; one, zero or a negative count
      // falls back to a single HTTP client.
      if (numThreads > 1) {
        ConcurrentUpdateSolrClient.Builder builder =
            new ConcurrentUpdateSolrClient.Builder(properties.getSolrUrl()).withThreadCount(numThreads);
        // A queue size of zero or less keeps the builder's default.
        if (queueSize > 0) {
          builder.withQueueSize(queueSize);
        }
        solrServer = builder.build();
      } else {
        solrServer = new HttpSolrClient.Builder(properties.getSolrUrl()).build();
      }

      if (properties.isClearSolrIndex()) {
        try {
          // The open range matches any document with a __namespace_txt value, so only documents
          // carrying that field are removed.
          solrServer.deleteByQuery("__namespace_txt:[* TO *]");
          solrServer.commit();
        } catch (SolrServerException | IOException | RuntimeException e) {
          // Closed before rethrowing so a failed clear does not leave the client open; the outer
          // catches then report it.
          solrServer.close();
          throw e;
        }
      }

      SolrServerOutput output = new SolrServerOutput(solrServer);
      output.setBatchSize(properties.getSolrCommitFrequency());
      setConnectorOutput(output);

    } catch (RuntimeException e) {
      fireExceptionThrown(new UnknownSolrServerException(e));
    } catch (MalformedURLException e) {
      fireExceptionThrown(new UnknownSolrServerException(e));
    } catch (SolrServerException e) {
      fireExceptionThrown(new UnknownSolrServerException(e));
    } catch (IOException e) {
      fireExceptionThrown(new UnknownSolrServerException(e));
    }

    // And then, try to run the parent's
    super.run();
  }
}
