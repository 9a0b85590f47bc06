package com.ixsadex.apollo.common.auth.kerberos;

import org.apache.hadoop.security.authentication.client.KerberosAuthenticator;

/**
 * SPNEGO authenticator used to obtain Kerberos cookies from Solr nodes. It uses the Kerberos
 * login of the JVM (JAAS) and falls back to pseudo authentication when a node does not ask for
 * SPNEGO.
 */
public class KrbAuthenticator extends KerberosAuthenticator {
}
