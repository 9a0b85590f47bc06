package com.ixsadex;

import java.io.File;
import java.util.Locale;

/**
 * Platform and directory constants of the classic connectors. The directories sit under the
 * apollo.connectors.data and apollo.connectors.app system properties, read once at class load.
 */
public final class Constants {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    public static final boolean IS_WINDOWS = OS_NAME.startsWith("windows");

    public static final boolean IS_UNIX = !IS_WINDOWS
        && (OS_NAME.contains("nux") || OS_NAME.contains("nix") || OS_NAME.contains("aix")
            || OS_NAME.contains("sunos") || OS_NAME.contains("mac"));

    public static final String CONNECTORS_APP_DIR = System.getProperty("apollo.connectors.app");

    public static final String CONNECTORS_DATA_DIR = System.getProperty("apollo.connectors.data");

    public static final String CONNECTORS_RESOURCES_DIR = CONNECTORS_DATA_DIR + File.separator + "connector-resources";

    public static final String CONNECTORS_CRAWLDB_DIR = CONNECTORS_DATA_DIR + File.separator + "crawldb";

    /**
     * Files that plugins ship for their own use, such as native libraries and scripts.
     */
    public static final String CONNECTORS_PLUGINS_RESOURCES_DIR = System.getProperty("apollo.connectors.plugins.resources",
        CONNECTORS_APP_DIR + File.separator + "plugins-resources");

    private Constants() {
    }
}
