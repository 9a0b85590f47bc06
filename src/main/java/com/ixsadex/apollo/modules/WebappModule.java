/*
 * Binds three item stores by their full generic type, each supplied by an
 * ItemReadWriteStoreProvider made for one model class and one store path. Code that asks for
 * ItemReadWriteStore of AppkitApp, WebappApp or AppkitResource.EditingSessions gets a store rooted
 * at its own path: /webapps, /admin-webapps or /webapps-sessions.
 */
package com.ixsadex.apollo.modules;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.common.models.AppkitApp;
import com.ixsadex.apollo.common.models.WebappApp;
import com.ixsadex.apollo.resources.AppkitResource;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.apollo.store.ItemReadWriteStoreProvider;
import com.netflix.governator.annotations.AutoBindSingleton;

@AutoBindSingleton
public class WebappModule extends AbstractModule {
  @Override
  protected void configure() {
    bind(new TypeLiteral<ItemReadWriteStore<AppkitApp>>() {
    }).toProvider(new ItemReadWriteStoreProvider<>(AppkitApp.class, "/webapps"));

    bind(new TypeLiteral<ItemReadWriteStore<WebappApp>>() {
    }).toProvider(new ItemReadWriteStoreProvider<>(WebappApp.class, "/admin-webapps"));

    bind(new TypeLiteral<ItemReadWriteStore<AppkitResource.EditingSessions>>() {
    }).toProvider(new ItemReadWriteStoreProvider<>(AppkitResource.EditingSessions.class, "/webapps-sessions"));
  }
}
