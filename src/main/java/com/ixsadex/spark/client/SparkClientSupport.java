/*
 * Bridges the blob store and Spark jobs: it finds user-defined SQL functions in spark:jar blobs
 * and keeps a local cache of custom Spark and JDBC driver jars. findCustomUDFs reads each jar
 * blob's metadata and instantiates the named classes through the thread context class loader, so
 * those classes must already be on that loader's classpath. getCustomJarsFromBlobStore mirrors the
 * jar blobs into varDir/user_jars, using MD5-suffixed file names to detect changes, and deletes
 * cached jars that no longer match a listed blob. Both routes list blobs through listBlobsByType,
 * which turns a null listing into an empty one.
 */
package com.ixsadex.spark.client;

import com.google.common.base.Throwables;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.blobs.BlobFilterParams;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.spark.FusionClient;
import com.ixsadex.spark.util.FusionUtil;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.spark.sql.expressions.UserDefinedAggregateFunction;
import org.apache.spark.sql.expressions.UserDefinedFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkClientSupport {

    private static final Logger log = LoggerFactory.getLogger(SparkClientSupport.class);

    /**
     * Overload that builds a blob client from the API ZooKeeper connection and delegates to the
     * resource-based overload.
     */
    public static Map<String,Object> findCustomUDFs() {
        return findCustomUDFs(FusionClient.clientFor(FusionUtil.getApiZKConnection(), BlobClientResource.class));
    }

    public static Map<String,Object> findCustomUDFs(BlobClientResource blobClientResource) {
        Map<String,Object> udfs = new HashMap<>();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // getBlobsByType logs listing errors and returns an empty collection, so a failed listing
        // yields an empty map rather than an exception.
        for (Blob b : getBlobsByType(blobClientResource, BlobResourceType.SPARK_JAR)) {
            log.info("Found spark:jar blob: " + b + " with metadata: " + b.getMetadata());
            Map<String, String> blobMeta = b.getMetadata();
            if (blobMeta != null && (blobMeta.containsKey("udf") || blobMeta.containsKey("udaf"))) {
                if (blobMeta.get("udf") != null) {
                    // The metadata value is a comma-separated list of name|class pairs, e.g.
                    // "myudf|pkg.MyUdf,other|pkg.Other"; whitespace around each part is trimmed
                    // before use.
                    for (String pair : b.getMetadata().get("udf").split(",")) {
                        String[] kvp = pair.split("\\|");
                        log.info("Loading custom UDF " + kvp[0] + " using class " + kvp[1] + " using classloader: " + cl);
                        try {
                            Class udfClazz = cl.loadClass(kvp[1].trim());
                            // The UDF class must expose a static no-argument build() method, since
                            // it is invoked with a null target. Keys are lowercased, so names
                            // differing only by case overwrite each other, and the last one loaded
                            // wins.
                            udfs.put(kvp[0].trim().toLowerCase(),
                                    (UserDefinedFunction) udfClazz.getMethod("build").invoke(null));
                            log.info("Successfully loaded custom UDF " + kvp[0] + " from class: " + kvp[1]);
                        } catch (Exception e) {
                            log.error("Failed to initialize custom UDF " + kvp[0] + " from class: " + kvp[1] + " due to: " + e);
                            // Any loading failure is rethrown, aborting the whole scan, so no
                            // partial map is returned.
                            Throwables.propagate(e);
                        }
                    }
                }
                if (blobMeta.get("udaf") != null) {
                    for (String pair : b.getMetadata().get("udaf").split(",")) {
                        String[] kvp = pair.split("\\|");
                        log.info("Loading custom UDAF " + kvp[0] + " using class " + kvp[1] + " using classloader: " + cl);
                        try {
                            Class udafClazz = cl.loadClass(kvp[1].trim());
                            // A UDAF, unlike a UDF, is created through its public no-argument
                            // constructor. It goes into the same map, so a UDAF can replace a UDF
                            // of the same lowercased name.
                            UserDefinedAggregateFunction udaf = (UserDefinedAggregateFunction) udafClazz.newInstance();
                            udfs.put(kvp[0].trim().toLowerCase(), udaf);
                            log.info("Successfully loaded custom UDAF " + kvp[0] + " from class: " + kvp[1]);
                        } catch (Exception e) {
                            log.error("Failed to initialize custom UDAF " + kvp[0] + " from class: " + kvp[1] + " due to: " + e);
                            Throwables.propagate(e);
                        }
                    }
                }
            }
        }
        return udfs;
    }

    public static List<String> getCustomJarsFromBlobStore(CuratorConfiguration cc, String varDir) throws Exception {
        return getCustomJarsFromBlobStore(FusionClient.clientFor(FusionClient.getZKConnection(cc), BlobClientResource.class), varDir);
    }

    public static List<String> getCustomJarsFromBlobStore(BlobClientResource blobClientResource, String varDir) throws Exception {

        // query the blob store for custom Spark and JDBC driver jars
        List<Blob> jarBlobs = new LinkedList<>();
        try {
            // Spark jars are listed before JDBC driver jars, and this order carries through to the
            // returned path list.
            jarBlobs.addAll(listBlobsByType(blobClientResource, BlobResourceType.SPARK_JAR));
            jarBlobs.addAll(listBlobsByType(blobClientResource, BlobResourceType.JDBC_DRIVER));
        } catch (RESTError restError) {
            // A listing failure aborts the call, so cached jars of this type are not deleted as stale.
            throw new RuntimeException(restError.getMessage(), restError.getCause());
        }
        if (jarBlobs.isEmpty()) {
            log.debug("No custom Spark or JDBC driver JAR files found in the blob store.");
            // The early return also skips the stale-jar sweep below, so cached jars stay on disk
            // when the store lists none.
            return Collections.EMPTY_LIST;
        }

        List<String> customJars = new LinkedList<>();

        log.debug("Found {} custom Spark and/or JDBC driver JAR files in the blob store.", jarBlobs.size());

        // download each blob to a local JAR file if it doesn't already exist locally or
        // the MD5 has changed for a particular blob

        File customJarsDir = new File(varDir, "user_jars");
        if (!customJarsDir.isDirectory()) {
            customJarsDir.mkdirs();
            log.debug("Created {} for storing custom user jars for Spark jobs.", customJarsDir.getAbsolutePath());
        }

        String jarDirPath = customJarsDir.getAbsolutePath();

        for (Blob jarBlob : jarBlobs) {
            String blobName = jarBlob.getId();
            String blobMD5 = jarBlob.getMD5();

            String jarName = blobName.toLowerCase(Locale.ENGLISH).replace('/', '_');
            // if blob doesn't have a .jar extension, add one
            if (!jarName.endsWith(".jar")) {
                jarName += ".jar";
            }
            // The MD5 goes into the file name, e.g. blob "Lib/Foo.JAR" with MD5 abc becomes
            // "lib_foo_abc.jar", so a changed blob maps to a new file. Every ".jar" occurrence in
            // the name gets the suffix, not only the final extension.
            jarName = jarName.replace(".jar", "_" + blobMD5 + ".jar");

            File jarFile = new File(customJarsDir, jarName);
            String jarPath = jarFile.getAbsolutePath();

            // if the blob already exists in the working directory, we don't have to load it again
            if (jarFile.isFile()) {
                // An existing file with the matching MD5 name counts as current; its contents are
                // not re-verified against the hash.
                customJars.add(jarPath);
                log.debug("JAR file " + jarFile.getName() + " for blob " + blobName
                        + " already found in " + customJarsDir.getAbsolutePath());
                continue;
            }

            log.info("Loading Spark JAR blob "+blobName+" (md5: "+blobMD5+") into working dir: "+jarDirPath);
            InputStream blobIn = null;
            try {
                blobIn = (InputStream)blobClientResource.getBlob(blobName).getEntity();
            } catch (RESTError restError) {
                throw new RuntimeException(restError.getMessage(), restError.getCause());
            }

            try {
                FileUtils.copyInputStreamToFile(blobIn, jarFile);
                log.debug("Wrote blob " + blobName + " to " + jarPath);
                customJars.add(jarPath);
            } catch (Exception exc) {
                log.error("Failed to save blob " + blobName + " as JAR " +
                        jarFile.getAbsolutePath() + " due to: " + exc);
                // A partially written file is removed before rethrowing so the next call will not
                // treat it as a valid cached jar; the sweep below is skipped.
                FileUtils.deleteQuietly(jarFile);
                throw exc;
            }
        }

        File[] jarsToDelete =
                customJarsDir.listFiles(f -> f.getName().endsWith(".jar") && !customJars.contains(f.getAbsolutePath()));
        for (File toRem : jarsToDelete) {
            toRem.delete();
        }

        return customJars;
    }

    private static Collection<Blob> listBlobsByType(BlobClientResource blobClientResource, BlobResourceType type) throws RESTError {
        BlobFilterParams filter = new BlobFilterParams();
        filter.setBlobType(type);
        Collection<Blob> blobs = blobClientResource.listBlobManifests(null, false, false, filter);
        // A null listing is normalised to an immutable empty list, so callers can iterate without
        // a null check.
        return blobs != null ? blobs : Collections.EMPTY_LIST;
    }

    /**
     * Unlike listBlobsByType, failures here are only logged, and the caller sees an empty
     * collection.
     */
    protected static Collection<Blob> getBlobsByType(BlobClientResource blobClientResource, BlobResourceType type) {
        try {
            return listBlobsByType(blobClientResource, type);
        } catch (RESTError restError) {
            log.error(restError.getMessage(), restError.getCause());
            return Collections.EMPTY_LIST;
        }
    }
}
