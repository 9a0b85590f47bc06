/*
 * Turns CRUD events into constraints and drives each constraint toward a satisfied state. For each
 * event, every listener gets a registry that both persists a constraint in the store and collects
 * it either in a per-event list or under a named group. Ungrouped constraints are solved on the
 * calling thread, and grouped ones run on a fixed thread pool, one task per group. Each constraint
 * is matched to a solver by its exact class, and trySolve runs at most three times. The merged
 * results complete the event's future, or the future fails if waiting on the groups fails.
 */
package com.ixsadex.apollo.orchestrator;

import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.orchestrator.constraints.Constraint;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintRegistry;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintState;
import com.ixsadex.apollo.orchestrator.listeners.ConstraintRegisteringEventListener;
import com.ixsadex.apollo.orchestrator.solvers.Solver;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultOrchestrator implements Orchestrator {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultOrchestrator.class);

    /**
     * Pool size used when threads.num is absent or not an integer.
     */
    private static final int DEFAULT_THREADS_NUM = 5;

    /**
     * Both keys below are read inside this configuration subset, so their full names are
     * com.ixsadex.apollo.orchestrator.multithread and com.ixsadex.apollo.orchestrator.threads.num.
     */
    private static final String CONFIG_SUBSET = "com.ixsadex.apollo.orchestrator";
    private static final String THREADS_NUM = "threads.num";
    private static final String MULTI_THREAD = "multithread";

    /**
     * Keyed by the constraint class that each solver reports, while lookups use a constraint's
     * runtime class, so a subclass of a handled type finds no solver.
     */
    private final Map<Class<? extends Constraint>, Solver<? extends Constraint>> delegateSolvers;
    private final List<ConstraintRegisteringEventListener> eventListeners;
    private final ItemReadWriteStore<Constraint> constraintStore;
    private final ExecutorService executor;

    @Inject
    public DefaultOrchestrator(Set<Solver<? extends Constraint>> allSolvers, Set<ConstraintRegisteringEventListener> allListeners, ItemReadWriteStore<Constraint> constraintStore,
                               ConfigurationComponent conf) {
        delegateSolvers = new HashMap<>();
        // If two solvers report the same type, the one later in set iteration order replaces the
        // earlier one.
        allSolvers.forEach(solver -> delegateSolvers.put(solver.getConstraintType(), solver));
        eventListeners = new ArrayList<>();
        eventListeners.addAll(allListeners);
        this.constraintStore = constraintStore;
        boolean multithread;
        String multithreadString = ConfigurationComponent.getPropertyFromConfigurations(MULTI_THREAD, String.valueOf(Boolean.TRUE),
                conf.getConfiguration().subset(CONFIG_SUBSET));
        try {
            // Boolean.valueOf maps any text other than "true" in any letter case to false, so a
            // value such as "yes" selects single-thread mode.
            multithread = Boolean.valueOf(multithreadString);
        } catch (Exception ex) {
            multithread = true;
            LOG.warn("Can't convert \"" + CONFIG_SUBSET + "." + MULTI_THREAD + "\" value " + multithreadString + " to boolean, will use default " + multithread, ex);
        }
        if (multithread) {
            String threadsNumString = ConfigurationComponent.getPropertyFromConfigurations(THREADS_NUM, String.valueOf(DEFAULT_THREADS_NUM),
                    conf.getConfiguration().subset(CONFIG_SUBSET));
            int threadsNum;
            try {
                // Non-numeric text such as "five" throws NumberFormatException, which is caught so
                // the pool falls back to 5 threads.
                threadsNum = Integer.valueOf(threadsNumString);
            } catch (Exception ex) {
                threadsNum = DEFAULT_THREADS_NUM;
                LOG.warn("Can't convert \"" + CONFIG_SUBSET + "." + THREADS_NUM + "\" value " + threadsNumString + " to int, will use default " + threadsNum, ex);
            }
            LOG.info("Orchestrator will use " + threadsNum + " threads");
            // A value of zero or less makes newFixedThreadPool throw IllegalArgumentException,
            // which this constructor does not catch.
            executor = Executors.newFixedThreadPool(threadsNum);
        } else {
            LOG.info("Orchestrator is in single thread mode");
            // A null executor marks single-thread mode, and the registry in handleEvent checks it
            // to route grouped constraints into the main list instead.
            executor = null;
        }
    }

    @Override
    public void register(Constraint constraint) {
        constraintStore.putItem(constraint.getId(), constraint);
    }

    @Override
    public void register(Constraint constraint, String asynchGroup) {
        // TODO: for now asynch not implemented, need to serialize asynch groups somehow
        constraintStore.putItem(constraint.getId(), constraint);
    }

    @Override
    public void unregister(String constraintId) {
        constraintStore.deleteItem(constraintId);
    }

    @Override
    public void handleEvent(CrudEvent crudEvent) {
        // the public constraint registry will just forward the call
        List<Constraint> newConstraints = new ArrayList<>();
        // Maps each group name to the constraints registered under it during this event, and is
        // filled only when the pool exists.
        Map<String, List<Constraint>> groups = new HashMap<>();
        List<String> deletedConstraints = new ArrayList<>();
        // Listeners run one after another on the calling thread, and each one gets a fresh
        // registry whose calls both persist constraints and collect them for this event.
        eventListeners.forEach(eventListener -> eventListener.handleEvent(crudEvent, new ConstraintRegistry() {

            @Override
            public void register(Constraint constraint) {
                newConstraints.add(constraint);
                DefaultOrchestrator.this.register(constraint);
            }

            @Override
            public void register(Constraint constraint, String asynchGroup) {
                if (executor == null) {
                    // The unqualified register resolves to this registry's one-argument method, so
                    // the constraint joins the main list and is solved synchronously.
                    register(constraint);
                } else {
                    List<Constraint> constraints = groups.get(asynchGroup);
                    if (constraints == null) {
                        constraints = new ArrayList<>();
                        groups.put(asynchGroup, constraints);
                    }
                    constraints.add(constraint);
                    DefaultOrchestrator.this.register(constraint);
                }
            }

            @Override
            public void unregister(String constraintId) {
                deletedConstraints.add(constraintId);
                DefaultOrchestrator.this.unregister(constraintId);
            }

        }));
        // Ungrouped constraints are solved here on the calling thread before any group task
        // starts, and their results come first in the combined list.
        List<ConstraintAndState> results = processConstraints(newConstraints, "main");
        List<ConstraintAndState> totalResult = new ArrayList<>(results);
        if (groups.size() > 0) {
            Collection<CompletableFuture<List<ConstraintAndState>>> futures = new LinkedList<>();
            for (String group: groups.keySet()) {
                // Constraints inside one group are solved in order, while different groups may run
                // in parallel on the pool.
                futures.add(CompletableFuture.supplyAsync(() -> processConstraints(groups.get(group), group), executor));
            }
            // allOf completes only when every group task has finished, and if any task threw, get
            // throws ExecutionException.
            CompletableFuture<Void> combinedFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
            // If waiting fails, the error is logged and the future completes exceptionally with
            // that error.
            try {
                combinedFuture.get();
                // Group results are appended in the key-set order of the HashMap, which is not
                // tied to the order in which groups were registered.
                for (CompletableFuture<List<ConstraintAndState>> future: futures) {
                    totalResult.addAll(future.get());
                }
            } catch (InterruptedException | ExecutionException e) {
                if (e instanceof InterruptedException) {
                    // Restores the interrupt flag that was cleared when the InterruptedException
                    // was thrown, so callers further up the stack can still see it.
                    Thread.currentThread().interrupt();
                }
                LOG.error("Error while waiting for asynch orchestrator operation", e);
                // The main-group results already computed are dropped, so the caller sees only the
                // exception.
                crudEvent.getFuture().completeExceptionally(e);
                return;
            }
        }
        crudEvent.getFuture().complete(totalResult);
    }

    private List<ConstraintAndState> processConstraints(List<Constraint> constraints, String groupName) {
        long start = System.currentTimeMillis();
        List<ConstraintAndState> results = new ArrayList<>();
        for (Constraint constraint: constraints) {
            results.add(new ConstraintAndState(constraint, doTrySolve(constraint)));
        }
        long duration = System.currentTimeMillis() - start;
        // Runs that take less than a millisecond are not logged.
        if (duration > 0) {
            LOG.info("processConstraints: finished " + groupName + "  total time: " + (System.currentTimeMillis() - start));
        }
        return results;
    }

    private ConstraintState doTrySolve(Constraint constraint) {
        @SuppressWarnings("unchecked")
        Solver<Constraint> solver = (Solver<Constraint>) delegateSolvers.get(constraint.getClass());
        if (solver != null) {
            // The current state is read first, so a constraint in any state other than UNSATISFIED
            // or ERROR returns without calling trySolve.
            ConstraintState state = solver.getState(constraint);
            int i = 0;
            // trySolve is called at most three times; for example, if the calls return ERROR,
            // UNSATISFIED, UNSATISFIED, the loop stops after the third call and returns
            // UNSATISFIED.
            while (i < 3 && (state.equals(ConstraintState.UNSATISFIED) || state.equals(ConstraintState.ERROR))) {
                state = solver.trySolve(constraint);
                i++;
            }
            return state;
        } else {
            return ConstraintState.ERROR;
        }
    }

    @Override
    public ConstraintState solveOnce(Constraint constraint) {
        // Takes the same solving path as event handling, but neither stores the constraint nor
        // completes any future.
        return doTrySolve(constraint);
    }
}
