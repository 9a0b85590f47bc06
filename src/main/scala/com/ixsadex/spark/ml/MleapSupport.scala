/*
 * Packages Spark ML models and TensorFlow graphs as MLeap bundles and loads bundles back, either
 * as Spark transformers or as MLeap runtime transformers. buildMleapArchive has buildMleapBundle
 * write the bundle into a temporary directory, adds a JSON descriptor beside it, zips the
 * directory and then deletes it. The TensorFlow path reads input and output schemas from a JSON
 * config, turns them into tensor types through constructMleapSchemaFromJsonArray and parseDtype,
 * and can save the resulting transformer as a bundle. Further helpers drop string-indexing stages
 * from pipelines, copy labels from a trailing reverse indexer, and build the schemas, rows and
 * tensors used for scoring.
 */
package com.ixsadex.spark.ml

import java.io.{File, FileOutputStream}
import java.net.URI
import java.nio.file.Paths
import java.util.{LinkedHashMap, Map => JMap}

import com.fasterxml.jackson.databind.ObjectMapper
import com.ixsadex.spark.job.ml.{MleapModel, ModelStorageHelper}
import ml.combust.bundle.BundleFile
import ml.combust.bundle.serializer.SerializationFormat
import ml.combust.mleap.core.types.{NodeShape, _}
import ml.combust.mleap.runtime.frame.{Row, Transformer}
import ml.combust.mleap.runtime.transformer.feature.{ReverseStringIndexer, StringIndexer}
import ml.combust.mleap.runtime.transformer.{Pipeline, PipelineModel}
import ml.combust.mleap.runtime.MleapContext
import ml.combust.mleap.runtime.MleapSupport._
import ml.combust.mleap.spark.SparkSupport._
import ml.combust.mleap.tensor.Tensor
import ml.combust.mleap.tensorflow.{TensorflowModel, TensorflowTransformer}
import org.apache.commons.io.FileUtils
import org.apache.spark.ml.bundle.SparkBundleContext
import org.apache.spark.ml.feature.{IndexToString, StringIndexerModel}
import org.apache.spark.ml.mleap.SparkUtil
import org.apache.spark.ml.{Model, PipelineModel => SparkPipelineModel, Transformer => SparkTransformer}
import org.slf4j.LoggerFactory
import org.tensorflow.Graph
import resource._

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.reflect.ClassTag

/**
 * Empty class; in this code it only gives the logger below its category name.
 */
class MleapSupport

/**
  * Utility methods for dealing with ML / MLeap
  */
object MleapSupport {

  val logger = LoggerFactory.getLogger(classOf[MleapSupport])
  val MLEAP_MODEL_TYPE  = "mleap"

  val objectMapper = new ObjectMapper()

  /**
   * Mutates the caller's metadata map by removing modelClassName and featureField. A missing
   * featureField throws before any bundle is written, and the finally block still deletes the
   * directory. Any remaining metadata key equal to id or the bundle-name key replaces the value
   * set earlier, because putAll runs last.
   */
  def buildMleapArchive(sbc:SparkBundleContext, modelId:String, model:Model[_], metadata:java.util.Map[String,String]) : File = {

    val modelDir = Paths.get(FileUtils.getTempDirectoryPath, modelId).toFile
    modelDir.mkdirs

    // The zip sits next to modelDir in the temp directory, not inside it, so the cleanup in
    // finally leaves the returned archive in place.
    val archivePath = new File(FileUtils.getTempDirectoryPath, s"${modelId}.zip")

    try {

      val modelJson = new LinkedHashMap[String, String]()
      modelJson.put("id", modelId)
      modelJson.put("modelClassName", model.getClass.getName)

      metadata.remove("modelClassName") // shouldn't allow callers to override the model class name

      val featureField = metadata.get("featureField")
      // A reference check, so only an absent key or a null value fails; an empty string passes.
      if (featureField eq null)
        throw new IllegalArgumentException("model must specify featureField")

      modelJson.put("featureField", featureField)
      metadata.remove("featureField")

      // build the mleap bundle as a zip file
      val bundleName = buildMleapBundle(sbc, modelId, model, modelDir.getAbsolutePath)
      modelJson.put(MleapModel.BUNDLE_NAME, bundleName)

      // include all other user-supplied properties in the top-level json descriptor
      modelJson.putAll(metadata)

      val modelJsonFile = new File(modelDir, s"${MLEAP_MODEL_TYPE}.json")
      // managed closes the stream after the write, even when serialization throws.
      for (fos <- managed(new FileOutputStream(modelJsonFile))) {
        objectMapper.writeValue(fos, modelJson)
      }

      // Runs only after both the bundle and mleap.json exist in modelDir, so the zip holds both.
      ModelStorageHelper.addFilesToZip(modelDir, archivePath)

    } finally {
      FileUtils.deleteQuietly(modelDir)
    }

    archivePath
  }

