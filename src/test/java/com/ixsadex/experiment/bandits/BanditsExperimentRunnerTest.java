/*
 * Runs BanditsExperimentRunner on an ExperimentStateStore backed by an in-memory BlobStore. The
 * first test feeds rewards to two variants, saves the state through recompute, and checks that a
 * second runner resumes from that blob. The second checks that a running time ends the experiment
 * with a stop date that later reads keep. The third makes one blob write fail and checks that
 * recompute throws and the earlier saved state stays.
 */
package com.ixsadex.experiment.bandits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Optional;
import com.google.common.io.ByteStreams;
import com.ixsadex.apollo.blob.BlobStore;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.models.Experiment;
import com.ixsadex.apollo.common.models.ExperimentState;
import com.ixsadex.experiment.ExperimentStateStore;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import javax.ws.rs.core.UriInfo;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

/**
 * A bandits experiment learns from rewards which variant to hand out, saves its state as a blob,
 * and a new runner for the same experiment resumes, still running, from the saved state.
 */
public class BanditsExperimentRunnerTest {

  /** Blob store double keeping blob bytes in a map. */
  static class MapBlobStore implements BlobStore {
    /**
     * Blob name mapped to the bytes last written under it.
     */
    final Map<String, byte[]> blobs = new HashMap<>();

    /**
     * Returns absent for an unknown name. Otherwise it wraps the bytes in a Blob whose open()
     * makes a new stream on each call, so the state can be read more than once.
     */
    public Optional<Blob> getBlob(String name) {
      byte[] data = blobs.get(name);
      return data == null ? Optional.absent() : Optional.of(new Blob(name, name, "", name, "application/json", data.length, null, 1, null, null) {
        @Override
        public InputStream open() {
          return new ByteArrayInputStream(data);
        }
      });
    }

    /**
     * Reads the whole stream into the map and returns the stored blob; version, metadata, replay
     * and update type are ignored.
     */
    public Optional<Blob> putBlob(String name, long version, String contentType, Map<String, String> metadata, boolean replay,
                                  BlobUpdateType updateType, InputStream in, Optional<UriInfo> uriInfo) throws java.io.IOException {
      blobs.put(name, ByteStreams.toByteArray(in));
      return getBlob(name);
    }

    /**
     * Removes the name whatever the version.
     */
    public void deleteBlob(String name, long version, boolean replay) {
      blobs.remove(name);
    }

    /**
     * Any call to this method throws UnsupportedOperationException.
     */
    public Collection<Blob> findBlobs(String prefix, Boolean includeData, Boolean recursive, Map<String, String> filters) {
      throw new UnsupportedOperationException();
    }

    /**
     * Every name counts as a plain blob, never a directory.
     */
    public boolean isBlobDirectory(String name) {
      return false;
    }

    /**
     * Any call to this method throws UnsupportedOperationException.
     */
    public Collection<Blob> listBlobs(boolean all) {
      throw new UnsupportedOperationException();
    }

    /**
     * Any call to this method throws UnsupportedOperationException.
     */
    public Conversion convert() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Experiment "colors" with variants red and blue, the epsilonGreedy algorithm with parameter 0,
   * and a running time of 0. The test expects getVariant to pick the best-rewarded variant every
   * time.
   */
  private static Experiment experiment() throws Exception {
    Experiment experiment = new com.fasterxml.jackson.databind.ObjectMapper().readValue(
        "{\"id\":\"colors\",\"type\":\"bandits\",\"runningTime\":0,\"variants\":[{\"id\":\"red\"},{\"id\":\"blue\"}],"
            + "\"algorithm\":\"epsilonGreedy\",\"algorithm_param\":0}", Experiment.class);
    return experiment;
  }

