package com.ixsadex.apollo.pipeline.query;

import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.pipeline.AbstractProcessor;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.StageOutput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.stringtemplate.v4.Interpreter;
import org.stringtemplate.v4.ModelAdaptor;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.compiler.STException;
import org.stringtemplate.v4.misc.STNoSuchPropertyException;

/**
 * Base class for stages that process query requests and responses.
 *
 * @param <C> the configuration type for the stage
 */
public abstract class QueryStage<C extends StageConfig> extends AbstractProcessor<QueryRequestAndResponse, C> {

    //--------------------------------------------- Constants --------------------------------------------- 

    /**
     * Context template key under which the {@link Context} instance can be referenced.
     */
    public static final String CONTEXT_TEMPLATE_KEY = "ctx";

    /**
     * Request template key under which the {@link QueryRequestAndResponse} instance can be referenced.
     */
    public static final String REQ_RESP_TEMPLATE_KEY = "reqResp";

    /**
     * Request template key under which the {@link Request} instance can be referenced.
     */
    public static final String REQUEST_TEMPLATE_KEY = "request";

    /**
     * Request template key under which the {@link Response} instance can be referenced.
     */
    public static final String RESPONSE_TEMPLATE_KEY = "response";

    /**
     * The condition snippet replaces %s and becomes the function's return expression. The
     * parameter order request, response, ctx must match getConditionScriptFuncArguments. params
     * and _context are aliases of ctx that older snippets still use.
     */
    private static final String SCRIPT_FUNC_WRAPPER_TEMPLATE = (
      // wraps a condition snippet in a function with a common set of params,
      // including a few 'backwards compatibility' names for older script snippets.
      "function(request, response, ctx) { "+
      " var params = ctx; // back-compat name\n" + // NOTE: new code should consult ctx instead
      " var _context = ctx; // back-compat name\n" + // NOTE: new code should consult ctx instead
      " // wrapped snippet starts here:\n" +
      " return %s\n"+
      "}");

    //--------------------------------------------- Fields ---------------------------------------------

    private static transient Logger log = LoggerFactory.getLogger(QueryStage.class);

    //--------------------------------------------- Constructor --------------------------------------------- 

    /**
     * Constructor.
     * @param params the parameters to use when creating the stage
     */
    protected QueryStage(StageAssistFactoryParams params) {
        super(params);
    }

    //--------------------------------------------- Public Methods -------------------------------------------

    /**
     * Renders a template string with StringTemplate and returns the resulting string value.
     *
     * @param templateStr A template string that may or may not contain directives that require evaluation, for
     *                    instance {@code $ctx("MyWidget", "myKey")$} or {@code $ctx("MyWidget")$}
     * @param reqResp the request/response routed through the pipeline
     * @return a rendered form of the template string, with embedded directives replaced with actual values from the
     * Context, or the original value if {@code templateStr} cannot be rendered.
     */
    protected String renderTemplate(String templateStr, QueryRequestAndResponse reqResp, Context context) {
        // Only STException falls back to the unrendered templateStr, with a warning. Any other
        // exception reaches the caller.
        try {
            // Each call builds a new ST and registers RequestAdaptor on that template's group.
            // This lets $request.name$ resolve through RequestAdaptor instead of bean getters.
            ST template = new ST(templateStr);
            template.groupThatCreatedThisInstance.registerModelAdaptor(Request.class, new RequestAdaptor());

            // Populate the template params with properties from the pipeline context
            Map<String, Object> props = context.getProperties();
            // Context properties are added before headers and params. In StringTemplate, adding a
            // name that already exists makes it multi-valued instead of replacing it. So a header
            // or param that shares a name with a context property renders both values together.
            for (Map.Entry<String, Object> entry : props.entrySet()) {
                template.add(escapeKey(entry.getKey()), entry.getValue());
            }

            // Add context, request, and response:

            template.add(CONTEXT_TEMPLATE_KEY, context);
            // _NOW_ is the current time in Solr date format, taken once per render.
            template.add("_NOW_", DateUtils.solrFormat(new Date()));

            // Populate the template params with HTTP headers and params from the request
            for (Map.Entry<String, List<String>> entry : reqResp.request.getHeaders().entrySet()) {
                // Every value of a header is added under the same escaped key, so a repeated
                // header renders as a list.
                addEntryToTemplate(template, entry);
            }

            // Params are added after headers. A param and a header with the same name end up in
            // one multi-valued attribute.
            MultivaluedMap<String, String> params = reqResp.request.getParams();
            for (Map.Entry<String, List<String>> entry : params.entrySet()) {
                addEntryToTemplate(template, entry);
            }

            // Add the exchange (contains request and response) to the template for more control
            template.add(REQ_RESP_TEMPLATE_KEY, reqResp);

            // Populate the template params with properties from the exchange request
            template.add(REQUEST_TEMPLATE_KEY, reqResp.request);

            // Populate the template params with properties from the exchange response
            template.add(RESPONSE_TEMPLATE_KEY, reqResp.response);

            // Render the template
            return template.render();
        } catch (STException ste) {
            log.warn("STException while rendering template string, original value will be used: '{}'", templateStr);
            return templateStr;
        }
    }

