/*
 * Annotates one text: a regex cuts it into sentences, another cuts each sentence into tokens with
 * offsets shifted onto the whole text, and both models tag each sentence's words. Tags become
 * token, POS and IOB annotations, and runs of IOB tags become entity chunks, all collected over
 * every sentence.
 */
package com.ixsadex.apollo.nlp.sparknlp;

import com.johnsnowlabs.nlp.JavaAnnotation;
import com.johnsnowlabs.nlp.annotators.ner.dl.NerDLModel;
import com.johnsnowlabs.nlp.annotators.pos.perceptron.PerceptronModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.spark.sql.SparkSession;

/**
 * Runs the Spark NLP annotators on one text: sentences, tokens, part-of-speech tags, IOB entity tags and the
 * entity chunks built from them, each keyed by its annotator name. Offsets are inclusive of the last character.
 */
public class SparkNLPModelRunner {
  /**
   * A sentence is non-terminators plus any terminators after them, or up to the end: "Hi. Bye"
   * gives "Hi." and " Bye".
   */
  private static final Pattern SENTENCE = Pattern.compile("[^.!?]+(?:[.!?]+|$)");
  /**
   * Words may be joined by apostrophes or hyphens, as "don't"; any other non-space symbol is one
   * token.
   */
  private static final Pattern TOKEN = Pattern.compile("\\w+(?:['’-]\\w+)*|[^\\w\\s]");

  private final SparkSession sparkSession;
  private final PerceptronModel posModel;
  private final NerDLModel nerModel;

  public SparkNLPModelRunner(SparkSession sparkSession, PerceptronModel posModel, NerDLModel nerModel) {
    this.sparkSession = sparkSession;
    this.posModel = posModel;
    this.nerModel = nerModel;
  }

  public Map<String, List<JavaAnnotation>> run(String text) {
    Map<String, List<JavaAnnotation>> results = new LinkedHashMap<>();
    List<JavaAnnotation> sentences = new ArrayList<>();
    List<JavaAnnotation> tokens = new ArrayList<>();
    List<JavaAnnotation> pos = new ArrayList<>();
    List<JavaAnnotation> ner = new ArrayList<>();
    List<JavaAnnotation> chunks = new ArrayList<>();
    results.put("document", Collections.singletonList(
        new JavaAnnotation("document", 0, text.length() - 1, text, Collections.emptyMap())));

    Matcher s = SENTENCE.matcher(text);
    int sentenceIndex = 0;
    while (s.find()) {
      int start = s.start();
      while (start < s.end() && Character.isWhitespace(text.charAt(start))) start++;
      // A whitespace-only match, as after the last terminator, is skipped without using a sentence
      // index.
      if (start == s.end()) continue;
      // Leading whitespace is already skipped, so the trimmed sentence still begins at start.
      String sentence = text.substring(start, s.end()).trim();
      Map<String, String> sentenceMeta = Collections.singletonMap("sentence", String.valueOf(sentenceIndex++));
      sentences.add(new JavaAnnotation("document", start, start + sentence.length() - 1, sentence, sentenceMeta));

      // Offsets are end-exclusive and in the whole text, hence the - 1 when annotations are built.
      List<int[]> spans = new ArrayList<>();
      Matcher t = TOKEN.matcher(sentence);
      while (t.find()) spans.add(new int[] {start + t.start(), start + t.end()});
      String[] words = spans.stream().map(sp -> text.substring(sp[0], sp[1])).toArray(String[]::new);
      // Tags are read by word index below, so each array needs one entry per word.
      String[] tags = posModel.tag(words);
      String[] iob = nerModel.tag(words);
      for (int i = 0; i < words.length; i++) {
        int[] sp = spans.get(i);
        tokens.add(new JavaAnnotation("token", sp[0], sp[1] - 1, words[i], sentenceMeta));
        pos.add(new JavaAnnotation("pos", sp[0], sp[1] - 1, tags[i], Collections.singletonMap("word", words[i])));
        ner.add(new JavaAnnotation("named_entity", sp[0], sp[1] - 1, iob[i], Collections.singletonMap("word", words[i])));
      }
      // entity chunks: a B- tag starts one, following I- tags of the same label extend it
      for (int i = 0; i < words.length; i++) {
        if (!iob[i].startsWith("B-")) continue;
        String label = iob[i].substring(2);
        int j = i;
        while (j + 1 < words.length && iob[j + 1].equals("I-" + label)) j++;
        // The chunk text runs from the first token to the last and keeps the spacing: B-LOC "New"
        // at 0 and I-LOC "York" at 4 give "New York", 0 to 7.
        int begin = spans.get(i)[0];
        int end = spans.get(j)[1];
        // Copied, as the sentence map is immutable and shared with the sentence and its tokens.
        Map<String, String> meta = new LinkedHashMap<>(sentenceMeta);
        meta.put("entity", label);
        chunks.add(new JavaAnnotation("chunk", begin, end - 1, text.substring(begin, end), meta));
      }
    }
    results.put("sentence", sentences);
    results.put("token", tokens);
    results.put("pos", pos);
    results.put("ner", ner);
    results.put("ner_converter", chunks);
    return results;
  }
}
