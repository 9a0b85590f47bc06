/*
 * Prepares a deployable zip for a TensorFlow model directory. main requires two arguments plus
 * mleap.json and graph.pb inside the directory; otherwise it prints usage and exits with status 1.
 * createBundle reads the spec and deletes any earlier bundle and output zip. It then builds the
 * MLeap bundle inside modelDir and loads it once through MleapModel.init as a check. Finally it
 * zips every file under modelDir except those named graph.pb. If init throws, the output zip is
 * never written.
 */
package com.ixsadex.spark.job.ml;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.spark.ml.MleapSupport;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;

/**
 * Utility/Preparation class that adds an MLeap model bundle (zip) for existing Tensorflow models
 * to an archive (zip) in a format that {@link MleapModel} understands.
 *
 * The {@link #main(String[])} method accepts 2 arguments, a path to a directory containing the
 * model files (mleap.json, graph.pb) and a path to write out the archive (zip) with the model
 * files and a generated mleap bundle.
 *
 */
public class MleapModelTensorflowBundler {

  private static final String DEFAULT_MLEAP_JSON_FILENAME = "mleap.json";
  private static final String DEFAULT_GRAPH_PB_FILENAME = "graph.pb";

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      usage();
    }

    final File modelDir = new File(args[0]);
    final File outputZipFile = new File(args[1]);

    File configFile = new File(modelDir, DEFAULT_MLEAP_JSON_FILENAME);
    File graphFile = new File(modelDir, DEFAULT_GRAPH_PB_FILENAME);
    if (!configFile.exists() || !graphFile.exists()) {
      usage();
    }

    createBundle(modelDir, outputZipFile);
  }

  public static void createBundle(File modelDir, File outputZipFile) throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    final File configFile = new File(modelDir, DEFAULT_MLEAP_JSON_FILENAME);
    Map<String, Object> config = mapper.readValue(configFile, Map.class);
    // mleap.json must contain bundle_name; a null child name makes the File constructor throw
    // NullPointerException.
    final File bundleZipFile = new File(modelDir, (String)config.get(MleapModel.BUNDLE_NAME));

    if (bundleZipFile.exists()) {
      System.out.println("Deleting existing MLeap bundle file: " + bundleZipFile);
      bundleZipFile.delete();
    }

    if (outputZipFile.exists()) {
      System.out.println("Deleting existing Fusion model zip file: " + outputZipFile);
      outputZipFile.delete();
    }

    System.out.println("Creating MLeap bundle at " + bundleZipFile);
    MleapSupport.buildTensorflowMleapArchive(modelDir.getAbsolutePath(), DEFAULT_MLEAP_JSON_FILENAME, DEFAULT_GRAPH_PB_FILENAME);

    System.out.println("Verifying that model can be loaded...");
    MleapModel mleapModel = new MleapModel(); 
    // init gets the same config used for deployment, so a missing modelClassName or a wrong
    // bundle_name fails here, before any zip is written.
    mleapModel.init("foo", modelDir, config);

    System.out.println("Creating Fusion model zip file at " + outputZipFile);
    // A null extension filter with recursion lists every file in all subdirectories; the filter
    // drops files named graph.pb at any depth and keeps the new bundle and mleap.json.
    final Collection<File> fileList = FileUtils.listFiles(modelDir, null, true);
    addFilesToZip(modelDir,
        fileList.stream().filter(file -> !file.getName().equals(DEFAULT_GRAPH_PB_FILENAME)).collect(Collectors.toList()),
        outputZipFile
    );
  }

  private static void addFilesToZip(File baseDir, Collection<File> fileList, File destination) throws IOException, ArchiveException {
    OutputStream archiveStream = new FileOutputStream(destination);
    ArchiveOutputStream archive = new ArchiveStreamFactory().createArchiveOutputStream(ArchiveStreamFactory.ZIP, archiveStream);
    for (File file : fileList) {
      String entryName = getEntryName(baseDir, file);
      ZipArchiveEntry entry = new ZipArchiveEntry(entryName);
      archive.putArchiveEntry(entry);

      BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));

      IOUtils.copy(input, archive);
      input.close();
      archive.closeArchiveEntry();
    }
    // finish writes the zip's central directory; it must come after the last entry is closed and
    // before the stream is closed.
    archive.finish();
    archiveStream.close();
  }

  private static String getEntryName(File source, File file) throws IOException {
    // The entry name is the path relative to the base: base /m and file /m/sub/a.txt give
    // "sub/a.txt", skipping the separator with the +1.
    int index = source.getCanonicalPath().length() + 1;
    String path = file.getCanonicalPath();
    return path.substring(index);
  }

  private static void usage() {
    System.err.println("Usage: MleapModelTensorflowBundler [input directory] [output zip file]");
    System.err.println(String.format("Directory must contain %s + dependent config files, and %s", DEFAULT_MLEAP_JSON_FILENAME, DEFAULT_GRAPH_PB_FILENAME));
    // Exiting here keeps main from continuing with missing arguments or files.
    System.exit(1);
  }

}
