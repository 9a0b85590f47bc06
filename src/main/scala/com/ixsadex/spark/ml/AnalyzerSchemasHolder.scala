package com.ixsadex.spark.ml

import com.ixsadex.spark.job.config.ml.AnalyzerSchemas

/** The default LuceneTextAnalyzer schemas, for Scala code (default arguments). */
object AnalyzerSchemasHolder {
  val noHTMLstdAnalyzerSchema: String = AnalyzerSchemas.noHTMLstdAnalyzerSchema
  val standardStem: String = AnalyzerSchemas.standardStem
  val letterStem: String = AnalyzerSchemas.letterStem
}
