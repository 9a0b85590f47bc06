/*
 * Runs Logstash as a child process through Apache Commons Exec and turns its console output into
 * job status changes and document counters. start builds the script path, adds a generated
 * pipeline output block to the configured Logstash configuration, and launches the process
 * asynchronously under a watchdog. stop, abort and setExceptionStatus later use that watchdog to
 * destroy the process. On Windows, each kill path also reads a per-datasource pid file and runs
 * taskkill on that pid, and init does this once before any launch. The kill paths check whether
 * the watchdog exists before acting.
 */
package com.ixsadex.connectors.logstash;

import com.ixsadex.Constants;
import com.ixsadex.common.models.Checkpoint;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.ConnectorException;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.Fetcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.LogOutputStream;
import org.apache.commons.exec.PumpStreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetcher that runs Logstash process and index the records read in the Apollo
 * pipeline, using the Lucid.Logstash plugin to deliver the records
 */
public class LogstashFetcher extends Fetcher {

	private static transient Logger logger = LoggerFactory
			.getLogger(LogstashFetcher.class);

	protected String script;

	/**
	 * Created in start for each launch and shared with the output callbacks and the kill paths. It
	 * stays null if start fails before reaching its creation, and in that case the kill paths skip
	 * destroying the process.
	 */
	private ExecuteWatchdog watchdog;

	/**
	 * Full path to a Logstash start script, without the .bat suffix that start adds on Windows.
	 * Null selects the bundled copy under the plugin resources directory.
	 */
	private String customLogstashInstallation;

	public LogstashFetcher() {
		super();
	}

	/**
	 * Constructor. Sets how logstash will be installed. If customLogstashInstallation is null (There is no installationPath)
	 * the bundled Logstash version is used
	 * @param customLogstashInstallation path of the Logstash start script, or null
	 */
	public LogstashFetcher(String customLogstashInstallation) {
		super();
		this.customLogstashInstallation = customLogstashInstallation;
	}
	
	public void stop() throws ConnectorException {

		// Marks the job as stopping before the kill, which may take a while. killLogstash then
		// ends the status as STOPPED or EXCEPTION, or returns without an end state if the process
		// was already killed.
		job.getJobStatus().stopping();

		killLogstash();
	}

	public void abort() throws ConnectorException {

		// Kills first, then replaces any end state that killLogstash recorded with ABORTED. If
		// killLogstash throws, ABORTED is never set.
		killLogstash();

		job.getJobStatus().end(JobStatus.State.ABORTED);

	}

