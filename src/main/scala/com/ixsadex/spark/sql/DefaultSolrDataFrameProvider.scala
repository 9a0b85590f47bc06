package com.ixsadex.spark.sql

import com.ixsadex.spark.authz.AuthzFilterProvider
import org.apache.commons.configuration.Configuration
import org.apache.spark.sql.SparkSession

/** The provider of the SQL engine: authorization filters come from the configured AuthzFilterProvider. */
class DefaultSolrDataFrameProvider(
    override val sparkSession: SparkSession,
    authzFilterProvider: AuthzFilterProvider,
    configuration: Configuration) extends SolrDataFrameProvider {

  override def getConfiguration(): Configuration = configuration

  /** Access is refused when the filter cannot be looked up; no filter (null) means unrestricted. */
  override def getAuthzFilter(zkhost: String, collection: String, collectionAlias: Option[String]): AuthzFilter = {
    if (authzFilterProvider == null) return AuthzFilter(isValid = true, None)
    try {
      AuthzFilter(isValid = true, Option(authzFilterProvider.getAuthzFilter(zkhost, collectionAlias.getOrElse(collection))))
    } catch {
      case e: Exception =>
        logger.error(s"Failed to get the authorization filter for $collection due to: $e", e)
        AuthzFilter(isValid = false, None)
    }
  }
}
