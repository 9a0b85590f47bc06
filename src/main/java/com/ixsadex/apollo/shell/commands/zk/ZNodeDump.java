/*
 * Top-level export document, serialised by Jackson as {"request": {...}, "response": root node}.
 * The request side records when the export ran and the options it used, and the response side
 * holds the ZNode tree. getNodeInfo builds both parts. On import and update the JSON is read back
 * through the @JsonCreator constructors, and only the request's encodeValues is consulted, to
 * decide whether node data is base64.
 */
package com.ixsadex.apollo.shell.commands.zk;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

public class ZNodeDump {

    /**
     * Can be null for a dump without a "request" field. uploadZKData then assumes base64, and
     * updateZKData checks for null explicitly.
     */
    private final ZNodeDumpRequest znodeExportRequest;
    private final ZNode zNode;
    
    @JsonCreator
    public ZNodeDump(
            @JsonProperty("request") ZNodeDumpRequest znodeDumpRequest,
            @JsonProperty("response") ZNode zNode) {
        this.znodeExportRequest = znodeDumpRequest;
        this.zNode = zNode;
    }

    @JsonProperty("request")
    public ZNodeDumpRequest getZnodeExportRequest() {
        return this.znodeExportRequest;
    }

    /**
     * Serialised under "response", not under the field name.
     */
    @JsonProperty("response")
    public ZNode getzNode() {
        return this.zNode;
    }

    /**
     * Metadata of one export: when it was taken and with which options.
     */
    public static class ZNodeDumpRequest {
        
        private final Date timestamp;
        private final Params params;

        @JsonCreator
        public ZNodeDumpRequest(
                @JsonProperty("timestamp") Date timestamp,
                @JsonProperty("params") Params params) {
            this.timestamp = timestamp;
            this.params = params;
        }

        @JsonProperty("timestamp")
        public Date getTimestamp() {
            return this.timestamp;
        }

        @JsonProperty("params")
        public Params getParams() {
            return this.params;
        }

        /**
         * Options as getNodeInfo resolved them: encodeValues defaults to base64, and recursive and
         * ephemeral default to false. The include/exclude lists are stored as given and may be
         * null.
         */
        public static class Params {
            /**
             * Taken from the Curator client's current connection string at export time.
             */
            private final String zkHost;
            private final String path;
            private final String encodeValues;
            private final Boolean recursive;
            private final List<String> includePaths;
            private final List<String> excludePaths;
            private final Boolean ephemeral;

            @JsonCreator
            public Params (
                    @JsonProperty("zkHost") String zkHost,
                    @JsonProperty("path") String path,
                    @JsonProperty("encodeValues") String encodeValues,
                    @JsonProperty("includePaths") List<String> includePaths,
                    @JsonProperty("excludePaths") List<String> excludePaths,
                    @JsonProperty("recursive") Boolean recursive,
                    @JsonProperty("ephemeral") Boolean ephemeral) {
                this.zkHost = zkHost;
                this.path = path;
                this.encodeValues = encodeValues;
                this.includePaths = includePaths;
                this.excludePaths = excludePaths;
                this.recursive = recursive;
                this.ephemeral = ephemeral;
            }

            @JsonProperty("zkHost")
            public String getZkHost() {
                return zkHost;
            }

            @JsonProperty("path")
            public String getPath() {
                return path;
            }

            @JsonProperty("encodeValues")
            public String getEncodeValues() {
                return encodeValues;
            }

            @JsonProperty("recursive")
            public Boolean getRecursive() {
                return recursive;
            }

            @JsonProperty("includePaths")
            public List<String> getIncludePaths() {
                return includePaths;
            }

            @JsonProperty("excludePaths")
            public List<String> getExcludePaths() {
                return excludePaths;
            }

            @JsonProperty("ephemeral")
            public Boolean isEphemeral() {
                return ephemeral;
            }
        }
    }
    
}
