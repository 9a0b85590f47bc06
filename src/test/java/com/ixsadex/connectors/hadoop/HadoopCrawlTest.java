/*
 * Starts a one-node HDFS and a one-node MapReduce-on-YARN cluster, writes a two-line tab-separated
 * input file, and builds a Hadoop client home around them. That home's bin/hadoop script runs
 * RunJar or JobClient on the test's class path with the cluster's configuration. A job jar holding
 * only the ingest package's classes is run through a Connector configured with HadoopFetcher and a
 * ConnectorJob. The test then reads the job's SequenceFile output back from HDFS and compares ids,
 * body, datasource and collection. The class path goes to the tasks and to the script as one
 * manifest-only jar.
 */
package com.ixsadex.connectors.hadoop;

import static org.junit.Assert.assertEquals;

import com.google.inject.Guice;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.ConnectorsConstants;
import com.ixsadex.connectors.delegate.DefaultConnectorDelegate;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.hadoop.io.PipelineDocumentWritable;
import com.ixsadex.hadoop.ingest.BaseHadoopIngest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.MRJobConfig;
import org.apache.hadoop.mapreduce.v2.MiniMRYarnCluster;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Hadoop connector (lucid.hadoop-apache2: Apache2HadoopType, HadoopFetcher) runs a job jar
 * with the cluster's own {@code bin/hadoop} on Hadoop's mini cluster (HDFS and MapReduce on
 * YARN): the job gets the datasource, pipeline and collection as arguments, its documents reach
 * the job's output on HDFS as PipelineDocumentWritables, and the job's counters, read with
 * {@code hadoop job -status}, become the crawl's counters.
 */
