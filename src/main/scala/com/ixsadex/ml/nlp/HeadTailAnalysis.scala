package com.ixsadex.ml.nlp

import java.io.{File, InputStream}
import java.nio.file.{Files, StandardCopyOption}

import com.ixsadex.apollo.client.resources.BlobClientResource

/**
 * Head/tail query analysis helpers. Only the blob download used by the NLP jobs is here; the
 * analysis itself (run) is not written yet.
 */
object HeadTailAnalysis {

  /**
   * Downloads the blob (e.g. an OpenNLP model or a stop words list) to a new temporary directory,
   * under the last segment of its name, and returns the file's absolute path, ready for
   * SparkContext.addFile and SparkFiles.get(fileName).
   */
  def deployBlobResourceToTmpDir(blobName: String, blobClientResource: BlobClientResource): String = {
    val response = blobClientResource.getBlob(blobName)
    if (response.getStatus / 100 != 2)
      throw new IllegalStateException(s"Failed to get blob $blobName: HTTP ${response.getStatus}")
    val in = response.getEntity.asInstanceOf[InputStream]
    try {
      val dir = Files.createTempDirectory("blob-").toFile
      dir.deleteOnExit()
      val file = new File(dir, blobName.substring(blobName.lastIndexOf('/') + 1))
      Files.copy(in, file.toPath, StandardCopyOption.REPLACE_EXISTING)
      file.deleteOnExit()
      file.getAbsolutePath
    } finally {
      in.close()
    }
  }
}