	public void start(Checkpoint checkpoint) throws ConnectorException {

		job.getJobStatus().starting();

		logger.info("Starting Logstash");

		StringBuilder startScriptPath = new StringBuilder();

		// Bundled layout: <plugins resources>/lucid.logstash/<LOGSTASH_FOLDER_NAME>/bin/logstash.
		if (customLogstashInstallation == null) {
			startScriptPath.append(Constants.CONNECTORS_PLUGINS_RESOURCES_DIR)
			.append(File.separator).append("lucid.logstash")
			.append(File.separator)
			.append(LogstashConstants.LOGSTASH_FOLDER_NAME)
			.append(LogstashConstants.LOGSTASH_BIN_FOLDER_PATH);			
		} else {
			startScriptPath.append(customLogstashInstallation);
		}
	
		// If this value is null, the failure shows up later inside the try block, so the job still
		// ends in EXCEPTION through the catch below.
		String configurationString = job.getDataSource().getString(
				LogstashType.LOGSTASH_CONFIGURATION);		

		try {

			if (Constants.IS_WINDOWS) {
				startScriptPath = startScriptPath
						.append(LogstashConstants.BAT_EXTENSION);
			}

			logger.debug("Starting logstash with script: {}", startScriptPath.toString());

			File file = new File(startScriptPath.toString());
			// The ConnectorException thrown here is inside the try block. It is therefore caught
			// below and rethrown wrapped, after the status is set to EXCEPTION.
			if (!file.exists()) {
				throw new ConnectorException(
						"Logstash installation path does not exist: "
								+ startScriptPath);
			}

			CommandLine commandLine = new CommandLine(
					startScriptPath.toString());

			// On Windows the agent subcommand is passed, and every kind of line break is replaced
			// by a space, so the configuration is passed as a single line.
			if (Constants.IS_WINDOWS) {
				commandLine.addArgument(LogstashConstants.AGENT);
				configurationString = configurationString
						.replaceAll("(\r\n|\n\r|\r|\n)", " ");
			}
			commandLine.addArgument(LogstashConstants.CONFIGURATION_STRING_PARAMETER);
			// Passing false turns off Commons Exec quote handling, so the text goes through as
			// built. Double quotes inside it were already swapped for single quotes.
			commandLine.addArgument(addPipelineOutputToConfiguration(configurationString),
					false);
			
			logger.info("Logstash start command: {}", commandLine.toString());

			DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler();

			DefaultExecutor executor = new DefaultExecutor();

			executor.setExitValue(0);

			// No timeout is set. The watchdog lets the kill paths destroy the process and report
			// whether they did.
			watchdog = new ExecuteWatchdog(ExecuteWatchdog.INFINITE_TIMEOUT);

			executor.setWatchdog(watchdog);

			// Output

			LogOutputStream stdout = new LogOutputStream() {

				// Called once for each stdout line. Error lines stop Logstash through
				// setExceptionStatus. A count line such as __docs_indexed=25 splits into two
				// parts, and 25 is added to each of the input, new and output counters. Lines that
				// split into some other number of parts are ignored. A non-numeric count throws
				// NumberFormatException from this callback.
				protected void processLine(String line, int level) {
					logger.info("Logstash out: {}", line);
					if (line.startsWith(LogstashConstants.ERROR_PREFIX)
							|| line.startsWith(LogstashConstants.OUTPUT_ERROR_PREFIX)) {
						setExceptionStatus(line);
					} else if (line.startsWith(LogstashConstants.DOCS_INDEXED_PREFIX)) {
						String[] splitted = line.split(LogstashConstants.EQUALS);
						if (splitted.length != 2) {
							return;
						}
						int documentsIndexed = Integer
								.parseInt(splitted[1]);
						job.getJobStatus().incrementCounter(
								"input", documentsIndexed);
						job.getJobStatus().incrementCounter(
								"new", documentsIndexed);
						job.getJobStatus().incrementCounter(
								"output", documentsIndexed);
					}
				}
			};

			// Error

			LogOutputStream stderr = new LogOutputStream() {

				// Any stderr text is treated as a failure and stops Logstash.
				protected void processLine(String line, int level) {
					logger.info("Logstash error: {}", line);
					setExceptionStatus(line);
				}
			};

			PumpStreamHandler pumpStreamHandler = new PumpStreamHandler(stdout,
					stderr);

			executor.setStreamHandler(pumpStreamHandler);

			// The job is marked running before launch. execute with a result handler returns
			// straight away, so start returns while Logstash keeps running.
			job.getJobStatus().running();

			executor.execute(commandLine, resultHandler);

		} catch (Exception e) {
			logger.error("Error starting Logstash", e);
			job.getJobStatus().end(JobStatus.State.EXCEPTION);
			job.getJobStatus().setMessage(
					"Error starting Logstash, " + e.getMessage());
			throw new ConnectorException("Error starting Logstash", e);
		}
	}

	@Override
	public void init(ConnectorJob job) throws ConnectorException {
		super.init(job);

		// On Windows, tries to kill a process left from an earlier run of this datasource, using
		// its pid file. Failures, such as a missing pid file, are only logged, so init still
		// succeeds.
		if (Constants.IS_WINDOWS) {
			try {
				killWindowsLogstash();
			} catch (Throwable t) {
				logger.warn(t.getMessage());
			}
		}
	}

