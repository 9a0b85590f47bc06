/*
 * Makes the inherited CuratorFrameworkModule a singleton that Governator auto-binds, adding no
 * bindings of its own.
 */
package com.ixsadex.apollo.module;

import com.ixsadex.fusion.service.module.CuratorFrameworkModule;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.inject.Singleton;

@AutoBindSingleton
@Singleton
public class ConnectorsV4CuratorFrameworkModule extends CuratorFrameworkModule {
}
