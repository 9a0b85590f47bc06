/*
 * Turns field values into token lists using Lucene CustomAnalyzers built from a JSON schema. The
 * schema is parsed lazily, once per instance, into named analyzers plus an ordered list of field
 * matchers, or into an error message. analyze recurses through nulls, collections and arrays down
 * to strings, and analyzeText drains a token stream from the analyzer that analyzerFor picks for
 * the field.
 */
package com.ixsadex.spark.analysis

import java.io.StringReader
import java.util.regex.Pattern

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import org.apache.lucene.analysis.Analyzer
import org.apache.lucene.analysis.custom.CustomAnalyzer
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute
import org.apache.lucene.analysis.util.ClasspathResourceLoader

import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer
import scala.util.control.NonFatal

/**
 * Tokenizes text with Lucene analyzers described in JSON:
 * {{{
 * { "analyzers": [ { "name": "StdTokLowerStop",
 *                    "charFilters": [ { "type": "htmlstrip" } ],
 *                    "tokenizer": { "type": "standard" },
 *                    "filters": [ { "type": "lowercase" }, { "type": "length", "min": "2", "max": "32767" } ] } ],
 *   "fields": [ { "regex": ".+", "analyzer": "StdTokLowerStop" } ] }
 * }}}
 * Types are Lucene factory names (case-insensitive); "fusionstop" is a stop filter whose word
 * list is loaded from the classpath. Each field name gets the analyzer of the first "fields"
 * entry whose "name" equals it or whose "regex" matches it. An invalid schema does not throw on
 * construction: isValid is false and invalidMessages says why.
 */
class LuceneTextAnalyzer(analysisSchema: String) extends Serializable {

  /**
   * Transient and lazy, so analyzers are not serialized, and a deserialized copy rebuilds them
   * from the schema on first use. Right holds analyzers by name plus (exact name or regex,
   * analyzer name) pairs in schema order.
   */
  @transient private lazy val parsed: Either[String, (Map[String, Analyzer], Seq[(Either[String, Pattern], String)])] =
    LuceneTextAnalyzer.parse(analysisSchema)

  def isValid(): Boolean = parsed.isRight

  /**
   * Gives the empty string when the schema is valid.
   */
  def invalidMessages(): String = parsed.left.getOrElse("")

  /** The tokens of the text, as analyzed for the field; a collection gives the tokens of all its values, null none. */
  def analyze(field: String, text: Any): Seq[String] = text match {
    case null => Seq.empty
    case s: String => analyzeText(field, s)
    // Java collections are matched before Scala Iterable, and nesting is flattened recursively, so
    // List(List("a b")) yields the tokens of "a b".
    case c: java.util.Collection[_] => c.asScala.toSeq.flatMap(v => analyze(field, v))
    case i: Iterable[_] => i.toSeq.flatMap(v => analyze(field, v))
    case a: Array[_] => a.toSeq.flatMap(v => analyze(field, v))
    // Any other value is analyzed as its string form, e.g. the Int 42 as "42".
    case other => analyzeText(field, other.toString)
  }

  /** Java-friendly analyze. */
  def analyzeJava(field: String, value: Object): java.util.List[String] = analyze(field, value).asJava

  private def analyzeText(field: String, text: String): Seq[String] = {
    val analyzer = analyzerFor(field)
    val tokens = ListBuffer[String]()
    // Lucene requires reset before incrementToken and end before close; the finally closes the
    // stream even when a filter throws, so the analyzer can hand out its next stream.
    val stream = analyzer.tokenStream(field, new StringReader(text))
    try {
      val term = stream.addAttribute(classOf[CharTermAttribute])
      stream.reset()
      while (stream.incrementToken()) tokens += term.toString
      stream.end()
    } finally {
      stream.close()
    }
    tokens.toList
  }

