/*
 * Wires the autocomplete Guice bindings: the lock factory and setup barrier interfaces go to their
 * default implementations, and two Runnable bindings told apart by name let a class such as
 * AutocompleteRegistrar ask for @Named("setup-runnable") and receive AutocompleteSetupRunnable.
 */
package com.ixsadex.apollo.autocomplete;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;
import com.ixsadex.apollo.autocomplete.impl.AutocompleteRefreshRunnable;
import com.ixsadex.apollo.autocomplete.impl.AutocompleteSetupRunnable;
import com.ixsadex.apollo.autocomplete.impl.DefaultAutocompleteBarrier;
import com.ixsadex.apollo.component.DefaultInterProcessLockFactory;
import com.ixsadex.apollo.component.InterProcessLockFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

@AutoBindSingleton
public class AutocompleteModule extends AbstractModule {

  protected void configure() {

    bind(InterProcessLockFactory.class).to(DefaultInterProcessLockFactory.class);

    bind(AutocompleteSetupBarrier.class).to(DefaultAutocompleteBarrier.class);

    bind(Runnable.class).annotatedWith(Names.named("refresh-runnable")).to(AutocompleteRefreshRunnable.class);
    bind(Runnable.class).annotatedWith(Names.named("setup-runnable")).to(AutocompleteSetupRunnable.class);

  }

}
