package com.ixsadex.spark.sql

import org.json4s._

object Json4sUtil {

  implicit class JValueExtended(value: JValue) {
    /** True when the value is an object with a direct field of that name. */
    def has(childName: String, caseInsensitive: Boolean = false): Boolean = value match {
      case JObject(fields) => fields.exists { case (name, _) => if (caseInsensitive) name.equalsIgnoreCase(childName) else name == childName }
      case _ => false
    }
  }
}
