/*
 * Configures the orchestrator by gathering five constraint solvers and three event listeners into
 * Guice multibinder sets, which DefaultOrchestrator receives in its constructor. Constraints are
 * persisted through a store provider rooted at "/constraints". The orchestrator itself is exposed
 * as the CrudEventListener, and autocomplete viewing and document creation get their default
 * implementations.
 */
package com.ixsadex.apollo.orchestrator;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.ixsadex.apollo.autocomplete.impl.DefaultAutocompleteDocumentFactory;
import com.ixsadex.apollo.autocomplete.impl.DefaultAutocompleteEntityViewer;
import com.ixsadex.apollo.common.AutocompleteDocumentFactory;
import com.ixsadex.apollo.common.AutocompleteEntityViewer;
import com.ixsadex.apollo.orchestrator.constraints.Constraint;
import com.ixsadex.apollo.orchestrator.listeners.AppEventListener;
import com.ixsadex.apollo.orchestrator.listeners.CollectionEventListener;
import com.ixsadex.apollo.orchestrator.listeners.ConstraintRegisteringEventListener;
import com.ixsadex.apollo.orchestrator.listeners.SystemAutocompleteEventListener;
import com.ixsadex.apollo.orchestrator.solvers.EnsureCollectionFeatureSolver;
import com.ixsadex.apollo.orchestrator.solvers.EnsureJobScheduleConstraintSolver;
import com.ixsadex.apollo.orchestrator.solvers.EnsureLinkConstraintSolver;
import com.ixsadex.apollo.orchestrator.solvers.EnsureObjectConstraintSolver;
import com.ixsadex.apollo.orchestrator.solvers.ObjectNonExistenceConstraintSolver;
import com.ixsadex.apollo.orchestrator.solvers.Solver;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.apollo.store.ItemReadWriteStoreProvider;
import com.netflix.governator.annotations.AutoBindSingleton;

@AutoBindSingleton
public class OrchestratorModule extends AbstractModule {
    @Override
    protected void configure() {
        // The anonymous TypeLiteral subclass keeps the wildcard generic type, so this set's key
        // matches the Set<Solver<? extends Constraint>> that DefaultOrchestrator injects.
        Multibinder<Solver<? extends Constraint>> constraintBinder = Multibinder.newSetBinder(binder(), new TypeLiteral<Solver<? extends Constraint>>() {
        });
        // DefaultOrchestrator keys solvers by getConstraintType, so each solver added here should
        // report a constraint type that no other solver reports, or one of them is replaced.
        constraintBinder.addBinding().to(EnsureObjectConstraintSolver.class);
        constraintBinder.addBinding().to(EnsureLinkConstraintSolver.class);
        constraintBinder.addBinding().to(ObjectNonExistenceConstraintSolver.class);
        constraintBinder.addBinding().to(EnsureCollectionFeatureSolver.class);
        constraintBinder.addBinding().to(EnsureJobScheduleConstraintSolver.class);

        bind(AutocompleteEntityViewer.class).to(DefaultAutocompleteEntityViewer.class);
        bind(AutocompleteDocumentFactory.class).to(DefaultAutocompleteDocumentFactory.class);

        // The orchestrator calls every listener in this set for each CrudEvent, so adding a
        // listener here means every event is offered to it.
        Multibinder<ConstraintRegisteringEventListener> listenerBinder = Multibinder.newSetBinder(binder(), ConstraintRegisteringEventListener.class);
        listenerBinder.addBinding().to(AppEventListener.class);
        listenerBinder.addBinding().to(CollectionEventListener.class);
        listenerBinder.addBinding().to(SystemAutocompleteEventListener.class);

        bind(new TypeLiteral<ItemReadWriteStore<Constraint>>() {
        }).toProvider(new ItemReadWriteStoreProvider<>(Constraint.class, "/constraints"));

        // As an eager singleton, the orchestrator and its thread pool are built at injector
        // start-up, and its configuration is read at that point.
        bind(CrudEventListener.class).to(DefaultOrchestrator.class).asEagerSingleton();
    }
}
