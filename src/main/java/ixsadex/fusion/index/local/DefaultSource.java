/*
 * Spark SQL data source for saving a DataFrame. createRelation builds a LocalPipelineRelation from
 * the write options, inserts the data through it at once, and returns the relation to Spark.
 */
package ixsadex.fusion.index.local;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.sources.BaseRelation;
import org.apache.spark.sql.sources.CreatableRelationProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.immutable.Map;

public class DefaultSource implements CreatableRelationProvider, Serializable {

  static final Logger LOG = LoggerFactory.getLogger(DefaultSource.class);

  /*
   * Invoked by SparkSQL to create a new relation instance.
   */
  @Override
  public BaseRelation createRelation(SQLContext sqlContext, SaveMode mode, scala.collection.immutable.Map<String, String> parameters, Dataset<Row> data) {
    LocalPipelineRelation pipelineRelation = null;
    try {
      pipelineRelation = new LocalPipelineRelation(sqlContext, parameters, data);

      pipelineRelation.insert(data, true);
    } catch (Exception exc) {
      // createRelation cannot declare checked exceptions, so those are wrapped in a
      // RuntimeException while unchecked ones are rethrown unchanged.
      if (exc instanceof RuntimeException)
        throw (RuntimeException)exc;
      else
        throw new RuntimeException(exc);
    }
    return pipelineRelation;
  }

}
