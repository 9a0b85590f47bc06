/*
 * Calls an external service once per pipeline document and merges the response into that document.
 * The call is built from the configured call params: the URI, header, query and body templates are
 * filled from document values. `process` bypasses the call in managed mode or when no URI is
 * configured. Otherwise it builds the call, executes it through a `CallFactory`-built `Call`, and
 * hands the result map to `mergeResult`. `mergeResult` parses the response entity into a DOM
 * `Document` and runs each compiled XPath rule to add or replace fields. Early exits, failed
 * parses and thrown exceptions pass the document downstream instead of dropping it. Debug mode
 * records parameters, responses and errors as extra fields.
 */
package com.ixsadex.apollo.pipeline.index.stages.transform;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.call.Call;
import com.ixsadex.apollo.call.CallFactory;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.ConfigCallParams;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineHints;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageOutput;
import com.ixsadex.apollo.pipeline.WithSideEffects;
import com.ixsadex.apollo.pipeline.index.IndexStage;
import com.ixsadex.apollo.pipeline.index.config.transform.IndexingRPCConfig;
import com.ixsadex.apollo.pipeline.util.RPCUtils;

import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.ws.rs.core.MultivaluedMap;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Call an external service and merge the result into the pipeline document
 */
@AutoDiscover(type = "indexing-rpc")
public class IndexingRPCStage extends IndexStage<IndexingRPCConfig> implements WithSideEffects {

    private static final Logger LOG = LoggerFactory.getLogger(IndexingRPCStage.class);

    private CallFactory callFactory;
    private ObjectMapper mapper;
    /**
     * A single factory per stage instance, used both for the debug XML dump and by
     * `RPCUtils.processXMLRule` for rules that keep XML.
     */
    private TransformerFactory tf = TransformerFactory.newInstance();


    @Inject
    public IndexingRPCStage(@Assisted StageAssistFactoryParams params,
                            ObjectMapper mapper, CallFactory callFactory) {
        super(params);
        this.mapper = mapper;
        this.callFactory = callFactory;
    }

    @Override
    public boolean hasSideEffects() {
        // RPC stages have side effects, unless explicitly configured otherwise
        return !getConfiguration().hasNoSideEffects();
    }

    @Override
    public void process(PipelineDocument entity,
                        Context context,
                        StageOutput<PipelineDocument> output) throws Exception {
        // In managed mode no call is made. The bypass is counted, and the document continues
        // unchanged apart from the optional debug marker.
        if (managedModeEnabled()) {
            getMetricRegistry().meter("managed-mode-bypass").mark();
            if (getConfiguration().isDebug())
                entity.addField("_rpc_final_call_params_t", "managed-mode-bypass");

            output.send(entity, context);
            return;
        }

        // prepare CallParams with substitution
        ConfigCallParams cp = getConfiguration().getParams();
        // Without params or a URI there is nothing to call, so the document passes through and the
        // skip is metered.
        if (cp == null || cp.uri == null) {
            getMetricRegistry().meter("invalid.call.params.ignored").mark();
            if (getConfiguration().isDebug())
                entity.addField("_rpc_final_call_params_t", "invalid.call.params.ignored");

            output.send(entity, context);
            return;
        }
        // This is still the unsubstituted template. Recording it in debug mode lets it be compared
        // with the final, substituted params stored later.
        CallParams cc = cp.toCallParams();
        if (getConfiguration().isDebug()) {
            entity.addField("_rpc_initial_call_params_t", cc.toString());
        }
        try {
            // A null result means the URI template produced no value for this document, so the
            // call is skipped rather than sent to a partial address.
            cc = createLocalCallParams(entity, cc, getConfiguration());
            if (cc == null) {
                getMetricRegistry().meter("missing.uri.replacement.skipped").mark();
                if (getConfiguration().isDebug())
                    entity.addField("_rpc_final_call_params_t", "missing.uri.replacement.skipped");

                output.send(entity, context);
                return;
            }

            if (getConfiguration().isDebug()) {
                LOG.info("Call params: " + cc);
                entity.addField("_rpc_final_call_params_t", cc.toString());
            }
            Call call = callFactory.buildCall(cc);
            // The result map is read by `mergeResult` under the keys "error", "entity", "headers"
            // and "mimeType".
            Map<String, Object> res = call.execute();
            // Counts calls that returned without throwing, even when the result later turns out to
            // carry an "error" key.
            getMetricRegistry().meter("call.ok").mark();


            if (getConfiguration().isDebug()) {
                LOG.info("Call result: " + res);
                entity.addField("_rpc_response_t", (res != null ? res.toString() : "(null)"));
            }

            mergeResult(entity, res, context, getConfiguration(), output);
        } catch (Exception e) {
            // Any exception from building, executing or merging lands here. It is counted, and the
            // document is sent on with whatever fields were already added.
            getMetricRegistry().meter("call.exception").mark();
            if (getConfiguration().isDebug()) {
                entity.addField("_rpc_error_t", e.toString());
            }
            output.send(entity, context);
        }
    }

