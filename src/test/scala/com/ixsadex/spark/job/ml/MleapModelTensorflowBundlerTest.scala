package com.ixsadex.spark.job.ml

import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile

import com.fasterxml.jackson.databind.ObjectMapper
import com.ixsadex.spark.ml.{MLInputOutput, MLOptionalValue}
import ml.combust.mleap.tensor.DenseTensor
import org.junit.Assert.{assertArrayEquals, assertTrue}
import org.junit.Test
import org.tensorflow.{DataType, Graph, Tensor}

import scala.collection.JavaConverters._

/**
 * The TensorFlow bundler: a model directory holding a TensorFlow graph (graph.pb) and its mleap.json becomes a
 * Fusion model zip with an MLeap bundle of the graph, which the "mleap" model type loads and runs.
 */
class MleapModelTensorflowBundlerTest {

  @Test
  def graphIsBundledAndRuns(): Unit = {
    val dir = Files.createTempDirectory("tf-model").toFile
    // y = 2 * x for a 1 x 3 float tensor x
    val graph = new Graph()
    val x = graph.opBuilder("Placeholder", "x").setAttr("dtype", DataType.FLOAT).build().output[java.lang.Float](0)
    val two = graph.opBuilder("Const", "two").setAttr("dtype", DataType.FLOAT).setAttr("value", Tensor.create(2.0f)).build().output[java.lang.Float](0)
    graph.opBuilder("Mul", "y").addInput(x).addInput(two).build()
    Files.write(new File(dir, "graph.pb").toPath, graph.toGraphDef)
    graph.close()
    val schema = (name: String) => Seq(Map("name" -> name, "dtype" -> "float", "shape" -> Seq(1, 3).asJava).asJava).asJava
    val spec = Map[String, AnyRef]("modelClassName" -> classOf[MleapModel].getName, MleapModel.BUNDLE_NAME -> "doubler.zip",
      "input_schema" -> schema("x"), "output_schema" -> schema("y"), "predictedLabelFieldName" -> "y").asJava
    new ObjectMapper().writeValue(new File(dir, "mleap.json"), spec)

    val zip = new File(dir.getParentFile, dir.getName + ".zip")
    MleapModelTensorflowBundler.createBundle(dir, zip)
    val entries = new ZipFile(zip).entries().asScala.map(_.getName).toSet
    assertTrue(entries.toString, entries == Set("mleap.json", "doubler.zip"))

    // the bundle alone (graph.pb is not in the zip) is what the model runs on
    val unzipped = Files.createTempDirectory("tf-unzipped").toFile
    ModelStorageHelper.unzipToLocal(unzipped, new java.io.FileInputStream(zip))
    val model = new MleapModel()
    model.init("doubler", unzipped, new ObjectMapper().readValue(new File(unzipped, "mleap.json"), classOf[java.util.Map[String, AnyRef]]))
    val out = model.predict(MLInputOutput.of("x", MLOptionalValue.tensor(DenseTensor(Array(1f, 2.5f, -3f), Seq(1, 3)))))
    assertArrayEquals(Array(2f, 5f, -6f), out.get("y").getTensor.toArray.asInstanceOf[Array[Float]], 1e-6f)
  }
}
