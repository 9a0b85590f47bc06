/*
 * Stand-in for Spark NLP's com.johnsnowlabs.nlp.JavaAnnotation (com.johnsnowlabs.nlp:spark-nlp), which no
 * registry the build uses serves. Written from its caller (SparkNLPAnnotator): one annotation of a text, with
 * its type, inclusive character offsets, result and metadata.
 */
package com.johnsnowlabs.nlp;

import java.util.Collections;
import java.util.Map;

public class JavaAnnotation {
  private final String annotatorType;
  private final int begin;
  private final int end;
  private final String result;
  private final Map<String, String> metadata;

  public JavaAnnotation(String annotatorType, int begin, int end, String result, Map<String, String> metadata) {
    this.annotatorType = annotatorType;
    this.begin = begin;
    this.end = end;
    this.result = result;
    this.metadata = metadata == null ? Collections.emptyMap() : metadata;
  }

  public String annotatorType() { return annotatorType; }

  /** Offset of the first character. */
  public int begin() { return begin; }

  /** Offset of the last character (inclusive). */
  public int end() { return end; }

  public String result() { return result; }

  public Map<String, String> metadata() { return metadata; }

  @Override
  public String toString() {
    return annotatorType + "[" + begin + "," + end + "]=" + result + metadata;
  }
}
