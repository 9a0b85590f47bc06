/*
 * Model contract used by MLComponent: init from an extracted directory and parsed JSON spec, then
 * predict from feature tuples.
 */
package com.ixsadex.spark.ml;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface MLModel {
  String getId();
  String getType();
  String[] getFeatureFields();

  void init(String id, File modelDir, Map<String,Object> modelSpec) throws Exception;

  List<String> prediction(Object[] feat) throws Exception;
}
