/*
 * Registers classes with a Kryo instance for Spark's Kryo serializer. HashBiMap and the Hadoop
 * writables get dedicated serializers, and the pipeline and aggregation types get Kryo's default
 * serializer.
 */
package com.ixsadex.spark.serialization;

import com.esotericsoftware.kryo.Kryo;
import com.google.common.collect.HashBiMap;
import com.ixsadex.apollo.aggregation.MapAggregatable;
import com.ixsadex.apollo.common.chars.BytesCharSequence;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.service.aggregation.CompoundKey;
import com.ixsadex.hadoop.io.PipelineDocumentWritable;

import org.apache.hadoop.io.IntWritable;
import org.apache.spark.serializer.KryoRegistrator;

public class FusionKryoRegistrator implements KryoRegistrator {

  /**
   * Kryo assigns registration ids in call order, so every JVM that exchanges data must run these
   * registrations in the same order.
   */
  public void registerClasses(Kryo kryo) {

    // HashBiMap uses BiMapSerializer instead of Kryo's default field serializer.
    kryo.register(HashBiMap.class, new BiMapSerializer());

    kryo.register(IntWritable.class, new WritableSerializer());

    // For IO in Spark
    kryo.register(PipelineDocumentWritable.class, new WritableSerializer());

    // Aggregation
    kryo.register(MapAggregatable.class);
    kryo.register(PipelineDocument.class);
    kryo.register(BytesCharSequence.class);
    kryo.register(CompoundKey.class);
    kryo.register(StageConfig.class);
  }
}
