/*
 * Shared Google API plumbing for the connector: one HTTP transport and JSON factory, credential
 * construction, and jittered exponential-backoff sleeps. getGoogleCredentials picks a
 * service-account credential with fixed scopes when an account ID and key file are given, and
 * otherwise an OAuth client credential driven by a refresh token. The two doExponentialBackoff
 * methods are meant to be called inside a caller's retry loop with a rising exponent. They sleep
 * before the next attempt, and the response-exception variant rethrows errors that are not worth
 * retrying.
 */
package com.ixsadex.connectors.anda;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.SecurityUtils;

import crawler.common.filesystem.FSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleDriveUtil {
  /**
   * These scopes are applied only on the service-account path; the client-ID path builds its
   * credential without them.
   */
  private static final List<String> GOOGLE_SCOPE_LIST =
      Arrays.asList("https://www.googleapis.com/auth/drive.readonly", "https://www.googleapis.com/auth/admin.directory.group.readonly", "https://www.googleapis.com/auth/admin.directory.user.alias.readonly", "https://www.googleapis.com/auth/admin.directory.group", "https://www.googleapis.com/auth/admin.directory.user", "https://www.googleapis.com/auth/drive");
  public static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
  public static final JsonFactory JSON_FACTORY = new JacksonFactory();
  /**
   * The log lines report this value minus the current exponent as the backoffs remaining, e.g.
   * exponent 2 reports 3.
   */
  public static final int EXPO_BACKOFF_COUNT = 5;

  private final static Random RANDOM = new Random();
  private static final Logger LOG = LoggerFactory.getLogger(GoogleDriveUtil.class);

  /**
   * Sleeps only for HTTP 500 or a 403 whose first error reason is rateLimitExceeded or
   * userRateLimitExceeded. Any other response exception is rethrown so the caller stops retrying.
   */
  public static void doExponentialBackoff(int backoffExponent, String googleItemId, GoogleJsonResponseException e) throws GoogleJsonResponseException {
      if (e.getStatusCode() == 500 || (e.getStatusCode() == 403 && (e.getDetails().getErrors().get(0).getReason().equals("rateLimitExceeded")
                                                                        || e.getDetails().getErrors().get(0).getReason().equals("userRateLimitExceeded")))) {
        // The delay is 2^exponent seconds plus 0 to 1000 ms of random jitter; exponent 3 gives
        // 8000 to 9000 ms.
        int expoBackoff = (((1 << backoffExponent) * 1000) + RANDOM.nextInt(1001));
        LOG.info(String.format("Google API returned status code %d for file ID %s. Doing exponential backoff of %d ms. Backoffs remaining: %d", e.getStatusCode(), googleItemId, expoBackoff, (EXPO_BACKOFF_COUNT - backoffExponent)));
        // An interrupt ends the sleep early and the interrupt flag is restored for the caller, and
        // the method then returns normally.
        try { Thread.sleep(expoBackoff); } catch(InterruptedException woken) { Thread.currentThread().interrupt(); }
      } else {
        throw e;
      }
  }

  /**
   * Variant for errors without an HTTP status, such as socket failures. It always sleeps with the
   * same delay formula and never rethrows.
   */
  public static void doExponentialBackoff(int backoffExponent, String googleItemId, Exception e){
      int expoBackoff = (((1 << backoffExponent) * 1000) + RANDOM.nextInt(1001));
      LOG.info(String.format("Google API socket exception \"%s\" for item %s. Doing exponential backoff of %d ms. Backoffs remaining: %d", e.getMessage(), googleItemId, expoBackoff, (EXPO_BACKOFF_COUNT - backoffExponent)));
      try { Thread.sleep(expoBackoff); } catch(InterruptedException woken) { Thread.currentThread().interrupt(); }
  }

  public static GoogleCredential getGoogleCredentials(String serviceAccountId, String serviceAccountEmail,
                                                      String serviceAccountPrivateKeyFile, String serviceAccountPrivateKeyFilePassword,
                                                      String clientID, String clientSecret,
                                                      String refreshToken) throws FSException {
    GoogleCredential credential;
    // The service-account path needs both an account ID and a key file. If either is null, the
    // client-ID path is used, even when the other is set.
    if (serviceAccountId != null && serviceAccountPrivateKeyFile != null) {
      try {
        // The private key is read from a PKCS12 keystore under the alias privatekey, with the same
        // password used for the store and the key.
        GoogleCredential.Builder builder = new GoogleCredential.Builder()
            .setTransport(HTTP_TRANSPORT)
            .setJsonFactory(JSON_FACTORY)
            .setServiceAccountId(serviceAccountId)
            .setServiceAccountPrivateKey(SecurityUtils.loadPrivateKeyFromKeyStore(
                SecurityUtils.getPkcs12KeyStore(), new FileInputStream(new File(serviceAccountPrivateKeyFile)),
                serviceAccountPrivateKeyFilePassword, "privatekey", serviceAccountPrivateKeyFilePassword))
            .setServiceAccountScopes(GOOGLE_SCOPE_LIST);
        // When an email is given, the service account acts on behalf of that user.
        if(serviceAccountEmail != null){
          builder = builder.setServiceAccountUser(serviceAccountEmail);
        }
        credential = builder.build();
      } catch(IOException | GeneralSecurityException e) {
        // Key file read errors and keystore errors are both wrapped in FSException for the caller.
        throw new FSException("Could not build client secrets", e);
      }
    } else {
      // This credential carries no scopes of its own; its access comes from the refresh token,
      // which is set after the build.
      credential = new GoogleCredential.Builder().setTransport(HTTP_TRANSPORT)
          .setJsonFactory(JSON_FACTORY)
          .setClientSecrets(clientID, clientSecret).build();
      credential.setRefreshToken(refreshToken);
    }
    return credential;
  }

  
}
