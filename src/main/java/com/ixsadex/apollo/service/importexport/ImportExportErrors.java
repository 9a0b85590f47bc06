/*
 * Declares the error types for object import and export, each registered under the component code
 * "OIE" with its own numeric code and message. They are created when the class initializes; the
 * temp file manager uses InvalidImportToken and CantCreateTmpFile.
 */
package com.ixsadex.apollo.service.importexport;

import com.ixsadex.apollo.common.error.ErrorType;

public class ImportExportErrors {

  public static final String COMPONENT = "OIE";

  public static final ErrorType Unknown = register(0, "An unknown ObjectImportExport error occurred");
  public static final ErrorType InvalidParametersForExport = register(1, "Invalid parameters for export");
  public static final ErrorType MalformedImportFile = register(2, "Import file can't be parsed");
  public static final ErrorType MalformedPasswordsMap = register(3, "Passwords map can't be parsed");
  public static final ErrorType OverwritePolicyNotSet = register(4, "Overwrite policy was not provided");
  public static final ErrorType InvalidImportToken = register(5, "Invalid import token");
  public static final ErrorType CantCreateTmpFile = register(6, "Can't create temporary file");
  public static final ErrorType CantSaveToTmpFile = register(7, "Can't save to temporary file");

  /**
   * Passes COMPONENT with every code, so all constants here share the one component prefix.
   */
  private static ErrorType register(int code, String msg) {
    return ErrorType.register(COMPONENT, code, msg);
  }
}
