/*
 * Declares no members, so implementing it adds only a shared type for processor configurations.
 */
package com.ixsadex.fusion.connector.plugin.api.config.processor;

public interface ProcessorConfigs {
}
