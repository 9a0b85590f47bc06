/*
 * Hadoop connector type titled Hortonworks, using HadoopType's schema and validation unchanged.
 */
package com.ixsadex.connectors.hadoop;

public class HortonworksType extends HadoopType {

    protected HortonworksType() {
        super("Hortonworks");
    }
}
