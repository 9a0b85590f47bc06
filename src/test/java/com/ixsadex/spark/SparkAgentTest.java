package com.ixsadex.spark;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * SparkAgent supervising a process (as it wraps the Spark processes): a process that fails after
 * running past the fast-failure threshold (10 s) is started again.
 */
public class SparkAgentTest {

  @Test
  public void failedProcessIsRestarted() throws Exception {
    File dir = Files.createTempDirectory("spark-agent").toFile();
    File starts = new File(dir, "starts");
    File script = new File(dir, "spark-worker.sh");
    FileUtils.writeStringToFile(script, "#!/bin/sh\necho started >> " + starts.getAbsolutePath() + "\nsleep 11\nexit 3\n",
        StandardCharsets.UTF_8);
    assertTrue(script.setExecutable(true));
    // the agent is a main that ends its JVM, so it runs in its own
    List<String> command = Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), SparkAgent.class.getName(),
        script.getAbsolutePath());
    Process agent = new ProcessBuilder(command).redirectErrorStream(true)
        .redirectOutput(new File(dir, "agent.log")).start();
    try {
      long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(40);
      while (System.currentTimeMillis() < deadline && countStarts(starts) < 2 && agent.isAlive()) {
        Thread.sleep(250);
      }
      assertTrue(FileUtils.readFileToString(new File(dir, "agent.log"), StandardCharsets.UTF_8), countStarts(starts) >= 2);
      assertTrue(agent.isAlive());
    } finally {
      agent.destroyForcibly().waitFor();
      FileUtils.deleteQuietly(dir);
    }
  }

  private static int countStarts(File starts) throws Exception {
    return starts.isFile() ? FileUtils.readLines(starts, StandardCharsets.UTF_8).size() : 0;
  }
}
