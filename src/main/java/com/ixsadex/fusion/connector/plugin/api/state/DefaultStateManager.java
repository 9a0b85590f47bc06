/*
 * Bridges the StateManager contract onto a Guava Service, translating Guava states and listener
 * callbacks into StateManager ones. One constructor wraps start and stop runnables in an idle
 * service, and the other adds a runner executed on its own thread between them. start and stop
 * record their parameters before triggering the asynchronous transition, and the listener adapters
 * read those fields when callbacks fire, so the parameters reach every listener. A listener
 * registered in each constructor stamps the start and stop times in epoch milliseconds.
 */
package com.ixsadex.fusion.connector.plugin.api.state;

import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Service;

import java.time.Instant;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.Logger;

public class DefaultStateManager implements StateManager
{
    private final Logger logger;
    private final Service service;
    private final String serviceName;
    private StopParams stopParams;
    private StartParams startParams;
    /**
     * Zero until the starting callback fires; a service stopped while still NEW goes straight to
     * TERMINATED, so in that case startTime stays 0 while stopTime gets set.
     */
    private long startTime;
    /**
     * Set only on TERMINATED; a service that ends in FAILED never fires terminated, so stopTime
     * stays 0 in that case.
     */
    private long stopTime;

    public DefaultStateManager(String serviceName, Logger logger, Runnable start, Runnable stop)
    {
        this.serviceName = serviceName;
        this.logger = logger;

        // AbstractIdleService calls startUp and shutDown on threads of its own, so start and stop
        // do not run on the caller's thread.
        this.service = new AbstractIdleService()
        {
            @Override
            protected void startUp() throws Exception
            {
                logger.info("Starting: '{}'", serviceName);
                // An exception from start moves the service to FAILED instead of RUNNING, and stop
                // is then not run.
                start.run();
            }

            @Override
            protected void shutDown() throws Exception
            {
                logger.info("Stopping: '{}'", serviceName);
                stop.run();
            }

            @Override
            public String serviceName()
            {
                return serviceName;
            }
        };
        final DefaultStateManager self = this;
        // Registered before any start call, so the timing listener sees the STARTING transition;
        // Guava does not replay past transitions to listeners added later.
        this.addListener(new Listener()
        {
            @Override
            public void starting(StartParams startParams)
            {
                self.startTime = Instant.now().toEpochMilli();
            }

            @Override
            public void terminated(State from, StopParams stopParams)
            {
                self.stopTime = Instant.now().toEpochMilli();
            }
        });
    }

    public DefaultStateManager(String serviceName, Logger logger, final Runnable start, final Runnable runner, final Runnable stop)
    {
        this.serviceName = serviceName;
        this.logger = logger;

        // AbstractExecutionThreadService runs startUp, run and shutDown in turn on one dedicated
        // thread; when runner returns normally, shutDown follows and the service terminates even
        // without a stop call.
        this.service = new AbstractExecutionThreadService()
        {
            @Override
            protected void startUp() throws Exception
            {
                logger.info("Starting: '{}'", serviceName);
                start.run();
            }

            @Override
            protected void run() throws Exception
            {
                logger.info("run() beginning for '{}'", serviceName);
                try {
                    // stopAsync alone does not end runner here, because triggerShutdown keeps its
                    // default; shutDown waits until runner returns by itself.
                    runner.run();
                } finally {
                    // The finally logs the end even when runner throws; shutDown still runs after
                    // such an exception, but the service then ends FAILED rather than TERMINATED.
                    logger.info("run() ended for '{}'", serviceName);
                }

            }

            @Override
            protected void shutDown() throws Exception
            {
                logger.info("Shutting down: '{}'", serviceName);
                stop.run();
            }

            @Override
            public String serviceName()
            {
                return serviceName;
            }
        };
        final DefaultStateManager self = this;
        this.addListener(new Listener()
        {
            @Override
            public void starting(StartParams startParams)
            {
                self.startTime = Instant.now().toEpochMilli();
            }

            @Override
            public void terminated(State from, StopParams stopParams)
            {
                self.stopTime = Instant.now().toEpochMilli();
            }
        });
    }

