/*
 * Exposes a plugin descriptor's id as name, its version, type and connectors SDK version, plus
 * optional build metadata. validate() rejects the plugin when PluginVersion.validateMajorVersion
 * finds its SDK version unsupported by the one ConnectorsSDK reports. withBuildInfo returns a new
 * manifest sharing the same descriptor, leaving this one unchanged.
 */
package com.ixsadex.connectors.models;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.ixsadex.fusion.connector.version.ConnectorsSDK;
import com.ixsadex.fusion.plugin.exceptions.PluginManagerExceptions;
import com.ixsadex.fusion.plugin.helper.PluginVersion;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

import org.pf4j.FusionPluginDescriptorFinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginManifest implements PluginConfiguration {

	private static Logger logger = LoggerFactory.getLogger(PluginManifest.class);
	private final FusionPluginDescriptorFinder.FusionPluginDescriptor pluginDescriptor;
	private final Map<String, String> buildInfo;

	public PluginManifest(FusionPluginDescriptorFinder.FusionPluginDescriptor pluginDescriptor) {
		this(pluginDescriptor, null);
	}

	private PluginManifest(FusionPluginDescriptorFinder.FusionPluginDescriptor pluginDescriptor,
	                       final Map<String, String> buildInfo) {
		this.pluginDescriptor = pluginDescriptor;
		// A non-null map is copied into a Guava ImmutableMap, so later changes to the caller's map
		// do not show and null keys or values throw; null stays null.
		this.buildInfo = Optional.ofNullable(buildInfo)
		                         .map(ImmutableMap::copyOf)
		                         .orElse(null);
	}

	public PluginManifest withBuildInfo(final Map<String, String> buildInfo) {
		return new PluginManifest(this.pluginDescriptor, buildInfo);
	}

	public String getName() { return pluginDescriptor.getPluginId(); }

	public String getVersion() { return pluginDescriptor.getVersion(); }

	public String getType() { return pluginDescriptor.getPluginType(); }

	public String getConnectorsSDKVersion() { return pluginDescriptor.getSDKVersion(); }

	/**
	 * A null map reads as empty, though toString prints the raw field as buildInfo=null.
	 */
	public Map<String, String> getBuildInfo() {
		return Optional.ofNullable(buildInfo)
		               .orElse(Collections.emptyMap());
	}

	/**
	 * This method is used to get the fusion's connectors sdk version.
	 *
	 * @return fusion's current connectors sdk version.
	 */
	@VisibleForTesting
	String getFusionConnectorsSDKVersion() { return ConnectorsSDK.getVersion(); }

	/**
	 * Reads the host SDK version through the package-private getter above, which a subclass in
	 * this package can override. Returns this for chaining, or throws the exception built by
	 * PluginManagerExceptions.versionError.
	 */
	@Override
	public PluginConfiguration validate() {
		logger.debug("Validating plugin '{}-{}', Fusion's connectors SDK '{}'", getName(), getConnectorsSDKVersion(), getFusionConnectorsSDKVersion());
		// avoid loading plugin if it is not supported by current Fusion release
		if (!PluginVersion.validateMajorVersion(getConnectorsSDKVersion(), getFusionConnectorsSDKVersion())) {
			throw PluginManagerExceptions.versionError(String.format("Please upgrade your plugin, the '%s' plugin with connectors sdk version '%s' is not supported.", getName(), getConnectorsSDKVersion()));
		}
		return this;
	}

	@Override
	public String toString() {
		return new StringJoiner(", ", PluginManifest.class.getSimpleName() + "{", "}")
		               .add("name=" + pluginDescriptor.getPluginId())
		               .add("version=" + pluginDescriptor.getVersion())
		               .add("sdkVersion=" + pluginDescriptor.getSDKVersion())
		               .add("type=" + pluginDescriptor.getPluginType())
		               .add("buildInfo=" + buildInfo)
		               .toString();
	}
}
