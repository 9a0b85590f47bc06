/*
 * Holds the names used to find Hadoop job jars and the system property that decides whether jobs
 * receive the process environment.
 */
package com.ixsadex.connectors.hadoop;

import com.ixsadex.Constants;

import java.io.File;

public interface HadoopConstants {

  final String JOB_JAR_PREFIX = "ixsadex-hadoop-job";
  final String HADOOP_MODULE = "lucid.hadoop";
  final String HADOOP_JOBS_DIR = "jobs";
  /**
   * Resolves to the plugins resources directory, then lucid.hadoop, then jobs, joined with the
   * platform separator; start() looks for the job jar here before trying job_jar as a path.
   */
  final String CONNECTORS_HADOOP_JOB_DIR = Constants.CONNECTORS_PLUGINS_RESOURCES_DIR + File.separator + HADOOP_MODULE + 
          File.separator + HADOOP_JOBS_DIR;
  public static final String PASS_ENVIRONMENT_VARIABLES = "lucid.hadoop.job.pass-env-vars";
}
