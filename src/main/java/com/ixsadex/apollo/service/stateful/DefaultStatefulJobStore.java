/*
 * Records which server address runs each stateful job, keeping it in an item store as a host:port
 * string keyed by job id. createItem writes that string, getItem parses it back into a
 * ServerAddress, and delete removes the entry.
 */
package com.ixsadex.apollo.service.stateful;

import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemStore;
import com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor;

import java.util.Optional;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultStatefulJobStore implements StatefulJobStore {
  private static final Logger logger = LogManager.getLogger(DefaultStatefulJobStore.class);

  private final ItemStore<String> jobStatefulStore;

  @Inject
  public DefaultStatefulJobStore(DefaultStatefulJobStoreFactory jobStoreFactory) {
    // All jobs share the single store that the factory creates under the connectors-experimental
    // name.
    jobStatefulStore = jobStoreFactory.createJobStore("connectors-experimental");
  }

  @Override
  public int createItem(String jobId, ServiceDescriptor.ServerAddress address) {
    // An existing entry is kept and only logged, and the method then returns -1 instead of the
    // putItem result.
    if (jobStatefulStore.hasItem(jobId)) {
      logger.warn("Job State for {} already found, continuing ...", jobId);
    } else {
      String payload = String.format("%s:%s", address.getAddress(), address.getPort());
      return jobStatefulStore.putItem(jobId, payload);
    }
    return -1;
  }

  @Override
  public Optional<ServiceDescriptor.ServerAddress> getItem(String jobId) {
    if (!jobStatefulStore.hasItem(jobId)) {
      return Optional.empty();
    }

    final ItemReadStore.ItemAndVersion<String> item = jobStatefulStore.getItem(jobId);
    if (!item.isPresent()) {
      return Optional.empty();
    }

    // The lookahead splits only at the last colon, so "::1:8080" gives "::1" and "8080". "host:"
    // gives a single element because trailing empty strings are dropped.
    final String[] address = item.get().split(":(?=[^:]*$)");
    if (address.length != 2) {
      logger.warn(String.format("Can't parse the address '%s' ", item.get()));
      return Optional.empty();
    }

    try {
      final ServiceDescriptor.ServerAddress serverAddress = ServiceDescriptor.ServerAddress.newBuilder()
          .setAddress(address[0])
          .setPort(Integer.parseInt(address[1]))
          .build();

      return Optional.of(serverAddress);
    } catch (NumberFormatException ex) {
      logger.warn(String.format("Can't parse the address '%s' ", item.get()));
      return Optional.empty();
    }
  }

  @Override
  public boolean delete(String jobId) {
    return jobStatefulStore.deleteItem(jobId);
  }

}
