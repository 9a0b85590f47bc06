/*
 * Makes every injection of CuratorFramework come from the singleton CuratorComponent, so all users
 * share its one connected client.
 */
package com.ixsadex.apollo.component;

import com.google.inject.AbstractModule;

import javax.inject.Singleton;

import org.apache.curator.framework.CuratorFramework;

public class CuratorModule extends AbstractModule
{
    @Override
    protected void configure()
    {
        bind(CuratorFramework.class).toProvider(CuratorComponent.class).in(Singleton.class);
        bind(CuratorComponent.class).in(Singleton.class);
    }
}
