package com.ixsadex.apollo.pipeline.index.stages.transform;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageOutput;
import com.ixsadex.apollo.pipeline.index.IndexStage;
import com.ixsadex.apollo.pipeline.index.config.transform.HTMLTransformConfig;

import java.util.List;

import javax.inject.Inject;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * <p/>
 * Converts html into PipelineDocument fields, with handling for repeatable nested elements so that chunks/themes can be indexed as their own records
 * <p/>
 * usage is:
 * <code>
 * getConfiguration().recordSelector() -- if set this will split into child docs from the select
 * getConfiguration().bodyField -- field containing the body of the document
 * getConfiguration().getParentIdField() -- the parent id is stored here on each child, optional.
 * getConfiguration().getMappings() -- field to select mapping
 *
 */

@Deprecated
@AutoDiscover(type = "html-transform")
public class HTMLTransformStage extends IndexStage<HTMLTransformConfig> {

    private static final transient Logger LOG = LoggerFactory.getLogger(HTMLTransformStage.class);

    // use # anchor for subdocument chunks for convenience
    public static final String RESOURCE_SEPARATOR = "#";

    @Inject
    public HTMLTransformStage(@Assisted StageAssistFactoryParams params) {
        super(params);
    }

    @Override
    public void process(PipelineDocument pipelineDoc, Context context, StageOutput<PipelineDocument> output) throws Exception {

        LOG.debug("process");

        boolean didNotProcess = true;
        // The counter is shared by all records from one input document, so an input with id "a"
        // and three matched records yields children "a#0", "a#1" and "a#2".
        int doc_n = 0; // if split, used to make chunkID from id + # + n
        String recordSelector = getConfiguration().getRecordSelector();
        String parentIdField = getConfiguration().getParentIdField();
        String inputDocId = pipelineDoc.getId();

        // Only the first value of the body field is parsed. With no body field or a null value, no
        // fields are extracted and only keepParent decides whether anything is sent.
        PipelineField bodyF = pipelineDoc.getFirstField(getConfiguration().getBodyField());
        if (bodyF != null && bodyF.getValue() != null) { // we got a body

            String bodySt = bodyF.getValue().toString();
            LOG.debug("got body " + bodySt);

            Document soupDoc = Jsoup.parse(bodySt);
            List<HTMLTransformConfig.HtmlMappingRule> htmlMappings = getConfiguration().getMappings();
            List<HTMLTransformConfig.AdditionalMetadata> additionalMetadata = getConfiguration().getMetadata();

            if (recordSelector != null) {// potentially multi valued -- note it is a bad idea to do this with big docs. Your document may not support thousands of subdocuments or high MB space. Test first!

                LOG.debug("Using record selector");

                // If the selector matches nothing, no child documents are sent.
                Elements rootElems = soupDoc.select(recordSelector);
                LOG.debug("got " + rootElems.size() + " records.");

                for (Element docElem : rootElems) {

                    // Each child is built from the input document, then loses the body field so a
                    // chunk does not carry the whole page's HTML.
                    PipelineDocument pd = new PipelineDocument(pipelineDoc);
                    pd.removeFields(getConfiguration().getBodyField());

                    String docID = inputDocId + RESOURCE_SEPARATOR + Integer.toString(doc_n++);
                    pd.setId(docID);
                    LOG.debug("new docID: " + docID);

                    if (parentIdField != null) {
                        // add parentID so search result can return *it* not the chunk -- you must implement solr collapse to get the correct page response!!! or you will see many chunks from same document!!!
                        pd.addField(parentIdField, inputDocId);
                        // The parent id is hinted as a string so it can be matched exactly against
                        // the parent document's id.
                        pd.addHint(parentIdField, "type_string");
                    }

                    String elemHtml = docElem.toString();

                    /*
                     * JSoup drops TR's that are not inside a table -- so wrap them with a table first.
                     */
                    if (elemHtml.startsWith("<tr")) {
                        elemHtml = "<html><head></head><body><table>" + elemHtml + "</table></body></html>";
                    } else {
                        // Every record is reparsed as its own document, so mapping selectors can
                        // only match inside this record and never elsewhere in the page.
                        elemHtml = "<html><head></head><body>" + elemHtml + "</body></html>";
                    }

                    LOG.debug(" parsing \n" + elemHtml);

                    Document elemDoc = Jsoup.parse(elemHtml);
                    updateDoc(elemDoc, pd, htmlMappings);

                    // Additional metadata is added only to child records. The single-document
                    // branch does not apply it.
                    if (additionalMetadata != null) {
                        for (HTMLTransformConfig.AdditionalMetadata fieldval : additionalMetadata) {
                            pd.addField(fieldval.getField(), fieldval.getValue());
                            pd.addHints(fieldval.getField(), new String[]{"type_string", "field_multi_valued"});
                        }
                    }

                    LOG.debug("writing Document: " + pd.toString());
                    output.send(pd, context);
                }
            } else {
                // single document so just extract. Does not make subdocuments
                updateDoc(soupDoc, pipelineDoc, htmlMappings);
            }

        }

        // The input document is sent only when keepParent is set, after any children. This also
        // applies when there is no body and when no record selector is used.
        if (getConfiguration().isKeepParent()) {
            output.send(pipelineDoc, context);
        }
    }

    /**
     * @param soupElem
     * @param pipelineDoc
     * @param htmlMappings
     * get field/value pairs from element using the mapping rules
     * * does an update to pipelineDoc!!!
     */
    private void updateDoc(Element soupElem, PipelineDocument pipelineDoc, List<HTMLTransformConfig.HtmlMappingRule> htmlMappings) {
        LOG.debug("updateDoc: " + soupElem.toString());

        // Rules run in list order. A rule whose selector matches nothing adds no field. A
        // non-multivalue rule takes only the first match.
        for (HTMLTransformConfig.HtmlMappingRule rule : htmlMappings) {

            String field = rule.getField();
            LOG.debug("getting field " + field);

            Elements elems = soupElem.select(rule.getSelectRule());
            LOG.debug("got " + elems.size() + " elements for " + rule.getSelectRule());

            if (elems.size() == 0) {
                continue;
            }

            if (rule.getMultivalue()) { // do multi-valued field
                for (Element elem : elems) {
                    String value = getValue(elem, rule);
                    LOG.debug("addField " + field + " " + value);
                    pipelineDoc.addField(field, value);
                    pipelineDoc.addHints(field, new String[]{"type_string", "field_multi_valued"});
                }
            } else {// only process first value
                Element elem = elems.get(0);
                String value = getValue(elem, rule);
                LOG.debug("addField " + field + " " + value);
                pipelineDoc.addField(field, value);
                pipelineDoc.addHints(field, new String[]{"type_string", "field_multi_valued"});
            }
        }
    }

    private String getValue(Element elem, HTMLTransformConfig.HtmlMappingRule htmlRule) {

        String attribute = htmlRule.getAttribute();

        // A null, empty or "text" attribute selects the element's text. Any other name selects
        // that attribute, which jsoup returns as an empty string when it is absent.
        if (attribute == null || attribute.length() == 0 || attribute.equals("text")) {
            return elem.text();
        } else {
            return elem.attr(attribute);
        }
    }

}
