package com.ixsadex.apollo.orchestrator.constraints;

/**
 * Reads options that a constraint carries as query params.
 */
public class ConstraintQueryParamHelper {

  private ConstraintQueryParamHelper() {
  }

  /**
   * The boolean value of "namespace.name" (or plain "name") among the constraint's query params;
   * the first match wins, and defaultValue applies when neither is there.
   */
  public static boolean getQueryParamBooleanValue(Constraint constraint, String namespace, String name, boolean defaultValue) {
    String qualified = namespace == null || namespace.isEmpty() ? name : namespace + "." + name;
    String plain = null;
    for (Constraint.QueryParam param : constraint.getQueryParams()) {
      if (qualified.equals(param.getParam())) {
        return Boolean.parseBoolean(param.getValue());
      }
      if (plain == null && name.equals(param.getParam())) {
        plain = param.getValue();
      }
    }
    return plain != null ? Boolean.parseBoolean(plain) : defaultValue;
  }
}
