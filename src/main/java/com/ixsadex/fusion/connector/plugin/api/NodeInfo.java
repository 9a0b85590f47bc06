package com.ixsadex.fusion.connector.plugin.api;

/**
 * Where a fetcher call runs: the plugin node (of how many) and the stream on it (of how many).
 */
public class NodeInfo {

  private final String nodeId;
  private final int nodeCount;
  private final String streamId;
  private final int streamCount;

  public NodeInfo(String nodeId, int nodeCount, String streamId, int streamCount) {
    this.nodeId = nodeId;
    this.nodeCount = nodeCount;
    this.streamId = streamId;
    this.streamCount = streamCount;
  }

  public String getNodeId() {
    return nodeId;
  }

  public int getNodeCount() {
    return nodeCount;
  }

  public String getStreamId() {
    return streamId;
  }

  public int getStreamCount() {
    return streamCount;
  }

  @Override
  public String toString() {
    return "NodeInfo{nodeId='" + nodeId + "', nodeCount=" + nodeCount + ", streamId='" + streamId
        + "', streamCount=" + streamCount + "}";
  }
}
