package com.ixsadex.apollo.pipeline.query;

/** Specifies strategy for routing a query to particular search cluster(s). */
public class RoutingStrategy {

}
