/*
 * Binds Ignite to IgniteComponent as its provider, so injected Ignite instances come from that
 * singleton.
 */
package com.ixsadex.apollo.component;

import com.google.inject.AbstractModule;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.apache.ignite.Ignite;

@AutoBindSingleton
public class IgniteModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(Ignite.class).toProvider(IgniteComponent.class);
    }
}
