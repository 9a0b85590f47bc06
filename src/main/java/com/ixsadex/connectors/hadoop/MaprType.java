/*
 * Hadoop connector type titled Mapr, using HadoopType's schema and validation unchanged.
 */
package com.ixsadex.connectors.hadoop;

public class MaprType extends HadoopType{
    protected MaprType() {
        super("Mapr");
    }
}
