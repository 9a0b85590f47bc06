package com.ixsadex.spark.ml

import java.io.File
import java.nio.file.{Files, Paths}

import com.fasterxml.jackson.databind.ObjectMapper
import ml.combust.mleap.tensor.Tensor
import org.tensorflow.{Graph, Session}

object TensorflowUtils {

  val PRE_PROCESSORS = "pre_processors"
  val POST_PROCESSORS = "post_processors"

  def loadSessionFromGraphDefFile(pathName: String): (Session, Graph) = {
    val graphDef = Files.readAllBytes(Paths.get(pathName))
    val graph = new Graph()
    // The session is bound to this graph before import; the caller must close both.
    val session = new Session(graph)
    try graph.importGraphDef(graphDef)
    catch { case e: Throwable => session.close(); graph.close(); throw e }
    (session, graph)
  }

  def loadJsonToMap(configFile: File): java.util.Map[String, Any] = {
    val mapper = new ObjectMapper()
    // Values come back as raw Jackson types, such as nested maps and lists.
    mapper.readValue(configFile, classOf[java.util.Map[String, Any]])
  }

  /**
    * This serializes a 2D tensor into a 2D float array.
    * @param tensor tensor being serialized
    * @param dim1 first dim of tensor
    * @param dim2 second dim of tensor
    * @return 2D array representing tensor
    */
  def convertFromTensor2(tensor: Tensor[Float], dim1:Int, dim2:Int):Array[Array[Float]] = {
    val output = Array.ofDim[Float](dim1, dim2)
    for (i <- 0 until dim1) {
      for (j <- 0 until dim2) {
        // MLeap's DenseTensor.get(a, b) reads values(a + b * dim2), so get(j, i) is row i, column j
        // of the row-major dim1 x dim2 tensor; dim1=2, dim2=3 reads up to flat index 5.
        val tij = tensor.get(j, i)
        output(i)(j) = tij.get
      }
    }
    output
  }
}
