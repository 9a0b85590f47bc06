package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A dump of a ZooKeeper subtree as returned by the ZK import/export API: "request" holds the
 * parameters of the export, "response" the tree of nodes with their (encoded) data. It has the
 * same JSON form as the files the shell's zk export and import commands use.
 */
public class ZNodeDump {
  private final Request request;
  private final Node response;

  @JsonCreator
  public ZNodeDump(@JsonProperty("request") Request request, @JsonProperty("response") Node response) {
    this.request = request;
    this.response = response;
  }

  @JsonProperty("request")
  public Request getRequest() {
    return request;
  }

  @JsonProperty("response")
  public Node getResponse() {
    return response;
  }

  /** When the export ran and with which parameters. */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class Request {
    @JsonProperty("timestamp")
    public final Date timestamp;
    @JsonProperty("params")
    public final Params params;

    @JsonCreator
    public Request(@JsonProperty("timestamp") Date timestamp, @JsonProperty("params") Params params) {
      this.timestamp = timestamp;
      this.params = params;
    }
  }

  /** Export parameters; encodeValues tells how node data is encoded (e.g. "base64", "utf-8"). */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class Params {
    @JsonProperty("zkHost")
    public final String zkHost;
    @JsonProperty("path")
    public final String path;
    @JsonProperty("encodeValues")
    public final String encodeValues;
    @JsonProperty("includePaths")
    public final List<String> includePaths;
    @JsonProperty("excludePaths")
    public final List<String> excludePaths;
    @JsonProperty("recursive")
    public final Boolean recursive;
    @JsonProperty("ephemeral")
    public final Boolean ephemeral;

    @JsonCreator
    public Params(@JsonProperty("zkHost") String zkHost,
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
  }

  /** A znode: its absolute path, encoded data (null when empty) and children. */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class Node {
    @JsonProperty("path")
    public final String path;
    @JsonProperty("data")
    public final String data;
    @JsonProperty("children")
    public List<Node> children;

    @JsonCreator
    public Node(@JsonProperty("path") String path,
                @JsonProperty("children") List<Node> children,
                @JsonProperty("data") String data) {
      this.path = path;
      this.children = children;
      this.data = data;
    }

    public Node addChild(Node child) {
      if (children == null) {
        children = new ArrayList<>();
      }
      children.add(child);
      return this;
    }
  }
}
