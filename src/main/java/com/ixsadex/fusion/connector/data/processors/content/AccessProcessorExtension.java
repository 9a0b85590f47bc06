/*
 * Registers AccessControlProcessor as a pf4j extension, pairing the name "access-control" with
 * that processor class so the service can look it up.
 */
package com.ixsadex.fusion.connector.data.processors.content;

import com.ixsadex.fusion.connector.plugin.ext.processor.EmitItemProcessor;
import com.ixsadex.fusion.service.spi.ProcessorExtension;

import org.pf4j.Extension;

@Extension
public class AccessProcessorExtension implements ProcessorExtension {

  @Override
  public String getName() {
    return "access-control";
  }

  @Override
  public Class<? extends EmitItemProcessor> getProcessorClass() {
    return AccessControlProcessor.class;
  }
}