    /**
     * Renders each string on its own and keeps the input order. A string that fails to render
     * comes back unchanged, so the output always has the same size as the input.
     */
    protected List<String> renderTemplate(List<String> templateStrs, QueryRequestAndResponse reqResp, Context context) {

        // A null or empty input returns this immutable empty list, so callers must not add to the
        // result.
        List<String> results = Collections.emptyList();

        if (templateStrs != null && !templateStrs.isEmpty()) {
            results = new ArrayList<String>(templateStrs.size());

            for (String str : templateStrs) {
                results.add(renderTemplate(str, reqResp, context));
            }

        }

        return results;
    }

    //--------------------------------------------- Private/Protected Methods ---------------------------------------------

    private void addEntryToTemplate(ST template, Map.Entry<String, List<String>> entry) {
        // A key with no values is never added and stays undefined in the template.
        if (!entry.getValue().isEmpty()) {
            for (String val : entry.getValue()) {
                template.add(escapeKey(entry.getKey()), val);
            }
        }
    }

    //--------------------------------------------- StageProcessor Overrides ---------------------------------------------

    @Override
    public final void process(QueryRequestAndResponse message, Context context, StageOutput<QueryRequestAndResponse> output) throws Exception {
        // The message sent downstream is whatever the subclass returns, not necessarily the input.
        // This method is final, so subclasses implement only the two-argument process.
        QueryRequestAndResponse out = process(message, context);
        output.send(out, context);
    }

    //--------------------------------------------- Abstract Method(s) ---------------------------------------------

    /**
     * Process the request/response.
     *
     * @param message the request/response
     * @param context processing context
     * @return updated request/response
     */
    public abstract QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception;

    public Class<QueryRequestAndResponse> getMessageClass() {
      return QueryRequestAndResponse.class;
    }

    //--------------------------------------------- Nested Classes ---------------------------------------------

    /**
     * Adapter between StringTemplate and Apollo's representation of HTTP request properties.
     */
    static class RequestAdaptor implements ModelAdaptor {
        /**
         * "httpMethod" and "params" are reserved names. Any other property is looked up with
         * getParam, so request parameters with those two names cannot be reached this way.
         */
        public Object getProperty(Interpreter interp, ST self, Object o, Object property, String propertyName)
                throws STNoSuchPropertyException
        {
            Request request = (Request)o;
            Object result = null;
            if (propertyName.equals("httpMethod")) {
                result = request.getHttpMethod();
            } else if (propertyName.equals("params")) {
                result = request.getParams();
            } else {
                result = request.getParam(propertyName);
            }
            return result;
        }
    }

    // Returns the function wrapper template; the condition snippet is
    // substituted for its %s placeholder.
    protected String getConditionScriptFuncWrapper() {
      return SCRIPT_FUNC_WRAPPER_TEMPLATE;
    }

    /**
     * The order must match the wrapper's parameters: request, response, ctx.
     */
    @Override
    protected Object[] getConditionScriptFuncArguments(QueryRequestAndResponse message, Context context) {
      return new Object[]{ message.request, message.response, context };
    }
}
