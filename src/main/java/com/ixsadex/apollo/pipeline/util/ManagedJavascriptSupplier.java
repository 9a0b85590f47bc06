package com.ixsadex.apollo.pipeline.util;

/**
 * Supplies the JavaScript source of a managed script, looked up by its reference and checked to
 * be of the given blob type.
 */
public interface ManagedJavascriptSupplier {
  String getJavascript(String scriptRef, String blobType);
}
