/*
 * Hadoop connector type titled Pivotal, using HadoopType's schema and validation unchanged.
 */
package com.ixsadex.connectors.hadoop;

public class PivotalType extends HadoopType{
    protected PivotalType() {
        super("Pivotal");
    }
}
