/*
 * Static helpers for the Spark integration. They copy "spark.*" settings from a commons
 * Configuration into a SparkConf, convert memory sizes, query the JSON status endpoints of Spark
 * masters and fold the results into cluster health info, look up search-cluster auth and
 * collection details, read job log files backwards filtered by MDC values, and fetch or reuse a
 * shaded jar in a work directory. The class keeps no per-call state. Its shared static fields are
 * the timestamp patterns and the MDC key names. The keys written by the fillMDCProperties
 * overloads are the same literals that readLastNLinesFromLog searches for, so the two sides must
 * stay in step.
 */
package com.ixsadex.spark;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.ixsadex.apollo.client.resources.SearchClusterClientResource;
import com.ixsadex.apollo.client.resources.SparkClientResource;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.common.models.LogLine;
import com.ixsadex.apollo.common.models.MasterConfig;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.common.models.SparkHealthStatus;
import com.ixsadex.apollo.common.models.SparkMasterStatus;
import com.ixsadex.apollo.common.models.auth.AuthConfig;
import com.ixsadex.apollo.common.models.auth.AuthType;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.exec.URLList;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.service.spark.SparkErrors;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.spark.client.SparkClientLocal;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.master.MasterStore;
import com.ixsadex.spark.ml.recommenders.SolrCollection;
import com.ixsadex.spark.security.solr.FusionSolrAuthHttpClient;
import com.ixsadex.spark.util.SolrSupport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.spark.SparkConf;
import org.apache.spark.deploy.DeployMessages;
import org.apache.spark.deploy.master.ApplicationInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import scala.Option;
import scala.Some;

public class SparkUtil {
    private static final Logger log = LoggerFactory.getLogger(SparkUtil.class);

    /**
     * Binary multipliers used by memoryFromString and memoryToString; GIGA is computed in int
     * arithmetic as 2^30, which fits in an int before being widened to long.
     */
    public static final long MEGA = 1024 * 1024;
    public static final long GIGA = 1024 * 1024 * 1024;

