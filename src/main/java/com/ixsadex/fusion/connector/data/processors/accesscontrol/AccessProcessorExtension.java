/*
 * Exposes the access-control processor to the plugin framework as an extension named
 * "access-control", by returning the processor's class.
 */
package com.ixsadex.fusion.connector.data.processors.accesscontrol;

import com.ixsadex.fusion.connector.plugin.ext.processor.EmitItemProcessor;
import com.ixsadex.fusion.service.spi.ProcessorExtension;

import org.pf4j.Extension;

@Extension
public class AccessProcessorExtension implements ProcessorExtension {
    public String getName() {
        return "access-control";
    }

    @Override
    public Class<? extends EmitItemProcessor> getProcessorClass() {
        return AccessControlProcessor.class;
    }
}
