/*
 * Defines a HadoopType subclass that passes the label "Apache Hadoop 2" to its parent constructor.
 */
package com.ixsadex.connectors.hadoop;

public class Apache2HadoopType extends HadoopType {

  protected Apache2HadoopType() {
    super("Apache Hadoop 2");
  }
}
