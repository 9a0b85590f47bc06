package com.ixsadex.fusion.connector.plugin.ext;

import java.lang.management.ManagementFactory;

public class Constants {
    /**
     * Identity representing the vm in which the connector is running in
     */
    public static String CONNECTOR_VM_ID = ManagementFactory.getRuntimeMXBean().getName();
}
