/*
 * Produces a copy of a parsed document enriched with the parser context, leaving the input
 * document unchanged. Each non-internal context entry becomes both metadata and a typed parser
 * field. The document id may also be prefixed with a value taken from the field the context names
 * under "id-field".
 */
package com.ixsadex.apollo.parsing;

import com.google.common.base.Strings;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;

import java.util.List;
import java.util.function.BiFunction;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataEnabledDocumentEmitter implements BiFunction<PipelineDocument, ParserContext, PipelineDocument>
{
    private static final Logger logger = LoggerFactory.getLogger(MetadataEnabledDocumentEmitter.class);

    private final String idSourceField;
    public MetadataEnabledDocumentEmitter(String idSourceField) {
        this.idSourceField = idSourceField;
    }

    @Override
    public PipelineDocument apply(PipelineDocument inputDocument, ParserContext ctx)
    {
        PipelineDocument doc = inputDocument.copyOf();

        // these are added to the metadata map for the pipeline doc
        ctx.forEachNonInternal((k, vs) ->
        {
            // The field suffix comes from the context's known primary parser fields, and defaults
            // to "s" for keys not listed there.
            String type = ParserContext.PRIMARY_PARSER_FIELDS.get(k);
            if(type == null) type = "s";

            if(k.equalsIgnoreCase("absolute_resource_name"))
            {
                doc.addMetadata(k, ctx.getAbsoluteResourceName());
                doc.addField(PipelineDocument.metadataKey("parser", k, type), ctx.getAbsoluteResourceName());
            }
            else
            {
                // Only the last value of a multi-valued key is kept, and String.valueOf turns a
                // null value into the text "null".
                doc.addMetadata(k, String.valueOf(ctx.getLast(k)));
                doc.addField(PipelineDocument.metadataKey("parser", k, type), String.valueOf(ctx.getLast(k)));
            }
        });

        boolean hasSourceId = false;
        String docId = doc.getId();
        // The id source field's first value must be a String or null, since it is cast directly.
        String idFieldValue = (String) doc.getFirstFieldValue(this.idSourceField);

        // If original document had the same docId path and we set it as real id, don't use the metadata
        if(!Strings.isNullOrEmpty(this.idSourceField) && !Strings.isNullOrEmpty(idFieldValue) && !Strings.isNullOrEmpty(docId))
        {
            // The id counts as coming from the source only when the configured field, its value
            // and the current id are all non-empty and equal. In that case no prefix is applied.
            hasSourceId = docId.equals(idFieldValue);
        }

        String idField = ctx.get("id-field") == null ? "" : String.valueOf(((List) ctx.get("id-field")).get(0));
        String prefix = null;
        // Metadata wins over a document field when both hold the id-field value.
        if(StringUtils.isNotEmpty(doc.getMetadata(idField)))
        {
            prefix = doc.getMetadata(idField);
        }
        else if(doc.getFirstFieldValue(idField) != null)
        {
            prefix = String.valueOf(doc.getFirstFieldValue(idField));
        }

        if(!hasSourceId)
        {
            if(prefix != null)
            {
                // For prefix "report.pdf" and id "3" the id becomes "report.pdf#3"; with no id it
                // becomes the prefix alone.
                doc.setId(docId == null ? prefix : prefix + "#" + docId);
            }
            else if(docId == null && !idField.isEmpty())
            {
                logger.warn("Cannot set id as both metadata and pipeline field for " + idField + ", are empty");
            }
        }

        return doc;
    }
}