  /**
   * An invalid schema makes every call throw IllegalStateException, and a field with no mapping
   * throws IllegalArgumentException.
   */
  private def analyzerFor(field: String): Analyzer = parsed match {
    case Left(msg) => throw new IllegalStateException("Invalid analysis schema: " + msg)
    case Right((analyzers, fields)) =>
      // The first mapping in schema order wins; names are compared with ==, while a regex must
      // match the whole field name.
      fields.collectFirst {
        // This lookup cannot miss, because parse returns Left whenever a mapping names an analyzer
        // that was not built.
        case (Left(name), analyzer) if name == field => analyzers(analyzer)
        case (Right(regex), analyzer) if regex.matcher(field).matches() => analyzers(analyzer)
      }.getOrElse(throw new IllegalArgumentException(s"No analyzer is configured for field '$field'"))
  }
}

object LuceneTextAnalyzer {

  private val mapper = new ObjectMapper()

  private def params(node: JsonNode): java.util.Map[String, String] = {
    val map = new java.util.HashMap[String, String]()
    // Every key except "type" becomes a factory parameter as text, e.g.
    // {"type":"length","min":"2"} gives {min=2}.
    node.fields().asScala.foreach(e => if (e.getKey != "type") map.put(e.getKey, e.getValue.asText()))
    map
  }

  private def buildAnalyzer(node: JsonNode): Analyzer = {
    // Word-list files named in parameters are loaded through this class's class loader.
    val builder = CustomAnalyzer.builder(new ClasspathResourceLoader(classOf[LuceneTextAnalyzer].getClassLoader))
    Option(node.get("charFilters")).foreach(_.elements().asScala.foreach(cf => builder.addCharFilter(cf.get("type").asText(), params(cf))))
    val tokenizer = Option(node.get("tokenizer")).getOrElse(throw new IllegalArgumentException("analyzer has no tokenizer"))
    builder.withTokenizer(tokenizer.get("type").asText(), params(tokenizer))
    Option(node.get("filters")).foreach(_.elements().asScala.foreach(f => {
      val filterType = f.get("type").asText()
      // The params of a fusionstop filter pass unchanged to Lucene's stop filter.
      builder.addTokenFilter(if (filterType.equalsIgnoreCase("fusionstop")) "stop" else filterType, params(f))
    }))
    builder.build()
  }

  private[analysis] def parse(schema: String): Either[String, (Map[String, Analyzer], Seq[(Either[String, Pattern], String)])] = {
    try {
      val root = mapper.readTree(schema)
      val analyzerNodes = Option(root.get("analyzers")).map(_.elements().asScala.toList).getOrElse(Nil)
      if (analyzerNodes.isEmpty) return Left("No analyzers are defined")
      val errors = ListBuffer[String]()
      val analyzers = analyzerNodes.flatMap(node => {
        val name = Option(node.get("name")).map(_.asText()).getOrElse("")
        // A failed build is recorded and parsing goes on, so every error is reported together.
        // With duplicate names, toMap keeps the last one.
        try Some(name -> buildAnalyzer(node)) catch {
          case NonFatal(e) => errors += s"Analyzer '$name': ${e.getMessage}"; None
        }
      }).toMap
      val fields = Option(root.get("fields")).map(_.elements().asScala.toList).getOrElse(Nil).map(f => {
        val analyzer = Option(f.get("analyzer")).map(_.asText()).getOrElse("")
        // Skips this message when that analyzer already failed to build, so the problem is
        // reported once.
        if (!analyzers.contains(analyzer) && !errors.exists(_.startsWith(s"Analyzer '$analyzer'")))
          errors += s"Field mapping refers to undefined analyzer '$analyzer'"
        val matcher: Either[String, Pattern] =
          // regex takes precedence over name; a bad regex throws and comes back as the JSON error
          // below.
          if (f.has("regex")) Right(Pattern.compile(f.get("regex").asText())) else Left(Option(f.get("name")).map(_.asText()).getOrElse(""))
        (matcher, analyzer)
      })
      if (fields.isEmpty) errors += "No field mappings are defined"
      // Errors are joined one per line.
      if (errors.nonEmpty) Left(errors.mkString("\n")) else Right((analyzers, fields))
    } catch {
      case NonFatal(e) => Left(s"Invalid JSON analysis schema: ${e.getMessage}")
    }
  }
}
