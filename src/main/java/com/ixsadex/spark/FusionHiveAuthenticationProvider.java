/*
 * Turns Hive Thrift user/password logins into authenticated FusionPipelineClient sessions and
 * keeps one per user in a static map that every instance shares. Authenticate builds or replaces
 * the entry when nothing is cached or the password differs, and otherwise revalidates the cached
 * one. getFusionClientForUser lets other code fetch a user's client later, and it prefers the
 * system identity from SparkThriftserverComponent when that is set. Both paths revalidate through
 * validateCachedCredentials, which rebuilds a client once it is 3 minutes old or no Fusion server
 * answers.
 */
package com.ixsadex.spark;

import com.google.common.base.Optional;
import com.ixsadex.spark.fusion.FusionPipelineClient;

import java.util.concurrent.ConcurrentHashMap;

import javax.security.sasl.AuthenticationException;

import org.apache.hive.service.auth.PasswdAuthenticationProvider;
import org.slf4j.LoggerFactory;

/**
 * Resolves Hive JDBC/Thrift user/pass credentials to an authenticated FusionPipelineClient
 */
public class FusionHiveAuthenticationProvider implements PasswdAuthenticationProvider {

  static final org.slf4j.Logger log = LoggerFactory.getLogger(FusionHiveAuthenticationProvider.class);

  // keeps cached credentials for a user for up to 3 minutes
  private static final long CREDS_EXPIRY_MS = 3 * 60 * 1000;

  /**
   * One cached login holds the proxy base URL, the live client, the password needed to rebuild it,
   * and the time the client was made; instances are changed in place while their own lock is held.
   */
  private static final class FusionCredentials {
    String fusionApiBase;
    FusionPipelineClient fusionClient;
    String userPass;
    long createdAt;

    @Override
    public String toString() {
      // Leaves the password out of the text, so instances can be logged, as getFusionClientForUser
      // does at debug level.
      return "FusionCredentials{" +
              "proxy='" + fusionApiBase + '\'' +
              ", user=" + fusionClient.getFusionUser() +
              ", realm=" + fusionClient.getFusionRealm() +
              ", created=" + createdAt +
              '}';
    }
  }

  // stash authenticated credentials here to avoid re-authenticating every request
  private static final ConcurrentHashMap<String, FusionCredentials> fusionClientMap = new ConcurrentHashMap<>();

  /**
   * Locks the credentials object so that two callers for the same user never rebuild its client at
   * once, while callers for different users go ahead in parallel.
   */
  private static final void validateCachedCredentials(FusionCredentials creds) throws AuthenticationException {

    synchronized (creds) {

      long now = System.currentTimeMillis();
      // For example, with the client created at t=0, a call at t=180000 ms counts as expired and a
      // call at 179999 ms does not.
      boolean expired = ((now - creds.createdAt) >= CREDS_EXPIRY_MS);
      String availableServer = null;
      // Only a client that has not expired is probed; a failure here only leaves availableServer
      // null, which forces the rebuild below instead of failing the call.
      if (!expired) {
        try {
          availableServer = creds.fusionClient.getAvailableServer();
        } catch (Exception exc) {
          log.warn("No available Fusion API service due to: "+exc+"; resetting client session for "+creds.fusionClient.getFusionUser());
        }
      }

      if (expired || availableServer == null) {
        String userId = creds.fusionClient.getFusionUser();
        log.info("Cached credentials for "+userId+" are expired, re-establishing connection to Fusion at "+creds.fusionApiBase);
        String fusionRealm = creds.fusionClient.getFusionRealm();
        creds.fusionClient.shutdown();
        try {
          creds.fusionClient = new FusionPipelineClient(creds.fusionApiBase, userId, creds.userPass, fusionRealm);
          creds.createdAt = System.currentTimeMillis();
          // Probed so that a wrong password or an unreachable Fusion shows up now as an
          // AuthenticationException, not on the next request.
          creds.fusionClient.getAvailableServer(); // challenge the client to get an available ...
        } catch (Exception e) {
          throw new AuthenticationException("Authenticate "+userId+" to Fusion at "+creds.fusionApiBase+" failed due to: "+e, e);
        }
      }
    }
  }

  public static final Optional<FusionPipelineClient> getFusionClientForUser(String userId) throws AuthenticationException {

    Optional<FusionPipelineClient> maybeFusionClient;
    // The system identity, when present, wins over any per-user entry and is not validated.
    FusionPipelineClient systemClient = SparkThriftserverComponent.getSystemIdentity();
    if (systemClient != null) {
      log.debug("Found system Fusion client in Thread local");
      maybeFusionClient = Optional.of(systemClient);
    } else {
      FusionCredentials creds = fusionClientMap.get(userId);
      if (creds == null) {
        // cached credentials may be keyed by a name of the form user@REALM, so match on the prefix
        final String findUser = userId + "@";
        // With a parallelism threshold of 1 the search may run in parallel and returns the first
        // non-null result it finds, so if several keys start with user@, which one matches is not
        // fixed.
        creds = fusionClientMap.search(1, (k,v) -> k.startsWith(findUser) ? v : null);
      }

      if (creds != null) {
        log.debug("Found existing Fusion client {} for user {}", creds, userId);
        validateCachedCredentials(creds);
        maybeFusionClient = Optional.of(creds.fusionClient);
      } else {
        maybeFusionClient = Optional.absent();
      }
    }
    return maybeFusionClient;
  }

  public void Authenticate(String user, String password) throws AuthenticationException {
      if (log.isTraceEnabled()) {
        log.trace("Authenticate: user=["+user+"]");
      }

      FusionCredentials creds = fusionClientMap.get(user);
      // A new client is built when nothing is cached, when the cached client has another user
      // name, or when the password changed; a matching login is only revalidated.
      if (creds == null || !user.equals(creds.fusionClient.getFusionUser()) || !password.equals(creds.userPass)) {
        if (creds != null) {
          creds.fusionClient.shutdown();
          log.info("Shutdown previously cached Fusion client after credentials changed for "+user);
        }

        String fusionApiBase = SparkThriftserverComponent.getFusionProxyHosts();
        String fusionRealm = System.getProperty("fusion.realm", "native");
        log.info("Authenticating user "+user+" using Fusion proxy at "+fusionApiBase+" and realm: "+fusionRealm);
        try {
          FusionPipelineClient fusionClient = new FusionPipelineClient(fusionApiBase, user, password, fusionRealm);
          creds = new FusionCredentials();
          creds.fusionClient = fusionClient;
          creds.fusionApiBase = fusionApiBase;
          creds.userPass = password;
          creds.createdAt = System.currentTimeMillis();
          // Success here only means the client constructor did not throw, because no server probe
          // is made on this path.
          fusionClientMap.put(user, creds);
        } catch (Exception e) {
          // Removed so that later lookups do not return the entry whose client was just shut down.
          fusionClientMap.remove(user);
          throw new AuthenticationException("Authenticate "+user+" to Fusion at "+fusionApiBase+" failed due to: "+e, e);
        }
      } else {
        validateCachedCredentials(creds);
      }
  }

}
