/*
 * Registers the short name "solr" and builds a SolrRelation from the option map for reads and
 * writes alike; a write builds the relation, inserts the DataFrame into it and returns that
 * relation.
 */
package solr

import com.ixsadex.spark.SolrRelation
import org.apache.spark.sql.sources.{BaseRelation, CreatableRelationProvider, DataSourceRegister, RelationProvider}
import org.apache.spark.sql.{DataFrame, SQLContext, SaveMode}

/** The "solr" data source: reads and writes a Solr collection through SolrRelation. */
class DefaultSource extends RelationProvider with CreatableRelationProvider with DataSourceRegister {

  override def shortName(): String = "solr"

  override def createRelation(sqlContext: SQLContext, parameters: Map[String, String]): BaseRelation =
    new SolrRelation(parameters, sqlContext)

  override def createRelation(sqlContext: SQLContext, mode: SaveMode, parameters: Map[String, String], data: DataFrame): BaseRelation = {
    val relation = new SolrRelation(parameters, sqlContext)
    // ErrorIfExists and Ignore run exactly like Append: nothing is checked first, and only
    // Overwrite passes overwrite = true to insert.
    mode match {
      case SaveMode.ErrorIfExists | SaveMode.Ignore | SaveMode.Append => relation.insert(data, overwrite = false)
      case SaveMode.Overwrite => relation.insert(data, overwrite = true)
    }
    relation
  }
}