    /**
     * Matches log4j1 timestamps, which have a space between date and time, e.g. "2016-11-30
     * 21:57:40,931"; parseTimestampFromLine tries this pattern first.
     */
    public static Pattern log4j1TimestampPattern =
            Pattern.compile("\\d{4}-\\d{2}-\\d{2}\\s\\d{2}:\\d{2}:\\d{2},\\d{3}");
    /**
     * Matches the log4j2 form, with a 'T' separator and a comma before the milliseconds, e.g.
     * "2016-11-22T18:50:51,707".
     */
    public static Pattern log4j2TimestampPattern =
            Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2},\\d{3}");

    /**
     * Base name for shaded jars in the work directory; downloads are named prefix + "-" + entity
     * tag + ".jar", and both findShadedJar and the tag comparison in downloadShadedJarIfNotExists
     * parse names built this way.
     */
    public static final String SHADED_JAR_PREFIX = "spark-shaded";

    /**
     * Overload that copies every spark.* setting, with no key excluded.
     */
    public static void setSparkProperties(final SparkConf sparkConf,
                                          final Configuration config ) {
        setSparkProperties( sparkConf, config, Collections.emptySet() );
    }

    /**
     * These key names are written into the MDC and are also used as literal prefixes in the log
     * filters of readLastNLinesFromLog, so renaming one changes which log lines match.
     */
    public static String JOB_RESOURCE_MDC_KEY = "job";
    public static String JOB_RUN_ID_MDC_KEY = "jobRunId";
    public static String JOB_TYPE_MDC_KEY = "type";
    public static String PROCESS_MDC_KEY = "process";
    public static String HOSTNAME_MDC_KEY = "hostname";

    /**
     * removeMDCProperties clears exactly these keys; a key written by fillMDCProperties but
     * missing from this set stays on the thread.
     */
    public static Set<String> SPARK_MDC_KEYS = ImmutableSet.of(
            JOB_RESOURCE_MDC_KEY,
            JOB_RUN_ID_MDC_KEY,
            JOB_TYPE_MDC_KEY,
            PROCESS_MDC_KEY,
            HOSTNAME_MDC_KEY
    );

    public static String DEFAULT_API_SERVICE_MDC_VALUE = "api-client";
    public static String DEFAULT_DRIVER_SERVICE_MDC_VALUE = "spark-driver";
    public static String DEFAULT_SCRIPTED_SERVICE_MDC_VALUE = "spark-shell";

    /**
     * Walks every key under the "spark" prefix. Excluded keys are skipped, an empty value removes
     * the key, the two extraJavaOptions keys are appended to, and any other key overwrites the
     * existing SparkConf value.
     */
    public static void setSparkProperties(final SparkConf sparkConf,
                                          final Configuration config,
                                          final Set<String> excludes) {
        // subset("spark") returns keys without their "spark." prefix, e.g. "executor.memory", so
        // the full name is rebuilt on the next lines.
        final Configuration sparkConfig = config.subset("spark");
        for (final Iterator<String> keyIter = sparkConfig.getKeys(); keyIter.hasNext();) {
            final String keySuffix = keyIter.next();
            final String key = "spark." + keySuffix;
            final Object property = sparkConfig.getProperty(keySuffix);
            // A multi-valued property is not rejected; it is stored as its String.valueOf form
            // such as "[a, b]", and this is only logged as a warning.
            if (property != null && property instanceof Collection) {
                log.warn("Value of " + key + " is a " + property.getClass().getName() +
                        ", which will be turned into a String. This is almost certainly not what you want" + property);
            }
            final String value = String.valueOf(property);

            // Exclusion compares the full prefixed key, so callers must pass names such as
            // "spark.master", not suffixes.
            if (excludes.contains(key)) {
                // Excluded keys are left untouched
                continue;
            }

            if ( sparkConf.contains(key) ) {
                log.debug("SparkConf already has a value for key '{}': {}. Replacing with {}", key, sparkConf.get(key), value);
            }

            if ( value.equals("") ) {
                // An empty value clears the entry in sparkconf
                sparkConf.remove( key );
                continue;
            }

            // Extra Java options are appended to the existing value instead of replacing it
            if ( key.equals("spark.executor.extraJavaOptions") ||
                    key.equals("spark.driver.extraJavaOptions") )
                sparkConf.set( key, (sparkConf.get( key, "" ) + " " + value).trim() );
            else
                sparkConf.set( key, value );
        }
    }

    /**
     * Returns as KeyValue pairs the same two serializer settings that setSerializerProperties
     * writes; the two methods hold separate copies of the literals, so they must be kept
     * identical.
     */
    public static Collection<KeyValue> getSerializerProperties() {
        return Arrays.asList(
                new KeyValue("spark.serializer", "org.apache.spark.serializer.KryoSerializer"),
                new KeyValue("spark.kryo.registrator", "com.ixsadex.spark.serialization.FusionKryoRegistrator")
        );
    }

    /**
     * Applies the Kryo serializer and registrator class names directly to the conf; SparkConf.set
     * returns the conf, which is what allows the chained call.
     */
    public static void setSerializerProperties(final SparkConf sparkConf) {
        sparkConf.set("spark.serializer","org.apache.spark.serializer.KryoSerializer")
                .set("spark.kryo.registrator","com.ixsadex.spark.serialization.FusionKryoRegistrator");
    }


    /**
     * Parses a Spark-style size into bytes. A case-insensitive 'g' or 'm' suffix multiplies by
     * GIGA or MEGA; otherwise the number is taken as bytes. For example "512M" gives 536870912 and
     * "1.5g" gives 1610612736. Null or empty input returns 0. Input that does not parse also
     * returns 0 after a warning, e.g. "2k", because 'k' is not stripped.
     */
    public static long memoryFromString(String mem) {
        if ( mem != null && !mem.isEmpty() ) {
            mem = mem.toLowerCase();
            final long mul;
            if ( mem.endsWith("g") ) {
                mem = mem.substring(0, mem.length()-1);
                mul = GIGA;
            } else if ( mem.endsWith("m") ) {
                mem = mem.substring(0, mem.length()-1);
                mul = MEGA;
            } else {
                mul = 1;
            }
            final double val;
            try {
                val = Double.parseDouble( mem );
            } catch (Exception e) {
                log.warn("Invalid memory value " + mem);
                return 0;
            }
            // The double product is rounded, so fractional sizes work: "0.5m" gives 524288.
            return Math.round( val * mul );
        } else {
            return 0;
        }
    }

    /**
     * Sizes strictly above one MEGA are shown as whole megabytes rounded to the nearest, e.g.
     * 1610612736 gives "1536m" and 1572864 gives "2m". Sizes up to and including MEGA stay plain
     * byte counts, e.g. 1048576 gives "1048576". A round trip through memoryFromString is
     * therefore exact only for whole megabytes.
     */
    public static String memoryToString(long mem) {
        String res;
        if (mem > MEGA) {
            long amount = Math.round(mem / (1.0 * MEGA));
            res = String.format("%d", amount) + "m";
        } else {
            res = mem + "";
        }
        return res;
    }

    /**
     * Regexes matched against full jar URL strings; the escaped-slash entries need a path
     * separator right before "hadoop-", "tachyon" or "datanucleus", so those names only match at
     * the start of a path segment.
     */
    public static List<String> getJarExclusionPatterns() {
        return Arrays.asList(".*org.apache.spark.*",
                ".*org.spark-project.*",
                ".*org.apache.hadoop.*",
                ".*spark-assembly.*",
                ".*spark-network.*",
                ".*spark-examples.*",
                ".*\\/hadoop-.*",
                ".*\\/tachyon.*",
                ".*\\/datanucleus.*"
        );
    }


    /**
     * Joins the matches with a newline plus two spaces, so every entry after the first is
     * indented, e.g. "a\n  b".
     */
    public static String getMatchLibsAsString(final String pattern, final URLList urlSet) {
        return stringList( getMatchingLibs(pattern, urlSet) );
    }

    public static String stringList( List<String> libs) {
        return Joiner.on("\n  ").join(libs);
    }

    /**
     * A null URL set yields an empty list; otherwise filtering is delegated to URLList.matching
     * and the external forms come back in iteration order.
     */
    public static List<String> getMatchingLibs(final String pattern, final URLList urlSet) {
        if (urlSet == null) return Collections.emptyList();
        URLList sparkUrls = urlSet.matching(pattern);
        List<String> list = new ArrayList<>(sparkUrls.size());
        for (URL sparkUrl : sparkUrls) {
            list.add(sparkUrl.toExternalForm());
        }
        return list;
    }

    /**
     * Masters are queried one after another, each with its own 30-second limit, so the worst-case
     * wait grows with the number of masters. A failure for any single master aborts the whole call
     * with a RESTError. An empty store is reported as a server error.
     */
    public static List<SparkMasterStatus> getAllSparkMasterStatuses(MasterStore masterStore, ClientComponent clientComponent) throws RESTError {
        List<SparkMasterStatus> sparkMasterStatus = new ArrayList<>();
        List<MasterConfig> masters = masterStore.getItems();
        if(masters.size() == 0) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SparkErrors.SparkMasterStatusError, "No Spark Master is available.");
        }
        for (MasterConfig masterConfig: masters) {
            String webUrl = masterConfig.getWebUrl();
            sparkMasterStatus.add(SparkUtil.getSparkMasterStatus(clientComponent, webUrl));
        }
        return sparkMasterStatus;
    }

    /**
     * Fetches url + "/json/" and deserializes it into SparkMasterStatus on a fresh single-thread
     * executor so the wait can be capped at 30 seconds. A timeout, an interruption, or a request
     * or parse failure (wrapped in an ExecutionException) all become a 500 RESTError.
     */
    public static SparkMasterStatus getSparkMasterStatus(ClientComponent clientComponent, String url) throws RESTError {
        ExecutorService es = Executors.newSingleThreadExecutor();
        try {
            Future<SparkMasterStatus> future = es.submit(() -> {
                WebTarget target = clientComponent.getOrCreateSystemClient().target(url + "/json/");
                return target.request().buildGet().invoke(SparkMasterStatus.class);
            });
            return future.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.error("Error retrieving master status for url '{}'", url);
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SparkErrors.SparkMasterStatusError, e);
        } finally {
            // shutdownNow interrupts a request that is still running after a timeout and lets the
            // executor thread end; each call creates its own executor.
            es.shutdownNow();
        }
    }

    /**
     * Turns URLs into filesystem paths. For a "jar:" URL such as "jar:file:/x/a.jar!/" the
     * JarURLConnection supplies the enclosing jar's URL, so the path is "/x/a.jar" rather than the
     * entry path. openConnection does not connect, so no I/O happens here.
     */
    protected static List<String> toStrings(Iterable<URL> filter) throws IOException {
        List<String> paths = new ArrayList<>();
        for (URL url : filter) {
            URLConnection urlConnection = url.openConnection();
            String fileUrl;
            if (urlConnection instanceof JarURLConnection) {
                URL jarFileUrl = ((JarURLConnection)urlConnection).getJarFileURL();
                fileUrl = jarFileUrl.getPath();
            } else {
                fileUrl = urlConnection.getURL().getPath();
            }
            paths.add(fileUrl);
        }
        return paths;
    }

    /**
     * Wraps any column name containing a dot in backticks so Spark SQL reads it as a single
     * identifier rather than a nested field: "a.b" becomes "`a.b`", while "ab" is returned
     * unchanged.
     */
    public static String[] escapeColumnNamesIfNeeded(String[] columns){
        return Arrays.stream(columns).map(col -> {
            if(col.contains(".")){
                return "`" + col + "`";
            }
            return col;
        }).toArray(String[]::new);

    }
    /**
     * Lookup order: the hadoop.home.dir system property, then the HADOOP_HOME environment
     * variable, then <apollo.home>/apps/spark/hadoop if that is a directory; otherwise null.
     * Whitespace-only values count as missing. If apollo.home is unset, the fallback is the
     * relative path apps/spark/hadoop, resolved against the working directory. The method only
     * returns the path and sets no property itself.
     */
    public static String getHadoopHome(ConfigurationComponent config) {
        String fusionHome = config.getString("apollo.home", "");
        String hadoopHome = System.getProperty("hadoop.home.dir", System.getenv("HADOOP_HOME"));
        if (hadoopHome == null || hadoopHome.trim().isEmpty()) {
            File hadoopHomeDir = Paths.get(fusionHome, "apps/spark/hadoop").toFile();
            if (hadoopHomeDir.isDirectory()) {
                hadoopHome = hadoopHomeDir.getAbsolutePath();
            } else {
                log.warn("HADOOP_HOME/hadoop.home.dir variable not found! Cannot set 'hadoop.home.dir' system property because expected directory '" + hadoopHomeDir.getAbsolutePath() + "' not found either!");
                hadoopHome = null;
            }
        }

        if (hadoopHome != null) {
            // On Windows, backslashes become forward slashes, e.g. "C:\x\hadoop" becomes
            // "C:/x/hadoop".
            if (SystemUtils.IS_OS_WINDOWS) {
                hadoopHome = FilenameUtils.separatorsToUnix(hadoopHome);
            }
            log.info("Hadoop home set to {}", hadoopHome);
        }

        return hadoopHome;
    }

    /**
     * If any search cluster uses BASIC or KERBEROS auth, points the auth configurer key at the
     * auth HTTP client class in this JVM, and appends the same -D option to the executor and
     * driver options so that those JVMs get it too.
     */
    public static void setAuthConfigProperties(SparkConf sparkConf, CuratorComponent curatorComponent){
        String authJavaOpts = getJavaOptsForAuth(curatorComponent);
        if(authJavaOpts != null){
            // This system property only reaches the current JVM, which is why the option is also
            // added to the conf for remote processes.
            System.setProperty(SolrSupport.AUTH_CONFIGURER_CLASS(), FusionSolrAuthHttpClient.class.getCanonicalName());
            //only add to conf if its not already added
            if(!sparkConf.get("spark.driver.extraJavaOptions", "").contains(SolrSupport.AUTH_CONFIGURER_CLASS())){
                SparkClientLocal.appendToSparkConf(sparkConf, "spark.executor.extraJavaOptions", authJavaOpts);
                SparkClientLocal.appendToSparkConf(sparkConf, "spark.driver.extraJavaOptions", authJavaOpts);
            }
        }
    }

    /**
     * Returns "-D<configurer key>=<auth client class>" when at least one cluster needs auth, else
     * null. Because getAuthConfigs already keeps only BASIC and KERBEROS clusters, any non-empty
     * map yields the option. Lookup errors are logged and also give null, so callers cannot tell a
     * failure from "no auth".
     */
    public static String getJavaOptsForAuth(CuratorComponent curatorComponent) {
        String systemPropertyConfigurerClass = null;
        try {
            Map<String, AuthConfig> authConfigs = getAuthConfigs(curatorComponent);

            // set the auth configurer class option if any cluster uses authentication
            for (String zkHost : authConfigs.keySet()) {
                AuthConfig config = authConfigs.get(zkHost);
                // There is no default branch, so other auth types leave the result as it is;
                // repeated matches write the same string, so the result does not depend on map
                // order.
                switch (config.getAuthType()) {
                    case BASIC:
                    case KERBEROS:
                        log.info("Configuring auth for zk cluster: {}", zkHost);
                        systemPropertyConfigurerClass = String.format("-D%s=%s", SolrSupport.AUTH_CONFIGURER_CLASS(),
                                FusionSolrAuthHttpClient.class.getCanonicalName());
                        break;
                }
            }
        } catch (Exception | RESTError e) {
            log.error("Exception setting auth configs to Spark conf {}", e);
            e.printStackTrace();
        }

        return systemPropertyConfigurerClass;
    }

    /**
     * Reaches the search-cluster REST resource through the ZooKeeper connection from the curator
     * component and keeps the BASIC and KERBEROS clusters, keyed by connect string; if two
     * clusters share a connect string, the later one wins.
     */
    public static Map<String, AuthConfig> getAuthConfigs(CuratorComponent curatorComponent) throws RESTError {
        SearchClusterClientResource clientResource
                = FusionClient.clientFor(FusionClient.getZKConnection(curatorComponent), SearchClusterClientResource.class);

        final Collection<SearchCluster> clusters = clientResource.listSearchClusters();

        Map<String,AuthConfig> clusterAuthContexts = new HashMap<>();
        for (SearchCluster cluster : clusters) {
            if(cluster.getAuthConfig().getAuthType().equals(AuthType.BASIC) ||
                    cluster.getAuthConfig().getAuthType().equals(AuthType.KERBEROS)) {
                clusterAuthContexts.put(cluster.getConnectString(), cluster.getAuthConfig());
            }
        }

        return clusterAuthContexts;
    }

    /**
     * Resolves the collection's cluster connect string and converts the optional Solr collection
     * name into a Scala Option. A null, empty or literal "null" (any case) collection name returns
     * null without an error. A lookup that throws IllegalArgumentException becomes a 400 whose
     * message names the property given in fieldname.
     */
    public static SolrCollection getCollectionDetails(
        SearchClusterComponent searchClusterComponent, String collectionName, Optional<String> solrCollectionName, String fieldname) throws RESTError {

        if (collectionName != null && !collectionName.isEmpty() && !collectionName.equalsIgnoreCase("null")) {
            try {
                SearchCluster sc = searchClusterComponent.getSearchCluster(collectionName);
                return new SolrCollection(sc.getConnectString(), collectionName, solrCollectionName.isPresent() ? Some.apply(solrCollectionName.get()) : Option.empty());
            } catch (IllegalArgumentException illarg) {
                throw new RESTError(Response.Status.BAD_REQUEST, CollectionErrors.NotExists, "collection '" + collectionName + "' (specified in the " + fieldname + " property) does not exist");
            }
        }
        return null;
    }

    /**
     * Same as the overload above, except that the 400 message does not name a property; changes to
     * the lookup should be made in both.
     */
    public static SolrCollection getCollectionDetails(
        SearchClusterComponent searchClusterComponent, String collectionName, Optional<String> solrCollectionName) throws RESTError {
        if (collectionName != null && !collectionName.isEmpty() && !collectionName.equalsIgnoreCase("null")) {
            try {
                SearchCluster sc = searchClusterComponent.getSearchCluster(collectionName);
                return new SolrCollection(sc.getConnectString(), collectionName, solrCollectionName.isPresent() ? Some.apply(solrCollectionName.get()) : Option.empty());
            } catch (IllegalArgumentException illarg) {
                throw new RESTError(Response.Status.BAD_REQUEST, CollectionErrors.NotExists, "collection '" + collectionName + "' does not exist");
            }
        }
        return null;
    }

    /**
     * Returns the first status, in list order, whose status is exactly "ALIVE" (case-sensitive);
     * returns null when none is, e.g. when all are "STANDBY".
     */
    public static SparkMasterStatus getActiveSparkMasterStatus(List<SparkMasterStatus> masterStatuses) {
        for (SparkMasterStatus masterStatus : masterStatuses) {
            String status = masterStatus.status;
            if(status != null && status.equals("ALIVE")) {
                return masterStatus;
            }
        }
        return null;
    }

    /**
     * activeMaster must be non-null, since its workers and app lists are read directly. Every
     * master in the list becomes a MasterInfo. Active apps get their driver UI URL from the
     * master's state response when the ids match; completed apps always get a null URL, because
     * only the response's active apps are indexed.
     */
    public static SparkHealthStatus.ClusterInfo parseMasterResponseToClusterInfo(DeployMessages.MasterStateResponse response,
                                                                                 SparkMasterStatus activeMaster, List<SparkMasterStatus> sparkMasterStatuses) {
        // Masters Information
        List<SparkHealthStatus.MasterInfo> masters = new ArrayList<>();
        for (SparkMasterStatus master : sparkMasterStatuses) {
            masters.add(new SparkHealthStatus.MasterInfo(master.url, master.status, master.cores, master.coresused, master.memory, master.memoryused));
        }

        // Workers Info
        List<SparkMasterStatus.WorkerStatus> workers = activeMaster.workers;

        // Active and Completed Apps Info
        Map<String, ApplicationInfo> sparkApps = Arrays.stream(response.activeApps())
                .collect(Collectors.toMap(ApplicationInfo::id, Function.identity()));

        List<SparkHealthStatus.ApplicationInfo> activeApplications = new ArrayList<>();
        for (SparkMasterStatus.ApplicationStatus application : activeMaster.activeapps) {
            String driverWebUrl = null;
            if (sparkApps.containsKey(application.id)) {
                driverWebUrl = sparkApps.get(application.id).desc().appUiUrl();
            }
            activeApplications.add(new SparkHealthStatus.ApplicationInfo(
                    application.id, driverWebUrl, application.starttime, application.name, application.user,
                    application.memoryperslave, application.submitdate, application.state, application.duration));
        }

        List<SparkHealthStatus.ApplicationInfo> completedApplications = new ArrayList<>();
        for (SparkMasterStatus.ApplicationStatus application : activeMaster.completedapps) {
            completedApplications.add(new SparkHealthStatus.ApplicationInfo(
                    application.id, null, application.starttime, application.name, application.user,
                    application.memoryperslave, application.submitdate, application.state, application.duration));
        }
        return new SparkHealthStatus.ClusterInfo(masters, workers, activeApplications, completedApplications);
    }

    /**
     * Reads the file from the end and returns up to rows entries, oldest first. The job resource,
     * the run id and the literal pattern are optional filters, and every filter present must
     * match. Matching lines without a timestamp are buffered until a timestamped line arrives,
     * which then becomes one entry together with them. For example, with "T1 job=x start" followed
     * by "job=x at Foo", the second line is read first and buffered, and T1 then yields "T1 job=x
     * start\njob=x at Foo". Continuation lines must match the filters too, and rows <= 0 returns
     * an empty list.
     */
    public static LogLine.LogLineList readLastNLinesFromLog(File logFile, int rows, String jobId, String jobRunId, String pattern) throws RESTError, IOException {
        ReversedLinesFileReader reversedLinesFileReader = null;
        try {
            List<String> patterns = new ArrayList<>();
            if(jobId != null){
                String jobResource = toResource(jobId);
                // "[=,]" accepts both "job=value" and "job,value" layouts; Pattern.quote makes the
                // resource name literal.
                patterns.add(JOB_RESOURCE_MDC_KEY + "[=,]" + Pattern.quote(jobResource));
            }

            if(jobRunId != null){
                patterns.add(JOB_RUN_ID_MDC_KEY + "[=,]" + Pattern.quote(jobRunId));
            }

            if(pattern != null){
                // Quoted, so the caller's pattern is treated as a literal substring, not a regex.
                patterns.add(Pattern.quote(pattern));
            }

            reversedLinesFileReader = new ReversedLinesFileReader(logFile, Charset.defaultCharset());
            LogLine.LogLineList logLines = new LogLine.LogLineList();
            LinkedList<String> mutiLineLog = new LinkedList<>();

            for (int linesRead = 0; linesRead < rows; ) {
                String line = reversedLinesFileReader.readLine();
                if (line == null)
                    break;
                if (matchAllPatterns(patterns, line)) {
                    // addFirst is used because the file is read backwards, and it keeps the
                    // buffered lines in file order.
                    mutiLineLog.addFirst(line);
                    String timestamp = parseTimestampFromLine(line);
                    if(timestamp != null) {
                        // The timestamped line is now first in the buffer, so the joined text
                        // starts with it. Only timestamped lines count toward rows. Buffered lines
                        // still pending when the start of the file is reached are dropped.
                        logLines.addFirst(new LogLine(StringUtils.join(mutiLineLog, "\n"), convertISOStringToInstant(timestamp)));
                        mutiLineLog = new LinkedList<>();
                        linesRead++;
                    }
                }
            }
            return logLines;
        } finally {
            // Closing in finally releases the file even when parsing throws, e.g. when
            // Instant.parse rejects a timestamp.
            if (reversedLinesFileReader != null) {
                    reversedLinesFileReader.close();
            }
        }
    }

    /**
     * Extracts the timestamp from a log line, accepting both the log4j1 and the log4j2 timestamp formats.
     * The log4j1 format is tried first.
     */
    public static String parseTimestampFromLine(String line) {
        // find scans the whole line, so a timestamp inside a message body also matches. If a line
        // holds both forms, the log4j1 match wins because it is checked first.
        Matcher log4j1Match = log4j1TimestampPattern.matcher(line);
        Matcher log4j2Match = log4j2TimestampPattern.matcher(line);

        if (log4j1Match.find()) {
            return log4j1Match.group();
        } else if(log4j2Match.find()) {
            return log4j2Match.group();
        }

        return null;
    }

    /**
     * This method serves two purporses atm. Currently the ISO timestamp produced from log4j2 is as follows:
     * 2016-11-22T18:50:51,707 whereas the ISO timestamp expected from Instant.parse() expects: 2016-11-22T18:50:51.707Z.
     * So we replace the last comma with a period and assume UTC (by appending Z to the end).
     *
     * The timestamp produced by log4j1 include a space between date and time: 2016-11-30 21:57:40,931. For
     * Instant.parse() we need a 'T'.
     * 2016-11-30T21:57:40,931 -> 2016-11-30T21:57:40.931Z
     */
    public static Instant convertISOStringToInstant(String line) {
        // Every space and comma is replaced, which only works because the input is the bare
        // matched timestamp holding exactly one of each; the result is read as UTC.
        return Instant.parse(line.replace(" ", "T").replace(",", ".")+"Z");
    }

    /**
     * True when every pattern is found somewhere in the line, and also for an empty list. Each
     * pattern is compiled again on every call, i.e. once per log line read.
     */
    public static boolean matchAllPatterns(List<String> patterns, String line){
        boolean regexMatch = true;
        if(patterns.size() > 0) {
            for(String pattern : patterns) {
                boolean find = Pattern.compile(pattern).matcher(line).find();
                if(!find){
                    regexMatch = false;
                }
            }
        }
        return regexMatch;
    }

    /**
     * Sets the job run id and process MDC values.
     */
    public static void fillMDCProperties(String jobRunId, String serviceName){
        // Puts both values without a null check and sets no type, job or hostname key.
        MDC.put(JOB_RUN_ID_MDC_KEY, jobRunId);
        MDC.put(PROCESS_MDC_KEY, serviceName);
    }

    /**
     * The map entries are applied after the run id and process, so a map key with the same name
     * overwrites them. Entries with a null key or value are skipped. Map keys outside
     * SPARK_MDC_KEYS are not cleared by removeMDCProperties.
     */
    public static void fillMDCProperties(Map<String, String> map, String jobRunId, String serviceName){
        fillMDCProperties(jobRunId, serviceName);

        map.forEach(SparkUtil::addKeyValueToMDC);
    }

    /**
     * A null job leaves the MDC unchanged.
     */
    public static void fillMDCProperties(SparkJob job, String serviceName, String hostname) {
        if(job != null) {
            fillMDCProperties(job.getJobRunId(), job.getJobConfig().getId(), job.getJobConfig().getType(), serviceName, hostname);
        }
    }

    /**
     * Each value goes through addKeyValueToMDC, so a null argument leaves any earlier value for
     * that key on the thread instead of clearing it.
     */
    public static void fillMDCProperties(String jobRunId, String jobConfigId, String jobType, String serviceName, String hostname) {
        addKeyValueToMDC(JOB_RUN_ID_MDC_KEY, jobRunId);
        addKeyValueToMDC(JOB_TYPE_MDC_KEY, jobType);
        addKeyValueToMDC(JOB_RESOURCE_MDC_KEY, toResource(jobConfigId));
        addKeyValueToMDC(PROCESS_MDC_KEY, serviceName);
        addKeyValueToMDC(HOSTNAME_MDC_KEY, hostname);
    }

    /**
     * Produces the same resource name that readLastNLinesFromLog searches for under the "job" key.
     */
    public static String toResource(String jobConfigId) {
        return FusionResource.spark(jobConfigId).getSimpleName();
    }

    public static void addKeyValueToMDC(String key, String value) {
        if(key != null && value != null) {
            MDC.put(key, value);
        }
    }

    /**
     * Clears only the five keys in SPARK_MDC_KEYS from the current thread's MDC.
     */
    public static void removeMDCProperties(){
        SPARK_MDC_KEYS.forEach(MDC::remove);
    }

    /**
     * Prefers <home>/conf/<fileName> when it is a regular file; otherwise returns
     * <home>/<confFolder...>/<fileName> without checking that it exists. For example ("/opt/app",
     * "log4j.xml", "apps", "spark", "conf") gives /opt/app/apps/spark/conf/log4j.xml when the conf
     * copy is absent.
     */
    public static Path pathToConfigFile(String fusionHome, String fileName, String... confFolder){
        Path path = Paths.get(fusionHome, "conf", fileName);
        return path.toFile().isFile() ? path : Paths.get(fusionHome, ArrayUtils.add(confFolder, fileName));
    }

    /**
     * Looks up a public no-arg getOutputCollection on the config's runtime class. A missing
     * method, an exception from the getter, or a non-String result (the ClassCastException is
     * caught) all yield null.
     */
    public static String getOutputCollection(SparkJobConfig jobConfig){
        try {
            Method declaredMethod = jobConfig.getClass().getMethod("getOutputCollection");
            return (String)declaredMethod.invoke(jobConfig);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Download the Spark shaded jar if it *really* doesn't exist. If it does exist, check the ETag from the server
     * to see if there's a new version of the JAR
     * @param workDir - working folder on local file system
     * @param curatorComponent - Fusion provided curator component
     */
    public static String downloadShadedJarIfNotExists(String workDir,
                                                      CuratorComponent curatorComponent) throws Exception, RESTError {
        // The server is always asked for the jar, even when a local copy exists. A local file is
        // reused only when the text after "prefix-" in its name equals the response's ETag;
        // otherwise the body is written to a new file. Older jars are not deleted, and
        // findShadedJar later picks the newest by modification time. A non-200 status throws.
        log.info("Using '{}' as workDir", workDir);
        String shadedJar = findShadedJar(new File(workDir));
        SparkClientResource sparkClientResource =
                FusionClient.clientFor(FusionClient.getZKConnection(curatorComponent), SparkClientResource.class);
        Response response = sparkClientResource.getUberjar();
        if (response.getStatus() != Response.Status.OK.getStatusCode() && response.hasEntity())
            throw new Exception("Error downloading shaded jar. Status code: " + response.getStatus());
        else if (response.getStatus() != Response.Status.OK.getStatusCode())
            throw new Exception("Error downloading shaded jar. Status code: " + response.getStatus());

        EntityTag entityTag = response.getEntityTag();
        // We can safely assume only shaded jars are present here
        if (shadedJar != null && entityTag != null) {
            String hexHash = entityTag.getValue();
            // Always assumes the name of the jar to be in <prefix>-<hash-code>.jar format
            String fileName = FilenameUtils.getBaseName(shadedJar);
            String tagFromShadedJar = null;
            // The name is cut after the prefix and its dash: for "spark-shaded-abc123" this gives
            // "abc123". A plain "spark-shaded" base name is not longer than the prefix, so the tag
            // stays null and the jar is downloaded again.
            if (fileName.length() > SHADED_JAR_PREFIX.length()) {
                tagFromShadedJar = fileName.substring(SHADED_JAR_PREFIX.length() + 1);
            }
            if (tagFromShadedJar == null || tagFromShadedJar.length() <= 1 || !tagFromShadedJar.equals(hexHash)) {
                log.info("Response entity tag has changed. Old value: {}, New value {}", tagFromShadedJar, hexHash);
                // Download the jar with hash value
                File outputJarPath = new File(workDir, SHADED_JAR_PREFIX + "-" + hexHash + ".jar");
                // copyInputStreamToFile closes the entity stream when it finishes.
                InputStream inputStream = response.readEntity(InputStream.class);
                log.info("Writing shaded jar to {}", outputJarPath);
                FileUtils.copyInputStreamToFile(inputStream, outputJarPath);
                return outputJarPath.getAbsolutePath();
            } else {
                log.info("Response entity tag matches with the shaded jar {}", shadedJar);
                // Closing the response releases the connection without reading the unused body.
                response.close();
                return shadedJar;
            }
        } else {
            // Reached when there is no local jar or no ETag. Without a tag the body goes to
            // "spark-shaded.jar", overwriting any earlier plain copy, so a server that sends no
            // ETag causes a fresh download on every call.
            String hexHash = entityTag != null ? entityTag.getValue() : null;
            // In case when server sends out hash values sometime and forgetting at others
            log.info("Shaded jar does not exist, Downloading ...");
            File outputJarPath;
            if (hexHash != null)
                outputJarPath =  new File(workDir, SHADED_JAR_PREFIX + "-" + hexHash + ".jar");
            else
                // Use plain jar if there's no hash
                outputJarPath =  new File(workDir, SHADED_JAR_PREFIX + ".jar");
            InputStream inputStream = response.readEntity(InputStream.class);
            log.info("Writing shaded jar to {}", outputJarPath);
            FileUtils.copyInputStreamToFile(inputStream, outputJarPath);
            return outputJarPath.getAbsolutePath();
        }
    }

    /**
     * Returns if a shaded jar exists locally
     * @param workDir - local directory to find jar
     * @return - path to jar file if exists; null otherwise
     */
    public static String findShadedJar(File workDir) throws Exception {
        // Returns the absolute path of the most recently modified file whose name starts with the
        // prefix and ends in ".jar". It returns null when workDir is not a directory, when
        // listFiles returns null, or when nothing matches. On equal timestamps the first file in
        // listing order is kept, and listing order is not specified.
        String jarPath = null;
        if (workDir.isDirectory()) {
            File[] shadedJars =
                    workDir.listFiles((dir, name) ->
                            name.startsWith(SHADED_JAR_PREFIX) && name.endsWith(".jar"));

            // might be some too old copies of the shaded jar sitting around as well, just get the latest
            if (shadedJars != null && shadedJars.length > 0) {
                long maxLastModified = Long.MIN_VALUE;
                File latestJarFile = null;
                for (File jarFile : shadedJars) {
                    if (latestJarFile == null || jarFile.lastModified() > maxLastModified) {
                        latestJarFile = jarFile;
                        maxLastModified = jarFile.lastModified();
                    }
                }

                jarPath = latestJarFile.getAbsolutePath();
                log.info("Found existing shaded JAR file on local filesystem at: " + jarPath);
            }
        }
        return jarPath;
    }
}
