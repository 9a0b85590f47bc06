/*
 * Node identity kept by the consistent-ID base class in the base var directory under the "nodeId"
 * key; config is assigned before init() because getDirectory reads it.
 */
package com.ixsadex.apollo.agent;

import com.ixsadex.apollo.component.AbstractConsistentIdComponent;
import com.ixsadex.apollo.launcher.model.LaunchConfig;

import java.io.File;
import java.io.IOException;

/**
 * Consistent ID for this node.
 */
public class NodeId extends AbstractConsistentIdComponent {
  final LaunchConfig config;

  public static final String NODE_ID_KEY = "nodeId";

  public NodeId(LaunchConfig config) throws IOException {
    this.config = config;

    init();

    log.debug("System node ID is " + id);
  }

  @Override
  protected File getDirectory() {
    File file = new File(config.getFusionDirectories().getBaseVarDir());
    // Creates the directory if it is missing; the boolean result is ignored, so an existing
    // directory is fine.
    file.mkdirs();
    return file;
  }

  @Override
  protected String getKey() {
    return NODE_ID_KEY;
  }
}
