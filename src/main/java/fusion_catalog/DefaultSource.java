package fusion_catalog;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.sources.BaseRelation;
import org.apache.spark.sql.sources.RelationProvider;

import com.ixsadex.spark.catalog.FusionCatalogRelation;
import com.ixsadex.spark.catalog.TableCachingStrategyImpl;
import com.ixsadex.spark.solr.SolrIndexWatcher;

import scala.collection.immutable.Map;

/**
 * The "fusion_catalog" data source ({@code CREATE OR REPLACE TEMPORARY VIEW t USING fusion_catalog
 * OPTIONS (table "project.asset")} or {@code (project "id")}): a table or project of the analytics
 * catalog, read through {@link FusionCatalogRelation}. The relations made here share one set of
 * cache listeners and one index watcher, as those of the SQL engine's component do.
 */
public class DefaultSource implements RelationProvider {

  private static final ConcurrentMap<String, TableCachingStrategyImpl> cacheListeners = new ConcurrentHashMap<>();
  private static final SolrIndexWatcher indexWatcher = new SolrIndexWatcher();

  @Override
  public BaseRelation createRelation(SQLContext sqlContext, Map<String, String> parameters) {
    return new FusionCatalogRelation(sqlContext, parameters, cacheListeners, indexWatcher);
  }
}
