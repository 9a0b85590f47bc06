package com.ixsadex.spark.util

import java.sql.Timestamp
import java.util.Date

import org.apache.spark.sql.types._

import scala.collection.JavaConverters._

/**
 * One entry of a Solr field list: a field or function, optionally aliased ("alias:field") and, for
 * a function, optionally typed ("alias:func(args):type").
 */
case class QueryField(name: String, alias: Option[String] = None, funcReturnType: Option[DataType] = None) {
  /** The entry as Solr expects it in the fl parameter. */
  def fl: String = alias.map(a => s"$a:$name").getOrElse(name)
}

/** Maps Solr field types and values to Spark SQL types and values. */
object SolrRelationUtil {

  /** Parses fl entries, splitting aliases and function return types off. */
  def parseQueryFields(fields: Array[String]): Array[QueryField] =
    fields.map(_.trim).filter(_.nonEmpty).map(parseQueryField)

  def parseQueryField(fl: String): QueryField = {
    val paren = fl.indexOf('(')
    val colon = fl.indexOf(':')
    if (colon <= 0 || (paren >= 0 && paren < colon)) return QueryField(fl)
    val alias = fl.substring(0, colon)
    val rest = fl.substring(colon + 1)
    val closing = rest.lastIndexOf(')')
    if (closing >= 0 && closing < rest.length - 1 && rest.charAt(closing + 1) == ':') {
      val typeName = rest.substring(closing + 2).trim.stripPrefix("\"").stripSuffix("\"")
      QueryField(rest.substring(0, closing + 1), Some(alias), Some(sparkTypeForName(typeName)))
    } else {
      QueryField(rest, Some(alias))
    }
  }

  def sparkTypeForName(typeName: String): DataType = typeName.toLowerCase match {
    case "int" | "integer" => IntegerType
    case "long" | "bigint" => LongType
    case "float" => FloatType
    case "double" => DoubleType
    case "boolean" | "bool" => BooleanType
    case "timestamp" | "date" => TimestampType
    case _ => StringType
  }

  /** Spark type for a Solr field type class such as "solr.IntPointField" or "org.apache.solr.schema.TrieDateField". */
  def sparkTypeForSolrClass(fieldTypeClass: String): DataType = {
    val simple = fieldTypeClass.substring(fieldTypeClass.lastIndexOf('.') + 1)
    simple match {
      case "IntPointField" | "TrieIntField" | "IntField" => IntegerType
      case "LongPointField" | "TrieLongField" | "LongField" => LongType
      case "FloatPointField" | "TrieFloatField" | "FloatField" => FloatType
      case "DoublePointField" | "TrieDoubleField" | "DoubleField" => DoubleType
      case "DatePointField" | "TrieDateField" | "DateField" | "DateRangeField" => TimestampType
      case "BoolField" => BooleanType
      case _ => StringType
    }
  }

  /** Spark type of a schema field; multi-valued fields become arrays unless flattened. */
  def sparkType(meta: SolrFieldMeta, flattenMultivalued: Boolean): DataType = {
    val elementType = meta.fieldTypeClass.map(sparkTypeForSolrClass).getOrElse(StringType)
    if (meta.isMultiValued.getOrElse(false) && !flattenMultivalued) ArrayType(elementType, containsNull = true) else elementType
  }

  /**
   * Converts a value read from Solr to the Spark type. A collection given for a scalar type is
   * reduced to its first value, or, with flattenMultivalued and a string type, to its values
   * joined with commas.
   */
  def processFieldValue(value: Any, dataType: DataType, flattenMultivalued: Boolean): Any = {
    if (value == null) return null
    dataType match {
      case ArrayType(elementType, _) =>
        val values: Seq[Any] = value match {
          case c: java.util.Collection[_] => c.asScala.toSeq
          case s: Seq[_] => s
          case a: Array[_] => a.toSeq
          case single => Seq(single)
        }
        values.map(v => processFieldValue(v, elementType, flattenMultivalued))
      case _ =>
        value match {
          case c: java.util.Collection[_] =>
            if (c.isEmpty) null
            else if (flattenMultivalued && dataType == StringType) c.asScala.map(String.valueOf).mkString(",")
            else processFieldValue(c.iterator().next(), dataType, flattenMultivalued)
          case s: Seq[_] => processFieldValue(s.asJava, dataType, flattenMultivalued)
          case _ => convertScalar(value, dataType)
        }
    }
  }

  private def convertScalar(value: Any, dataType: DataType): Any = dataType match {
    case StringType => value match {
      case d: Date => d.toInstant.toString
      case other => String.valueOf(other)
    }
    case IntegerType => value match {
      case n: Number => n.intValue
      case other => other.toString.trim.toInt
    }
    case LongType => value match {
      case n: Number => n.longValue
      case d: Date => d.getTime
      case other => other.toString.trim.toLong
    }
    case FloatType => value match {
      case n: Number => n.floatValue
      case other => other.toString.trim.toFloat
    }
    case DoubleType => value match {
      case n: Number => n.doubleValue
      case other => other.toString.trim.toDouble
    }
    case BooleanType => value match {
      case b: java.lang.Boolean => b.booleanValue
      case other => other.toString.trim.toBoolean
    }
    case TimestampType => value match {
      case d: Date => new Timestamp(d.getTime)
      case t: Timestamp => t
      case n: Number => new Timestamp(n.longValue)
      case other => Timestamp.from(java.time.Instant.parse(other.toString.trim))
    }
    case _: DecimalType => value match {
      case n: Number => new java.math.BigDecimal(n.toString)
      case other => new java.math.BigDecimal(other.toString.trim)
    }
    case _ => value
  }

  /**
   * Parses a schema given as "name:type,name2:type2", where each type is the JSON form of a
   * Spark DataType, escaped, and quoted when it is an object (e.g. arrays).
   */
  def parseSchemaExprSchema(exprSchema: String): StructType = {
    val fields = scala.collection.mutable.ListBuffer[StructField]()
    var i = 0
    val s = exprSchema.trim
    while (i < s.length) {
      val colon = s.indexOf(':', i)
      if (colon < 0) throw new IllegalArgumentException(s"Invalid schema [$exprSchema] at $i")
      val name = s.substring(i, colon).trim
      var j = colon + 1
      val typeJson = if (s.startsWith("\\\"", j)) {
        val end = s.indexOf("\\\"", j + 2)
        j = end + 2
        "\"" + s.substring(colon + 3, end) + "\""
      } else if (s.charAt(j) == '"') {
        var k = j + 1
        while (k < s.length && !(s.charAt(k) == '"' && s.charAt(k - 1) != '\\')) k += 1
        val raw = s.substring(j + 1, k)
        j = k + 1
        org.apache.commons.lang3.StringEscapeUtils.unescapeJson(raw)
      } else {
        val end = { val c = s.indexOf(',', j); if (c < 0) s.length else c }
        val raw = s.substring(j, end).trim
        j = end
        "\"" + raw + "\""
      }
      fields += StructField(name, DataType.fromJson(typeJson), nullable = true)
      while (j < s.length && (s.charAt(j) == ',' || s.charAt(j) == ' ')) j += 1
      i = j
    }
    StructType(fields.toList)
  }
}
