/*
 * Serializes a PipelineDocument as a Hadoop Writable. write emits the id, a counted list of
 * metadata key/value pairs, and counted groups of fields. Each field carries its name, a
 * JSON-encoded value or a null marker, and counted annotations with type, start, end and features.
 * readFields must consume exactly the same sequence: it builds a fresh document from the id and
 * then adds metadata and fields one by one. Strings go through writeString and readString so
 * subclasses can change string encoding, as long as both sides stay symmetric. Empty or null
 * collections are written as a zero count.
 */
package com.ixsadex.hadoop.io;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.pipeline.Annotation;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineDocumentWritable implements Writable {

  /**
   * Written in place of a null field value; readPipelineField treats this exact string as no
   * value.
   */
  public static final String DUMMY_HOLDER = "--NA--";

  private static transient Logger log = LoggerFactory.getLogger(PipelineDocumentWritable.class);
  protected PipelineDocument document;
  /**
   * One shared mapper turns field values into JSON strings on write and parses them back into
   * generic Java objects on read.
   */
  protected static final ObjectMapper objectMapper = ObjectMapperFactory.create();

  public PipelineDocumentWritable() {
  }

  public PipelineDocumentWritable(PipelineDocument document) {
    this.document = document;
  }

  public PipelineDocument getPipelineDocument() {
    return document;
  }

  public void setPipelineDocument(PipelineDocument document) {
    this.document = document;
  }

  @Override
  public void write(DataOutput dataOutput) throws IOException {
    // This call order is the wire format: id, then metadata, then fields; readFields reads in the
    // same order.
    writeString(document.getId(), dataOutput);
    writeMetadata(document.getMetadata(), dataOutput);
    writeDocFields(document.getFields(), dataOutput);
  }

  /**
   * Meant to be extended to write String data that can be null
   */
  protected void writeString(String str, DataOutput dataOutput) throws IOException {
    // A null string is written as an empty string, so reading it back yields "" rather than null.
    if (str != null) {
      Text.writeString(dataOutput, str);
    } else {
      Text.writeString(dataOutput, "");
    }
  }

  /**
   * Meant to be extended to read String data the way it was written.
   */
  protected String readString(DataInput in) throws IOException {
    return Text.readString(in);
  }

  @Override
  public void readFields(DataInput dataInput) throws IOException {
    String id = readString(dataInput);
    // A fresh document replaces any previous one, so a reused instance carries nothing over
    // between records.
    document = new PipelineDocument(id, new ArrayList<>(), null, null, null);
    readMetadata(dataInput);
    readDocFields(dataInput);
  }

  protected void readDocFields(DataInput in) throws IOException {
    int len = in.readInt();
    if (len > 0) {
      document.getFields();
      for (int i = 0; i < len; i++) {
        // The group key is read to advance the stream; each field is added on its own through
        // addField, and the key itself is not used.
        String key = readString(in);
        if (key != null) {
          int lenFields = in.readInt();
          for (int j = 0; j < lenFields; j++) {
            PipelineField field = readPipelineField(in);
            if (field != null) {
              document.addField(field);
            }
          }
        }
      }
    }
  }

  /**
   * Layout: group count, then for each group its key, field count and fields; a null or empty map
   * writes only a zero count.
   */
  protected void writeDocFields(Map<String, List<PipelineField>> fields, DataOutput dataOutput) throws IOException {
    //write the fields w/ annotations
    if (fields != null && !fields.isEmpty()) {
      dataOutput.writeInt(fields.size());
      for (Map.Entry<String, List<PipelineField>> entry : fields.entrySet()) {
        writeString(entry.getKey(), dataOutput);
        dataOutput.writeInt(entry.getValue().size());
        for (Iterator<PipelineField> iterator = entry.getValue().iterator(); iterator.hasNext(); ) {
          PipelineField next = iterator.next();
          writePipelineField(next, dataOutput);
        }
      }
    } else {
      dataOutput.writeInt(0);
    }
  }

  protected void writePipelineField(PipelineField f, DataOutput out) throws IOException {
    // Each field is written as name, JSON value or null marker, annotation count, then the
    // annotations.
    writeString(f.getName(), out);
    //serialize to JSON
    Object theVal = f.getValue();
    if (theVal != null) {
      String valAsString = objectMapper.writeValueAsString(theVal);
      writeString(valAsString, out);
    } else {
      writeString(DUMMY_HOLDER, out);
    }
    List<Annotation> annots = f.getAnnotations();
    if (annots != null && !annots.isEmpty()) {
      out.writeInt(annots.size());
      for (Annotation a : annots) {
        writeAnnotation(a, out);
      }
    } else {
      out.writeInt(0);
    }
  }

  protected PipelineField readPipelineField(DataInput in) throws IOException {
    PipelineField result = new PipelineField();
    String name = readString(in);
    if (name != null) {
      result.setName(name);
    }
    //read the value
    String theValStr = readString(in);
    if (theValStr != null && !theValStr.equals(DUMMY_HOLDER)) {
      // Parsing into Object yields generic JSON types, so a value written as {"a":1} comes back as
      // a Map rather than its original class.
      Object theVal = objectMapper.readValue(theValStr, Object.class);
      if (theVal != null) {
        result.setValue(theVal);
      } else {
        log.warn("Couldn't convert JSON string: {}", theValStr);
      }
    }
    // Annotations are set only when the count is positive, so a field written without any keeps
    // the PipelineField default.
    List<Annotation> annots = new ArrayList<>();
    int len = in.readInt();
    if (len > 0) {
      for (int i = 0; i < len; i++) {
        Annotation annot = readAnnotation(in);
        if (annot != null) {
          annots.add(annot);
        }
      }
      result.setAnnotations(annots);
    }
    return result;
  }


  /**
   * Annotation layout: type, start and end as longs, then the feature count and key/value pairs.
   */
  protected void writeAnnotation(Annotation annot, DataOutput out) throws IOException {
    writeString(annot.getType(), out);
    out.writeLong(annot.getStart());
    out.writeLong(annot.getEnd());
    Map<String, String> features = annot.getFeatures();
    if (features != null && !features.isEmpty()) {
      out.writeInt(features.size());
      for (Map.Entry<String, String> entry : features.entrySet()) {
        writeString(entry.getKey(), out);
        writeString(entry.getValue(), out);
      }
    } else {
      out.writeInt(0);
    }
  }

  protected Annotation readAnnotation(DataInput in) throws IOException {
    Annotation annotation = new Annotation();
    String type = readString(in);
    annotation.setType(type);
    //read the start and end positions
    annotation.setStart(in.readLong());
    annotation.setEnd(in.readLong());
    //read the features
    int featuresSize = in.readInt();
    if (featuresSize > 0) {
      Map<String, String> features = new HashMap<>();
      for (int i = 0; i < featuresSize; i++) {
        // Java evaluates arguments left to right, so the key is read before its value, matching
        // writeAnnotation.
        features.put(readString(in), readString(in));
      }
      annotation.addFeatures(features);
    }
    return annotation;
  }

  protected void readMetadata(DataInput in) throws IOException {
    // Metadata is a count followed by key/value pairs, added one at a time to the new document.
    int len = in.readInt();
    if (len > 0) {
      document.getMetadata();
      for (int i = 0; i < len; i++) {
        String key = readString(in);
        String val = readString(in);
        document.addMetadata(key, val);
      }
    }
  }

  protected void writeMetadata(Map<String, String> metadata, DataOutput out) throws IOException {
    //write metadata
    if (metadata != null && !metadata.isEmpty()) {
      out.writeInt(metadata.size());
      for (Map.Entry<String, String> entry : metadata.entrySet()) {
        writeString(entry.getKey(), out);
        writeString(entry.getValue(), out);
      }
    } else {
      out.writeInt(0);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof PipelineDocumentWritable)) {
      return false;
    }
    PipelineDocumentWritable otherDocument = (PipelineDocumentWritable) o;
    // Equality delegates to the wrapped documents, while hashCode uses only the document id.
    return getPipelineDocument().equals(otherDocument.getPipelineDocument());
  }

  @Override
  public int hashCode() {
    return document.getId().hashCode();
  }

  @Override
  public String toString() {
    return "PipelineDocumentWritable{" +
        "document=" + document +
        '}';
  }
}
