/*
 * Joins the entries from create with the platform path separator; toString shows that string.
 */
package com.ixsadex.apollo.exec;

import com.google.common.base.Joiner;
import java.io.File;
import java.io.IOException;

public abstract class AbstractClassPath implements ClassPath {

  @Override
  public String asString() throws IOException {
    return Joiner.on(File.pathSeparator).join(create());
  }

  @Override
  public String toString() {
    try {
      return asString();
    } catch (IOException e) {
      // toString cannot throw, so a failure shows the class name and the error message instead.
      return getClass().getSimpleName() + "(" + e.getMessage() + ")";
    }
  }
}