	/**
	 * Set the connector status as EXCEPTION
	 * 
	 * @param exceptionMessage
	 */
	public void setExceptionStatus(String exceptionMessage) {

		job.getJobStatus().setState(JobStatus.State.EXCEPTION);
		job.getJobStatus().setMessage(exceptionMessage);

		// Before start creates the watchdog, for example when the configuration has no closing
		// brace, only the status is changed.
		if (watchdog == null) {
			return;
		}

		logger.info("Error: {}. Stopping Logstash", exceptionMessage);

		try {

			// The process is destroyed only if the watchdog has not already killed it. This means
			// repeated error lines do not run destroy or taskkill again.
			if (!watchdog.killedProcess()) {
				watchdog.destroyProcess();
				if (Constants.IS_WINDOWS) {
					killWindowsLogstash();
				}
			}

			logger.info("Logstash was stopped");

		} catch (Throwable t) {

			// Failures, such as a missing pid file on Windows, are swallowed, so the caller (often
			// an output callback) never sees them.
			logger.info("Logstash was not stopped");

		}
	}

	/**
	 * Returns the Logstash configuration string with the Lucid.Logstash plugin
	 * to deliver the documents added
	 * 
	 * @param configurationString
	 * @return
	 * @throws ConnectorException
	 */
	private String addPipelineOutputToConfiguration(String configurationString)
			throws ConnectorException {

		// Double quotes become single quotes, the same quoting used by the generated block. Any
		// double quote inside a value is changed as well.
		String original = configurationString.replaceAll("\"", "'");

		String pipelineOutputConfiguration = buildPipelineOutputConfiguration();

		// The generated block goes just before the last closing brace, inside whichever section
		// that brace closes. Example: input{stdin{}} output{stdout{}} becomes input{stdin{}}
		// output{stdout{} <block>}.
		int lastBraceIndex = original.lastIndexOf(LogstashConstants.END_BRACE);

		// With no closing brace there is no section to extend. The status is set to EXCEPTION and
		// the exception reaches start's catch.
		if (lastBraceIndex == -1) {
			setExceptionStatus("Invalid Logstash configuration");
			throw new ConnectorException("Invalid Logstash configuration");
		}

		StringBuilder response = new StringBuilder();
		response.append(original.substring(0, lastBraceIndex))
				.append(LogstashConstants.SPACE)
				.append(pipelineOutputConfiguration)
				.append(LogstashConstants.END_BRACE);

		logger.debug("New configuration: {}", response.toString());

		return response.toString();
	}

	/**
	 * Builds the Lucid.Logstash output configuration string
	 * 
	 * @return
	 */
	private String buildPipelineOutputConfiguration() {

		// Values are written without escaping. A null pipeline, collection or system property is
		// written as the text null, for example zk_connect=>'null'.
		String pipelineName = job.getDataSource().getPipeline();
		String collectionName = job.getDataSource().getCollection();
		String bufferSize = job.getDataSource().getString(LogstashType.BUFFER_SIZE);
		String zk_connect = System.getProperty("curator.zk.connect");

		StringBuilder builder = new StringBuilder();
		// Produces one block like name{zk_connect=>'z' pipeline_name=>'p' collection_name=>'c'
		// buffer_size=>10 datasource_id=>'d' pids_dir=>'<dir>/pids' is_windows=>false
		// enable_type_detection=>true}. pids_dir is the directory that killWindowsLogstash reads
		// pid files from. Type detection defaults to true when it is unset.
		builder.append(LogstashConstants.IXSADEX_PIPELINE_OUTPUT)
				.append(LogstashConstants.START_BRACE)
				.append(LogstashConstants.ZK_CONNECT)
				.append(LogstashConstants.ASSIGN)
				.append(LogstashConstants.SINGLE_QUOTE).append(zk_connect)
				.append(LogstashConstants.SINGLE_QUOTE)
				.append(LogstashConstants.SPACE)
				.append(LogstashConstants.PIPELINE_NAME)
				.append(LogstashConstants.ASSIGN)
				.append(LogstashConstants.SINGLE_QUOTE).append(pipelineName)
				.append(LogstashConstants.SINGLE_QUOTE)
				.append(LogstashConstants.SPACE)
				.append(LogstashConstants.COLLECTION_NAME)
				.append(LogstashConstants.ASSIGN)
				.append(LogstashConstants.SINGLE_QUOTE).append(collectionName)
				.append(LogstashConstants.SINGLE_QUOTE)
				.append(LogstashConstants.SPACE)
				.append(LogstashConstants.BUFFER_SIZE)
				.append(LogstashConstants.ASSIGN).append(bufferSize)
				.append(LogstashConstants.SPACE)
				.append(LogstashConstants.DATASOURCE_ID)
				.append(LogstashConstants.ASSIGN)
				.append(LogstashConstants.SINGLE_QUOTE)
				.append(job.getDataSource().getId())
				.append(LogstashConstants.SINGLE_QUOTE)
				.append(LogstashConstants.SPACE)
				.append(LogstashConstants.PIDS_DIR)
				.append(LogstashConstants.ASSIGN)
				.append(LogstashConstants.SINGLE_QUOTE)
				.append(Constants.CONNECTORS_RESOURCES_DIR + File.separator
						+ "lucid.logstash" + File.separator + "pids")
				.append(LogstashConstants.SINGLE_QUOTE)
				.append(LogstashConstants.SPACE)
				.append(LogstashConstants.IS_WINDOWS)
				.append(LogstashConstants.ASSIGN).append(Constants.IS_WINDOWS)
				.append(LogstashConstants.SPACE)
				.append("enable_type_detection")
				.append(LogstashConstants.ASSIGN)
				.append(job.getDataSource().getBoolean("enable_type_detection", true))
				.append(LogstashConstants.END_BRACE);

		return builder.toString();
	}

