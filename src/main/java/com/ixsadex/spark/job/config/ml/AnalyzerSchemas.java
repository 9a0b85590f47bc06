/*
 * Holds JSON text-analysis schemas as string constants. Each defines one named analyzer (an
 * htmlstrip char filter, a tokenizer and a filter chain), plus a fields rule whose regex ".+" maps
 * every non-empty field name to that analyzer. Nothing here parses or checks the JSON; a caller
 * passes a constant on as a config value, as HeadTailAnalysisJobConfig does with standardStem.
 */
package com.ixsadex.spark.job.config.ml;

public class AnalyzerSchemas {

  /**
   * Same chain as standardStemStop plus a length filter before the stop list, so one-character
   * tokens such as "a" or "x" are dropped even when the stop list lacks them.
   */
  public static final String noHTMLstdAnalyzerSchema = "{ \"analyzers\": [{ \"name\": \"StdTokLowerStop\"," +
          "\"charFilters\": [ { \"type\": \"htmlstrip\" } ]," +
          "\"tokenizer\": { \"type\": \"standard\" }," +
          "\"filters\": [{ \"type\": \"lowercase\" }," +
          "{ \"type\": \"KStem\" }," +
          "{ \"type\": \"length\", \"min\": \"2\", \"max\": \"32767\" }," +
          "{ \"type\": \"fusionstop\", \"ignoreCase\": \"true\", \"format\": \"snowball\", " +
          "\"words\": \"org/apache/lucene/analysis/snowball/english_stop.txt\" }] }]," +
          "\"fields\": [{ \"regex\": \".+\", \"analyzer\": \"StdTokLowerStop\" } ]}";

  /**
   * The patternreplace step must come before the length filter. A token made only of digits and
   * dots, such as "3.14" or "42", becomes a single space, and that one-character token is then
   * removed by min 2. The quadruple backslashes are Java plus JSON escaping for the regex \d.
   */
  public static final String noHTMLstdNoNumbersAnalyzerSchema = "{ \"analyzers\": [{ \"name\": \"StdTokLowerStop\"," +
          "\"charFilters\": [ { \"type\": \"htmlstrip\" } ]," +
          "\"tokenizer\": { \"type\": \"standard\" }," +
          "\"filters\": [{ \"type\": \"lowercase\" }," +
          "{ \"type\": \"KStem\" }," +
          "{ \"type\": \"patternreplace\", \"pattern\": \"^[\\\\d.]+$\", \"replacement\": \" \", \"replace\": \"all\" }," +
          "{ \"type\": \"length\", \"min\": \"2\", \"max\": \"32767\" }," +
          "{ \"type\": \"fusionstop\", \"ignoreCase\": \"true\", \"format\": \"snowball\", " +
          "\"words\": \"org/apache/lucene/analysis/snowball/english_stop.txt\" }] }]," +
          "\"fields\": [{ \"regex\": \".+\", \"analyzer\": \"StdTokLowerStop\" } ]}";

  /**
   * The letter tokenizer splits at every non-letter, so "wi-fi2go" yields "wi", "fi" and "go";
   * with no length filter, one-letter tokens survive.
   */
  public static final String letterStem = "{ \"analyzers\": [ { \"name\": \"LetterTokLowerStem\"," +
          "\"charFilters\": [ { \"type\": \"htmlstrip\" } ]," +
          "\"tokenizer\": { \"type\": \"letter\" }," +
          "\"filters\": [{ \"type\": \"lowercase\" }," +
          "{ \"type\": \"KStem\" }] }]," +
          "\"fields\": [{ \"regex\": \".+\", \"analyzer\": \"LetterTokLowerStem\" } ]}";
  /**
   * Same as letterStem, but the length filter sits before KStem, so tokens shorter than 2
   * characters are dropped before stemming.
   */
  public static final String letterStemLength = "{ \"analyzers\": [ { \"name\": \"LetterTokLowerStem\"," +
          "\"charFilters\": [ { \"type\": \"htmlstrip\" } ]," +
          "\"tokenizer\": { \"type\": \"letter\" }," +
          "\"filters\": [{ \"type\": \"lowercase\" },{ \"type\": \"length\", \"min\": \"2\", \"max\": \"32767\" }," +
          "{ \"type\": \"KStem\" }] }]," +
          "\"fields\": [{ \"regex\": \".+\", \"analyzer\": \"LetterTokLowerStem\" } ]}";

  /**
   * Uses englishminimalstem rather than KStem and has no stop or length filter.
   */
  public static final String standardStem = "{ \"analyzers\": [ { \"name\": \"StdTokLowerStem\"," +
          "\"charFilters\": [ { \"type\": \"htmlstrip\" } ]," +
          "\"tokenizer\": { \"type\": \"standard\" }," +
          "\"filters\": [{ \"type\": \"lowercase\" }," +
          "{ \"type\": \"englishminimalstem\" }] }]," +
          "\"fields\": [{ \"regex\": \".+\", \"analyzer\": \"StdTokLowerStem\" } ]}";

  public static final String standardStemStop = "{ \"analyzers\": [{ \"name\": \"StdTokLowerStop\"," +
          "\"charFilters\": [ { \"type\": \"htmlstrip\" } ]," +
          "\"tokenizer\": { \"type\": \"standard\" }," +
          "\"filters\": [{ \"type\": \"lowercase\" }," +
          "{ \"type\": \"KStem\" }," +
          "{ \"type\": \"fusionstop\", \"ignoreCase\": \"true\", \"format\": \"snowball\", " +
          "\"words\": \"org/apache/lucene/analysis/snowball/english_stop.txt\" }] }]," +
          "\"fields\": [{ \"regex\": \".+\", \"analyzer\": \"StdTokLowerStop\" } ]}";

  /**
   * Only lowercases standard tokens after HTML stripping; it has neither a stemmer nor a stop
   * filter.
   */
  public static final String noStemStop = "{ \"analyzers\": [{ \"name\": \"StdTokLowerStop\"," +
          "\"charFilters\": [ { \"type\": \"htmlstrip\" } ]," +
          "\"tokenizer\": { \"type\": \"standard\" }," +
          "\"filters\": [{ \"type\": \"lowercase\" }] }]," +
          "\"fields\": [{ \"regex\": \".+\", \"analyzer\": \"StdTokLowerStop\" } ]}";

}
