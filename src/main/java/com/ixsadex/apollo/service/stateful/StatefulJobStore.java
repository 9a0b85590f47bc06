/*
 * Stores, looks up and deletes the server address assigned to each job, keyed by job id.
 */
package com.ixsadex.apollo.service.stateful;

import com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor;

import java.util.Optional;

public interface StatefulJobStore {
  int createItem(String jobId, ServiceDescriptor.ServerAddress address);

  Optional<ServiceDescriptor.ServerAddress> getItem(String jobId);

  boolean delete(String jobId);
}
