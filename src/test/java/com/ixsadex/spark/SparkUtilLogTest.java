/*
 * Writes small log files into a per-test temp directory and reads them back through
 * SparkUtil.readLastNLinesFromLog. The first test filters by job and run with a limit of 2 and
 * checks which entries come back and how a trace line is grouped. The second test reads two files
 * unfiltered, merges the lists and sorts them, relying on LogLine's ordering by timestamp.
 */
package com.ixsadex.spark;

import static org.junit.Assert.assertEquals;

import com.ixsadex.apollo.common.models.LogLine;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Reading a job's log lines (GET /spark/log/...): entries are filtered by the job and run MDC
 * values, a stack trace stays with the line that carries its timestamp, and the API and driver
 * logs merge in time order.
 */
public class SparkUtilLogTest {

  private File dir;

  @Before
  public void setUp() throws Exception {
    dir = Files.createTempDirectory("spark-log").toFile();
  }

  @After
  public void tearDown() {
    FileUtils.deleteQuietly(dir);
  }

  private File log(String name, String... lines) throws Exception {
    File file = new File(dir, name);
    // Writes one line per string in the platform default charset.
    FileUtils.writeLines(file, Charset.defaultCharset().name(), Arrays.asList(lines));
    return file;
  }

  @Test
  public void lastEntriesOfOneRunKeepTheirStackTraces() throws Throwable {
    // Builds the job tag with SparkUtil.toResource, so the lines carry the same MDC value the
    // reader derives from "agg".
    String job = "job=" + SparkUtil.toResource("agg");
    File file = log("spark-driver-default.log",
        "2024-01-02T10:00:00,100 INFO  [" + job + ", jobRunId=r1] first",
        "2024-01-02T10:00:01,100 INFO  [" + job + ", jobRunId=r2] other run",
        "2024-01-02T10:00:02,100 ERROR [" + job + ", jobRunId=r1] failed",
        "java.lang.IllegalStateException: boom [" + job + ", jobRunId=r1]",
        "2024-01-02T10:00:03,100 INFO  [job=spark:other, jobRunId=r1] other job",
        "2024-01-02T10:00:04,100 INFO  [" + job + ", jobRunId=r1] done");

    // For job agg and run r1, the matching entries are "first", "failed" with its trace, and
    // "done". "other run" is run r2, and "other job" belongs to another job. The limit of 2 keeps
    // the last two, and the untimestamped trace line is joined to "failed" with a newline.
    LogLine.LogLineList lines = SparkUtil.readLastNLinesFromLog(file, 2, "agg", "r1", null);

    assertEquals(Arrays.asList(
        "2024-01-02T10:00:02,100 ERROR [" + job + ", jobRunId=r1] failed\n"
            + "java.lang.IllegalStateException: boom [" + job + ", jobRunId=r1]",
        "2024-01-02T10:00:04,100 INFO  [" + job + ", jobRunId=r1] done"),
        lines.stream().map(LogLine::getLine).collect(Collectors.toList()));
    // The comma-millisecond timestamp 10:00:04,100 parses as 10:00:04.100 UTC.
    assertEquals(Instant.parse("2024-01-02T10:00:04.100Z"), lines.getLast().getTimestamp());
  }

  @Test
  public void logsOfTwoFilesMergeInTimeOrder() throws Throwable {
    // The api file uses a space between date and time, while the driver file uses T, and both
    // forms must parse for the merge. A limit of 10 exceeds the line count, so every line is read.
    LogLine.LogLineList api = SparkUtil.readLastNLinesFromLog(log("api.log",
        "2024-01-02 10:00:00,000 api one", "2024-01-02 10:00:02,000 api two"), 10, null, null, "api");
    LogLine.LogLineList driver = SparkUtil.readLastNLinesFromLog(log("driver.log",
        "2024-01-02T10:00:01,000 driver one", "2024-01-02T10:00:03,000 driver two"), 10, null, null, null);

    api.addAll(driver);
    // Sorting by timestamp interleaves the files: api 00, driver 01, api 02, driver 03.
    Collections.sort(api);

    assertEquals(Arrays.asList("2024-01-02 10:00:00,000 api one", "2024-01-02T10:00:01,000 driver one",
        "2024-01-02 10:00:02,000 api two", "2024-01-02T10:00:03,000 driver two"),
        api.stream().map(LogLine::getLine).collect(Collectors.toList()));
  }
}
