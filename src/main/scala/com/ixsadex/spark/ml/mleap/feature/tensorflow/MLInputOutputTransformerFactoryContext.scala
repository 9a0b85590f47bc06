package com.ixsadex.spark.ml.mleap.feature.tensorflow

import java.io.File
import ml.combust.mleap.core.types.StructType

/**
 *  this will be used to provide context to the various MLIOTransformer Factories
 *
 */

class MLInputOutputTransformerFactoryContext(val baseDir: File,
    val mleapInputSchema: StructType, val mleapOutputSchema: StructType) {

}
