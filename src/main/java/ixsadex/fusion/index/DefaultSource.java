/*
 * Spark looks up the class named DefaultSource in the package passed to format(), so writes that
 * use this package end up here. createRelation builds a PipelineRelation from the writer options
 * and immediately inserts the whole DataFrame through it.
 */
package ixsadex.fusion.index;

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

// executed on the Spark Driver from the sql context when using save
public class DefaultSource implements CreatableRelationProvider, Serializable {

  static final Logger LOG = LoggerFactory.getLogger(DefaultSource.class);

  public DefaultSource() {}

  @Override
  public BaseRelation createRelation(
          SQLContext sqlContext,
          SaveMode mode,
          Map<String, String> parameters,
          Dataset<Row> data)
  {
    PipelineRelation pipelineRelation = null;
    try {
      pipelineRelation = new PipelineRelation(sqlContext, parameters, data);
      pipelineRelation.insert(data, true);
    } catch (Exception e) {
      // The interface method declares no checked exceptions, so checked ones are wrapped and
      // runtime ones are rethrown unchanged.
      if (e instanceof RuntimeException)
        throw (RuntimeException)e;
      throw new RuntimeException(e);
    }
    // The relation is not closed here; its application-end listener closes the writer later.
    return pipelineRelation;
  }
}
