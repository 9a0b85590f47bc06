package com.ixsadex.connectors.models;

import com.ixsadex.fusion.plugin.exceptions.SystemException;

public interface PluginConfiguration {
	/** get the name of the plugin
	 * 
	 * @return name of the plugin
	 */
	String getName();
	
	/** get the version of the plugin
	 * 
	 * @return version of the plugin
	 */
	String getVersion();
	
	/**
	 * Returns this configuration if usable; otherwise throws SystemException.
	 */
	PluginConfiguration validate() throws SystemException;;
}