  /**
   * Each tensor name becomes both port and field name, so inputs ("x", t1) and outputs ("y", t2)
   * give a shape binding input x to field x and output y to field y. The tensor types reach only
   * the TensorflowModel, not the shape.
   */
  def buildTFMLeapTransformer(graph:Graph, inputs:Seq[(String, TensorType)],
                               outputs:Seq[(String, TensorType)]):TensorflowTransformer = {

    val model =  TensorflowModel(graph, inputs, outputs)
    val shape = outputs.foldLeft(inputs.foldLeft(NodeShape()) {
      case (shape, (name, tt)) => shape.withInput(name, name)
    }) {
      case (shape, (name, tt)) => shape.withOutput(name, name)
    }

    TensorflowTransformer(shape = shape, model = model)
  }

  /**
   * Same shape building as buildTFMLeapTransformer, but the transformer gets modelId as its uid.
   */
  def buildTensorflowMLeapTransformer(modelId:String, graph:Graph, inputs:Seq[(String, TensorType)],
                               outputs:Seq[(String, TensorType)]):TensorflowTransformer = {

    val model =  TensorflowModel(graph, inputs, outputs)
    val shape = outputs.foldLeft(inputs.foldLeft(NodeShape()) {
      case (shape, (name, tt)) => shape.withInput(name, name)
    }) {
      case (shape, (name, tt)) => shape.withOutput(name, name)
    }

    new TensorflowTransformer(modelId, shape, model)
  }

  /**
   * input_schema and output_schema must be present in the config, while bundle_name is optional.
   * Without it nothing is saved and only the transformer is returned. With modelDir "/m" and
   * bundle_name "b.zip", the bundle is written to jar:file:/m/b.zip.
   */
  def buildTensorflowMleapArchiveFromGraph(graph: Graph, modelDir: String, configFileName: String) = {

    val metadata = TensorflowUtils.loadJsonToMap(new File(modelDir, configFileName))

    val input = MleapSupport.constructMleapSchemaFromJsonArray(metadata.get("input_schema"))
    val output = MleapSupport.constructMleapSchemaFromJsonArray(metadata.get("output_schema"))
    val tfTransformer = MleapSupport.buildTFMLeapTransformer(graph,
      input.fields.map(f => (f.name, f.dataType.asInstanceOf[TensorType])),
      output.fields.map(f => (f.name, f.dataType.asInstanceOf[TensorType])))

    val destPathOpt = metadata.asScala.get("bundle_name").map(bname => modelDir + "/" + bname)
    destPathOpt foreach  { destPath =>
      val uri = new URI(s"jar:file:${destPath}")
      for (file <- managed(BundleFile(uri))) {
        // The trailing get rethrows any save failure instead of leaving it inside a Try.
        tfTransformer.writeBundle.name("bundle").format(SerializationFormat.Json).save(file)(MleapContext.defaultContext).get
      }
    }
    tfTransformer

  }

  def buildTensorflowMleapArchive(modelDir: String, configFileName: String, graphFileName: String) = {

    TensorflowUtils.loadSessionFromGraphDefFile(modelDir + "/" + graphFileName) match {
      case (session, graph) =>
      {
      // The session is closed whether or not building succeeds.
      try {
        buildTensorflowMleapArchiveFromGraph(graph, modelDir, configFileName)
      } finally {
        session.close()
      }
    }
  }
  }

  /**
   * For modelId "m1" this writes modelDir/m1 plus BUNDLE_SUFFIX and returns just that file name,
   * so the descriptor records a relative name. The inner get rethrows save errors, and tried.get
   * rethrows errors from opening or closing the bundle file.
   */
  def buildMleapBundle(sbc:SparkBundleContext, modelId:String, model:Model[_], modelDir:String) : String = {
    val archiveName = s"${modelId}${MleapModel.BUNDLE_SUFFIX}"
    val archiveAbsolutePath = Paths.get(modelDir, archiveName).toAbsolutePath.toString
    val mleapPath = s"jar:file:${archiveAbsolutePath}"
    val savedModel = (for (bf <- managed(BundleFile(mleapPath))) yield {
      model.writeBundle.save(bf)(sbc).get
    }).tried.get
    archiveName
  }

  def removeStringIndexerFromModel(model: Model[_]): Model[_] = {
    // drop the StringIndexerModel stages from a pipeline model; other models are returned unchanged
    model match {
      case p: SparkPipelineModel =>
        val stages = mutable.ArrayBuffer.empty[SparkTransformer]
        // Only top-level stages are inspected, so indexers inside nested pipelines are kept.
        p.stages.foreach {
          case si: StringIndexerModel => // skip this
          case t: SparkTransformer => stages += t
        }
        SparkUtil.createPipelineModel(stages.toArray)
      case _ => model
    }
  }