  @Test
  public void learnsTheBetterVariantAndResumesFromSavedState() throws Exception {
    MapBlobStore blobs = new MapBlobStore();
    ExperimentStateStore states = new ExperimentStateStore(blobs, new ObjectMapper());

    BanditsExperimentRunner runner = new BanditsExperimentRunner(states);
    runner.init(experiment());
    runner.start();
    // Five rounds: red gets the number 0.1, and blue gets a one-element list holding the string
    // "0.9". The blue value of 0.9 read back after resuming shows the list form is taken as a
    // number.
    for (int i = 0; i < 5; i++) {
      runner.update("red", Collections.singletonMap("value", 0.1));
      runner.update("blue", Collections.singletonMap("value", Collections.singletonList("0.9")));
    }
    // A non-numeric reward. The resumed count for blue is still 5, so this update is not counted.
    runner.update("blue", Collections.singletonMap("value", "not a number"));
    assertEquals("blue", runner.getVariant().getId());
    assertEquals(5, runner.getVariant("red").count);
    // Writes the state as the blob "experiment-" plus the experiment id, here "experiment-colors".
    runner.recompute();
    assertTrue(blobs.blobs.containsKey("experiment-colors"));

    // Shares the same store. init alone loads the saved state, so the runner is running without a
    // start call.
    BanditsExperimentRunner resumed = new BanditsExperimentRunner(states);
    resumed.init(experiment());
    assertTrue(resumed.isRunning());
    assertEquals("blue", resumed.getVariant().getId());
    // Five rewards of 0.9 give a value of 0.9 with a count of 5.
    assertEquals(0.9, resumed.getVariant("blue").value, 1e-9);
    assertEquals(5, resumed.getVariant("blue").count);
  }

  @Test
  public void anExperimentStoppedByItsRunningTimeKeepsItsStopDate() throws Exception {
    // The store behind this runner is never read back; only the in-memory state is checked.
    BanditsExperimentRunner runner = new BanditsExperimentRunner(
        new ExperimentStateStore(new MapBlobStore(), new ObjectMapper()));
    runner.init(new com.fasterxml.jackson.databind.ObjectMapper().readValue(
        "{\"id\":\"colors\",\"type\":\"bandits\",\"runningTime\":1,\"variants\":[{\"id\":\"red\"},{\"id\":\"blue\"}]}",
        Experiment.class));
    runner.start();
    // Sleeps 1100 ms, which is past a running time of 1, before expecting a stop date.
    Thread.sleep(1100);
    Date stopped = runner.getCurrentState().getExperimentStopped();
    assertNotNull(stopped);
    // The second read 50 ms later must show STOPPED and the same date, so the date is not reset on
    // each read.
    Thread.sleep(50);
    ExperimentState later = runner.getCurrentState();
    assertEquals(ExperimentState.Status.STOPPED, later.getStatus());
    assertEquals(stopped, later.getExperimentStopped());
  }

  @Test
  public void aFailedSaveKeepsThePreviouslySavedState() throws Exception {
    // A one-element array, so the anonymous store can clear the flag from inside its method.
    boolean[] failNextPut = {false};
    MapBlobStore blobs = new MapBlobStore() {
      @Override
      public Optional<Blob> putBlob(String name, long version, String contentType, Map<String, String> metadata, boolean replay,
                                    BlobUpdateType updateType, InputStream in, Optional<UriInfo> uriInfo) throws java.io.IOException {
        // Fails only the one write after the flag is set, then clears the flag.
        if (failNextPut[0]) {
          failNextPut[0] = false;
          throw new java.io.IOException("blob store unavailable");
        }
        return super.putBlob(name, version, contentType, metadata, replay, updateType, in, uriInfo);
      }
    };
    ExperimentStateStore states = new ExperimentStateStore(blobs, new ObjectMapper());
    BanditsExperimentRunner runner = new BanditsExperimentRunner(states);
    runner.init(experiment());
    runner.start();
    // The first save stores red with a count of 1.
    runner.update("red", Collections.singletonMap("value", 0.5));
    runner.recompute();

    failNextPut[0] = true;
    // Raises red's count to 2 in memory only; the save for it fails.
    runner.update("red", Collections.singletonMap("value", 0.5));
    try {
      // The IOException from putBlob must reach the caller of recompute.
      runner.recompute();
      fail("the save should have failed");
    } catch (java.io.IOException expected) {
    }
    ExperimentState saved = states.getState("colors");
    assertNotNull(saved);
    // The stored state still shows red with the count of 1 from the earlier save.
    assertEquals(1, saved.getVariantStates().stream().filter(v -> v.getId().equals("red")).findFirst().get().count);
  }
}
