/*
 * Defines how a model is checked, loaded and saved by id, either as a Spark pipeline archive or as
 * an MLeap bundle. BlobModelStore implements it on top of blob storage.
 */
package com.ixsadex.spark.services;

import java.util.Map;

import org.apache.spark.SparkContext;
import org.apache.spark.ml.Model;
import org.apache.spark.ml.bundle.SparkBundleContext;

public interface ModelStore {

    /**
     * The blob-backed implementation returns false for null or empty ids and for a 404 response.
     */
    boolean modelExists(String modelId) throws Exception;

    Model<?> loadSparkMLPipelineModel(String modelId) throws Exception;

    void saveSparkMLPipelineModel(SparkContext sc,
                                  String modelId,
                                  Model<?> model,
                                  Map<String, String> metadata) throws Exception;

    /**
     * Takes an MLeap bundle context instead of a SparkContext.
     */
    void saveAsMleapBundle(SparkBundleContext sc,
                         String modelId,
                         Model<?> model,
                         Map<String, String> metadata) throws Exception;
}
