/*
 * Holds a user id and the realm the user signed in with, for building a security filter; neither
 * value is checked for null.
 */
package com.ixsadex.fusion.connector.plugin.api.security;

/**
 * The user a security filter is built for.
 */
public class Subject {

  private final String userId;
  private final SubjectRealm realm;

  private Subject(String userId, SubjectRealm realm) {
    this.userId = userId;
    this.realm = realm;
  }

  /**
   * The only way to get a Subject, since the constructor is private.
   */
  public static Subject createSubjectFromRealm(String userId, SubjectRealm realm) {
    return new Subject(userId, realm);
  }

  public String getUserId() {
    return userId;
  }

  public SubjectRealm getRealm() {
    return realm;
  }

  @Override
  public String toString() {
    return "Subject{userId='" + userId + "', realm=" + realm + "}";
  }
}
