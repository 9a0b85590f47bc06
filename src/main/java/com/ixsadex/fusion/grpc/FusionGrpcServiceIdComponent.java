/*
 * Guice singleton service-id component whose directory comes from the var.dir property, read on
 * each call and defaulting to the relative path build.
 */
package com.ixsadex.fusion.grpc;

import com.google.inject.Singleton;
import com.ixsadex.apollo.component.ServiceIdComponent;

import java.io.File;
import java.io.IOException;

@Singleton
public class FusionGrpcServiceIdComponent extends ServiceIdComponent {

  public FusionGrpcServiceIdComponent() throws IOException {
    super(null);
  }

  @Override
  protected File getDirectory() {
    String varDir = System.getProperty("var.dir", "build");
    File dir = new File(varDir);
    return dir;
  }
}
