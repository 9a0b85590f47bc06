package com.ixsadex.connectors.anda.cmis.impl.alfresco;

import java.util.LinkedHashMap;

/**
 * A person as returned by Alfresco's people service, read as plain JSON: "userName", "groups"
 * (a list of {"itemName": ..., "displayName": ...}) and the other profile fields.
 */
public class AlfrescoUser extends LinkedHashMap<String, Object> {
  private static final long serialVersionUID = 1L;
}
