/*
 * Pairs a Subject with an Authorizer and an optional token. Each access question is turned into an
 * HttpAccessRequest and passed to the Authorizer together with the subject. The same identity can
 * be written out as "fusion-" headers for forwarding. Equality and hashing look only at the
 * subject.
 */
package com.ixsadex.apollo.security;

import static com.ixsadex.apollo.security.AuthorizationConstants.FUSION_AUTH_TOKEN;
import static com.ixsadex.apollo.security.AuthorizationConstants.FUSION_AUTH_VERSION;
import static com.ixsadex.apollo.security.AuthorizationConstants.FUSION_AUTH_VERSION_0;
import static com.ixsadex.apollo.security.AuthorizationConstants.FUSION_USER_ID;
import static com.ixsadex.apollo.security.AuthorizationConstants.FUSION_USER_NAME;
import static com.ixsadex.apollo.security.AuthorizationConstants.FUSION_USER_PERMISSIONS;
import static com.ixsadex.apollo.security.AuthorizationConstants.FUSION_USER_REALM_NAME;
import static com.ixsadex.apollo.security.AuthorizationConstants.FUSION_USER_REALM_TYPE;
import static com.ixsadex.apollo.security.AuthorizationConstants.FUSION_USER_ROLE_NAMES;

import com.ixsadex.apollo.client.GenericProxyResource;
import com.ixsadex.apollo.names.FusionResource;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.function.BiConsumer;

import javax.ws.rs.Path;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;

public class AuthorizationContext {
  /**
   * The allow-all fallback that AuthorizationContextThreadLocal.getOrDefault returns on threads
   * with no context set.
   */
  public static final AuthorizationContext DEFAULT = new AuthorizationContext(Authorizer.ALLOW_ALL, Subject.DEFAULT);

  private final Authorizer securityManager;
  private final Subject subject;
  private final String token;


  public AuthorizationContext(Authorizer securityManager, Subject subject) {
    this.securityManager = securityManager;
    this.subject = subject;
    this.token = null;
  }

  public AuthorizationContext(Authorizer securityManager, Subject subject, String token) {
    this.securityManager = securityManager;
    this.subject = subject;
    this.token = token;
  }



  /**
   * A resource with no URI is always allowed; one with a URI is checked as a GET on it.
   */
  public boolean isAuthorized(FusionResource resource) {
    if (resource.getURI().isPresent()) {
      return isAuthorized(new HttpAccessRequest(HttpMethod.GET, resource.getURI().get()));
    }
    return true;
  }

  public boolean isAuthorized(HttpMethod method, String path) throws URISyntaxException {
    return securityManager.isAuthorized(subject, new HttpAccessRequest(method, path));
  }

  public boolean isAuthorized(HttpAccessRequest request) {
    return securityManager.isAuthorized(subject, request);
  }

  public boolean isAuthorized(Class<?> clazz, String methodName, Object... params) {
    Method[] methods = clazz.getMethods();
    Method theMethod = null;
    for (Method method : methods) {
      if (method.getName().equals(methodName)) {
        theMethod = method;
        break;
      }
    }

    if (theMethod == null) {
      throw new RuntimeException("Method not found with name " + methodName);
    }

    Annotation[] annotations = theMethod.getAnnotations();


    /*
      Get the HTTP Method annotation from the method.
     */
    javax.ws.rs.HttpMethod jaxRsHttpMethod = null;
    // Matches annotations such as @GET, which carry the @HttpMethod meta-annotation; the verb
    // comes from that meta-annotation's value.
    for (Annotation annotation : annotations) {
      if (annotation.annotationType().isAnnotationPresent(javax.ws.rs.HttpMethod.class)) {
        jaxRsHttpMethod = annotation.annotationType().getAnnotation(javax.ws.rs.HttpMethod.class);
        break;
      }
    }
    if (jaxRsHttpMethod == null) {
      throw new RuntimeException("Method must be a JAX-RS annotated method");
    }

    // Build the path
    UriBuilder builder = UriBuilder.fromResource(clazz);
    // UriBuilder.path(Method) throws for a method with no @Path, so the class path alone is used
    // then.
    if (theMethod.getAnnotation(Path.class) != null) {

      builder.path(theMethod);
    }


    URI requestedUri;
    // slashes in GenericProxyResource path values are not encoded
    if (clazz.equals(GenericProxyResource.class)) {
      // With false, a value "a/b" stays as two segments "a/b"; with true, the slash is encoded as
      // "a%2Fb".
      requestedUri = builder.build(params, false);
    } else {
      requestedUri = builder.build(params, true);
    }
    return securityManager.isAuthorized(subject, new HttpAccessRequest(HttpMethod.valueOf(jaxRsHttpMethod.value()), requestedUri));
  }

  public Subject getSubject() {
    return subject;
  }


  /**
   * Holds the same headers as toHeaders, typed for APIs that want String values.
   */
  public MultivaluedMap<String, String> toStringHeaders() {
    final MultivaluedMap<String, String> headers = new MultivaluedHashMap<>();
    writeHeaders(headers::add);
    return headers;
  }

  public MultivaluedMap<String, Object> toHeaders() {
    final MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
    writeHeaders(headers::add);
    return headers;
  }

  /**
   * Each role is added as a separate value of one header, and the token only when non-empty. All
   * permissions are serialized into a single header value.
   */
  private void writeHeaders(BiConsumer<String, String> consumer) {
    consumer.accept(FUSION_AUTH_VERSION, FUSION_AUTH_VERSION_0);
    consumer.accept(FUSION_USER_ID, this.getSubject().getUserId());
    consumer.accept(FUSION_USER_NAME, this.getSubject().getPrincipal());
    this.getSubject().getRoles().forEach(role -> consumer.accept(FUSION_USER_ROLE_NAMES, role));
    consumer.accept(FUSION_USER_REALM_NAME, this.getSubject().getRealm().getName());
    consumer.accept(FUSION_USER_REALM_TYPE, this.getSubject().getRealm().getType());
    if (hasToken()) {
      consumer.accept(FUSION_AUTH_TOKEN, this.getToken());
    }
    consumer.accept(FUSION_USER_PERMISSIONS, GlobPermissionSerializer.writeToString(this.getSubject().getPermissions()));
  }

  public String getToken() {
    return token;
  }

  /**
   * A null or empty token both count as no token.
   */
  public boolean hasToken() {
    return token != null && !token.isEmpty();
  }

  /**
   * The authorizer and token are ignored, so contexts differing only in token are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof AuthorizationContext)) {
      return false;
    }

    final AuthorizationContext that = (AuthorizationContext) o;

    return this.getSubject() != null ? this.getSubject().equals(that.getSubject()) : that.getSubject() == null;
  }

  @Override
  public int hashCode() {
    return this.getSubject() != null ? this.getSubject().hashCode() : 0;
  }
}
