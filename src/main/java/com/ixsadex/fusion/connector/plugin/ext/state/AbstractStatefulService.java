/*
 * Gives a service the full StateManager lifecycle by forwarding each call to a DefaultStateManager
 * built in its constructor. The constructors adapt startup, optional runner and shutdown callbacks
 * so that each receives this service rather than the delegate, letting callback code work against
 * the subclass's own StateManager. Subclasses record outcomes through the protected result
 * setters, and readers see them through the Optional getters.
 */
package com.ixsadex.fusion.connector.plugin.ext.state;

import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

public abstract class AbstractStatefulService<StartReqT, StartResT, StopReqT, StopResT>
    implements StateManager<StartReqT, StartResT, StopReqT, StopResT> {

    /**
     * The only field, so state, results and listeners live in the delegate; each StateManager
     * method below forwards to it without extra logic.
     */
    private final DefaultStateManager<StartReqT, StartResT, StopReqT, StopResT> delegate;

    public AbstractStatefulService(String serviceName, Consumer<StateManager> startup, Consumer<StateManager> shutdown) {
        // The empty braces create an anonymous subclass of DefaultStateManager; the lambdas
        // capture this, so callbacks get the wrapper.
        delegate = new DefaultStateManager<StartReqT, StartResT, StopReqT, StopResT>(serviceName, () -> startup.accept(this), () -> shutdown.accept(this)) {
        };
    }

    /**
     * Same as the two-callback form but also passes a runner callback.
     */
    public AbstractStatefulService(String serviceName, Consumer<StateManager> startup, Consumer<StateManager> runner, Consumer<StateManager> shutdown) {
        delegate = new DefaultStateManager<StartReqT, StartResT, StopReqT, StopResT>(serviceName, () -> startup.accept(this), () -> runner.accept(this), () -> {
            shutdown.accept(this);
        }) {
        };
    }

    public AbstractStatefulService(String serviceName,
        Consumer<StateManager> startup,
        Consumer<StateManager> runner,
        Consumer<StateManager> shutdown,
        ExecutorService executorService) {
        // The executor is wrapped in a supplier that returns the same instance each time it is
        // asked.
        delegate = new DefaultStateManager<StartReqT, StartResT, StopReqT, StopResT>(serviceName, () -> startup.accept(this), () -> runner.accept(this), () -> shutdown.accept(this), () -> executorService) {
        };
    }

    @Override
    public void start(final StartReqT params) {
        delegate.start(params);
    }

    @Override
    public Optional<StartResT> getStartResult() {
        return delegate.getStartResult();
    }

    @Override
    public Optional<StopResT> getStopResult() {
        return delegate.getStopResult();
    }

    /**
     * Sets the starting result object so that it can be checked by consumers of state
     *
     * @param startResult the result of the start request.
     */
    protected void setStartResult(StartResT startResult) {
        // Protected, so only subclasses and package code can set it; getStartResult reads it back
        // from the delegate.
        delegate.setStartResult(startResult);
    }

    /**
     * Sets the stopping result object so that it can be checked by consumers of state
     *
     * @param stopResult the result of the stop request.
     */
    protected void setStopResult(StopResT stopResult) {
        // Counterpart of setStartResult for the stop side, read back through getStopResult.
        delegate.setStopResult(stopResult);
    }

    @Override
    public void stop(final StopReqT params) {
        delegate.stop(params);
    }

    @Override
    public StopReqT getStopRequest() {
        return delegate.getStopRequest();
    }

    @Override
    public StartReqT getStartRequest() {
        return delegate.getStartRequest();
    }

    @Override
    public void assertRunning() {
        delegate.assertRunning();
    }

    @Override
    public long getStartTime() {
        return delegate.getStartTime();
    }

    @Override
    public long getStopTime() {
        return delegate.getStopTime();
    }

    @Override
    public void awaitStarting() {
        delegate.awaitStarting();
    }

    @Override
    public void awaitStarting(long timeout, final TimeUnit timeUnit) throws TimeoutException {
        // The timed waits declare TimeoutException, while the untimed forms declare nothing.
        delegate.awaitStarting(timeout, timeUnit);
    }

    @Override
    public void awaitRunning() {
        delegate.awaitRunning();
    }

    @Override
    public void awaitRunning(long timeout, final TimeUnit timeUnit) throws TimeoutException {
        delegate.awaitRunning(timeout, timeUnit);
    }

    @Override
    public void awaitStopping() {
        delegate.awaitStopping();
    }

    @Override
    public void awaitStopping(long timeout, final TimeUnit timeUnit) throws TimeoutException {
        delegate.awaitStopping(timeout, timeUnit);
    }

    @Override
    public StateManager.State getState() {
        return delegate.getState();
    }

    @Override
    public void addListener(StateManager.Listener<StartReqT, StopReqT> listener) {
        // Listeners are registered on the delegate, so they observe the delegate's state changes
        // for this service.
        delegate.addListener(listener);
    }

    @Override
    public Throwable getFailureCause() {
        return delegate.getFailureCause();
    }

    @Override
    public void awaitTerminated() {
        delegate.awaitTerminated();
    }

    @Override
    public void awaitTerminated(final long time, final TimeUnit timeUnit) throws TimeoutException {
        delegate.awaitTerminated(time, timeUnit);
    }

    @Override
    public boolean waitUntilTerminated(final long timeout, final TimeUnit timeUnit) {
        // Unlike awaitTerminated, this timed wait declares no TimeoutException and answers through
        // its boolean result.
        return delegate.waitUntilTerminated(timeout, timeUnit);
    }

    @Override
    public boolean isIdle() {
        return delegate.isIdle();
    }

    @Override
    public boolean isStarting() {
        return delegate.isStarting();
    }

    @Override
    public boolean isStopping() {
        return delegate.isStopping();
    }

    @Override
    public boolean isRunning() {
        return delegate.isRunning();
    }

    @Override
    public boolean isTerminated() {
        return delegate.isTerminated();
    }

    @Override
    public boolean hasFailed() {
        return delegate.hasFailed();
    }

    @Override
    public String getServiceName() {
        // The name given to the constructor is held by the delegate.
        return delegate.getServiceName();
    }
}
