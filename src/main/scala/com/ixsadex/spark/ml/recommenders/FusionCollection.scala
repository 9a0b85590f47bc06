/*
 * Names a collection by its zkConnect string and collection name, plus an authentication config.
 */
package com.ixsadex.spark.ml.recommenders

import com.ixsadex.apollo.common.models.auth.AuthConfig

case class FusionCollection(zkConnect: String, collectionName: String, authConfig: AuthConfig)