	/**
	 * Stops the Logstash process
	 * 
	 * @throws ConnectorException
	 */
	public void killLogstash() throws ConnectorException {

		logger.info("Stopping Logstash");

		// No watchdog means start never launched Logstash, so the job ends as STOPPED without any
		// kill.
		if (watchdog == null) {
			logger.info("Watchdog was not created");
			job.getJobStatus().end(JobStatus.State.STOPPED);
			return;
		}

		try {
			logger.info("Is Logstash running: " + !watchdog.killedProcess());

			// If the process was already killed, this returns without setting an end state and
			// without the Windows pid cleanup.
			if (watchdog.killedProcess()) {
				return;
			}

			logger.info("Stopping...");

			watchdog.destroyProcess();

		} catch (Throwable t) {

			logger.error(
					"Logstash can not be stopped, trying",
					t);
		}

		try {
			// A fixed ten-second pause before taskkill and the final check. Every stop that
			// reaches this point blocks its caller for about that long.
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			logger.info("" + e.getMessage(), e);
		}

		try {
			// A taskkill failure, including a missing pid file, ends the job in EXCEPTION and
			// throws.
			if (Constants.IS_WINDOWS) {
				killWindowsLogstash();
			}

		} catch (Throwable t) {

			job.getJobStatus().end(JobStatus.State.EXCEPTION);
			job.getJobStatus().setMessage(
					"Logstash was not stopped, "+ t.getMessage());
			throw new ConnectorException("Logstash was not stopped", t);
		}

		logger.info("Is Logstash still running: " + !watchdog.killedProcess());

		// killedProcess reports whether the watchdog destroyed the process. True ends the job as
		// STOPPED; false ends it in EXCEPTION and throws.
		if (watchdog.killedProcess()) {
			logger.info("Logstash stopped");

			job.getJobStatus().end(JobStatus.State.STOPPED);

			return;
		}

		job.getJobStatus().end(JobStatus.State.EXCEPTION);

		throw new ConnectorException("Logstash was not stopped");

	}

