/*
 * Runs an outbound call described by the stage configuration, with placeholders filled from the
 * incoming query request, and folds the call's result back into the pipeline. process checks the
 * configuration, createLocalCallParams builds the concrete call, and callFactory runs it and
 * returns a result map. mergeResult parses the returned entity into a DOM Document and places the
 * raw entity in the request, the response, or the context. processCompiledRules then runs each
 * configured XPath rule over that Document and routes the extracted values the same way. Changes
 * to the response are deferred by chaining a function under the "responseTransformer" context
 * property, and debug mode records intermediate values under "_rpc_..." context keys.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.call.Call;
import com.ixsadex.apollo.call.CallFactory;
import com.ixsadex.apollo.common.error.HttpErrorWithRawPayload;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.ConfigCallParams;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.WithSideEffects;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.Response;
import com.ixsadex.apollo.pipeline.query.config.RPCQueryStageConfig;
import com.ixsadex.apollo.pipeline.util.RPCUtils;
import com.ixsadex.apollo.rest.StatusHelper;
import com.ixsadex.apollo.solr.response.AbstractResponse;
import com.ixsadex.apollo.solr.response.JSONResponse;
import com.ixsadex.apollo.solr.response.RawResponse;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.logging.log4j.core.util.Throwables;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@AutoDiscover(type = "query-rpc")
public class RPCQueryStage extends QueryStage<RPCQueryStageConfig> implements WithSideEffects {
  private static final Logger LOG = LoggerFactory.getLogger(RPCQueryStage.class);

  private CallFactory callFactory;
  private ObjectMapper mapper;
  /**
   * One factory per stage instance, reused for debug pretty-printing and handed to
   * RPCUtils.processXMLRule for XML-typed rules.
   */
  private TransformerFactory tf = TransformerFactory.newInstance();

  @Inject
  public RPCQueryStage(@Assisted StageAssistFactoryParams params, ObjectMapper mapper, CallFactory callFactory) {
    super(params);
    this.mapper = mapper;
    this.callFactory = callFactory;
  }

  @Override
  public boolean hasSideEffects() {
    // Side effects are reported unless the configuration explicitly declares none, so a config
    // that says nothing counts as having them.
    return !getConfiguration().hasNoSideEffects();
  }

  @Override
  public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {
    QueryRequestAndResponse result = message;
    // In managed mode no call is made; the message passes through unchanged and only the bypass
    // meter is marked.
    if (managedModeEnabled()) {
      getMetricRegistry().meter("managed-mode-bypass").mark();
      return result;
    }
    final ConfigCallParams configCallParams = getConfiguration().getParams();
    // A configuration without params or a URI is skipped without calling anything, so the stage
    // becomes a no-op instead of failing the query.
    if (configCallParams == null || configCallParams.uri == null) {
      getMetricRegistry().meter("invalid.call.params.ignored").mark();
      if (getConfiguration().isDebug()) {
        context.set("_rpc_final_call_params_t", "invalid.call.params.ignored");
      }
      return result;
    }
    // prepare call params
    CallParams params = configCallParams.toCallParams();
    if (getConfiguration().isDebug()) {
      context.set("_rpc_initial_call_params_t", params.toString());
    }
    try {
      // populate transient params from context
      CallParams localParams = createLocalCallParams(message, params, getConfiguration());
      // A null here means the URI template could not be resolved against the request; the call is
      // skipped and the message is returned unchanged.
      if (localParams == null) {
        getMetricRegistry().meter("missing.uri.replacement.skipped").mark();
        if (getConfiguration().isDebug()) {
          context.set("_rpc_final_call_params_t", "missing.uri.replacement.skipped");
        }
        return result;

      }
      if (getConfiguration().isDebug()) {
        LOG.info("Call params: " + localParams);
        context.set("_rpc_final_call_params_t", localParams.toString());
      }
      Call call = callFactory.buildCall(localParams);
      Map<String, Object> res = call.execute();
      getMetricRegistry().meter("call.ok").mark();
      if (getConfiguration().isDebug()) {
        LOG.info("Call result: " + res);
        context.set("_rpc_response_t", res != null ? res.toString() : "(null)");
      }
      // mergeResult may return a different message object: the "As Response" location replaces it
      // through withResponse.
      result = mergeResult(result, res, context, getConfiguration());
    } catch (WebApplicationException | HttpErrorWithRawPayload e) {
      // These two types are rethrown unchanged so that HTTP-level errors reach the caller instead
      // of being swallowed below. Both can come from mergeResult: ERROR handling throws
      // WebApplicationException, and a non-2xx status in "As Response" throws
      // HttpErrorWithRawPayload.
      Throwables.rethrow(e);
    } catch (Exception e) {
      getMetricRegistry().meter("call.exception").mark();
      if (getConfiguration().isDebug()) {
        context.set("_rpc_error_t", e.toString());
      }
      // Only the returned reference is reset. Params already added to message.request, or values
      // already put in the context before the failure, stay in place because they were changed on
      // the same objects.
      result = message;
    }
    return result;
  }

  /**
   * Builds a fresh CallParams for each request from the template. A null substituted URI aborts
   * the whole call. A header or query param whose value substitutes to null is only dropped, and
   * the rest are kept.
   */
  private CallParams createLocalCallParams(QueryRequestAndResponse entity, CallParams template, RPCQueryStageConfig config) {
    String uri = RPCUtils.substitute(template.uri, entity, true);
    if (uri == null) {
      return null;
    }
    CallParams res = new CallParams();
    res.method = template.method;
    res.uri = uri;
    for (Map.Entry<String, String> e : template.headers.entrySet()) {
      String val = RPCUtils.substitute(e.getValue(), entity, true);
      if (val == null) {
        continue;
      }
      res.headers.put(e.getKey(), val);
    }
    for (Map.Entry<String, String> e : template.queryParams.entrySet()) {
      String val = RPCUtils.substitute(e.getValue(), entity, true);
      if (val == null) {
        continue;
      }
      res.queryParams.put(e.getKey(), val);
    }

    // A null flag counts as false. When the flag is set and the request has a body, those raw
    // bytes are forwarded as they are; otherwise the template entity is turned into a string and
    // substituted. In both branches Content-Type comes from the incoming request's media type,
    // defaulting to JSON, and overrides any Content-Type header from the template because it is
    // put after the header loop.
    Boolean useIncomingRequestEntity = config.getUseIncomingRequestEntity();
    if (useIncomingRequestEntity != null && useIncomingRequestEntity && entity.request.getEntityBytes() != null) {
      MediaType incomingType = entity.request.getEntityMediaType();
      if (incomingType == null) {
        incomingType = MediaType.APPLICATION_JSON_TYPE;
      }
      res.headers.put("Content-Type", incomingType.toString());
      res.entity = entity.request.getEntityBytes();
    } else if (template.entity != null) {
      String val = String.valueOf(template.entity);
      val = RPCUtils.substitute(val, entity, false);
      res.entity = val;
      MediaType mediaType = entity.request.getEntityMediaType();
      if (mediaType == null) {
        mediaType = MediaType.APPLICATION_JSON_TYPE;
      }
      res.headers.put("Content-Type", mediaType.toString());
    }
    return res;
  }

  /**
   * A null or empty result leaves the message as it is. When the result holds an "error" key, the
   * configured error handling decides: IGNORE returns the message unchanged, ERROR throws, and MAP
   * continues as if successful using "errorEntity" when present.
   */
  private QueryRequestAndResponse mergeResult(QueryRequestAndResponse message, Map<String, Object> res, Context context, RPCQueryStageConfig stageConfig) {
    if (res == null || res.isEmpty()) {
      return message;
    }
    Object e = res.containsKey("entity") ? res.get("entity") : null;
    if (res.containsKey("error")) {
      getMetricRegistry().meter("call.error").mark();
      switch (stageConfig.getErrorHandling()) {
        case IGNORE:
          return message;
        case ERROR:
          throw new WebApplicationException("Got error calling RPC query stage '" + res.get("error") + "': \n" + res.toString());
        // MAP has no break and falls into default. Processing then continues with errorEntity if
        // the result holds one, and with the normal "entity" value otherwise.
        case MAP:
          if (res.containsKey("errorEntity")) {
            e = res.get("errorEntity");
          }
        default:
      }
    }
    Object entity = e;
    if (stageConfig.isDebug()) {
      LOG.info("RPC response entity: " + entity);
    }
    if (entity == null) {
      getMetricRegistry().meter("call.no.entity").mark();
      return message;
    }
    // Headers and mimeType come from the call result map. The mime type guides parsing in
    // createDocument, and both are reused when the entity becomes the whole response.
    MultivaluedMap<String, String> headers = (MultivaluedMap<String, String>) res.get("headers");
    String mimeType = (String) res.get("mimeType");
    Document document = RPCUtils.createDocument(entity, mimeType, context, mapper);
    // Every results location and every mapping rule depend on a parsed Document. When parsing
    // yields null, the entity is dropped, even for "As Response".
    if (document != null) {
      getMetricRegistry().meter("parse.ok").mark();
      // Debug only: pretty-prints the parsed Document with a 4-space indent into the log and the
      // context. A transform failure is logged and does not stop the merge.
      if (stageConfig.isDebug()) {
        StringWriter sw = new StringWriter();
        try {
          Transformer transformer = tf.newTransformer();
          transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
          transformer.setOutputProperty(OutputKeys.METHOD, "xml");
          transformer.setOutputProperty(OutputKeys.INDENT, "yes");
          transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
          transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

          transformer.transform(new DOMSource(document), new StreamResult(sw));
          LOG.info("RPC XML response entity: " + sw.toString());
          context.set("_rpc_xml_entity_txt", sw.toString());
        } catch (TransformerException e1) {
          LOG.warn("Warning: unable to transform result", e1);
        }
      }
      // Without a configured key, results are stored under "queryRPC".
      final String resultsKey = stageConfig.getResultsKey() != null ? stageConfig.getResultsKey() : "queryRPC";
      switch (stageConfig.getResultsLocation()) {
        case "Request":
          message.request.addParam(resultsKey, entity.toString());
          break;
        case "Response":
          // The current transformer is read before it is replaced, so the new function wraps it:
          // earlier transformers run first and this one appends afterward. If an inner transformer
          // returns null, the chain aborts and null is passed on.
          final Function<QueryRequestAndResponse, QueryRequestAndResponse> transformer = context.getProperty("responseTransformer", Function.class);
          context.setProperty("responseTransformer", new Function<QueryRequestAndResponse, QueryRequestAndResponse>() {
            @Override
            public QueryRequestAndResponse apply(final QueryRequestAndResponse input) {
              QueryRequestAndResponse message = input;
              if (transformer != null) {
                message = transformer.apply(input);
              }
              if (message == null) { // abort
                return null;
              }
              if (message.response.isPresent()) {
                Response response = message.response.get();
                AbstractResponse innerResponse = response.getInnerResponse();
                // JSON responses take the entity as an object. Any other response type gets only
                // its string form, and an error is logged.
                if (innerResponse instanceof JSONResponse) {  //TODO: generalize to other response types
                  JSONResponse jsonRsp = (JSONResponse) innerResponse;
                  jsonRsp.appendObject(resultsKey, entity);
                } else {
                  LOG.error("Could not add '" + resultsKey + "' to the Fusion response since it is not appendable");
                  innerResponse.appendString(resultsKey, entity.toString());
                }
              }
              return message;
            }
          });

          break;
        case "As Response":
          // The entity's string form is encoded as UTF-8 and the status decides the outcome. For
          // example, 200 falls in the SUCCESSFUL family and replaces the response with a raw
          // payload carrying the call's headers and mime type. 404 falls outside it and throws
          // HttpErrorWithRawPayload, which process rethrows.
          byte[] response = entity.toString().getBytes(Charset.forName("UTF-8"));
          int statusCode = (Integer) res.get("status");
          javax.ws.rs.core.Response.StatusType statusType = StatusHelper.fromStatusCode(statusCode);
          if (statusType.getFamily() == javax.ws.rs.core.Response.Status.Family.SUCCESSFUL) {
            RawResponse rawRsp = new RawResponse(new ByteArrayInputStream(response), mimeType, "UTF-8");
            message = message.withResponse(headers, rawRsp, 1L);
          } else {
            throw new HttpErrorWithRawPayload(statusCode, mimeType, headers, response);
          }

          break;
        case "Context":
          // Stores the entity object itself, not its string form as the "Request" case does.
          context.put(resultsKey, entity);
          break;
        default:
          //do nothing
          break;
      }

      // Mapping rules run after the entity is placed, for every results location, including
      // unknown ones.
      processCompiledRules(message, context, stageConfig, document);

    } else {
      getMetricRegistry().meter("parse.error.fatal").mark();
      // no point in continuing - there's no parseable data to process in rules...
    }
    return message;
  }

  /**
   * The rule list held by the configuration serves as the lock. javax.xml.xpath expression objects
   * are not thread-safe, and concurrent requests share these compiled expressions.
   */
  private void processCompiledRules(final QueryRequestAndResponse message, Context context, final RPCQueryStageConfig stageConfig, final Document document) {
    final List<RPCQueryStageConfig.CompiledMappingRule> compiledRules = stageConfig.getCompiledRules();
    synchronized (compiledRules) {
      for (final RPCQueryStageConfig.CompiledMappingRule r : compiledRules) {
        try {
          // Each rule is evaluated as a node set. An XPath error in one rule is counted and
          // logged, and the remaining rules still run.
          NodeList nodes = ((NodeList) r.expr.evaluate(document, XPathConstants.NODESET));
          Map<String, Object> values = new HashMap<>();
          // XML rules are delegated together with the shared transformer factory. Other rules
          // convert each matched node into values keyed by the rule's target.
          if (r.isXml()) {
            RPCUtils.processXMLRule(tf, nodes, values, r.getTarget());
          } else {
            for (int i = 0; i < nodes.getLength(); i++) {
              Node n = nodes.item(i);
              RPCUtils.convertNode(values, n, r.getTarget());
            }
          }
          if (stageConfig.isDebug()) {
            LOG.info("Rule " + r + ", extracted values: " + values);
          }
          // process results in separate place - merge to request, response, or context
          for (Map.Entry<String, Object> e : values.entrySet()) {
            switch (r.getTargetLocation()) {
              case "Request":
                // add params
                if (!r.isAppend()) {
                  message.request.removeParam(e.getKey());
                }
                if (e.getValue() instanceof Collection) {
                  Collection<Object> col = (Collection<Object>) e.getValue();
                  for (Object o : col) {
                    message.request.addParam(e.getKey(), o.toString());
                  }
                } else {
                  message.request.addParam(e.getKey(), e.getValue().toString());
                }
                break;
              case "Response":
                // add fields
                final Function<QueryRequestAndResponse, QueryRequestAndResponse> transformer = context.getProperty("responseTransformer", Function.class);
                context.setProperty("responseTransformer", new Function<QueryRequestAndResponse, QueryRequestAndResponse>() {
                  @Override
                  public QueryRequestAndResponse apply(final QueryRequestAndResponse input) {
                    QueryRequestAndResponse message = input;
                    if (transformer != null) {
                      message = transformer.apply(input);
                    }
                    if (message == null) { // abort
                      return null;
                    }
                    if (message.response.isPresent()) {
                      Response response = message.response.get();
                      AbstractResponse innerResponse = response.getInnerResponse();
                      if (innerResponse instanceof JSONResponse) {  //TODO: generalize to other response types
                        JSONResponse jsonRsp = (JSONResponse) innerResponse;
                        jsonRsp.appendObject(e.getKey(), e.getValue());
                      } else {
                        if (!r.isAppend()) {
                          LOG.warn("Responses don't support removal of values");
                        }
                        if (e.getValue() instanceof Collection) {
                          Collection<Object> col = (Collection<Object>) e.getValue();
                          int i = 0;
                          for (Object o : col) {
                            innerResponse.appendString(e.getKey() + "_" + i, o.toString());
                            i++;
                          }
                        } else {
                          innerResponse.appendString(e.getKey(), e.getValue().toString());
                        }
                      }
                    }
                    return message;
                  }
                });
                break;
              case "Context":
                // set in context
                if (!r.isAppend()) {
                  LOG.debug("Context will always put the key, so removing doesn't make sense");
                }
                // Put overwrites any existing value, whatever the rule's append flag says.
                context.put(e.getKey(), e.getValue());
                break;
              default:
                // do nothing
                break;
            }
          }
        } catch (XPathExpressionException e) {
          getMetricRegistry().meter("merge.xpath.error").mark();
          LOG.error("Unable to handle XML response", e);
        }
      }
      // Marked once the loop finishes, even when some rules hit XPath errors.
      getMetricRegistry().meter("merge.ok").mark();
      if (stageConfig.isDebug()) {
        LOG.info("Merged message: " + message);
      }
    }
  }
}
