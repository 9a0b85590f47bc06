package com.ixsadex.apollo.security;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

/**
 * The user a request acts for: id, granted permissions, role names and realm.
 */
public class Subject {
  public static final String NATIVE_REALM = "native";

  /**
   * Used when a request carries no user at all (security off). It may do everything, also in a
   * service it calls: its permissions travel in the headers of those calls.
   */
  public static final Subject DEFAULT = new Subject("anonymous",
      Collections.singletonList(new GlobPermission(EnumSet.allOf(HttpMethod.class), "**")), Collections.emptyList(),
      new SubjectRealm(NATIVE_REALM, NATIVE_REALM, "anonymous", null));

  private final String userId;
  private final List<GlobPermission> permissions;
  private final List<String> roles;
  private final SubjectRealm realm;

  public Subject(String userId, List<GlobPermission> permissions) {
    this(userId, permissions, Collections.emptyList(), new SubjectRealm(NATIVE_REALM, NATIVE_REALM, userId, null));
  }

  @JsonCreator
  public Subject(@JsonProperty("userId") String userId, @JsonProperty("permissions") List<GlobPermission> permissions,
                 @JsonProperty("roles") List<String> roles, @JsonProperty("realm") SubjectRealm realm) {
    this.userId = userId;
    this.permissions = permissions == null ? Collections.emptyList() : Collections.unmodifiableList(permissions);
    this.roles = roles == null ? Collections.emptyList() : Collections.unmodifiableList(roles);
    this.realm = realm;
  }

  /** A subject known only by its user name, with no permissions. */
  public static Subject createSimpleSubject(String username) {
    return new Subject(username, Collections.emptyList());
  }

  @JsonProperty
  public String getUserId() {
    return userId;
  }

  @JsonProperty
  public List<GlobPermission> getPermissions() {
    return permissions;
  }

  @JsonProperty
  public List<String> getRoles() {
    return roles;
  }

  @JsonProperty
  public SubjectRealm getRealm() {
    return realm;
  }

  /** The name the realm knows the user as, or the user id when there is no realm. */
  @JsonIgnore
  public String getPrincipal() {
    return realm != null && realm.getPrincipal() != null ? realm.getPrincipal() : userId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Subject)) return false;
    Subject that = (Subject) o;
    return Objects.equals(userId, that.userId) && Objects.equals(permissions, that.permissions)
        && Objects.equals(roles, that.roles) && Objects.equals(realm, that.realm);
  }

  @Override
  public int hashCode() {
    return Objects.hash(userId, permissions, roles, realm);
  }

  @Override
  public String toString() {
    return "Subject{userId='" + userId + "', roles=" + roles + ", realm=" + realm + ", permissions=" + permissions.size() + "}";
  }
}
