package com.ixsadex.spark.job;

import com.ixsadex.apollo.spark.SparkJobResult;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.spark.Accumulator;
import org.apache.spark.AccumulatorParam;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.FlatMapFunction;

public class WordcountJob extends SparkJob<WordcountJobConfig> {

  public WordcountJob(String jobId, WordcountJobConfig jobConfig) {
    super(jobId, jobConfig);
  }

  @Override
  public SparkJobResult run(JavaSparkContext sparkContext) {
    final String file = jobConfig.getFile();
    JavaRDD<String> data = sparkContext.textFile(file);
    final Accumulator<Long> lineCount = sparkContext.accumulator(0l, "lineCount", new LongAccumulator());
    final Accumulator<Long> wordCount = sparkContext.accumulator(0l, "wordCount", new LongAccumulator());
    final Accumulator<Long> charCount = sparkContext.accumulator(0l, "charCount", new LongAccumulator());

    // Only the accumulators are of interest; no elements are emitted.
    JavaRDD<String> out =  data.flatMap(new FlatMapFunction<String, String>() {
      @Override
      public Iterator<String> call(String s) throws Exception {
        lineCount.add(1l);
        // Splitting on runs of whitespace makes an empty line count as one word, and leading
        // whitespace adds an empty token, so "  a b" gives three words.
        final String[] words = s.split("\\s+");
        wordCount.add((long) words.length);
        charCount.add((long) s.length());
        return Collections.emptyIterator();
    }
    });

    // The flatMap is lazy, so without this action it never runs and all three accumulators stay at
    // zero.
    out.collect();

    SparkJobResult result = new SparkJobResult(jobConfig.getId(), jobRunId, null);
    // The counts are stored in the order lines, words, characters.
    result.addAdditionalProperty("counts", Arrays.asList(lineCount.value(), wordCount.value(), charCount.value()));
    return result;
  }

  /**
   * Sums Long values for the accumulators, and zero ignores the initial value it is given and
   * returns 0.
   */
  public static final class LongAccumulator implements AccumulatorParam<Long>, Serializable {
    @Override
    public Long addAccumulator(Long t1, Long t2) {
      return t1 + t2;
    }

    @Override
    public Long addInPlace(Long r1, Long r2) {
      return r1 + r2;
    }

    @Override
    public Long zero(Long initialValue) {
      return 0l;
    }
  }
}
