/*
 * Builds the JSON body of an index pipeline debug response from a content pipeline RPC result. The
 * body holds the output document, each stage config and the count of outputs encountered.
 */
package com.ixsadex.apollo.resources.sub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.service.helpers.IndexPipelineDebugResponseHelper;
import com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos;
import com.ixsadex.fusion.service.client.connectors.ObjectProtosConverter;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ConnContentRes {

    private final ObjectMapper objectMapper;

    /**
     * The caller supplies the mapper, and its settings decide how the response is serialized.
     */
    public ConnContentRes(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public String processContentResponse(ContentApiProtos.PipelineRes res) throws IOException {
        Map<String, Object> out = ObjectProtosConverter.convert(res.getOutput());
        List<Map<String, Object>> stages = res.getStageConfigsList().stream().map(ObjectProtosConverter::convert).collect(Collectors.toList());

        IndexPipelineClientResource.IndexPipelineDebugResponse indexPipelineSample = new IndexPipelineClientResource.IndexPipelineDebugResponse();
        // The converted output is passed through the mapper and then through the helper, which
        // builds the output field. The stages go through the mapper as a raw List.
        indexPipelineSample.output = IndexPipelineDebugResponseHelper.mapToPipelineDebugResponseOutput(objectMapper.convertValue(out, Map.class));
        indexPipelineSample.stages = objectMapper.convertValue(stages, List.class);
        indexPipelineSample.outputEncounteredCount = res.getOutputEncounteredCount();
        // Serialization failures surface as the declared IOException.
        return objectMapper.writeValueAsString(indexPipelineSample);
    }
}
