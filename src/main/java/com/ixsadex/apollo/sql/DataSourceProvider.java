package com.ixsadex.apollo.sql;

import java.util.concurrent.ExecutionException;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * Gives the pooled data source for a descriptor, creating it on first use.
 */
public interface DataSourceProvider {
  BasicDataSource get(DataSourceDescriptor dataSourceDescriptor) throws ExecutionException;
}
