/*
 * Static text helpers for query matching: regex compilation and Lucene-based tokenization, each
 * memoized in a Guava cache of up to 20,000 entries keyed by the input string, plus uncached
 * shingle generation. Tokenizing uses StandardAnalyzer with an empty stop-word set, so no words
 * are dropped as stop words. normalize rebuilds a string from the cached tokens joined by single
 * spaces.
 */
package com.ixsadex.apollo.pipeline.query;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.shingle.ShingleFilter;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

public class MatcherHelper {
  private final static String TOKEN_SEPARATOR = " ";

  /**
   * A compiled Pattern is immutable and thread-safe, so one cached instance serves all callers. An
   * invalid regex surfaces from get wrapped in Guava's UncheckedExecutionException rather than as
   * a bare PatternSyntaxException.
   */
  private static LoadingCache<String, Pattern> patternCache = CacheBuilder.newBuilder()
      .maximumSize(20 * 1000)
      .build(new CacheLoader<String, Pattern>() {
        @Override
        public Pattern load(String key) throws Exception {
          return Pattern.compile(key);
        }
      });

  public static Pattern compileRegex(String regex) throws ExecutionException {
    return patternCache.get(regex);
  }

  /**
   * The cached token lists are shared by tokenize and normalize, so modifying a returned list
   * would change what later calls for the same string see.
   */
  private static LoadingCache<String, List<String>> tokenCache = CacheBuilder.newBuilder()
      .maximumSize(20 * 1000)
      .build(new CacheLoader<String, List<String>>() {
        @Override
        public List<String> load(String key) throws Exception {
          return _tokenize(key);
        }
      });

  public static List<String> _tokenize(String string) throws IOException {
    try (StandardAnalyzer analyzer = new StandardAnalyzer(CharArraySet.EMPTY_SET );
         TokenStream stream = analyzer.tokenStream( "keyword", string )) {
      CharTermAttribute charAtt = stream.addAttribute(CharTermAttribute.class);
      // Lucene's stream contract requires reset before the first incrementToken and end after the
      // last one; the same order is kept in shinglefy.
      stream.reset();

      List<String> tokens = new ArrayList<>();
      while(stream.incrementToken()) {
        tokens.add(charAtt.toString());
      }
      stream.end();
      return tokens;
    }
  }

  public static List<String> tokenize(String string) throws ExecutionException {
    return tokenCache.get(string);
  }

  public static String normalize(String string) throws ExecutionException {
    List<String> tokens = tokenCache.get(string);
    StringBuilder builder = new StringBuilder();
    // For example, "Hello, World!" tokenizes to hello and world, since StandardAnalyzer lowercases
    // and drops punctuation, giving "hello world".
    for(int i=0; i<tokens.size(); i++ ) {
      if( i > 0 ) builder.append(TOKEN_SEPARATOR);
      builder.append(tokens.get(i));
    }
    return builder.toString();
  }

  public static List<String> shinglefy(String string, int minSize, int maxSize) throws IOException {
    try (StandardAnalyzer analyzer = new StandardAnalyzer(CharArraySet.EMPTY_SET );
         ShingleFilter shingleStream = new ShingleFilter(analyzer.tokenStream( "keyword", string ), minSize, maxSize)) {
      // With unigrams off, only word groups are emitted. For example, "new york city" with sizes 2
      // and 2 yields "new york" and "york city", joined by the single-space separator.
      shingleStream.setOutputUnigrams(false);
      shingleStream.setTokenSeparator(TOKEN_SEPARATOR);
      CharTermAttribute charAtt = shingleStream.addAttribute(CharTermAttribute.class);
      shingleStream.reset();

      List<String> tokens = new ArrayList<>();
      while(shingleStream.incrementToken()) {
        tokens.add(charAtt.toString());
      }
      shingleStream.end();
      return tokens;
    }
  }
}
