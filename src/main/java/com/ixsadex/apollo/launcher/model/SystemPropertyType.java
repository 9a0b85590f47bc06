/*
 * Field annotation that carries a system property key. Runtime retention lets reflection read the
 * key, as on the plugin port range fields of ConnectorsRpcLaunchConfig.
 */
package com.ixsadex.apollo.launcher.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface SystemPropertyType {

  /**
   * System property key.
   */
  String value();
}
