/*
 * Builds SystemException instances tagged with plugin-manager error codes: each static factory
 * pairs one value of the nested enum with the caller's message and, where its signature has one,
 * the causing exception.
 */
package com.ixsadex.fusion.plugin.exceptions;

public class PluginManagerExceptions {

  /**
   * Codes sit in the 1001–1007 range for known failures, with 1099 kept for UNKNOWN; getCode
   * exposes the number through SystemException.ErrorCode.
   */
  public enum PluginManagerCode implements SystemException.ErrorCode {
    CLASS_NOT_FOUND(1001),
    INVALID_CLASS(1002),
    INJECT_PROVISION(1003),
    ILLEGAL_ARGUMENT(1004),
    INJECT_CONFIGURATION(1005),
    VERSION_ERROR(1006),
    NOT_FOUND(1007),
    UNKNOWN(1099);

    private int code;
    PluginManagerCode(int code) {
      this.code = code;
    }

    @Override
    public int getCode() {
      return code;
    }
  }

  public static SystemException classNotFound(String message, Throwable t) {
    return new SystemException(PluginManagerCode.CLASS_NOT_FOUND, message, t);
  }

  public static SystemException invalidClass(String message) {
    return new SystemException(PluginManagerCode.INVALID_CLASS, message);
  }

  public static SystemException illegalArgument(String message, Exception e) {
    return new SystemException(PluginManagerCode.ILLEGAL_ARGUMENT, message, e);
  }

  public static SystemException provisionException(String message, Exception e) {
    return new SystemException(PluginManagerCode.INJECT_PROVISION, message, e);
  }

  public static SystemException configurationException(String message, Exception e) {
    return new SystemException(PluginManagerCode.INJECT_CONFIGURATION, message, e);
  }

  /**
   * The two pluginUnknownError overloads and the two versionError overloads differ only in whether
   * a cause is attached.
   */
  public static SystemException pluginUnknownError(String message) {
    return new SystemException(PluginManagerCode.UNKNOWN, message);
  }

  public static SystemException pluginUnknownError(String message, Exception e) {
    return new SystemException(PluginManagerCode.UNKNOWN, message, e);
  }

  public static SystemException versionError(String message) {
    return new SystemException(PluginManagerCode.VERSION_ERROR, message);
  }

  public static SystemException versionError(String message, Exception e) {
    return new SystemException(PluginManagerCode.VERSION_ERROR, message, e);
  }

  public static SystemException notFoundError(String message) {
    return new SystemException(PluginManagerCode.NOT_FOUND, message);
  }
}
