/*
 * Describes a supervised service as a lifecycle state machine with asynchronous start and stop,
 * blocking waits and listener callbacks.
 */
package com.ixsadex.apollo.supervisor;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public interface RunningService {
  Optional<Integer> getPid();

  boolean isInTerminalState();

  boolean isRunning();

  /**
   * TERMINATED and FAILED_PERMANENTLY are the only terminal states; isRunning, awaitRunning and
   * awaitTerminated depend on this split.
   */
  public static enum State {
    NEW {
      @Override
      public boolean isTerminal() {
        return false;
      }
    },
    STARTING {
      @Override public boolean isTerminal() {
        return false;
      }
    },
    RUNNING {
      @Override public boolean isTerminal() {
        return false;
      }
    },
    STOPPING {
      @Override public boolean isTerminal() {
        return false;
      }
    },
    RESTARTING {
      @Override public boolean isTerminal() {
        return false;
      }
    },
    TERMINATED {
      @Override public boolean isTerminal() {
        return true;
      }
    },
    FAILED_PERMANENTLY {
      @Override public boolean isTerminal() {
        return true;
      }
    };


    public abstract boolean isTerminal();
  }

  State state();

  /**
   * Both async calls return the state at the moment the request has been handled, which may not be
   * the final state.
   */
  State startAsync();

  State stopAsync();

  Optional<Integer> getExitCode();

  void addListener(Listener listener);

  String serviceName();

  void awaitRunning(int timeout, TimeUnit unit) throws TimeoutException;

  void awaitTerminated(int timeout, TimeUnit unit) throws TimeoutException;

  /**
   * Every callback is a no-op, so a listener overrides only the events it needs.
   */
  static abstract class Listener {
    public void starting(State from) {
    }

    public void launched(State from) {
    }

    public void restarting() {
    }

    public void running(State from) {
    }

    public void adopted() {
    }

    public void stopping(State from) {
    }

    public void terminated(State from) {
    }

    public void failed(State from, Throwable failure) {
    }
  }

}
