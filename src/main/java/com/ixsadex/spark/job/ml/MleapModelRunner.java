/*
 * Command-line tool that unpacks a model zip into a directory under /tmp named after the zip and
 * reads mleap.json there as the model spec. It then initialises an MleapModel and reads "field ->
 * value" lines from standard input. Each line becomes a single-field input, and the model's
 * prediction field and full output are printed.
 */
package com.ixsadex.spark.job.ml;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.spark.ml.MLInputOutput;
import com.ixsadex.spark.ml.MLOptionalValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Map;

public class MleapModelRunner {

  private MleapModel mleapModel;

  public MleapModelRunner(File modelZip) throws Exception {
    File modelDir = unzipToTmpDir(modelZip);
    Map<String, Object> config = readConfig(modelDir);
    mleapModel = new MleapModel();
    mleapModel.init("foo", modelDir, config);
  }

  public void predict(String fieldName, String input) {
    MLInputOutput mlio = MLInputOutput.of(fieldName, MLOptionalValue.from(input));
    MLInputOutput prediction = mleapModel.predict(mlio);

    // getUntyped prints the prediction field's value whatever its type, and the second line dumps
    // every field of the output.
    System.out.println("Prediction: " + prediction.get(mleapModel.getPredictionField()).getUntyped());
    System.out.println("Raw Output: " + prediction);
    System.out.println();
  }

  private Map<String, Object> readConfig(File modelDir) throws Exception {
    ObjectMapper objectMapper = new ObjectMapper();
    return objectMapper.readValue(new File(modelDir, "mleap.json"), Map.class);
  }

  private File unzipToTmpDir(File modelZip) throws Exception {
    return unzipToTmpDir(modelZip, new File("/tmp"));
  }

  private File unzipToTmpDir(File modelZip, File tmpDir) throws Exception {
    // The directory takes the zip's file name, so model.zip unpacks into /tmp/model.zip.
    File modelDir = new File(tmpDir, modelZip.getName());
    modelDir.mkdirs();

    ModelStorageHelper.unzipToLocal(modelDir, new FileInputStream(modelZip));

    return modelDir;
  }

  public static void main(String[] args) throws Exception {
    File modelZip = new File(args[0]);

    MleapModelRunner runner = new MleapModelRunner(modelZip);

    System.out.print("> ");

    BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
    String line = null;
    while ((line = reader.readLine()) != null) {
      // Exactly one "->" is accepted: "text -> hi" gives field "text" and value "hi", while
      // "a->b->c" gives three parts and "text ->" gives one, because split drops trailing empty
      // strings.
      String[] split = line.split("->");
      if (split.length != 2) {
        System.err.println("Input must be in form \"field_name -> value\"");
        // continue skips the prompt print, so no new "> " appears after an error line.
        continue;
      }

      runner.predict(split[0].trim(), split[1].trim());

      System.out.print("> ");
    }
  }

}
