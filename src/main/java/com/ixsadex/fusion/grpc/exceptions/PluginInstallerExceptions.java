/*
 * Static factories build SystemExceptions tagged with a PluginInstallerCode that names the
 * installer step that failed (upload, copy, start, stop, no-op or unknown). Most steps have two
 * overloads, one with a message alone and one that also wraps a cause.
 */
package com.ixsadex.fusion.grpc.exceptions;

import com.ixsadex.fusion.plugin.exceptions.SystemException;

public class PluginInstallerExceptions {

  /**
   * getCode returns 0 for every constant, so callers must compare the enum constant, not the
   * numeric code, to tell errors apart.
   */
  public enum PluginInstallerCode implements SystemException.ErrorCode {
    UPLOAD,
    START,
    STOP,
    COPY,
    NOOP,
    UNKNOWN;

    @Override
    public int getCode() {
      return 0;
    }
  }

  public static SystemException uploadError(String message) {
    return new SystemException(PluginInstallerCode.UPLOAD, message);
  }

  public static SystemException uploadError(String message, Exception e) {
    return new SystemException(PluginInstallerCode.UPLOAD, message, e);
  }

  public static SystemException copyError(String message, Exception e) {
    return new SystemException(PluginInstallerCode.COPY, message, e);
  }

  public static SystemException pluginStartError(String message) {
    return new SystemException(PluginInstallerCode.START, message);
  }

  public static SystemException pluginStartError(String message, Exception e) {
    return new SystemException(PluginInstallerCode.START, message, e);
  }

  public static SystemException pluginNoopError(String message) {
    return new SystemException(PluginInstallerCode.NOOP, message);
  }

  public static SystemException pluginNoopError(String message, Exception e) {
    return new SystemException(PluginInstallerCode.NOOP, message, e);
  }

  public static SystemException pluginStopError(String message) {
    return new SystemException(PluginInstallerCode.STOP, message);
  }

  public static SystemException pluginStopError(String message, Exception e) {
    return new SystemException(PluginInstallerCode.STOP, message, e);
  }

  public static SystemException pluginUnknownError(String message) {
    return new SystemException(PluginInstallerCode.UNKNOWN, message);
  }

  /**
   * This overload takes a Throwable rather than an Exception, so it can also wrap Errors as a
   * cause.
   */
  public static SystemException pluginUnknownError(String message, Throwable t) {
    return new SystemException(PluginInstallerCode.UNKNOWN, message, t);
  }
}
