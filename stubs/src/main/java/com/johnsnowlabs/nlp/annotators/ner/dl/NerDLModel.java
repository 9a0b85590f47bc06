/*
 * Stand-in for Spark NLP's deep-learning named-entity model (com.johnsnowlabs.nlp.annotators.ner.dl.NerDLModel),
 * which no registry the build uses serves. Written from its callers (NLPAnnotatorModelCache,
 * SparkNLPModelRunner): read() gives a Spark ML reader that loads the model from a directory; instead of a
 * network the model holds a gazetteer, the directory's "entities.tsv" (lines "phrase<TAB>LABEL"), and tags
 * tokens in IOB form (B-LABEL, I-LABEL, O), longest phrase first, ignoring case.
 */
package com.johnsnowlabs.nlp.annotators.ner.dl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.spark.ml.util.MLReader;

public class NerDLModel {
  public static final String ENTITIES_FILE = "entities.tsv";

  private final Map<String, String> labelByPhrase;
  private final int longestPhrase;

  public NerDLModel(Map<String, String> labelByPhrase) {
    this.labelByPhrase = labelByPhrase;
    this.longestPhrase = labelByPhrase.keySet().stream().mapToInt(p -> p.split(" ").length).max().orElse(0);
  }

  public static MLReader<NerDLModel> read() {
    return new MLReader<NerDLModel>() {
      @Override
      public NerDLModel load(String path) {
        Map<String, String> labels = new HashMap<>();
        try {
          for (String line : Files.readAllLines(new File(path, ENTITIES_FILE).toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.split("\t");
            if (parts.length == 2) labels.put(String.join(" ", parts[0].toLowerCase().trim().split("\\s+")), parts[1].trim());
          }
        } catch (IOException e) {
          throw new IllegalArgumentException("Cannot read entity model at " + path, e);
        }
        return new NerDLModel(labels);
      }
    };
  }

  public String[] tag(String[] tokens) {
    String[] out = new String[tokens.length];
    Arrays.fill(out, "O");
    int i = 0;
    while (i < tokens.length) {
      int matched = 0;
      for (int n = Math.min(longestPhrase, tokens.length - i); n > 0 && matched == 0; n--) {
        String label = labelByPhrase.get(String.join(" ", Arrays.copyOfRange(tokens, i, i + n)).toLowerCase());
        if (label != null) {
          out[i] = "B-" + label;
          for (int j = 1; j < n; j++) out[i + j] = "I-" + label;
          matched = n;
        }
      }
      i += Math.max(1, matched);
    }
    return out;
  }
}
