package com.ixsadex.apollo.messaging.store;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.netflix.governator.annotations.Configuration;

/**
 * Settings of the Solr collection that stores sent and scheduled messages.
 */
public class SolrMessageStoreConfiguration {

  @Configuration(value = "com.ixsadex.apollo.messaging.store.collection",
      documentation = "Name of the Solr collection that stores messages")
  public Supplier<String> collectionName = Suppliers.ofInstance("system_messages");
}
