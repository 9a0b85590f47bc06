/*
 * Wires the application's core services into Guice by mapping each interface to a default
 * implementation or provider, so consumers inject only the interface type. The message bus is one
 * prebuilt instance wrapping a Guava EventBus. The executor component is built eagerly when the
 * injector starts. The group and app stores come from providers tied to an entity class and a
 * path.
 */
package com.ixsadex.apollo.modules;

import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.LocalFusionClient;
import com.ixsadex.apollo.common.models.FusionApp;
import com.ixsadex.apollo.common.models.ObjectGroup;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ClientFactory;
import com.ixsadex.apollo.component.DefaultExecutorComponent;
import com.ixsadex.apollo.component.DefaultInterProcessLockFactory;
import com.ixsadex.apollo.component.ExecutorComponent;
import com.ixsadex.apollo.component.FusionClientProvider;
import com.ixsadex.apollo.component.InterProcessLockFactory;
import com.ixsadex.apollo.component.LocalFusionClientProvider;
import com.ixsadex.apollo.message.DefaultMessageBus;
import com.ixsadex.apollo.message.MessageBus;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.apollo.store.ItemReadWriteStoreProvider;
import com.netflix.governator.annotations.AutoBindSingleton;

@AutoBindSingleton
public class DefaultModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(ClientFactory.class).to(ClientComponent.class);
		
		bind(LocalFusionClient.class).toProvider(LocalFusionClientProvider.class);
		bind(FusionClient.class).toProvider(FusionClientProvider.class);
				
		bind(ServiceInstanceFactory.class).to(DefaultServiceInstanceFactory.class);
		
		// toInstance gives every injection point this same bus, which is constructed when
		// configure runs rather than on demand.
		bind(MessageBus.class).toInstance(new DefaultMessageBus(new EventBus()));
		
		// As an eager singleton, one DefaultExecutorComponent is created as soon as the injector
		// is built, even before anything asks for ExecutorComponent.
		bind(ExecutorComponent.class).to(DefaultExecutorComponent.class).asEagerSingleton();
		
		// Access to group/app store for code that does not know about the type of storage used.
		bind(new TypeLiteral<ItemReadWriteStore<ObjectGroup>>() {}).toProvider(new ItemReadWriteStoreProvider<>(ObjectGroup.class, "/groups"));
		// The anonymous TypeLiteral subclass keeps the generic argument, so
		// ItemReadWriteStore<FusionApp> and ItemReadWriteStore<ObjectGroup> are distinct keys,
		// each served by its own provider object.
		bind(new TypeLiteral<ItemReadWriteStore<FusionApp>>() {}).toProvider(new ItemReadWriteStoreProvider<>(FusionApp.class, "/apps"));
		
		bind(InterProcessLockFactory.class).to(DefaultInterProcessLockFactory.class);
	}
}
