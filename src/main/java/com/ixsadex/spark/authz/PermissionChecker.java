package com.ixsadex.spark.authz;

import com.ixsadex.spark.SecuredResource;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Plugin interface for applications that check user's for access to a resource.
 *
 * Implementations are free to disregard arguments they do not care about.
 */
public interface PermissionChecker {

  /**
   * Thrown when a resource does not exist
   */
  class ResourceNotFoundException extends RuntimeException {
    /**
     * Kept as a field so callers can read which resource was missing without parsing the message.
     */
    public final String resourceId;
    public ResourceNotFoundException(String resourceId) {
      // The message is the id followed by " not found!", so "logs" gives "logs not found!".
      super(resourceId + " not found!");
      this.resourceId = resourceId;
    }
  }

  /**
   * Checks whether the given user may perform a query on the given secured resource.
   *
   * @param user The user, perhaps the user or application running the program, i.e. "yarn"
   * @param securableResource The resource being queried
   * @throws ResourceNotFoundException if the securableResource does not exist
   */
  void checkQueryAccess(UserGroupInformation user, SecuredResource securableResource);
}