  /**
   * With path "/models" and modelId "m1", this opens jar:file:/models/m1 plus BUNDLE_SUFFIX and
   * returns the bundle's root as a Spark transformer; load failures are rethrown.
   */
  def loadSparkModelFromMleapDir(path: String, modelId:String): SparkTransformer = {

    val bundlePath = Paths.get(path, modelId + MleapModel.BUNDLE_SUFFIX).toString
    val mleapPath = if (bundlePath.startsWith("jar:file:")) bundlePath else s"jar:file:${bundlePath}"
    logger.info(s"Loading Mleap bundle from path ${mleapPath}")

    val loadedBundle = (for (input <- managed(BundleFile(mleapPath))) yield {
      input.loadSparkBundle().get.root
    }).tried.get
    loadedBundle

  }

  def loadMleapModelFromBundle(path: String, modelId: String): Transformer = {

    val bundlePath = Paths.get(path, modelId + MleapModel.BUNDLE_SUFFIX).toString
    loadMleapModelFromBundle(bundlePath)

  }

  /**
   * The jar:file: prefix is added only when it is missing, so callers may pass either form.
   */
  def loadMleapModelFromBundle(bundlePath: String): Transformer = {

    val mleapPath = if (bundlePath.startsWith("jar:file:")) bundlePath else s"jar:file:${bundlePath}"
    logger.info(s"Loading Mleap bundle from path ${mleapPath}")

    val loadedBundle = (for (input <- managed(BundleFile(mleapPath))) yield {
       input.loadMleapBundle().get.root
    }).tried.get
    loadedBundle

  }

  /**
   * Recurses into nested pipelines and drops StringIndexer stages at any depth, keeping the outer
   * pipeline's uid and shape. A non-pipeline input, including a bare StringIndexer, is returned
   * unchanged.
   */
  def removeStringIndexerIfPresent(transformer: Transformer): Transformer = {
      transformer match {
        case pipeLine: Pipeline => {
          var new_tf = scala.collection.mutable.ListBuffer.empty[Transformer]
          for (tf <- pipeLine.transformers) {
            tf match {
              case tf: StringIndexer => {
              }
              case _ => {
                new_tf += removeStringIndexerIfPresent(tf)
              }
            }
          }
          new Pipeline(pipeLine.uid, pipeLine.shape, PipelineModel(new_tf))
        }
        case _ => transformer
      }
  }

  /**
   * Mutates and returns the given IndexToString. If the input is not a pipeline, or its last stage
   * is not a ReverseStringIndexer, a MatchError is thrown; an empty pipeline fails on last.
   */
  def createIndexToStringTransformer(transformer: Transformer, indexToStr: IndexToString): IndexToString = {
    transformer match {
      case pipeLine: Pipeline => {
        pipeLine.transformers.last match {
          case st: ReverseStringIndexer => {
            indexToStr.setLabels(st.model.labels.toArray)
            indexToStr
          }
        }
      }
    }
  }

  /**
   * Expects a Java list of maps with name, dtype and shape keys. For example,
   * {"name":"x","dtype":"float","shape":[1,3]} becomes field x of TensorType.Float(1,3). The final
   * get throws if the StructType cannot be built.
   */
  def constructMleapSchemaFromJsonArray(schemaObj:Any) : StructType = StructType {
    schemaObj.asInstanceOf[java.util.List[JMap[String, Any]]].asScala.toList.map{
      jMap =>
        StructField(jMap.get("name").toString, MleapSupport.parseDtype(jMap.get("dtype").toString, jMap.get("shape").asInstanceOf[java.util.List[Int]].asScala))
    }
  }.get
  /**
   * Matching ignores case, so "FLOAT" works. Any type not listed, such as "int64", throws.
   */
  def parseDtype(typeStr: String, shape: Seq[Int]): TensorType = typeStr.toLowerCase match {
    case "float" => TensorType.Float(shape: _*)
    case "double" => TensorType.Double(shape: _*)
    case "int32" => TensorType.Int(shape: _*)
    case "byte" => TensorType.Byte(shape: _*)
    case _ => throw new UnsupportedOperationException(s"tensor type not yet implemented: $typeStr")
  }

  /**
   * Throws if the tensor type carries no dimensions.
   */
  def convertToTensor[T: ClassTag](dtype:TensorType)(array:Array[T]): Tensor[T] = {
    Tensor.create(array, dtype.dimensions.get)
  }

  def constructMleapScalarSchema(featureFieldName:String, scalarType:ScalarType) : StructType = {
    StructType(StructField(featureFieldName, scalarType)).get
  }

  def getFieldNames(structType: StructType):Array[String] = {
    // Keeps the schema's field order.
    structType.fields.map(field => field.name).toArray
  }

  def convertToRow(input:Array[AnyRef]):Row = Row(input:_*)

  /**
   * Throws when fieldName is not in the schema, rather than returning a sentinel index.
   */
  def getfieldIndex(schema: StructType, fieldName:String):Int = {
    schema.indexOf(fieldName).get
  }

}
