/*
 * Turns a sample job response into a JSON string. The output record and each stage config are
 * converted to maps, placed in a pipeline debug response with the encountered-output count, then
 * serialized by a new Jackson ObjectMapper per call.
 */
package com.ixsadex.apollo.resources.sub;

import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.fusion.proto.connectors.service.api.JobsApiProtos;
import com.ixsadex.fusion.service.client.connectors.ObjectProtosConverter;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;

public class ConnSampleRes {

    public String processSampleResponse(JobsApiProtos.SampleRes response) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, Object> output = ObjectProtosConverter.convert(response.getOutput());
        // Keeps the response's stage order, one map per stage config; no stages gives an empty
        // list.
        List<Map<String, Object>> stages = response.getStageConfigsList().stream()
                .map(ObjectProtosConverter::convert)
                .collect(Collectors.toList());
        IndexPipelineClientResource.IndexPipelineDebugResponse sample = new IndexPipelineClientResource.IndexPipelineDebugResponse();
        sample.output = objectMapper.convertValue(output, Map.class);
        sample.stages = objectMapper.convertValue(stages, List.class);
        sample.outputEncounteredCount = response.getOutputEncounteredCount();

        // Serialization failures propagate to the caller as IOException.
        return objectMapper.writeValueAsString(sample);
    }
}
