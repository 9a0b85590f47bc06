package com.ixsadex.apollo.supervisor;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A replaceable interface for all the useful bits of Guava's <code>Service</code> interface.
 */
public interface FusionProcess {

  public State state();

  public State startAsync();

  public State stopAsync();

  public boolean isRunning();

  public Optional<Integer> getExitCode();

  public boolean isInTerminalState();

  public void addListener(Listener listener);

  public Optional<Integer> getPid();

  public String serviceName();

  public void awaitRunning(final int timeout, final TimeUnit unit) throws TimeoutException;

  public void awaitTerminated(final int timeout, final TimeUnit unit) throws TimeoutException;

  /**
   * Only TERMINATED and FAILED_PERMANENTLY report isTerminal as true. RESTARTING counts as
   * non-terminal, so a process between a death and its relaunch is not treated as finished.
   */
  public enum State {
    NEW {
      @Override
      public boolean isTerminal() {
        return false;
      }
    },
    STARTING {
      @Override
      public boolean isTerminal() {
        return false;
      }
    },
    RUNNING {
      @Override
      public boolean isTerminal() {
        return false;
      }
    },
    STOPPING {
      @Override
      public boolean isTerminal() {
        return false;
      }
    },
    RESTARTING {
      @Override
      public boolean isTerminal() {
        return false;
      }
    },
    TERMINATED {
      @Override
      public boolean isTerminal() {
        return true;
      }
    },
    FAILED_PERMANENTLY {
      @Override
      public boolean isTerminal() {
        return true;
      }
    };

    private State() {
    }

    /**
     * Every constant must override this, so a new state cannot be added without deciding whether
     * it is terminal.
     */
    public abstract boolean isTerminal();
  }


  // rough duplicate of what's in Guava.
  abstract class Listener {

    /**
     * Called when the service transitions from {@link State#NEW} to {@link State#STARTING}.
     */
    public void starting(State from) {
    }

    /**
     * Like every callback in Listener, the default does nothing, so a listener overrides only the
     * transitions it cares about.
     */
    public void launched(final State from) {
    }

    public void restarting() {
    }

    /**
     * Called when the service transitions to the {@link State#RUNNING} state.  The {@code from}
     * argument is the previous state from which the transition occurred.
     *
     * @param from The previous state that is being transitioned from.  This will always be
     *             {@link State#STARTING}.
     */
    public void running(State from) {
    }

    /**
     * Called when the service is up and running and we detect that we didn't start the
     * process to begin with.
     */
    public void adopted() {

    }

    /**
     * Called when the service transitions to the {@link State#STOPPING} state.  The {@code from}
     * argument is the previous state from which the transition occurred.
     *
     * @param from The previous state that is being transitioned from.  This will either be
     *             {@link State#STARTING} or {@link State#RUNNING}.  The only way the service
     *             can be {@link State#STOPPING} without having been {@link State#STARTING} or
     *             {@link State#RUNNING} is if {@link FusionProcess#stopAsync} is called before
     *             {@link FusionProcess#startAsync}.
     */
    public void stopping(State from) {
    }

    /**
     * Called when the service transitions to the {@link State#TERMINATED} state.  The {@code from}
     * argument is the previous state from which the transition occurred the only way the service
     * can be {@link State#TERMINATED} without having been {@link State#STOPPING} is if it either
     * failed before it finished starting or if either method was called and
     * {@link State#TERMINATED} was returned.
     *
     * @param from The previous state that is being transitioned from.
     */
    public void terminated(State from) {
    }

    /**
     * Called when the service transitions to the {@link State#FAILED_PERMANENTLY} state.  The {@code from}
     * argument is the previous state from which the transition occurred, and the {@code failure} argument
     * is the {@link Throwable} thrown during the transition.
     *
     * @param from    The previous state that is being transitioned from.
     * @param failure The exception that caused this service to fail.
     */
    public void failed(State from, Throwable failure) {
    }
  }
}