    @Override
    public void start(StartParams params)
    {
        // Parameters are stored before startAsync so the starting and running callbacks, which
        // read startParams, see them; startAsync throws IllegalStateException once the service has
        // left NEW.
        this.startParams = params;
        this.service.startAsync();
    }

    @Override
    public void stop(StopParams params)
    {
        this.stopParams = params;
        // stopParams is set first for the same reason, so the stopping and terminated callbacks
        // receive it; a repeated stop call overwrites it even though Guava ignores the later
        // stopAsync.
        this.service.stopAsync();
    }

    @Override
    public StopParams getStopContext()
    {
        return this.stopParams;
    }

    @Override
    public StartParams getStartContext()
    {
        return this.startParams;
    }

    @Override
    public void assertRunning()
    {
        // A Java assert, so it checks only when assertions are enabled with -ea and otherwise does
        // nothing.
        assert this.isRunning();
    }

    @Override
    public long getStartTime()
    {
        return this.startTime;
    }

    @Override
    public long getStopTime()
    {
        return this.stopTime;
    }

    @Override
    public void awaitRunning()
    {
        this.service.awaitRunning();
    }

    @Override
    public void awaitRunning(long timeout, TimeUnit timeUnit) throws TimeoutException
    {
        this.service.awaitRunning(timeout, timeUnit);
    }

    @Override
    public void awaitTerminated()
    {
        this.service.awaitTerminated();
    }

    @Override
    public void awaitTerminated(long timeout, TimeUnit timeUnit) throws TimeoutException
    {
        this.service.awaitTerminated(timeout, timeUnit);
    }

    @Override
    public boolean isRunning()
    {
        return service.isRunning();
    }

    @Override
    public boolean isTerminated()
    {
        return this.getState().equals(State.TERMINATED);
    }

    @Override
    public boolean hasFailed()
    {
        return this.getState().equals(State.FAILED);
    }

    @Override
    public Throwable getFailureCause()
    {
        // Guava's failureCause throws IllegalStateException outside FAILED, so the state check
        // turns that case into null.
        return this.service.state().equals(Service.State.FAILED) ? this.service.failureCause() : null;
    }

    @Override
    public State getState()
    {
        return mapState(this.service.state());
    }

    @Override
    public void addListener(final Listener listener)
    {
        // Each Guava callback is forwarded with its state mapped and the stored start or stop
        // parameters attached; those fields are read when the callback fires, not when the
        // listener was added.
        Service.Listener l = new Service.Listener()
        {
            @Override
            public void starting()
            {
                listener.starting(startParams);
                super.starting();
            }

            @Override
            public void running()
            {
                listener.running(startParams);
                super.running();
            }

            @Override
            public void stopping(Service.State from)
            {
                listener.stopping(mapState(from), stopParams);
                super.stopping(from);
            }

            @Override
            public void terminated(Service.State from)
            {
                listener.terminated(mapState(from), stopParams);
                super.terminated(from);
            }

            @Override
            public void failed(final Service.State from, final Throwable failure)
            {
                listener.failed(mapState(from), failure);
                super.failed(from, failure);
            }
        };
        // directExecutor runs callbacks on the thread making the transition, so a slow listener
        // delays the service's own progress.
        this.service.addListener(l, MoreExecutors.directExecutor());
    }

    @Override
    public String getServiceName()
    {
        return serviceName;
    }

    /**
     * Translates each Guava state to the StateManager state of the same name, except NEW, which is
     * reported as IDLE; the final else yields null for any state not listed.
     */
    private State mapState(Service.State from)
    {
        State state;
        if (from.equals(Service.State.FAILED)) {
            state = StateManager.State.FAILED;
        } else if (from.equals(Service.State.NEW)) {
            state = StateManager.State.IDLE;
        } else if (from.equals(Service.State.RUNNING)) {
            state = StateManager.State.RUNNING;
        } else if (from.equals(Service.State.STARTING)) {
            state = StateManager.State.STARTING;
        } else if (from.equals(Service.State.STOPPING)) {
            state = StateManager.State.STOPPING;
        } else if (from.equals(Service.State.FAILED)) {
            state = StateManager.State.FAILED;
        } else if (from.equals(Service.State.TERMINATED)) {
            state = StateManager.State.TERMINATED;
        } else {
            state = null;
        }
        return state;
    }
}