    /**
     * Prepare a working CallParams object applying template substitution with provided PipelineDocument
     *
     * @param entity   pipeline document that will be used as data source
     * @param template a CallParams object that will be used as template
     * @return a new CallParams object with template substitution, or null if substitution of the URI
     * yielded no value
     */
    private CallParams createLocalCallParams(PipelineDocument entity, CallParams template, IndexingRPCConfig config) {
        // For the URI, headers and query params, the third argument is true and a null result
        // means "no value". For the URI, that aborts the whole call.
        String uri = RPCUtils.substitute(template.uri, entity, true);
        if (uri == null)
            return null;

        CallParams res = new CallParams();
        res.method = template.method;
        res.uri = uri;
        // apply substitution to header values
        for (Map.Entry<String, String> e : template.headers.entrySet()) {
            String val = RPCUtils.substitute(e.getValue(), entity, true);
            // A header whose template resolves to null is left out, instead of being sent with an
            // empty value. Query params below follow the same rule.
            if (val != null)
                res.headers.put(e.getKey(), val);
        }
        // apply substitution to query parameter values
        for (Map.Entry<String, String> e : template.queryParams.entrySet()) {
            String val = RPCUtils.substitute(e.getValue(), entity, true);
            if (val != null)
                res.queryParams.put(e.getKey(), val);
        }

        if (template.entity != null) {
            // The body template is turned into a string first, so non-string bodies are
            // substituted in their string form. The body uses false as the third argument and
            // keeps the result even if it is null.
            String val = String.valueOf(template.entity);
            val = RPCUtils.substitute(val, entity, false);
            res.entity = val;
        }
        return res;
    }

