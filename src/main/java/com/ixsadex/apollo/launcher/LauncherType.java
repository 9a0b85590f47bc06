package com.ixsadex.apollo.launcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for Launchers, to indicate what LaunchConfig type these Launchers should pick up
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LauncherType {
    /**
     * The registry key for the launcher, e.g. "jetty". Runtime retention lets the registry read it
     * by reflection.
     */
    String value();
}
