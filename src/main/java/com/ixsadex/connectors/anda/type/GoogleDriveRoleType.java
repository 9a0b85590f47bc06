package com.ixsadex.connectors.anda.type;

/**
 * Constants are lowercase, so name() and valueOf() use exactly these strings.
 */
public enum GoogleDriveRoleType {
  owner,//user with access to full administrative powers
  reader,//user access for only view content
  writer//user can access to update content
}
