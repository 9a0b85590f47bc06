package com.ixsadex.spark.job;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.apollo.spark.SparkJobResult;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.apache.spark.api.java.JavaSparkContext;

/**
 * Base class for Spark jobs.
 * A Spark job consists of a run id, and the job configuration.
 */
public abstract class SparkJob<SC extends SparkJobConfig> implements Serializable {

    /**
     * Static and memoized, so each JVM builds one mapper on first get() and no mapper is ever
     * serialized with a job.
     */
    protected static final Supplier<ObjectMapper> MAPPER = Suppliers.memoize(ObjectMapperFactory::create);
    /**
     * Changing this value makes instances serialized under the old value unreadable.
     */
    private static final long serialVersionUID = -1483258503104562741L;

    /**
     * Identifier for this Spark job run.
     */
    protected final String jobRunId;

    /**
     * The config for this job.
     */
    protected transient SC jobConfig;

    /**
     * Job config class, used to deserialize the job config byte array
     * back into an object after Java deserialization.
     */
    protected final Class<? extends SC> jobConfigClass;

    /**
     * Job config serialized into a JSON byte array. It is sent in place of the transient job config
     * during Java serialization.
     */
    protected byte[] jobConfigSerialized;

    /**
     * The constructor to use for subclasses.
     *
     * @param jobRunId  Identifier for this Spark job run.
     * @param jobConfig The config for this job.
     */
    public SparkJob(String jobRunId, SC jobConfig) {
        this.jobRunId = jobRunId;
        this.jobConfig = jobConfig;

        // The concrete config class is kept so the JSON bytes can be read back into the same type.
        this.jobConfigClass = (Class<? extends SC>) jobConfig.getClass();

        // Serialize job config into a JSON byte array.
        try {
            // The bytes are written once, at construction, so later changes to the config object
            // are not carried by Java serialization.
            this.jobConfigSerialized = MAPPER.get().writeValueAsBytes(jobConfig);
        } catch (IOException e) {
            Throwables.propagate(e);
        }
    }

    /**
     * Runs the Spark job with the given JavaSparkContext and returns its result.
     */
    public abstract SparkJobResult run(JavaSparkContext sc);

    public String getJobRunId() {
        return jobRunId;
    }

    public String getName() {
        return jobConfig.getType();
    }

    public SC getJobConfig() {
        return jobConfig;
    }

    /**
     * Deserializes the job config during Java deserialization.
     */
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        // This must run first: it restores jobConfigClass and jobConfigSerialized, which the JSON
        // read below needs.
        in.defaultReadObject();
        // Without the bytes, jobConfig stays null because the field is transient.
        if (jobConfigSerialized != null) {
            jobConfig = (SC) MAPPER.get().readValue(jobConfigSerialized, jobConfigClass);
        } else {
            System.err.println("jobConfig byte array is null for " + getClass().getSimpleName() + ". WTF?");
        }
    }
}
