/*
 * Fluent builder for SQLParams in which every setter and adder returns this, so calls can be
 * chained in any order before build(). Collections and the two filter-query lists start empty and
 * grow with each add call. timestampField starts as "timestamp_tdt", and every other field is null
 * until it is set.
 */
package com.ixsadex.spark.sql;

import com.ixsadex.spark.ml.recommenders.SolrCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQLParamsBuilder {

    private SolrCollection inputCollection;
    private final Map<String, SolrCollection> collections;
    /**
     * Default used when setTimestampField is never called; calling it with null replaces the
     * default with null.
     */
    private String timestampField = "timestamp_tdt";
    private String timeRange;
    private String id;
    private String partitionByTime;
    private final List<String> orFQs;
    private final List<String> andFQs;
    private String selectQuery;
    private Integer rows;
    /**
     * Not created in the constructor, so it is null unless set; setInputOptions stores the
     * caller's map itself.
     */
    private Map<String, String> inputOptions;

    public SQLParamsBuilder() {
        collections = new HashMap<>();
        orFQs = new ArrayList<>();
        andFQs = new ArrayList<>();
    }

    public SQLParamsBuilder setInputCollection(SolrCollection inputCollection) {
        this.inputCollection = inputCollection;
        return this;
    }

    /**
     * Backed by a HashMap, so adding a name that already exists replaces the earlier collection.
     */
    public SQLParamsBuilder addCollection(String name, SolrCollection solrCollection) {
        collections.put(name, solrCollection);
        return this;
    }

    /**
     * HashMap.putAll throws NullPointerException for a null map, and any names it shares with
     * existing entries take the new values.
     */
    public SQLParamsBuilder addCollections(Map<String, SolrCollection> collections) {
        this.collections.putAll(collections);
        return this;
    }

    public SQLParamsBuilder setTimestampField(String timestampField) {
        this.timestampField = timestampField;
        return this;
    }

    public SQLParamsBuilder setTimeRange(String timeRange) {
        this.timeRange = timeRange;
        return this;
    }

    public SQLParamsBuilder setId(String id) {
        this.id = id;
        return this;
    }

    public SQLParamsBuilder setPartitionByTime(String partitionByTime) {
        this.partitionByTime = partitionByTime;
        return this;
    }

    /**
     * Lists keep insertion order and duplicates, so the same filter added twice appears twice.
     */
    public SQLParamsBuilder addOrFQ(String orFQ) {
        this.orFQs.add(orFQ);
        return this;
    }

    /**
     * ArrayList.addAll throws NullPointerException when the list passed in is null.
     */
    public SQLParamsBuilder addOrFQs(List<String> orFQs) {
        this.orFQs.addAll(orFQs);
        return this;
    }

    public SQLParamsBuilder addAndFQ(String andFQ) {
        this.andFQs.add(andFQ);
        return this;
    }

    public SQLParamsBuilder addAndFQs(List<String> andFQs) {
        this.andFQs.addAll(andFQs);
        return this;
    }

    public SQLParamsBuilder setSelectQuery(String selectQuery) {
        this.selectQuery = selectQuery;
        return this;
    }

    public SQLParamsBuilder setRows(Integer rows) {
        this.rows = rows;
        return this;
    }

    public SQLParamsBuilder setInputOptions(Map<String, String> inputOptions) {
        this.inputOptions = inputOptions;
        return this;
    }

    /**
     * Can be called repeatedly, but every result shares this builder's map and lists, so later
     * adds show up in SQLParams objects already built.
     */
    public SQLParams build() {
        return new SQLParams(
                inputCollection,
                collections,
                timestampField,
                timeRange,
                id,
                partitionByTime,
                orFQs,
                andFQs,
                selectQuery,
                rows,
                inputOptions
        );
    }
}
