package com.ixsadex.connectors.registry;

import com.ixsadex.connectors.Connector;

import java.util.HashMap;

/**
 * Map from connector name to connector implementation.
 */
public class ConnectorsRegistryMap extends HashMap<String,Connector> {

}
