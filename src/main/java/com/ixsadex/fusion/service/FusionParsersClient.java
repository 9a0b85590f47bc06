/*
 * Sends parse and parser-configuration requests to the server through the injected FusionClient,
 * which is bound to ParserClientResource for each call. parse first copies every caller-supplied
 * header value onto the target, then posts the stream with the limit and offset taken from a
 * ParserParams built by its nested Builder. getParserConfiguration fetches one parser's
 * configuration by id. Both return the FusionValueResponse from the target unchanged.
 */
package com.ixsadex.fusion.service;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.resources.ParserClientResource;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.glassfish.jersey.media.multipart.ContentDisposition;

public class FusionParsersClient {

    private final FusionClient fusionClient;

    @Inject
    public FusionParsersClient(FusionClient fusionClient) {
        this.fusionClient = fusionClient;
    }

    /**
     * Every public method obtains its target here before adding headers or calling a resource
     * method.
     */
    private FusionTarget<ParserClientResource> getClient() {
        return fusionClient.target(ParserClientResource.class);
    }

    /**
     * fusionFieldsHeaders and params are dereferenced without checks, so neither may be null.
     */
    public FusionValueResponse<ParserClientResource.ParserResponse> parse(String parserId, final String contentType,
                                                     final InputStream inputStream, final ParserParams params,
                                                     final Map<String, List<String>> fusionFieldsHeaders,
                                                     final ContentDisposition disposition) {

        FusionTarget<ParserClientResource> fusionTarget = getClient();
        // A key with several values adds one header per value, e.g. {X: [a, b]} sets X twice, with
        // a then b.
        fusionFieldsHeaders.forEach((key, value) -> {
            for(String nextValue : value) {
                fusionTarget.header(key, nextValue);
            }
        });

        return fusionTarget
                .get(resource -> {
                    return resource.parseFileDirect(parserId, params.limit, params.offSet, contentType,
                            disposition, inputStream);
                });
    }

    public FusionValueResponse<ParserConfig> getParserConfiguration(String parserId){
        FusionTarget<ParserClientResource> fusionTarget = getClient();

        return fusionTarget
                .get(resource -> {
                    return resource.getEntity(parserId);
                });
    }

    /**
     * Instances come only from Builder.build because the constructor is private; parse reads limit
     * and offSet directly through nested-class access.
     */
    public static class ParserParams {
        private final int limit;
        private final int offSet;
        private final ContentDisposition contentDisposition;

        private ParserParams(Builder builder) {
            limit = builder.limit;
            offSet = builder.offSet;
            contentDisposition = builder.contentDisposition;
        }

        public static Builder builder(){
            return new Builder();
        }

        public static class Builder {
            /**
             * Defaults when a setter is not called: limit 1, offset 0, no content disposition.
             */
            private int limit = 1;
            private int offSet = 0;
            private ContentDisposition contentDisposition = null;

            public Builder withLimit(final int value){
                this.limit = value;
                return this;
            }

            public Builder withOffSet(final int value){
                this.offSet = value;
                return this;
            }

            public Builder withContentDisposition(final ContentDisposition value){
                this.contentDisposition = value;
                return this;
            }

            public ParserParams build(){
                return new ParserParams(this);
            }
        }
    }
}
