/*
 * Declares an empty class with no fields or methods.
 */
package com.ixsadex.spark.ml.pipelines.models

class Word2VecRelatedWords {}
