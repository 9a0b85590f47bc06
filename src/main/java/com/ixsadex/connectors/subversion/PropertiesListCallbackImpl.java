/*
 * Collects the versioned properties JavaHL reports for each path, then turns them into a string
 * map with the entry's last author, change date and revision added.
 */
package com.ixsadex.connectors.subversion;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.tigris.subversion.javahl.DirEntry;
import org.tigris.subversion.javahl.ProplistCallback;

public class PropertiesListCallbackImpl implements ProplistCallback {

  /**
   * Keyed by the path JavaHL reports; a later report for the same path replaces the earlier one.
   */
  Map<String, Map<String, byte[]>> propertiesMap = new HashMap<String, Map<String, byte[]>>();

  @Override
  public void singlePath(String path, Map<String, byte[]> props) {
    propertiesMap.put(path, props);
  }

  public Map<String, String> getProperties(String path, DirEntry dirEntry) {
    Map<String, String> properties =new HashMap<String, String>();
    Map<String, byte[]> pdata = propertiesMap.get(path);
    if (pdata != null) {
      for (String key : pdata.keySet()) {
        // Values decode as UTF-8.
        properties.put(key,new String(pdata.get(key), Charset.forName("UTF-8")));
      }
    }

    // These three keys are always set and overwrite any stored property of the same name.
    properties.put("svn:last-author", dirEntry.getLastAuthor());
    properties.put("svn:last-change-date",dirEntry.getLastChanged().toString());
    properties.put("svn:last-change-revision",String.valueOf(dirEntry.getLastChangedRevisionNumber()));
    return properties;
  }
}
