package com.ixsadex.apollo.pipeline.util;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.pipeline.Context;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.stringtemplate.v4.Interpreter;
import org.stringtemplate.v4.ModelAdaptor;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.misc.STNoSuchPropertyException;

/**
 * Utility class for dealing with common index pipeline tasks
 */
public class IndexStageUtil {

  public static final String CONTEXT_TEMPLATE_KEY = "ctx";
  public static final String DOC_TEMPLATE_KEY = "doc";

  /**
   * Merge template with the provided PipelineDocument and Context to form a string using StringTemplate rendering.
   * @param templateStr Template string.
   * @param pipelineDocument PipelineDocument that might be referenced by the template.
   * @param context pipeline context.
   * @param escapeKey escaping function to use for keys.
   * @return string that represents the rendered template as filled by the document.
   */
  public static String renderTemplate(String templateStr, PipelineDocument pipelineDocument, Context context,
                                      Function<String, String> escapeKey) {
    // StringTemplate rejects attribute names containing '.', which is why each key passes through
    // escapeKey first.
    ST template = new ST(templateStr);
    // Makes property access on the document, such as doc.id, go through DocumentAdaptor.
    template.groupThatCreatedThisInstance.registerModelAdaptor(PipelineDocument.class, new DocumentAdaptor());

    // Adding an attribute name that is already set makes it multi-valued, so a context property, a
    // metadata key and a field that escape to the same name render all of their values together.
    Map<String, Object> props = context.getProperties();
    if (props != null && !props.isEmpty()) {
      for (Map.Entry<String, Object> entry : props.entrySet())
        template.add(escapeKey.apply(entry.getKey()), entry.getValue());
    }

    template.add(CONTEXT_TEMPLATE_KEY, context);
    // Rendered in Solr date format and taken when the template is built, so every use within one
    // render shows the same time.
    template.add("_NOW_", DateUtils.solrFormat(new Date()));

    Map<String,String> metadata = pipelineDocument.getMetadata();
    if (metadata != null && !metadata.isEmpty()) {
      for (Map.Entry<String,String> entry : metadata.entrySet())
        template.add(escapeKey.apply(entry.getKey()), entry.getValue());
    }

    Set<String> fieldNames = pipelineDocument.getAllFieldNames();
    if (fieldNames != null && !fieldNames.isEmpty()) {
      for (String fieldName : fieldNames) {
        Object pf = pipelineDocument.getFieldValues(fieldName);
        template.add(escapeKey.apply(fieldName), pf);
      }
    }

    // Added last, under "doc", so templates can also reach the document through DocumentAdaptor.
    template.add(DOC_TEMPLATE_KEY, pipelineDocument);

    return template.render();
  }

  /**
   * Resolves doc.<name>: the fixed names map to document getters, and any other name is looked up
   * as a field and then as metadata. A field called "id" or "content" cannot be reached this way
   * because the fixed name wins.
   */
  static class DocumentAdaptor implements ModelAdaptor {
    @Override
    public Object getProperty(Interpreter interp, ST self, Object o, Object property, String propertyName)
        throws STNoSuchPropertyException {
      PipelineDocument doc = (PipelineDocument) o;
      Object result = null;

      if (propertyName.equals("id")) {
        result = doc.getId();

      } else if (propertyName.equals("metadata")) {
        result = doc.getMetadata();

      } else if (propertyName.equals("metadataNames")) {
        result = doc.getMetadataNames();

      } else if (propertyName.equals("fields")) {
        result = doc.getFields();

      } else if (propertyName.equals("fieldNames")) {
        result = doc.getFieldNames();

      } else if (propertyName.equals("allFieldNames")) {
        result = doc.getAllFieldNames();

      } else if (propertyName.equals("content")) {
        result = doc.getContent();

      } else if (propertyName.equals("commands")) {
        result = doc.getCommands();

      } else {
        // Try the normal way first
        result = doc.getFieldValues(propertyName);
        // Metadata is consulted only when no field has this name, so fields win over metadata. The
        // result stays null if neither exists.
        if (result == null) {
          // Check to see if it's a metadata field
          result = doc.getMetadata(propertyName);
        }
      }

      return result;
    }
  }
}
