/*
 * Defines a HadoopType subclass that passes the label "Cloudera" to its parent constructor.
 */
package com.ixsadex.connectors.hadoop;

public class ClouderaType extends HadoopType {

  protected ClouderaType() {
    super("Cloudera");
  }
}
