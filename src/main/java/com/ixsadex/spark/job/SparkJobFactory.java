package com.ixsadex.spark.job;

import com.google.inject.Singleton;
import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.spark.ExperimentalSparkJob;

import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A factory for building SparkJob implementations based on job types found in SparkJobConfig.
 *
 * Each SparkJobBuilder implementation must have a @Name annotation declaring the SparkJob types that it can build.
 *
 */
@Singleton
public class SparkJobFactory {

    private static final Logger log = LoggerFactory.getLogger(SparkJobFactory.class);

    /**
     * Keyed by job type name. A later put under the same name replaces the earlier builder.
     */
    Map<String, SparkJobBuilder> builderMap = new HashMap<String, SparkJobBuilder>();
    Set<String> experimentalTypes = new HashSet<String>();

    /**
     * Accepts a dependency injected set of SparkJobBuilder. Doesn't honor explicit ordering,
     * but last one seen with a given name wins.
     * @param builders Any instance from the application wiring that implements SparkJobBuilder
     */
    @Inject
    public SparkJobFactory(Set<SparkJobBuilder> builders) {
        // A builder with several @Name values is registered under each of them. A builder without
        // @Name makes getTypes throw, which fails construction of the whole factory.
        for (SparkJobBuilder builder: builders) {
            String[] names = getTypes(builder.getClass());
            // The experimental flag belongs to the builder class, so it applies to every name that
            // builder declares.
            boolean isExperimental = isExperimentalType(builder.getClass());
            for (String name : names) {
                builderMap.put(name, builder);
                log.debug("Adding SparkJobBuilder named '{}'", name);
                if (isExperimental) {
                    experimentalTypes.add(name);
                }
            }
        }
        // The guard skips building the message, including builderMap's toString, when debug
        // logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Initialized SparkJobFactory " + this.toString() + " with builders: " + builderMap);
        }
    }

    /**
     * Replaces any builder already under this name and leaves experimentalTypes unchanged.
     */
    public void register(String name, SparkJobBuilder jobBuilder){
        builderMap.put(name, jobBuilder);
    }

    /**
     * Returns the job types whose builders are marked as experimental
     */
    public Set<String> getExperimentalTypes() {
        // Returns the live set, not a copy.
        return experimentalTypes;
    }

    /**
     * Returns an immutable map of the Spark job types that we know about
     */
    public Map<String, SparkJobBuilder> getRegisteredSparkJobTypes() {
        // A read-only view, so later register calls show through it.
        return Collections.unmodifiableMap(builderMap);
    }

    /**
     * Attempt to build the requested SparkJobConfig
     * @param jobId the id of the job being created
     * @param config a SparkJobConfig for which we need a SparkJob implementation capable of being run.
     * @param <SC> The type of SparkJobConfig expected, based on the type from the config
     * @return A new SparkJob object based on the Config
     * @throws RESTError if the job had problems (eg a query failed validation) such that
     * we cannot return a SparkJob and should instead return a RESTError as a response.
     * @throws IllegalArgumentException if the Config type is unknown or not-Serializable
     */
    public <SC extends SparkJobConfig> SparkJob<SC> buildSparkJob(String jobId, SC config) throws RESTError {
        // The lookup is an exact string match on the config type. An unknown type throws
        // IllegalArgumentException listing the known builders.
        String type = config.getType();
        SparkJobBuilder builder = builderMap.get(type);
        if (builder == null) {
            throw new IllegalArgumentException("Spark job of type '" + type + "' not found! Known job builder types: " + builderMap);
        }

        SparkJob job = builder.buildSparkJob(jobId, config);
        // Every built job is Java-serialized once here, so a job that cannot be serialized is
        // rejected before it is returned.
        assertSerializable(job);

        return job;
    }

    /**
     * Verify that the job is serializable
     * @param obj The object to test
     */
    public static void assertSerializable(Object obj) {
        // A non-Serializable object fails the cast with ClassCastException, which is caught and
        // reported the same way as a failed write.
        try {
            ser2bytes((Serializable)obj);
        } catch (Exception exc) {
            throw new IllegalArgumentException("Spark Job of type ["+obj.getClass().getName()+
                    "] is not Serializable due to: "+exc);
        }
    }

    private static void ser2bytes(Serializable obj) throws Exception {
        java.io.ObjectOutputStream oos = null;
        try {
            // NullOutputStream discards the bytes. Only whether writeObject throws matters, so the
            // object graph is walked without being buffered.
            oos = new java.io.ObjectOutputStream(new NullOutputStream());
            oos.writeObject(obj);
            oos.flush();
        } finally {
            if (oos != null) {
                // Close failures are ignored so they cannot replace the outcome of the write.
                try { oos.close(); } catch (Exception ignore) {}
            }
        }
    }

    /**
     * Checks if the given {@link SparkJobBuilder} class is annotated with {@link ExperimentalSparkJob}
     */
    public boolean isExperimentalType(Class<?> clazz) {
        ExperimentalSparkJob experimental = clazz.getAnnotation(ExperimentalSparkJob.class);
        return experimental != null;
    }

    /**
     * Extracts the name annotation from a given class.
     * @param clazz the class from which we should dig out the name.
     * @return the String names read from @Name.value
     */
    public String[] getTypes(Class<?> clazz) {
        // Read from the builder's runtime class.
        Name nameAnnotation = clazz.getAnnotation(Name.class);
        if (nameAnnotation != null) {
            return nameAnnotation.value();
        } else {
            throw new IllegalArgumentException("SparkJobBuilder class " +clazz+" does not have a @" + Name.class.getSimpleName() + " annotation");
        }
    }
}
