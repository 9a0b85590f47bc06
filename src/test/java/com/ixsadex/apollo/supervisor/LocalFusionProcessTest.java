/*
 * Starts a supervised process whose executable path does not exist, then polls every 100 ms, for
 * at most about ten seconds, until it reaches a terminal state. That state must be
 * FAILED_PERMANENTLY.
 */
package com.ixsadex.apollo.supervisor;

import static org.junit.Assert.assertEquals;

import com.ixsadex.apollo.launcher.ProcessServiceStopper;
import com.ixsadex.apollo.supervisor.model.StandardSupervisionConfig;
import java.util.Optional;
import org.junit.Test;
import org.zeroturnaround.exec.ProcessExecutor;

/**
 * A supervised service whose command cannot be launched is restarted as the supervisor allows and
 * then fails for good.
 */
public class LocalFusionProcessTest {

  @Test
  public void aServiceThatCannotLaunchFailsAfterItsRestarts() throws Exception {
    // setProperty returns the earlier value. The finally block puts that value back, or clears the
    // property if there was none.
    String supervise = System.setProperty("agent.supervise", "true");
    try {
      StandardSupervisor supervisor = new StandardSupervisor();
      supervisor.init(new StandardSupervisionConfig(5, 1, null, null, null, null, null, 0, null));
      LocalFusionProcess process = new LocalFusionProcess("nosuch", new ProcessExecutor("/nonexistent/nosuch-service"), null,
          new ProcessLivenessDetector(1000, 1), supervisor, new ProcessServiceStopper(), 5, Optional.empty(), 60);
      process.startAsync();
      // The loop ends early once the process is terminal. If it never gets there, the assertion
      // reports whatever state it was left in.
      for (int i = 0; i < 100 && !process.isInTerminalState(); i++) {
        Thread.sleep(100);
      }
      assertEquals(FusionProcess.State.FAILED_PERMANENTLY, process.state());
    } finally {
      if (supervise == null) {
        System.clearProperty("agent.supervise");
      } else {
        System.setProperty("agent.supervise", supervise);
      }
    }
  }
}