	/**
	 * Run a command and return the exit value
	 * 
	 * @param command
	 * @return
	 */
	private int executeCommand(String command) {
		StringBuffer output = new StringBuffer();

		Process logstashProcess = null;
		BufferedReader reader = null;
		InputStreamReader inputStreamReader = null;
		// Stays -1 when exec or waitFor throws.
		int exitValue = -1;

		try {

			logger.info("Executing command: {}", command);

			// Runtime.exec splits the command on whitespace. The method waits for the exit code.
			// Output is read only on a non-zero exit, and is then logged together with that code.
			logstashProcess = Runtime.getRuntime().exec(command);

			logstashProcess.waitFor();

			exitValue = logstashProcess.exitValue();

			if (exitValue == 0) {
				return 0;
			}

			inputStreamReader = new InputStreamReader(
					logstashProcess.getInputStream());

			reader = new BufferedReader(inputStreamReader);

			String line = "";
			while ((line = reader.readLine()) != null) {
				output.append(line + "\n");
			}

			logger.error("Kill command output({}): {}", exitValue,
					output.toString());

		} catch (Throwable t) {

			logger.error(t.getMessage(), t);

		} finally {

			try {

				if (reader != null) {
					reader.close();
				}

				if (inputStreamReader != null) {
					inputStreamReader.close();
				}

				if (logstashProcess != null) {
					// Closes all three process pipes, including stderr, which is never read.
					logstashProcess.getInputStream().close();
					logstashProcess.getOutputStream().close();
					logstashProcess.getErrorStream().close();
				}

			} catch (Throwable t) {
				logger.error(t.getMessage(), t);
			}

			// Returning from finally gives exitValue on every path: 0 on success, the process code
			// on failure, or -1 if exec or waitFor threw.
			return exitValue;
		}
	}

	/**
	 * Returns the Logstash pid
	 * 
	 * @param pidFilePath
	 * @return
	 * @throws Exception
	 */
	private String getLogstashPid(String pidFilePath)
			throws Exception {

		String datasourceId = job.getDataSource().getId();

		FileReader fileReader = null;
		BufferedReader bufferedReader = null;

		File pidFile = new File(pidFilePath);

		// A missing pid file throws with the datasource id in the message. init and
		// setExceptionStatus only log this; killLogstash turns it into EXCEPTION.
		if (!pidFile.exists()) {
			throw new Exception("Process id file was not found for datasource "
					+ datasourceId);
		}

		String pid = null;

		// Only the first line is taken as the pid. Its format is not checked.
		try {

			fileReader = new FileReader(pidFile);

			bufferedReader = new BufferedReader(fileReader);

			// Get the datasource pid from the file

			pid = bufferedReader.readLine();

		} catch (Throwable t) {

			// Read failures are rethrown with the same message and the original cause.
			throw new Exception(t.getMessage(), t);

		} finally {

			try {

				if (bufferedReader != null) {
					bufferedReader.close();
				}

				if (fileReader != null) {
					fileReader.close();
				}

			} catch (Throwable t) {
				logger.error(t.getMessage(), t);
			}
		}

		// An empty file makes readLine return null, so both null and an empty first line are
		// rejected.
		if (pid == null || pid.isEmpty()) {
			throw new Exception("Invalid pid id for datasource " + datasourceId);
		}

		return pid;
	}

	/**
	 * Kill Logstash process on Windows systems
	 * 
	 * @throws Exception
	 */
	private void killWindowsLogstash() throws Exception {

		logger.info("killing Logstash process in Windows");

		// Pid file path: <connectors resources>/lucid.logstash/pids/<datasource id>.pid. This is
		// the same directory passed to the output plugin as pids_dir.
		String pidFilePath = Constants.CONNECTORS_RESOURCES_DIR
				+ File.separator + "lucid.logstash" + File.separator
				+ LogstashConstants.PIDS_DIRECTORY + File.separator
				+ job.getDataSource().getId() + ".pid";

		String pid = getLogstashPid(pidFilePath);

		// taskkill /F force-kills the pid. On exit 0 the pid file is deleted, so a later call
		// finds no file and throws. Any other exit code, or -1 from a launch failure, throws.
		int exitValue = executeCommand("taskkill /F /pid " + pid);

		if (exitValue == 0) {

			logger.info("Logstash process successfully stopped");

			File pidFile = new File(pidFilePath);

			pidFile.delete();
			return;
		}

		throw new Exception("Logstash can not be stopped");
	}
}
