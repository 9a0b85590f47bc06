package com.ixsadex.connectors.job;

import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemStore;

import java.util.Optional;

/**
 * Class used to persist the assignments of DataSource ID to
 * EndpointId in the job item store.
 */
public class AssignmentManager {

  /**
   * Store handed in by the caller; keys are DataSource IDs and values are EndpointIds.
   */
  private final ItemStore<String> jobStore;

  public AssignmentManager(ItemStore<String> jobStore) {
    this.jobStore = jobStore;
  }

  /**
   * Get the EndpointId for a specific DataSource ID.
   *
   * @param dsId the DataSource ID.
   *
   * @return Optional EndpointId for the DataSource ID, empty if not found.
   */
  public Optional<String> getAssignment(String dsId) {
    ItemReadStore.ItemAndVersion<String> item = jobStore.getItem(dsId);
    // Only the stored value is returned; the version held in ItemAndVersion is dropped.
    if (item.isPresent()) {
      return Optional.of(item.get());
    }

    return Optional.empty();
  }

  /**
   * Persist the assignment of dsId to endpointId.
   *
   * @param dsId the DataSource ID.
   * @param node the EndpointId.
   */
  public void assign(String dsId, String node) {
    // One assignment per DataSource ID, because the ID is the only key.
    jobStore.putItem(dsId, node);
  }

  /**
   * Remove the assignment in the job item store for this DataSource ID -> EndpointId.
   *
   * @param dsId the DataSource ID.
   */
  public void unassign(String dsId) {
    jobStore.deleteItem(dsId);
  }
}
