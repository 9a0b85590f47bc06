/*
 * Holds the settings for a SQL read: the input collection, named collections, a timestamp field
 * and range, filter queries split into OR and AND lists, a select query, a row count and input
 * options. Instances come only from SQLParamsBuilder, because the constructor is package-private.
 * Java serialization of an instance also serializes every map, list and SolrCollection it
 * references.
 */
package com.ixsadex.spark.sql;

import com.ixsadex.spark.ml.recommenders.SolrCollection;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class SQLParams implements Serializable {

    final SolrCollection inputCollection;
    final Map<String, SolrCollection> collections;
    final String timestampField;
    final String timeRange;
    final String id;
    final String partitionByTime;
    final List<String> orFQs;
    final List<String> andFQs;
    final String selectQuery;
    /**
     * Boxed value that stays null unless setRows was called.
     */
    final Integer rows;
    final Map<String, String> inputOptions;

    /**
     * References are stored as given, with no copying or null checks. build() passes the builder's
     * own map and lists, so adding to that builder afterwards changes what these getters return.
     */
    SQLParams(SolrCollection inputCollection,
              Map<String, SolrCollection> collections,
              String timestampField,
              String timeRange,
              String id,
              String partitionByTime,
              List<String> orFQs,
              List<String> andFQs,
              String selectQuery,
              Integer rows,
              Map<String, String> inputOptions) {
        this.inputCollection = inputCollection;
        this.collections = collections;
        this.timestampField = timestampField;
        this.timeRange = timeRange;
        this.id = id;
        this.partitionByTime = partitionByTime;
        this.orFQs = orFQs;
        this.andFQs = andFQs;
        this.selectQuery = selectQuery;
        this.rows = rows;
        this.inputOptions = inputOptions;
    }

    public Map<String, SolrCollection> getCollections() {
        return collections;
    }

    public String getTimestampField() {
        return timestampField;
    }

    public String getTimeRange() {
        return timeRange;
    }

    public String getId() {
        return id;
    }

    public String getPartitionByTime() {
        return partitionByTime;
    }

    public List<String> getOrFQs() {
        return orFQs;
    }

    public List<String> getAndFQs() {
        return andFQs;
    }

    public String getSelectQuery() {
        return selectQuery;
    }

    public Integer getRows() {
        return rows;
    }

    public Map<String, String> getInputOptions() {
        return inputOptions;
    }

    public SolrCollection getInputCollection() {
        return inputCollection;
    }

    /**
     * Each call returns a new builder with empty collections and filter lists.
     */
    public static SQLParamsBuilder builder() {
        return new SQLParamsBuilder();
    }
}
