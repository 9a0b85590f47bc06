package com.ixsadex.apollo.common.auth.kerberos;

import java.io.IOException;

import org.apache.hadoop.security.authentication.client.AuthenticationException;

/**
 * Supplies the SPNEGO authentication cookie ("hadoop.auth=...") to send to a Kerberos-secured
 * Solr node, cached per node.
 */
public interface KerberosCookieGenerator {
  /** The cached cookie for the node serving url, negotiating a new one when there is none. */
  String createOrGetKerberosCookie(String url) throws IOException, AuthenticationException;

  /** Negotiates a new cookie for the node serving url, e.g. after the old one expired. */
  String refreshKerberosCookie(String url) throws IOException, AuthenticationException;
}
