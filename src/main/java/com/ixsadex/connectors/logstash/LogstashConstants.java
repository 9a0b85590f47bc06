/*
 * Shared string constants for launching the Logstash start script and for building the pipeline
 * output block that the fetcher adds to the user's Logstash configuration. The fetcher joins these
 * pieces as plain text and does not use a configuration parser.
 */
package com.ixsadex.connectors.logstash;

import java.io.File;

public class LogstashConstants {

	public static final String BAT_EXTENSION = ".bat";

	public static final String LOGSTASH_FOLDER_NAME = "logstash-1.4.2";
	
	public static final String AGENT = "agent"; 

	/**
	 * Appended directly to the installation folder, so it starts with a separator. On Windows the
	 * fetcher then adds BAT_EXTENSION.
	 */
	public static final String LOGSTASH_BIN_FOLDER_PATH = File.separator + "bin"
			+ File.separator + "logstash";

	/**
	 * Any stdout line from the Logstash process that starts with ERROR_PREFIX or
	 * OUTPUT_ERROR_PREFIX puts the job into EXCEPTION and stops the process.
	 */
	public static final String ERROR_PREFIX = "Error: ";
	public static final String OUTPUT_ERROR_PREFIX = "__error";
	public static final String OUTPUT_STACKTRACE_PREFIX = "__stacktrace";

	public static final String PIDS_DIRECTORY = "pids";
	
	public static final String SUCCESS = "success";

	// Pipeline output configuration fields
	public static final String IXSADEX_PIPELINE_OUTPUT = "ixsadex_pipeline_output";
	public static final String ZK_CONNECT = "zk_connect";
	public static final String PIPELINE_NAME = "pipeline_name";
	public static final String COLLECTION_NAME = "collection_name";
	public static final String BUFFER_SIZE = "buffer_size";
	public static final String DATASOURCE_ID = "datasource_id";
	public static final String PIDS_DIR = "pids_dir";
	public static final String IS_WINDOWS = "is_windows";

	public static final String SPACE = " ";
	/**
	 * Logstash settings are written as name=>value, for example buffer_size=>10. EQUALS is used
	 * instead to split count lines such as __docs_indexed=25.
	 */
	public static final String ASSIGN = "=>";
	public static final String START_BRACE = "{";
	public static final String END_BRACE = "}";
	public static final String SINGLE_QUOTE = "'";
	public static final String DOUBLE_QUOTE = "\"";
	public static final String EQUALS = "=";
	
	public static final String CONFIGURATION_STRING_PARAMETER = "-e"; 
	
	public static final String DOCS_INDEXED_PREFIX = "__docs_indexed";
}