    /**
     * The unchecked casts cover the "headers" map read from the result and the `Collection` values
     * produced by the rules.
     */
    @SuppressWarnings("unchecked")
    private void mergeResult(PipelineDocument doc, Map<String, Object> res,
                             Context context, IndexingRPCConfig stageConfig,
                             StageOutput<PipelineDocument> collector) {
        // nothing to merge: pass the original doc on
        if (res == null || res.isEmpty()) {
            // A null or empty result carries nothing to merge.
            collector.send(doc, context);
            return;
        }
        // the call reported an error
        // ERROR: pass the original doc on in case no other error handling is configured --
        if (res.containsKey("error")) {
            // Only the presence of the "error" key matters here, not its value. No rules are
            // applied.
            getMetricRegistry().meter("call.error").mark();
            collector.send(doc, context);
            return;
        }
        // A result without an "entity" key, or with a null one, is counted as "call.no.entity" and
        // forwarded without merging.
        Object entity = res.containsKey("entity") ? res.get("entity") : null;
        if (stageConfig.isDebug()) {
            LOG.info("RPC response entity: " + entity);
        }
        if (entity == null) {
            getMetricRegistry().meter("call.no.entity").mark();
            // ERROR: nothing additional to merge, pass the original doc on
            collector.send(doc, context);
            return;
        }
        MultivaluedMap<String, String> headers = (MultivaluedMap<String, String>)res.get("headers");
        String mimeType = (String)res.get("mimeType");
        // A null `Document` from `RPCUtils.createDocument` is handled at the end of this method as
        // a fatal parse error.
        Document document = RPCUtils.createDocument(entity, mimeType, context, mapper);
        if (document != null) {
            getMetricRegistry().meter("parse.ok").mark();
            if (stageConfig.isDebug()) {
                // Debug only: serializes the DOM as indented UTF-8 XML for the log and the
                // `_rpc_xml_entity_txt` field. A failure here only prints a stack trace, and
                // merging continues.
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
                    doc.addField("_rpc_xml_entity_txt", sw.toString());
                } catch (TransformerException e) {
                    e.printStackTrace();
                }
            }

            // Rules are shared through the stage config. The lock serializes their evaluation
            // because compiled `javax.xml.xpath` expressions are not guaranteed to be thread-safe.
            List<IndexingRPCConfig.CompiledMappingRule> compiledRules = stageConfig.getCompiledRules();
            // Collects every field name written by any rule, so hints are recomputed once per
            // field after all rules have run.
            Set<String> newFields = new HashSet<>();
            synchronized (compiledRules) {
                for (IndexingRPCConfig.CompiledMappingRule r : compiledRules) {
                    try {

                        NodeList nodes = (NodeList) r.expr.evaluate(document, XPathConstants.NODESET);

                        // Maps each target field name to its extracted value or collection of
                        // values for this rule alone.
                        Map<String, Object> values = new HashMap<>();

                        if (r.isXml()) { // keep the matched nodes as XML
                            RPCUtils.processXMLRule(tf, nodes, values, r.getTarget());
                        } else { // convert each matched node
                            for (int i = 0; i < nodes.getLength(); i++) {
                                Node n = nodes.item(i);
                                RPCUtils.convertNode(values, n, r.getTarget());
                            }
                        }
                        if (stageConfig.isDebug()) {
                            LOG.info("Rule " + r + ", extracted values: " + values);
                        }
                        // merge values
                        for (Map.Entry<String, Object> e : values.entrySet()) {
                            // A non-append rule replaces the field. For example, if rule A wrote
                            // title=x and a later non-append rule writes title=y, only y remains.
                            // With append, both values stay.
                            if (!r.isAppend()) {
                                doc.removeFields(e.getKey());
                            }
                            // `Collection` values are added element by element as separate field
                            // values.
                            if (e.getValue() instanceof Collection)
                                doc.addFields(e.getKey(), (Collection<Object>) e.getValue());
                            else
                                doc.addField(e.getKey(), e.getValue());
                            newFields.add(e.getKey());
                        }
                    } catch (XPathExpressionException e) {
                        // An XPath error skips only the current rule; the remaining rules still
                        // run.
                        getMetricRegistry().meter("merge.xpath.error").mark();
                        e.printStackTrace();
                    }
                }
                // Marked once per document after the loop, even if some rules failed.
                getMetricRegistry().meter("merge.ok").mark();
                if (stageConfig.isDebug()) {
                    LOG.info("Merged doc: " + doc);
                }
            }
            // automatically update hints if needed
            for (String newField : newFields) {
                // Hints are inferred from the merged values, and an empty inferred set leaves any
                // existing hints untouched.
                Set<String> hints = PipelineHints.getHints(doc.getFieldValues(newField));
                if (!hints.isEmpty()) {
                    doc.setHints(newField, hints);
                }
            }
            collector.send(doc, context);
            return;
        } else {
            // The entity could not be parsed, so the document is forwarded without any rule
            // applied.
            getMetricRegistry().meter("parse.error.fatal").mark();
            collector.send(doc, context);
        }
    }
}
