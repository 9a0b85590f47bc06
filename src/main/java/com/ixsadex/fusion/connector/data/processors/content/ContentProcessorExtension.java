/*
 * Registers ContentProcessor as a plugin extension named "content-processor", handing its class to
 * the host through the ProcessorExtension interface.
 */
package com.ixsadex.fusion.connector.data.processors.content;

import com.ixsadex.fusion.connector.plugin.ext.processor.EmitItemProcessor;
import com.ixsadex.fusion.service.spi.ProcessorExtension;

import org.pf4j.Extension;

@Extension
public class ContentProcessorExtension implements ProcessorExtension {

  public String getName() {
    return "content-processor";
  }

  @Override
  public Class<? extends EmitItemProcessor> getProcessorClass() {
    return ContentProcessor.class;
  }
}
