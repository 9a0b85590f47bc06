/*
 * Converts index pipeline debug output in both directions: between named lists of typed
 * ContextAndDoc values and plain nested maps built from strings, lists and maps. The outward path
 * runs from pipelineDebugResponseOutputToMap through contextAndDocToMap to pipelineDocumentToMap
 * and commandToMap. The inward path mirrors it through mapToContextAndDoc, mapToPipelineDocument
 * and mapToCommand. Both directions use the same fixed key strings, so a key renamed on one side
 * must be renamed on the other.
 */
package com.ixsadex.apollo.service.helpers;

import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.pipeline.Command;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.PipelineDocumentUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class IndexPipelineDebugResponseHelper {

  /**
   * A null output gives null rather than an empty map, and each list keeps its order as every
   * element passes through contextAndDocToMap.
   */
  public static Map<String, Object> pipelineDebugResponseOutputToMap(Map<String, List<IndexPipelineClientResource.ContextAndDoc>> output) {
    if (output == null) {
      return null;
    }
    Map<String, Object> transformed = new HashMap<>();
    for (Map.Entry<String, List<IndexPipelineClientResource.ContextAndDoc>> entry : output.entrySet()) {
      transformed.put(entry.getKey(), entry.getValue().stream().map(IndexPipelineDebugResponseHelper::contextAndDocToMap).collect(Collectors.toList()));
    }
    return transformed;
  }

  public static Map<String, Object> contextAndDocToMap(IndexPipelineClientResource.ContextAndDoc contextAndDoc) {
    Map<String, Object> transformed = new HashMap<>();
    // A null or empty context is left out, so reading the map back through mapToContextAndDoc
    // yields a null context, not an empty map.
    if (contextAndDoc.context != null && !contextAndDoc.context.isEmpty()) {
      transformed.put("context", contextAndDoc.context);
    }
    if (contextAndDoc.error != null) {
      transformed.put("error", contextAndDoc.error);
    }
    if (contextAndDoc.doc != null) {
      transformed.put("doc", pipelineDocumentToMap(contextAndDoc.doc));
    }
    return transformed;
  }

  /**
   * Each value must be a List of maps shaped like contextAndDocToMap output, or a
   * ClassCastException is thrown while the entry is converted.
   */
  public static Map<String, List<IndexPipelineClientResource.ContextAndDoc>> mapToPipelineDebugResponseOutput(Map<String, Object> output) {
    if (output == null) {
      return null;
    }
    Map<String, List<IndexPipelineClientResource.ContextAndDoc>> transformed = new HashMap<>();
    for (Map.Entry<String, Object> entry : output.entrySet()) {
      transformed.put(entry.getKey(), ((List<Map<String, Object>>)entry.getValue()).stream().map(IndexPipelineDebugResponseHelper::mapToContextAndDoc).collect(Collectors.toList()));
    }
    return transformed;
  }

  public static IndexPipelineClientResource.ContextAndDoc mapToContextAndDoc(Map<String, Object> contextAndDocMap) {
    IndexPipelineClientResource.ContextAndDoc contextAndDoc = new IndexPipelineClientResource.ContextAndDoc();
    // Missing keys leave context and error null, and the doc is only rebuilt when its key holds a
    // value.
    contextAndDoc.context = (Map<String, Object>) contextAndDocMap.get("context");
    if (contextAndDocMap.get("doc") != null) {
      contextAndDoc.doc = mapToPipelineDocument((Map<String, Object>) contextAndDocMap.get("doc"));
    }
    contextAndDoc.error = (String) contextAndDocMap.get("error");
    return contextAndDoc;
  }

  private static Map<String, Object> pipelineDocumentToMap(PipelineDocument pipelineDocument) {
    Map<String, Object> documentMap = new HashMap<>();
    // The fields are flattened by PipelineDocumentUtils.toMap, while id, metadata, hints and
    // commands sit beside them under their own keys.
    Map<String, Object> fieldsMap = PipelineDocumentUtils.toMap(pipelineDocument);
    documentMap.put("id", pipelineDocument.getId());
    documentMap.put("fields", fieldsMap);
    documentMap.put("metadata", pipelineDocument.getMetadata());
    documentMap.put("hints", pipelineDocument.getHints());
    documentMap.put("commands", pipelineDocument.getCommands().stream().map(IndexPipelineDebugResponseHelper::commandToMap).collect(Collectors.toList()));
    return documentMap;
  }

  private static PipelineDocument mapToPipelineDocument(Map<String, Object> documentMap) {
    // The document is first rebuilt from the fields map, and then metadata, hints and commands are
    // layered onto it only when their keys are present.
    PipelineDocument document = PipelineDocumentUtils.fromMap((Map<String, Object>) documentMap.get("fields"));
    if (documentMap.get("metadata") != null) {
      document.setMetadata((Map<String, String>) documentMap.get("metadata"));
    }
    if (documentMap.get("hints") != null) {
      Map<String, Collection<String>> hints = (Map<String, Collection<String>>) documentMap.get("hints");
      // Hints are applied one key at a time, each key with its whole collection of values.
      hints.forEach(document::setHints);
    }

    if (documentMap.get("commands") != null){
      List<Map<String,Object>> commands = (List<Map<String,Object>>) documentMap.get("commands");
      // Commands are appended in list order, and mapToCommand rebuilds each one from its name and
      // params.
      document.addCommands(commands.stream().map(IndexPipelineDebugResponseHelper::mapToCommand).collect(Collectors.toList()));
    }

    return document;
  }

  private static Map<String, Object> commandToMap(Command command) {
    Map<String, Object> commandMap = new HashMap<>();
    commandMap.put("name", command.getName());
    commandMap.put("params", command.getParams());
    return commandMap;
  }

  private static Command mapToCommand(Map<String, Object> commandMap) {
    return new Command((String) commandMap.get("name"), (Map<String, Object>) commandMap.get("params"));
  }
}