public class HadoopCrawlTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void runsAJobJarWhoseDocumentsReachTheJobsOutput() throws Exception {
    // This is the location of the classes that include BaseHadoopIngest; it is filtered out of the
    // class path below, so the ingest classes come only from the job jar.
    String testClasses = new File(BaseHadoopIngest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    // Entries come from surefire's test class path property when it is set, otherwise from
    // java.class.path; each one becomes a file URI, space-separated as a manifest Class-Path
    // needs.
    String classPath = Arrays.stream(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))
        .split(File.pathSeparator)).filter(entry -> !new File(entry).getPath().equals(testClasses))
        .map(entry -> new File(entry).toURI().toString()).collect(Collectors.joining(" "));
    // One jar whose manifest names the class path: a task's environment has no room for the whole list.
    File classPathJar = tmp.newFile("classpath.jar");
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
    // Opening and closing the stream writes just the manifest and no entries.
    new JarOutputStream(new FileOutputStream(classPathJar), manifest).close();
    Configuration conf = new Configuration();
    // HDFS data goes under the temporary folder, which the rule removes.
    conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, tmp.newFolder("dfs").getPath());
    // The job's tasks run on the program's classes, as on a cluster that has them installed.
    conf.set(MRJobConfig.MAPREDUCE_APPLICATION_CLASSPATH, classPathJar.getPath());
    // Their log4j 1 settings would go to log4j 2's bridge, which cannot read them: log4j 2's own.
    conf.set(MRJobConfig.MR_AM_COMMAND_OPTS, "-Xmx512m -Dlog4j2.configurationFile=log4j2.xml");
    conf.set(MRJobConfig.MAP_JAVA_OPTS, "-Xmx256m -Dlog4j2.configurationFile=log4j2.xml");
    // One DataNode here and one NodeManager below are enough for a single small input file.
    MiniDFSCluster dfs = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
    MiniMRYarnCluster mapReduce = new MiniMRYarnCluster("hadoop-crawl", 1);
    try {
      // init must receive the configuration before start, and getConfig below returns the running
      // cluster's settings.
      mapReduce.init(conf);
      mapReduce.start();
      FileSystem fs = dfs.getFileSystem();
      try (OutputStream out = fs.create(new org.apache.hadoop.fs.Path("/docs/products.txt"))) {
        // Each line is a key and a value separated by a tab, and ids 1 and 2 are expected back in
        // the output.
        out.write("1\tlamp\n2\tdesk\n".getBytes(StandardCharsets.UTF_8));
      }

      // A Hadoop client home: bin/hadoop runs "jar" and "job" with the mini cluster's settings.
      File home = tmp.newFolder("hadoop");
      File confDir = new File(home, "etc/hadoop");
      confDir.mkdirs();
      // Every site file gets the full running configuration, so the script's client sees the mini
      // cluster's addresses whichever file it reads.
      for (String site : new String[] {"core-site.xml", "hdfs-site.xml", "yarn-site.xml", "mapred-site.xml"}) {
        try (OutputStream out = new FileOutputStream(new File(confDir, site))) {
          mapReduce.getConfig().writeXml(out);
        }
      }
      File bin = new File(home, "bin/hadoop");
      bin.getParentFile().mkdirs();
      // The script maps "jar" to RunJar and "job" to JobClient, shifts that first argument off,
      // and execs the test's own java with the configuration folder ahead of the class-path jar.
      Files.write(bin.toPath(), ("#!/bin/bash\ncase \"$1\" in\n  jar) main=org.apache.hadoop.util.RunJar ;;\n"
          + "  job) main=org.apache.hadoop.mapred.JobClient ;;\nesac\nshift\nexec '" + System.getProperty("java.home")
          + "/bin/java' -cp '" + confDir + File.pathSeparator + classPathJar + "' $main \"$@\"\n").getBytes(StandardCharsets.UTF_8));

      // The job jar holds the ingest job only.
      File jobJar = new File(tmp.getRoot(), "ixsadex-hadoop-job.jar");
      // Every file directly in the ingest package folder is copied under the same package path;
      // Files.list does not descend into subfolders.
      Path ingest = new File(testClasses, "com/ixsadex/hadoop/ingest").toPath();
      try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(jobJar))) {
        for (Path classFile : Files.list(ingest).collect(Collectors.toList())) {
          jar.putNextEntry(new JarEntry("com/ixsadex/hadoop/ingest/" + classFile.getFileName()));
          jar.write(Files.readAllBytes(classFile));
          jar.closeEntry();
        }
      }

      // The datasource uses the Hadoop connector's id with type apache2, and HADOOP_HOME points at
      // the home built above.
      DataSource ds = new DataSource("hadoop-docs", ConnectorsConstants.CC_HADOOP, "apache2");
      ds.setCollection("shop");
      ds.setPipeline("shop-default");
      ds.setProperty(HadoopType.HADOOP_HOME, home.getPath());
      ds.setProperty(HadoopType.JOB_JAR, jobJar.getPath());
      // The arguments name the main class and read /docs into /out, the folder read back below.
      ds.setProperty(HadoopType.JOB_JAR_ARGS, BaseHadoopIngest.class.getName() + " -i /docs -o /out");
      // Boolean pipeline methods return false and all others null.
      PipelineProcessor pipeline = (PipelineProcessor) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] {PipelineProcessor.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
      Connector connector = new Connector();
      // An empty Guice injector is enough here, and the config names Connector itself with
      // HadoopFetcher as the fetcher.
      connector.setDelegate(new DefaultConnectorDelegate(connector, Guice.createInjector(), null, null));
      connector.setConfig(new ConnectorConfig(ConnectorsConstants.CC_HADOOP, null, Connector.class.getName(), null,
          HadoopFetcher.class.getName(), null, null, null, null, null, null, null, null));
      ConnectorJob job = new ConnectorJob();
      job.init(connector, ds, pipeline, null);
      // The assertion right after start expects the job to be complete when start returns.
      job.start();

      JobStatus status = job.getJobStatus();
      assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
      Map<String, String> output = new TreeMap<>();
      // Map-only output files are named part-m-*, and each one is a SequenceFile of Text ids to
      // PipelineDocumentWritables.
      for (FileStatus part : fs.globStatus(new org.apache.hadoop.fs.Path("/out/part-m-*"))) {
        try (SequenceFile.Reader reader = new SequenceFile.Reader(conf, SequenceFile.Reader.file(part.getPath()))) {
          Text id = new Text();
          PipelineDocumentWritable doc = new PipelineDocumentWritable();
          // The same key and writable are reused for every record, so values are copied into the
          // map as strings before the next read.
          while (reader.next(id, doc)) {
            PipelineDocument document = doc.getPipelineDocument();
            output.put(document.getId(), document.getFirstFieldValue("body") + " " + document.getFirstFieldValue("datasource")
                + " " + document.getFirstFieldValue("collection"));
          }
        }
      }
      // Each document carries its body plus the datasource id and collection the job was given.
      assertEquals("{1=lamp hadoop-docs shop, 2=desk hadoop-docs shop}", output.toString());
      assertEquals(2, status.getCounter("new"));
    } finally {
      // The YARN cluster is stopped before HDFS shuts down.
      mapReduce.stop();
      dfs.shutdown();
    }
  }
}
