/*
 * An IOException that also carries an ErrorType category, so it passes through IOException
 * signatures while callers can still read the category with getArchivingError.
 */
package com.ixsadex.apollo.archiving;

import com.ixsadex.apollo.common.error.ErrorType;

import java.io.IOException;

public class ArchivingException extends IOException {
  private final ErrorType archivingError;

  public ArchivingException(ErrorType archivingError, String msg, Throwable cause) {
    super(msg, cause);
    this.archivingError = archivingError;
  }

  public ArchivingException(ErrorType archivingError, String msg) {
    this(archivingError, msg, null);
  }

  public ErrorType getArchivingError() {
    return archivingError;
  }
}
