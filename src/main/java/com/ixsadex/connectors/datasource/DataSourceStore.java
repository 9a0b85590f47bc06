/*
 * Store for data sources that can read and write them, with an optional cache refresh that does
 * nothing by default.
 */
package com.ixsadex.connectors.datasource;

import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.connectors.models.DataSource;

public interface DataSourceStore extends ItemReadWriteStore<DataSource>, ItemReadStore<DataSource> {
  default void refreshCache() throws Exception {

  }
}
