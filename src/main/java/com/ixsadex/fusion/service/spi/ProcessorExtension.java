/*
 * PF4J extension point that pairs a name with an EmitItemProcessor subclass.
 */
package com.ixsadex.fusion.service.spi;

import com.ixsadex.fusion.connector.plugin.ext.processor.EmitItemProcessor;

import org.pf4j.ExtensionPoint;

public interface ProcessorExtension extends ExtensionPoint {
    String getName();

    Class<? extends EmitItemProcessor>  getProcessorClass();
}
