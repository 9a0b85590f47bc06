package com.ixsadex.apollo.common.models.nlp;

/**
 * Annotates raw text with NLP annotations (tokens, sentences, parts of speech, named entities...).
 */
public interface DocumentAnnotator {
  AnnotatedText annotate(String rawText);
}
