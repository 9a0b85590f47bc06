package com.ixsadex.apollo.common.blobs;

import com.ixsadex.apollo.names.BlobResourceType;

import java.util.HashMap;

/**
 * Filters for listing blobs: metadata key to required value. The blob type is kept under
 * "resourceType" and the hidden-blobs switch under "hidden".
 */
public class BlobFilterParams extends HashMap<String, String> {
  private static final long serialVersionUID = 1L;

  public static final String RESOURCE_TYPE = "resourceType";
  public static final String HIDDEN = "hidden";

  public static BlobFilterParams forType(BlobResourceType type) {
    BlobFilterParams params = new BlobFilterParams();
    params.setBlobType(type);
    return params;
  }

  public BlobFilterParams setBlobType(BlobResourceType type) {
    if (type == null) {
      remove(RESOURCE_TYPE);
    } else {
      put(RESOURCE_TYPE, type.getName());
    }
    return this;
  }

  public BlobFilterParams setBlobType(String type) {
    if (type == null) {
      remove(RESOURCE_TYPE);
    } else {
      put(RESOURCE_TYPE, type);
    }
    return this;
  }

  /** The requested blob type name, or null when not filtering by type. */
  public String getBlobType() {
    return get(RESOURCE_TYPE);
  }

  public BlobFilterParams setShowingHiddenBlobs(Boolean showHidden) {
    if (showHidden == null) {
      remove(HIDDEN);
    } else {
      put(HIDDEN, showHidden.toString());
    }
    return this;
  }

  public boolean isShowingHiddenBlobs() {
    return Boolean.parseBoolean(get(HIDDEN));
  }
}
