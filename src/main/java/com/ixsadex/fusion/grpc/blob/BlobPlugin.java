/*
 * Wraps a stored Blob so plugin code can read its id, MD5 and modified time, plus connector
 * details kept as metadata entries, where a missing key reads as an empty string.
 */
package com.ixsadex.fusion.grpc.blob;

import com.ixsadex.apollo.common.models.Blob;

import java.util.Date;

class BlobPlugin {
  private Blob blob;

  BlobPlugin(Blob blob) {
    this.blob = blob;
  }

  String getId() {
    return blob.getId();
  }

  String getMD5() {
    return blob.getMD5();
  }

  String getConnectorsSDKVersion() {
    return getMetadata("connectorsSDKVersion");
  }

  String getConnectorName() {
    return getMetadata("connectorName");
  }

  String getConnectorType() {
    return getMetadata("connectorType");
  }

  String getConnectorVersion() {
    return getMetadata("connectorVersion");
  }

  Date getModifiedTime() {
    return blob.getModifiedTime();
  }

  boolean sameId(BlobPlugin other) {
    return getId().equals(other.getId());
  }

  private String getMetadata(String key) {
    return getMetadata(key, "");
  }

   /**
    * Only a missing entry yields the default; a stored empty value is returned as it is.
    */
   String getMetadata(String key, String defaultValue) {
    String metadata = blob.getMetadata().get(key);
    if (metadata == null) {
      return defaultValue;
    }

    return metadata;
  }
}
