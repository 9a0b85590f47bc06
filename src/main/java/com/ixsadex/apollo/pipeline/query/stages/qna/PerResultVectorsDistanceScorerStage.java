/*
 * Scores each document in a query response by comparing a vector stored on the document with a
 * query vector that an earlier step placed in the context under a configured key. init copies the
 * configuration into fields. The base class then calls processDocument for each document, which
 * checks the license, reads both vectors, applies the configured measure and writes the number
 * into a configured result field. The vector field is removed afterwards unless it is to be kept.
 * Timing and iteration counters live on the stage instance and accumulate across every document of
 * every query, and an average is logged every thousand documents.
 */
package com.ixsadex.apollo.pipeline.query.stages.qna;

import com.google.common.base.Preconditions;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.config.qna.PerResultVectorsDistanceScorerStageConfig;
import com.ixsadex.apollo.pipeline.query.stages.responses.AbstractResponsePerDocumentQueryStage;
import com.ixsadex.apollo.pipeline.util.VectorCompressor;
import com.ixsadex.apollo.solr.response.ResponseDocument;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "per-result-vectors-distance")
public class PerResultVectorsDistanceScorerStage extends AbstractResponsePerDocumentQueryStage<PerResultVectorsDistanceScorerStageConfig> {
    private static final Logger log = LoggerFactory.getLogger(PerResultVectorsDistanceScorerStage.class);
    protected final LicenseManager licenseManager;

    protected String queryVectorContextKey;
    protected String documentVectorField;
    protected Boolean keepDocumentVectorField;
    protected PerResultVectorsDistanceScorerStageConfig.DistanceType distanceType;
    protected String documentDistanceResultField;
    protected Boolean failOnError;

    // Timers to measure the time cost of decompression and vector distance
    private long decompressionTime = 0L;
    /**
     * Nanosecond totals summed over all documents processed by this instance, not per query.
     */
    private long distanceTime = 0L;
    /**
     * Counts every processed document, including those whose scoring failed.
     */
    private long iterations = 0L;

    @Inject
    public PerResultVectorsDistanceScorerStage(@Assisted StageAssistFactoryParams params, LicenseManager licenseManager) {
        super(params);
        this.licenseManager = licenseManager;
    }

    @Override
    public void init() {
        // A skipped stage leaves every field unset.
        if (getConfiguration().isSkip()) return;

        queryVectorContextKey = getConfiguration().getQueryVectorContextKey();
        documentVectorField = getConfiguration().getDocumentVectorField();
        keepDocumentVectorField = getConfiguration().getKeepDocumentVectorField();
        distanceType = getConfiguration().getDistanceType();
        documentDistanceResultField = getConfiguration().getDocumentDistanceResultField();
        failOnError = getConfiguration().getFailOnError();
    }

    @Override
    protected void processDocument(ResponseDocument doc, QueryRequestAndResponse message, Context context) throws Exception {
        // The license is checked once per document and outside the try block, so failOnError
        // cannot suppress this exception.
        if (!licenseManager.isCapable("fusion.ai.qa")) {
            throw new UnsupportedOperationException("Required licensed capability not found: fusion.ai.qa");
        }

        try {
            double[] queryVector = getQueryVector(context);
            double[] docVector = getDocumentVector(doc);
            // Only the distance computation is timed here, while decompression is timed inside
            // getDocumentVector.
            long start = System.nanoTime();
            double distance;
            switch (distanceType) {
                case COSINE_SIMILARITY:
                    distance = cosineSimilarity(queryVector, docVector);
                    break;
                case COSINE_DISTANCE:
                    distance = cosineDistance(queryVector, docVector);
                    break;
                case EUCLIDEAN_DISTANCE:
                    distance = euclideanDistance(queryVector, docVector);
                    break;
                case DOT_PRODUCT:
                    distance = dotProduct(queryVector, docVector);
                    break;
                default:
                    throw new IllegalArgumentException("Unrecognized distance type.");
            }
            this.distanceTime += System.nanoTime() - start;
            doc.putField(documentDistanceResultField, distance);
            // Removing the vector after scoring keeps large arrays out of the response unless
            // keeping it is configured.
            if (!this.keepDocumentVectorField) {
                doc.removeField(documentVectorField);
            }
        } catch (Exception exc) {
            log.error("Unable to compute {} for incoming query {} and document {}", distanceType.name(), message.request.getParams(), doc, exc);
            if (failOnError) {
                throw exc;
            }
        } finally {
            // Every thousandth document logs average costs, with nanoseconds divided by 1000 to
            // give microseconds. For example, a distanceTime of 5,000,000 ns after 1000 iterations
            // is logged as 5 μs/doc.
            iterations++;
            if ((iterations % 1000) == 0) {
                log.info(getClass().getName() + " timings: ");
                log.info("\t * Decompression: " + (decompressionTime / iterations / 1000) + "μs/doc");
                log.info("\t * Distance     : " + (distanceTime / iterations / 1000) + "μs/doc");
            }
        }
    }

    private double[] getQueryVector(Context context) throws Exception {
        // A missing key and a null value are treated the same, and both throw
        // IllegalStateException.
        if (context.containsKey(queryVectorContextKey) && context.get(queryVectorContextKey) != null) {
            return (double[]) context.get(queryVectorContextKey);
        }
        throw new IllegalStateException("Could not get query vector.");
    }

    private double[] getDocumentVector(ResponseDocument doc) throws Exception {
        Object value = doc.getField(documentVectorField);
        if (value != null) {
            // The field-name prefix alone decides the decoding: "compressed_" fields must hold a
            // base64 string for VectorCompressor, and any other field must hold a list of numbers.
            if (documentVectorField.startsWith("compressed_")) {
                long start = System.nanoTime();
                try {
                    String b64EncodedVector = (String) value;
                    return VectorCompressor.decompressVector(b64EncodedVector);
                } finally {
                    // The finally block records the time even when decoding throws.
                    decompressionTime += (System.nanoTime() - start);
                }
            } else {
                Preconditions.checkArgument(value instanceof List, "Value stored in " + documentVectorField + " must be stored in Solr as multivalued double field");
                List<Number> vector = (List<Number>) value;
                return vector.stream().mapToDouble(Number::doubleValue).toArray();
            }
        }
        throw new IllegalStateException("Could not get document vector.");
    }

    private double cosineSimilarity(double[] v1, double[] v2) {
        // For example, [1,0] and [1,1] give 1/(1·√2) ≈ 0.707. A zero vector makes the denominator
        // zero, so the result is NaN or infinite.
        return dotProduct(v1, v2) / (vectorNorm(v1) * vectorNorm(v2));
    }

    private double cosineDistance(double[] v1, double[] v2) {
        // For the same pair as above, the distance is 1 − 0.707 ≈ 0.293.
        return 1 - cosineSimilarity(v1, v2);
    }

    private double euclideanDistance(double[] v1, double[] v2) {
        double res = 0;
        // The loop runs over the length of v1, so a shorter v2 throws ArrayIndexOutOfBounds and
        // extra entries in a longer v2 are ignored. For example, [1,0] and [1,1] give √1 = 1.
        for (int i = 0; i < v1.length; i++) res += Math.pow(v1[i] - v2[i], 2);
        return Math.sqrt(res);
    }

    private double vectorNorm(double[] v) {
        return Math.sqrt(dotProduct(v, v));
    }

    private double dotProduct(double[] v1, double[] v2) {
        double res = 0;
        // The loop uses the length of v1, so vectors of different lengths either throw or silently
        // ignore the surplus entries of v2.
        for (int i = 0; i < v1.length; i++) res += v1[i] * v2[i];
        return res;
    }

}
