/*
 * Holds, for one plugin, its zip file, its manifest and a supplier of an InputStream, all set once
 * in the constructor and read directly as package fields.
 */
package com.ixsadex.fusion.grpc.blob;

import com.ixsadex.connectors.models.PluginManifest;

import java.io.File;
import java.io.InputStream;
import java.util.function.Supplier;

class PluginContext {
  File zipFile;
  PluginManifest pluginManifest;
  Supplier<InputStream> iss;
  
  PluginContext(File zipFile, PluginManifest pluginManifest, Supplier<InputStream> iss) {
    this.zipFile = zipFile;
    this.pluginManifest = pluginManifest;
    this.iss = iss;
  }
}
