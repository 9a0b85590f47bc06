/*
 * Loads a classpath CSV of MIME types into two lookups, one mapping MIME type to description and
 * one mapping MIME type to file extension. Both are reached through a single lazily created
 * instance.
 */
package com.ixsadex.connectors.anda;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class GoogleMimeMap {
  private Map<String,String> mimeTypeToDescriptionMap;
  private Map<String,String> mimeTypeToExtMap;
  private GoogleMimeMap(){
    mimeTypeToDescriptionMap = new HashMap<String, String>();
    mimeTypeToExtMap = new HashMap<String, String>();
    // Each line is split on every comma: column 0 is the MIME type, 1 the description and 2 the
    // extension. A two-column line gets no extension entry, and a later duplicate type overwrites
    // the earlier one.
    try (InputStream is = this.getClass().getResourceAsStream("/mimes.csv")) {
      for(String mimeLine : IOUtils.readLines(is)) {
        String[] mimeLineSplit = mimeLine.split(",");
        if(mimeLineSplit.length >= 2){
          mimeTypeToDescriptionMap.put(mimeLineSplit[0], mimeLineSplit[1]);
        }
        if(mimeLineSplit.length >= 3){
          mimeTypeToExtMap.put(mimeLineSplit[0], mimeLineSplit[2]);
        }
      }
    } catch(IOException e) {

    }
  }

  /**
   * The holder class, and so the CSV read, is initialized only on the first getInstance call, and
   * the JVM runs that initialization once.
   */
  private static class LazyHolder {
    private static final GoogleMimeMap INSTANCE = new GoogleMimeMap();
  }

  public static GoogleMimeMap getInstance(){
    return LazyHolder.INSTANCE;
  }

  public Map<String, String> getMimeTypeToDescriptionMap() {
    return mimeTypeToDescriptionMap;
  }

  /**
   * The setters replace a whole map on the shared instance, so every caller of getInstance sees
   * the new map.
   */
  public void setMimeTypeToDescriptionMap(Map<String, String> mimeTypeToDescriptionMap) {
    this.mimeTypeToDescriptionMap = mimeTypeToDescriptionMap;
  }

  public Map<String, String> getMimeTypeToExtMap() {
    return mimeTypeToExtMap;
  }

  public void setMimeTypeToExtMap(Map<String, String> mimeTypeToExtMap) {
    this.mimeTypeToExtMap = mimeTypeToExtMap;
  }
}
