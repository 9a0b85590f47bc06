/*
 * Builds a sample protobuf Document holding one string field with a single annotation. It then
 * writes the binary wire form into memory and echoes those bytes to standard error. Finally it
 * hands the message to GrpcDocumentAdaptor.wrap and MutableDocument.copyOf and works on the copy's
 * field map.
 */
package com.ixsadex.fusion.service;

import com.ixsadex.fusion.service.proto.document.Document;
import com.ixsadex.fusion.service.proto.document.ScalarValue;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class DocTest {
  public static void main(String[] args) throws Exception {
    Document.Builder builder = Document.newBuilder();
    builder.setDocId("doc-1");
    builder.setComment("Some comment");
    // The map key and the field's own key are both set to "foo"; nothing here ties one to the
    // other.
    builder.putFields("foo",
        Document.Field.newBuilder()
            .setKey("foo")
            .setValue(ScalarValue.newBuilder().setStringValue("bar").build())
            .addAnnotations(
                Document.Field.Annotation.newBuilder()
                    .setStart(0)
                    .setEnd(100)
                    .setType("person")
                    .build())
        .build());

    Document document = builder.build();

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    document.writeTo(baos);
    System.err.println( new String(baos.toByteArray(), "UTF-8") );

    IDocument doc = MutableDocument.copyOf(GrpcDocumentAdaptor.wrap(document));
    System.err.println(doc.getFieldMap());
    doc.getFieldMap().get("foo").add("baz");
    System.err.println(doc.getFieldMap());
  }
}
