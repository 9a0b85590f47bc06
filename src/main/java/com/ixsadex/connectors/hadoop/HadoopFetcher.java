/*
 * Runs a Hadoop job jar as a child process through bash and the hadoop utility, and mirrors its
 * progress into the connector job status. start() checks the jar and hadoop home, builds the
 * command line, optionally runs kinit, then blocks until the process exits. Every output line goes
 * through updateStatus; a job_ token there starts a MonitorThread, which polls hadoop job -status
 * every 10 seconds and copies document counters into the status. stop() and abort() destroy the
 * process through the shared watchdog, interrupt the monitor, kill the Hadoop job by the monitor's
 * id, and set the flags start() reads to choose the final state.
 */
package com.ixsadex.connectors.hadoop;

import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.common.models.Checkpoint;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.ConnectorException;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.Fetcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.LogOutputStream;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.environment.EnvironmentUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HadoopFetcher extends Fetcher {

  private static transient Logger LOG = LoggerFactory.getLogger(HadoopFetcher.class);

  private DataSource datasource;

  /**
   * Set by stop() and abort() and read at the end of start() to choose the final state; start()
   * clears both before each run.
   */
  private boolean aborted = false;
  private boolean stopped = false;

  /**
   * Watchdog of the running job process, created in start(); stop() and abort() use it to destroy
   * the process.
   */
  private ExecuteWatchdog watchdog = null;
  /**
   * Monitor for the latest job id seen in the job's output; stop() and abort() kill the Hadoop job
   * by its id.
   */
  private MonitorThread monitor = null;
  /**
   * Absolute path of bin/hadoop under the configured home, set by start(); the status check and
   * kill commands rely on it being set first.
   */
  private String hadoopUtility = null;
  
  /**
   * Each monitor thread appends its status map here when it starts running.
   */
  List<Map<String,Object>> jobCounters = new ArrayList<Map<String,Object>>();
  /**
   * True when the job args contain -ur or --numReducers; the monitor then needs both map and
   * reduce completion at 1.0, otherwise map completion alone is enough.
   */
  private boolean isJobUsingReducers = false;
  private boolean passEnvironmentVariables = false;

  private Context pipelineContext;
  /**
   * Environment for the job and kill commands; holds KRB5CCNAME when kinit runs, so both use the
   * same credential cache.
   */
  private Map<String, String> environmentMap = new HashMap<String, String>();
  private static String KRB5CCNAME = "KRB5CCNAME";
  /**
   * Counter keys as check() builds them: the group line in brackets followed by the counter name
   * in brackets.
   */
  private static String docsAddedKey = "[com.ixsadex.hadoop.ingest.BaseHadoopIngest$Counters][DOCS_ADDED]";
  private static String docsFailedKey = "[com.ixsadex.hadoop.ingest.BaseHadoopIngest$Counters][DOCS_CONVERT_FAILED]";

  @Override
  public void init(ConnectorJob job) throws ConnectorException {
    super.init(job);
    this.datasource = job.getDataSource();
    this.pipelineContext = job.getPipelineContext();

    String passEnvironmentVariablesValue = System.getProperty(HadoopConstants.PASS_ENVIRONMENT_VARIABLES);
    // Only the exact string true turns passing on; a missing property or any other value leaves it
    // off.
    passEnvironmentVariables = (passEnvironmentVariablesValue != null && passEnvironmentVariablesValue.equals("true"));
  }

  /**
   * Polls one Hadoop job's status and mirrors its counters into the job status until the job
   * completes, a check fails, or the thread is interrupted.
   */
  private class MonitorThread extends Thread {
    /**
     * Counters from the latest status output, keyed as [group][name]; shared by reference through
     * m.
     */
    Map<String, Long> counters = new ConcurrentHashMap<String,Long>();
    /**
     * Snapshot published in jobCounters: jobId, counters, and the latest map and reduce completion
     * strings.
     */
    Map<String, Object> m = new ConcurrentHashMap<String,Object>();
    String jobId;
    boolean finished = false;

    MonitorThread(String id) {
      // Daemon, so a monitor left running cannot keep the JVM alive.
      this.setDaemon(true);
      this.jobId = id;
      this.setName("Monitor for job " + jobId);
      m.put("jobId", jobId);
      m.put("counters", counters);
    }

    public String getJobId() {
      return jobId;
    }

    public void run() {
      jobCounters.add(m);
      while(!this.isInterrupted() && !finished) {
        // Any failed status check ends monitoring for good; there is no retry.
        if(!check()) {
          break;
        }
        try {
          LOG.info("Job status: " + m);
          // Added documents count as new, output and input; when a failed counter exists, input is
          // overwritten below with added plus failed, e.g. DOCS_ADDED=90 and
          // DOCS_CONVERT_FAILED=10 give new 90, failed 10, input 100.
          if (counters.keySet().contains(docsAddedKey)) {
            long newDocs = counters.get(docsAddedKey).longValue();
            job.getJobStatus().setCounter("new", newDocs);
            job.getJobStatus().setCounter("output", newDocs);
            job.getJobStatus().setCounter("input", newDocs);
          }
          if (counters.keySet().contains(docsFailedKey)) {
            long failedDocs = counters.get(docsFailedKey).longValue();
            job.getJobStatus().setCounter("failed", failedDocs);
            job.getJobStatus().setCounter("input", failedDocs
                + (counters.containsKey(docsAddedKey) ? counters.get(docsAddedKey).longValue() : 0L));
          }
        } catch(Throwable e) {
          LOG.error("error updating counters", e);
          break;
        }
        // Checked after the counters are copied, so counts from the poll that sees completion are
        // still written.
        if(finished) {
          LOG.info("Job " + jobId + " completed.");
          break;
        }
        try {
          sleep(10000);
        } catch (InterruptedException e) {
          LOG.info("Interrupted");
          break;
        }
      }        
    }

    /**
     * Runs hadoop job -status for jobId and parses stdout, returning false on any run or parse
     * problem and setting finished once completion reaches 1.0. Expected order: a Job: line with
     * the id, a map() completion line directly followed by reduce() completion, then a Counters:
     * header followed by group lines and name=value lines.
     */
    boolean check() {
      CommandLine cl = new CommandLine("/bin/bash");
      cl.addArgument(hadoopUtility);
      cl.addArgument("job");
      cl.addArgument("-status");
      cl.addArgument(jobId);
      // The status command is killed after 20 seconds, and waitFor below waits at most 60 seconds.
      ExecuteWatchdog killer = new ExecuteWatchdog (20000);
      DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler();
      DefaultExecutor exec = new DefaultExecutor();
      BufferedLog stdout = new BufferedLog();
      BufferedLog stderr = new BufferedLog();
      PumpStreamHandler pump = new PumpStreamHandler(stdout, stderr);
      exec.setStreamHandler(pump);
      exec.setExitValue(0);
      exec.setWatchdog(killer);
      try {
        exec.execute(cl, resultHandler);
      } catch (ExecuteException e) {
        LOG.warn("Error checking job status", e);        
        return false;        
      } catch (IOException e) {
        LOG.warn("Error checking job status", e);
        return false;        
      }
      try {
        resultHandler.waitFor(60000);
      } catch (InterruptedException e) {
        LOG.warn("Interrupted waiting for job status check.");
        return false;        
      }
      if(resultHandler.getExitValue() != 0) {
        LOG.warn("Exit value from job status check was " + resultHandler.getExitValue() + ", skipping.");
        return false;                
      }
      ExecuteException e = resultHandler.getException();
      if(e != null) {
        LOG.warn("Exception when checking job status", e);        
        return false;
      }
      // process the output
      Iterator<String> i = stdout.getLines().iterator();
      // Takes the second whitespace token of the first Job: line, e.g. "Job: job_1_0001" gives
      // job_1_0001; a missing line or a different id stops the monitor.
      String id = null;
      while(i.hasNext()) {
        String s = i.next();
        if(s.startsWith("Job:")) {
          String[] sa = s.split("\\s+");
          if(sa.length >= 2) {
            id = sa[1];
            break;
          }
        }
      }
      if(!jobId.equals(id)) {
        LOG.warn("Wrong job id, expected " + jobId + " but was " + id + ", stopping the monitor.");
        return false;        
      }
      // The value is the third token, e.g. "map() completion: 0.5" gives 0.5; only the line right
      // after it is checked for reduce() completion, so both must be adjacent or the check fails.
      String mapComplete = null;
      String redComplete = null;
      String tmp;
      while(i.hasNext()) {
        String s = i.next();
        if(s.startsWith("map() completion: ")) {
          String[] sa = s.split("\\s+");
          mapComplete = sa[2];
          if(i.hasNext()) {
            s = i.next();
            if(s.startsWith("reduce() completion: ")) {
              sa = s.split("\\s+");
              redComplete = sa[2];
              break;
            }
          }
          break;
        }
      }
      if (mapComplete != null && redComplete != null) {
        m.put("mapCompletion", mapComplete);
        m.put("reduceCompletion",  redComplete);
      } else {
        LOG.warn("Invalid values, map() completion: " + mapComplete + ", reduce() completion: " + redComplete);
        return false;
      }
      // Counter lines count only after the Counters: header.
      while(i.hasNext()) {
        String s = i.next();
        if(s.startsWith("Counters: ")) {
          break;
        }
      }
      // tmp holds the current group: a line without = becomes the group, and each later name=value
      // line is stored under [group][name], so a group line
      // com.ixsadex.hadoop.ingest.BaseHadoopIngest$Counters followed by DOCS_ADDED=90 stores 90
      // under docsAddedKey.
      tmp="";
      while(i.hasNext()) {
        String s = i.next();
        if(s.contains("=")) {
          s = s.trim();
          String[] sa = s.split("=");
          // A line that does not split into exactly two parts, or whose value is not a long, is
          // logged and skipped and leaves the group unchanged.
          if(sa.length != 2) {
            LOG.warn("Invalid counters line, skipping: " + s);
            continue;
          }
          long cnt;
          try {
            cnt = Long.parseLong(sa[1]);
          } catch (Exception ne) {
            LOG.warn("Invalid counters line, skipping: " + s);
            continue;
          }
          counters.put("[" + tmp + "][" + sa[0] + "]", cnt);
        } else {
          tmp = s.trim();
        }
      }
      // Completion is compared as text against exactly 1.0.
      if(!isJobUsingReducers) {
        if (mapComplete.equals("1.0")) {
          finished = true;
        }
      } else {
        if (mapComplete.equals("1.0") && redComplete.equals("1.0")) {
          finished = true;
        }
      }
      return true;
    }
  }

  /**
   * Keeps every output line of the status command in memory so check() can parse it after the
   * process ends.
   */
  private static class BufferedLog extends LogOutputStream {

    List<String> lines = new ArrayList<String>();

    protected void processLine(String line, int arg1) {
      lines.add(line);
    }

    /**
     * @return the lines
     */
    public List<String> getLines() {
      return lines;
    }

  }

  /**
   * Runs the whole job synchronously: it returns only after the hadoop process exits and the last
   * monitor has had up to a minute to end, then ends the status as STOPPED, ABORTED or FINISHED
   * based on the flags.
   */
  public void start(Checkpoint lastCheckpoint) throws ConnectorException {

    this.job.getJobStatus().starting();
    // Counters start at zero, so a run that never reports counts shows 0.
    this.job.getJobStatus().setCounter("new", 0L);
    this.job.getJobStatus().setCounter("failed", 0L);
    this.job.getJobStatus().setCounter("input", 0L);

    stopped = false;
    aborted = false;
    this.isJobUsingReducers = false;

    String hadoopHome = datasource.getString("hadoop_home");
    String jobJar = datasource.getString("job_jar");
    String jobJarArgs = datasource.getString("job_jar_args");
    boolean runKinit = datasource.getBoolean("run_kinit");
    String kinitCmd = datasource.getString("kinit_cmd");
    String kinitUser = datasource.getString("kinit_user");
    String kinitKeyTab = datasource.getString("kinit_keytab");
    String kinitCache = datasource.getString("kinit_cache");

    // The first whitespace token of job_jar_args is the job class; the remaining tokens are
    // filtered and passed on below.
    String[] argsList = jobJarArgs.split("\\s+");
    String jobClass = argsList[0];

    // The jar is looked for in the connectors job directory first, with job_jar then used as a
    // path of its own; only that fallback must be a regular file.
    File f = null;
    try {
      f = new File(HadoopConstants.CONNECTORS_HADOOP_JOB_DIR + File.separator + jobJar);
    } catch (Exception e) {
      LOG.warn("Exception with file " + HadoopConstants.CONNECTORS_HADOOP_JOB_DIR + File.separator + jobJar, e);
    }
    File jobJarFile = null;
    if (f != null && f.exists()) {
      jobJarFile = f;
    } else {
      LOG.warn("Job jar not available in app/hadoop");
    }
    if (jobJarFile == null) {
      jobJarFile = new File(jobJar);
      if (!jobJarFile.exists() || !jobJarFile.isFile()) {
        throw new ConnectorException("Job jar " + jobJarFile.getAbsolutePath() + " is invalid.");
      }
    }

    // hadoop_home must contain bin/hadoop as a regular file, which is then run through /bin/bash.
    File mapred = new File(hadoopHome + File.separator + "bin" + File.separator + "hadoop");

    if (mapred.exists() && mapred.isFile()) {
      hadoopUtility = mapred.getAbsolutePath();
    } else {
      throw new ConnectorException("Hadoop home " + mapred.getAbsolutePath() + " is invalid.");
    }

    final CommandLine cl = new CommandLine("/bin/bash");
    cl.addArgument(hadoopUtility);
    cl.addArgument("jar");
    cl.addArgument(jobJarFile.getAbsolutePath());
    // Datasource id, connector/type and pipeline go in as three -D properties, along with the
    // batch id from the pipeline context, which is __unknown__ when absent.
    String dataSourceArgument = "-Ddatasource=" + job.getJobStatus().getDataSourceId();
    String dataSouceType = "-Ddatasource.type=" + datasource.getConnector() + "/" + datasource.getType();
    String dataSourcePipeline = "-Ddatasource.pipeline=" + datasource.getPipeline();

    String batchId = pipelineContext.getProperty("batch_id", "__unknown__");
    String batchIdArgument = "-Dbatchid=" + batchId;
    cl.addArgument(jobClass);
    boolean hasDataSourceId = false;
    boolean hasBatchId = false;

    // Drops any user -Ddatasource or -Dbatchid= args, and inserts the datasource properties and
    // batch id before the first arg without -D, so generic -D options stay first. E.g. args "Cls
    // -Dx=1 -i in" give jar, Cls, -Dx=1, the three datasource properties, the batch id, -i, in,
    // and finally -c and the collection.
    for (int counter = 1; counter < argsList.length; counter++) {
      if (argsList[counter].contains("-Ddatasource") || (argsList[counter].contains("-Dbatchid="))) {
        continue;
      }
      // the collection is always appended at the end, skip the user's one and its value
      if (argsList[counter].equals("-c") || argsList[counter].equals("--collection")) {
        // Also skips the flag's value; a trailing -c with nothing after it just ends the loop.
        counter++;
        continue;
      }
      if (argsList[counter].contains("-D") || hasDataSourceId) {
        // datasource defined by user
      } else {
        cl.addArgument(dataSourceArgument);
        cl.addArgument(dataSouceType);
        cl.addArgument(dataSourcePipeline);
        hasDataSourceId = true;
      }
      if (!hasBatchId && !argsList[counter].contains("-D")) {
        cl.addArgument(batchIdArgument);
        hasBatchId = true;
      }

      // Either reducer flag makes the monitor also wait for reduce completion.
      if (argsList[counter].equals("-ur") || argsList[counter].equals("--numReducers")) {
        this.isJobUsingReducers = true;
      }

      cl.addArgument(argsList[counter]);
    }

    // Reached when all remaining args were -D options or there were none, so the properties go at
    // the end.
    if (!hasDataSourceId) {
      cl.addArgument(dataSourceArgument);
      cl.addArgument(dataSouceType);
      cl.addArgument(dataSourcePipeline);
    }
    if (!hasBatchId) {
      cl.addArgument(batchIdArgument);
    }

    cl.addArgument("-c");
    cl.addArgument(datasource.getCollection());

    if (LOG.isDebugEnabled()) {
      LOG.debug("Hadoop job commnad " + cl.toString());
    }
    LOG.info("Is job with reducers: " + this.isJobUsingReducers);
    // Exit code 143 is 128 plus SIGTERM, as when the process is destroyed, so that case is not
    // reported as a job failure.
    final DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler() {      
      @Override
      public void onProcessComplete(int exitValue) {
        LOG.info("{} completed with exit value of {}", jobClass, exitValue);
        super.onProcessComplete(exitValue);
      }

      @Override
      public void onProcessFailed(ExecuteException e) {
        super.onProcessFailed(e);
        if (e.getExitValue() != 143) {
          LOG.error(jobClass + " failed with exception", e);
          job.getJobStatus().failed(e);
        }
      }      
    };

    job.getJobStatus().running();
    // No timeout; the watchdog only lets stop() and abort() destroy the process.
    watchdog = new ExecuteWatchdog(ExecuteWatchdog.INFINITE_TIMEOUT);
    Executor executor = new DefaultExecutor();
    executor.setExitValue(0);
    executor.setWatchdog(watchdog);

    // Both streams feed updateStatus, which is how the job id is found and the monitor started.
    LogOutputStream stdout = new LogOutputStream() {
      protected void processLine(String line, int level) {
        updateStatus(line, level, true);
      }
    };
    LogOutputStream stderr = new LogOutputStream() {
      protected void processLine(String line, int level) {
        updateStatus(line, level, false);
      }
    };
    PumpStreamHandler pump = new PumpStreamHandler(stdout, stderr);
    executor.setStreamHandler(pump);

    // kinit runs synchronously with the same executor before the job and writes credentials into
    // kinit_cache; if it fails, a ConnectorException is thrown and the job never starts.
    if(runKinit) {
      environmentMap.put(KRB5CCNAME, kinitCache);
      CommandLine kerberos = new CommandLine(kinitCmd);
      try {
        kerberos.addArgument("-c");
        kerberos.addArgument(kinitCache);
        kerberos.addArgument("-k");
        kerberos.addArgument("-t");
        kerberos.addArgument(kinitKeyTab);
        kerberos.addArgument(kinitUser);
        executor.execute(kerberos);
        LOG.info("Authenticated with " + kinitKeyTab);
      } catch (IOException e) {
        throw new ConnectorException("Failed to run 'kinit'", e);
      } finally {
        executor.setStreamHandler(pump);
      }
    }

    try {
      if (passEnvironmentVariables) {
        // Added after the KRB5CCNAME entry, so an inherited KRB5CCNAME replaces the value from
        // kinit_cache.
        environmentMap.putAll(EnvironmentUtils.getProcEnvironment());
      }

      if (LOG.isDebugEnabled()) {
        LOG.debug("Environment variables send to the job: " + environmentMap);
      }

      // Starts the process asynchronously, then blocks until it ends while the pump threads handle
      // its output lines.
      executor.execute(cl, environmentMap, resultHandler);
      resultHandler.waitFor();
    } catch (Exception e1) {
      throw new ConnectorException(e1);
    }

    LOG.info("Exit code: " + resultHandler.getExitValue());
    
    // Waits up to 10 times 6 seconds for the last monitor to end before interrupting it; the
    // monitor normally ends once a poll reports completion.
    boolean isMonitorFinished = false;    
    if (monitor != null) {
      for (int counter = 0; counter < 10; counter++) {
        if (!monitor.isAlive()) {
          isMonitorFinished = true;
          break;
        }
        if (monitor.isInterrupted()) {
          isMonitorFinished = true;
          break;
        }
        LOG.info("Waiting finish of thread monitor ...");
        try {
          Thread.sleep(6000);
        } catch (Exception e) {
          LOG.error("error waiting thread", e);
        }
      }
    } else {
      isMonitorFinished = true;
    }
    
    if (!isMonitorFinished) {
      LOG.warn("Last monitor thread still running,trying to interrupt it");
      monitor.interrupt();
    }

    // stopped wins over aborted; stop() or abort() may already have ended the status themselves.
    if(stopped) {
      job.getJobStatus().end(JobStatus.State.STOPPED);
    } else {
      if(aborted) {
        job.getJobStatus().end(JobStatus.State.ABORTED);
      } else {
        job.getJobStatus().end(JobStatus.State.FINISHED);
      }
    }    
  }

  /**
   * Logs each line and takes its first whitespace token starting with job_ as a job id, e.g.
   * "Running job: job_1_0001"; each such line starts a new monitor and interrupts any monitor
   * still alive.
   */
  private void updateStatus(String s, int level, boolean stdout) {
    LOG.info((stdout ? "STDOUT" : "STDERR") + ": " +  level + " " + s);
    String[] sa = s.split("\\s+");
    String jobId = null;
    for(String ss : sa) {
      if(ss.startsWith("job_")) {
        jobId = ss;
        break;
      }
    }
    if(jobId != null) {
      job.getJobStatus().setMessage("Running job " + jobId);
      if(monitor != null && monitor.isAlive()) {
        LOG.warn("Monitor for previous job " + monitor.getJobId() + " was not completed! Aborting it now ...");
        monitor.interrupt();
      }
      LOG.info("Starting monitoring counters of job: " + jobId);
      monitor = new MonitorThread(jobId);
      monitor.start();
    }
  }

  /**
   * Acts only while the job is running: destroys the process, interrupts the monitor, and kills
   * the Hadoop job by the monitor's id, logging kill errors only. It then finishes the pipeline
   * and ends the status as STOPPED, and the stopped flag makes start() end it the same way.
   */
  public void stop() {
    if(!job.getJobStatus().isRunning()) return;
    if(watchdog != null) {
      watchdog.destroyProcess();
      job.getJobStatus().stopping();
    }
    if(monitor != null && monitor.isAlive()) {
      monitor.interrupt();
    }
    // Empty when no job id has been seen yet, in which case killJob does nothing.
    String jobId = monitor != null ? monitor.getJobId() : "";
    LOG.info("Stopping jobid [" + jobId + "]");
    try {
      killJob(jobId);
    } catch (Throwable e) {
      LOG.error("Error killing job ", e);
    }
    stopped = true;
    if(job.getPipeline() != null) {
      try {
        job.getPipeline().finish();
      } catch (Exception e) {
        LOG.error("Could not finish pipeline", e);
      }
    }
    job.getJobStatus().setMessage("Stopped job " + jobId);
    job.getJobStatus().end(JobStatus.State.STOPPED);
  }

  /**
   * Follows the same steps as stop(), but sets ABORTING while the process is destroyed and ends
   * the status as ABORTED.
   */
  public void abort() {
    if(!job.getJobStatus().isRunning()) return;
    if(watchdog != null) {
      watchdog.destroyProcess();
      job.getJobStatus().setState(JobStatus.State.ABORTING);
    }
    if(monitor != null && monitor.isAlive()) {
      monitor.interrupt();
    }
    String jobId = monitor != null ? monitor.getJobId() : "";
    LOG.info("Aborting jobid [" + jobId + "]");
    try {
      killJob(jobId);
    } catch (Throwable e) {
      LOG.error("Error killing job ", e);
    }
    aborted = true;
    if(job.getPipeline() != null) {
      try {
        job.getPipeline().finish();
      } catch (Exception e) {
        LOG.error("Could not finish pipeline", e);
      }
    }
    job.getJobStatus().setMessage("Aborted job " + jobId);
    job.getJobStatus().end(JobStatus.State.ABORTED);
  }

  /**
   * Runs hadoop job -kill with the job's environment, such as the Kerberos cache, and waits for it
   * to end; the command is killed after 20 seconds, and a failed kill marks the job status failed.
   */
  private void killJob(String jobId) throws IOException, ExecuteException, InterruptedException {
    if (null != jobId && !"".equals(jobId)) {
      CommandLine cl = new CommandLine("/bin/bash");
      cl.addArgument(hadoopUtility);
      cl.addArgument("job");
      cl.addArgument("-kill");
      cl.addArgument(jobId);

      DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler() {
        @Override
        public void onProcessComplete(int exitValue) {
          super.onProcessComplete(exitValue);
          LOG.info("killing job process completed");
        }

        @Override
        public void onProcessFailed(ExecuteException e) {
          LOG.error("killing job process uncompleted, cause: " + e.getCause() + " exit value: " + e.getExitValue(), e);
          super.onProcessFailed(e);
          job.getJobStatus().failed(e);
        }
      };

      ExecuteWatchdog killer = new ExecuteWatchdog(20000);
      Executor executor = new DefaultExecutor();
      executor.setExitValue(0);
      executor.setWatchdog(killer);

      LogOutputStream stdout = new LogOutputStream() {
        protected void processLine(String line, int level) {
          LOG.info("Kill process out line: " + line);
        }
      };
      LogOutputStream stderr = new LogOutputStream() {
        protected void processLine(String line, int level) {
          LOG.error("Kill Process error line: " + line);
        }
      };
      PumpStreamHandler pump = new PumpStreamHandler(stdout, stderr);
      executor.setStreamHandler(pump);

      executor.execute(cl, environmentMap, resultHandler);
      resultHandler.waitFor();
    }
  }
}
