package com.ixsadex.apollo.common.models.auth;

/** How Fusion authenticates to a Solr cluster. */
public enum AuthType {
  NONE, BASIC, KERBEROS
}
