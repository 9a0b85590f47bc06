package com.ixsadex.spark.job.ml;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.component.ConfigurationComponent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.spark.SparkContext;
import org.apache.spark.ml.Model;
import org.apache.spark.ml.util.MLWritable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Packs ML models into zip archives (as stored in the blob store) and unpacks them to local
 * directories.
 */
public final class ModelStorageHelper {

  private static final Logger log = LoggerFactory.getLogger(ModelStorageHelper.class);

  /** Name of the JSON file holding the model's metadata inside a Spark ML model archive. */
  public static final String SPARK_ML_METADATA_FILE = "spark-ml.json";

  private ModelStorageHelper() {
  }

  /** Unzips the stream into outDir, refusing entries that would land outside it; returns outDir. */
  public static File unzipToLocal(File outDir, InputStream in) throws IOException {
    Path root = outDir.toPath().toAbsolutePath().normalize();
    Files.createDirectories(root);
    try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(in))) {
      ZipEntry entry;
      while ((entry = zis.getNextEntry()) != null) {
        Path target = root.resolve(entry.getName()).normalize();
        if (!target.startsWith(root)) {
          throw new IOException("Zip entry " + entry.getName() + " is outside of the target directory");
        }
        if (entry.isDirectory()) {
          Files.createDirectories(target);
        } else {
          Files.createDirectories(target.getParent());
          try (OutputStream out = Files.newOutputStream(target)) {
            IOUtils.copy(zis, out);
          }
        }
        zis.closeEntry();
      }
    }
    return outDir;
  }

  /**
   * Unzips the stream into var/ml-models/&lt;name&gt; under the application home, replacing what an
   * earlier unzip left there, and returns that directory.
   */
  public static File unzipHelper(ConfigurationComponent configurationComponent, InputStream in, String name) throws IOException {
    File modelsDir = Paths.get(configurationComponent.getAppHomeDirectory().getAbsolutePath(), "var", "ml-models").toFile();
    File outDir = new File(modelsDir, name.replaceAll("[^A-Za-z0-9._-]", "_"));
    if (outDir.exists()) {
      FileUtils.deleteDirectory(outDir);
    }
    unzipToLocal(outDir, in);
    log.info("Unzipped model {} to {}", name, outDir.getAbsolutePath());
    return outDir;
  }

  /** Zips the files under dir (paths relative to dir) into the archive. */
  public static void addFilesToZip(File dir, File archive) throws IOException {
    addFilesToZip(dir, archive.getAbsolutePath());
  }

  public static void addFilesToZip(File dir, String archivePath) throws IOException {
    Path root = dir.toPath();
    try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(archivePath));
         Stream<Path> paths = Files.walk(root)) {
      for (Path p : (Iterable<Path>) paths.sorted()::iterator) {
        if (p.equals(root)) {
          continue;
        }
        String name = root.relativize(p).toString().replace(File.separatorChar, '/');
        if (Files.isDirectory(p)) {
          zos.putNextEntry(new ZipEntry(name + "/"));
          zos.closeEntry();
        } else {
          zos.putNextEntry(new ZipEntry(name));
          Files.copy(p, zos);
          zos.closeEntry();
        }
      }
    }
  }

  /**
   * Saves the (MLWritable) model with its metadata to a temporary directory and zips it; the
   * caller owns the returned zip file.
   */
  public static File buildModelArchive(SparkContext sc, String modelId, Model<?> model, HashMap<String, String> metadata) throws IOException {
    if (!(model instanceof MLWritable)) {
      throw new IllegalArgumentException("Model " + modelId + " of type " + model.getClass().getName() + " cannot be saved");
    }
    File modelDir = Files.createTempDirectory("ml-model-" + modelId.replaceAll("[^A-Za-z0-9._-]", "_")).toFile();
    try {
      ((MLWritable) model).write().overwrite().save(modelDir.toURI().toString());
      new ObjectMapper().writeValue(new File(modelDir, SPARK_ML_METADATA_FILE), metadata);
      File zip = File.createTempFile("ml-model-" + modelId.replaceAll("[^A-Za-z0-9._-]", "_"), ".zip");
      addFilesToZip(modelDir, zip.getAbsolutePath());
      log.info("Built archive {} for model {}", zip.getAbsolutePath(), modelId);
      return zip;
    } finally {
      FileUtils.deleteQuietly(modelDir);
    }
  }
}
