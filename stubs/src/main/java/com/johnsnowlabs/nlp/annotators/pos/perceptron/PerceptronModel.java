/*
 * Stand-in for Spark NLP's averaged-perceptron part-of-speech model
 * (com.johnsnowlabs.nlp.annotators.pos.perceptron.PerceptronModel), which no registry the build uses serves.
 * Written from its callers (NLPAnnotatorModelCache, SparkNLPModelRunner): read() gives a Spark ML reader that
 * loads the model from a directory; the model is a linear perceptron over a few token features whose weights
 * are in the directory's "weights.tsv" (lines "feature<TAB>tag<TAB>weight"; features "bias", "w=<lowercased
 * word>", "suf=<last three letters>", "prev=<previous tag>").
 */
package com.johnsnowlabs.nlp.annotators.pos.perceptron;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.apache.spark.ml.util.MLReader;

public class PerceptronModel {
  public static final String WEIGHTS_FILE = "weights.tsv";
  public static final String DEFAULT_TAG = "NN";

  private final Map<String, Map<String, Double>> weights;
  private final TreeSet<String> tags = new TreeSet<>();

  public PerceptronModel(Map<String, Map<String, Double>> weights) {
    this.weights = weights;
    weights.values().forEach(byTag -> tags.addAll(byTag.keySet()));
  }

  public static MLReader<PerceptronModel> read() {
    return new MLReader<PerceptronModel>() {
      @Override
      public PerceptronModel load(String path) {
        Map<String, Map<String, Double>> weights = new HashMap<>();
        try {
          for (String line : Files.readAllLines(new File(path, WEIGHTS_FILE).toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.split("\t");
            if (parts.length != 3) continue;
            weights.computeIfAbsent(parts[0], f -> new HashMap<>()).put(parts[1], Double.parseDouble(parts[2]));
          }
        } catch (IOException e) {
          throw new IllegalArgumentException("Cannot read part-of-speech model at " + path, e);
        }
        return new PerceptronModel(weights);
      }
    };
  }

  /** One tag per token, left to right, each scored with the previous token's tag. */
  public String[] tag(String[] tokens) {
    String[] out = new String[tokens.length];
    String prev = "START";
    for (int i = 0; i < tokens.length; i++) {
      String word = tokens[i].toLowerCase();
      String[] features = {"bias", "w=" + word, "suf=" + word.substring(Math.max(0, word.length() - 3)), "prev=" + prev};
      String best = DEFAULT_TAG;
      double bestScore = Double.NEGATIVE_INFINITY;
      for (String tag : tags) {
        double score = 0;
        for (String f : features) {
          Map<String, Double> byTag = weights.get(f);
          if (byTag != null) score += byTag.getOrDefault(tag, 0.0);
        }
        if (score > bestScore) {
          bestScore = score;
          best = tag;
        }
      }
      out[i] = best;
      prev = best;
    }
    return out;
  }
}
