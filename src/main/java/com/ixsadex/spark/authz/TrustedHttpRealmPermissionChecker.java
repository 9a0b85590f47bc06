package com.ixsadex.spark.authz;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.ixsadex.spark.fusion.FusionPipelineClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A permission checker that creates and caches one Fusion client per user, using the
 * trusted-http realm 'fusion-sql'.
 */
public class TrustedHttpRealmPermissionChecker extends DefaultPermissionChecker {

  private static final Logger log = LoggerFactory.getLogger(TrustedHttpRealmPermissionChecker.class);

  private final Map<String, FusionPipelineClient> fusionClientMap = new ConcurrentHashMap<>();

  @Override
  protected synchronized Optional<FusionPipelineClient> getFusionClientForUser(String userId) {
    // ConcurrentHashMap rejects null keys, so a null userId throws here.
    FusionPipelineClient fpc = fusionClientMap.get(userId);
    if (fpc == null) {
      try {
        // get a client for this user using the trusted-http realm
        fpc = new FusionPipelineClient(fusionApiBase,userId,null,"fusion-sql","FUSION_SQL_USER",null);
        // A client is cached only after it is built without error, so a failed attempt is tried
        // again on the next call.
        fusionClientMap.put(userId, fpc);
        log.debug("Created new FusionPipelineClient for user {} using trusted-http realm 'fusion-sql' for API service(s)", userId, fusionApiBase);
      } catch (Exception exc) {
        // promote to a runtime exception
        Throwables.propagate(exc);
      }
    }

    return Optional.fromNullable(fpc);
  }
}
