/*
 * Wraps a LocalFSPlugin in a pf4j PluginWrapper and a ClientMessageHandler, sends it protobuf
 * ApiCall messages through handleServerCall, and collects the PluginCall replies in a list.
 * Helpers build a config from initialFilePaths, number each request, validate a config, start and
 * pre-fetch, and fetch one item. Tests cover validation, a folder crawl from seed to content,
 * depth measured from the right root when two root names share a prefix, and parsing inside the
 * plugin.
 */
package com.ixsadex.fusion.connector.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Guice;
import com.ixsadex.fusion.connector.plugin.ext.controller.FetchManagerRegistry;
import com.ixsadex.fusion.connector.plugin.ext.parsing.plugin.PluginParsingComponentProvider;
import com.ixsadex.fusion.connector.plugin.ext.parsing.plugin.PluginParsingModule;
import com.ixsadex.fusion.connector.plugins.localfs.LocalFSPlugin;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos;
import com.ixsadex.fusion.service.client.connectors.ObjectProtosConverter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pf4j.DefaultPluginDescriptor;
import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginWrapper;

/**
 * The file-system connector plugin, on the plugin SDK, driven through the plugin host's message handler, the
 * way connectors-rpc drives a plugin over its stream: config validation, then a crawl of a local
 * folder (start, pre-fetch, fetch of the seed, the folder and its file, post-fetch, stop), and a
 * crawl that parses the content inside the plugin.
 */
public class LocalFSPluginHostTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Rebuilt before each test. The last test replaces handler with one that has plugin parsing
   * enabled.
   */
  private LocalFSPlugin plugin;
  private ClientMessageHandler handler;
  /**
   * Receives the replies of one call; call clears it first.
   */
  private final List<PluginProtos.PluginCall> out = new ArrayList<>();
  /**
   * Counts requests, so each call gets its own id: r1, r2 and so on.
   */
  private int requests;

  @Before
  public void setUp() throws Exception {
    // The plugin manager is rooted in a temporary folder. The descriptor has id lucid.fs, the
    // plugin class and version 1.0.0. The test's class loader is used, so plugin classes come from
    // the test class path.
    PluginWrapper wrapper = new PluginWrapper(new DefaultPluginManager(tmp.newFolder("plugins").toPath()),
        new DefaultPluginDescriptor("lucid.fs", "", LocalFSPlugin.class.getName(), "1.0.0", "", "", ""),
        tmp.getRoot().toPath(), getClass().getClassLoader());
    plugin = new LocalFSPlugin(wrapper);
    // A null second argument leaves plugin parsing off.
    handler = new ClientMessageHandler("test", plugin, new FetchManagerRegistry(plugin, null));
  }

  /**
   * Type lucid.fs with every id set to "docs". The Java map of properties is converted to a
   * protobuf object through ObjectProtosConverter.
   */
  private CommonProtos.ConnectorConfig config(String... paths) {
    return CommonProtos.ConnectorConfig.newBuilder()
        .setType("lucid.fs").setId("docs").setPipelineId("docs").setCollectionId("docs").setParserId("docs")
        .setProperties(ObjectProtosConverter.toValue(ImmutableMap.of("initialFilePaths", Arrays.asList(paths))).getObject())
        .build();
  }

  /**
   * Sends one call with its reply sink set to out::add and returns a copy of the replies. The copy
   * is made right after handleServerCall returns, so the replies must be written before it
   * returns. Copying keeps the result intact when the next call clears out.
   */
  private List<PluginProtos.PluginCall> call(PluginProtos.ApiCall.Builder apiCall) throws Exception {
    out.clear();
    handler.handleServerCall(apiCall.setRequestId("r" + (++requests)).build(), out::add);
    return new ArrayList<>(out);
  }

  /**
   * Validates for the RUN operation and reads the first reply as the validation result.
   */
  private PluginProtos.ValidateConfigRes validate(CommonProtos.ConnectorConfig config) throws Exception {
    return call(PluginProtos.ApiCall.newBuilder().setValidateConfigReq(PluginProtos.ValidateConfigReq.newBuilder()
        .setConnectorConfig(config)
        .setValidationContext(PluginProtos.ValidateContext.newBuilder().setOperation(PluginProtos.ValidateContext.Operation.RUN))))
        .get(0).getValidateConfigRes();
  }

  @Test
  public void validatesAConfigAndRefusesOneWithAMissingPath() throws Exception {
    // An existing folder gives no errors; a path that does not exist gives exactly one error, on
    // initialFilePaths.
    assertEquals(0, validate(config(tmp.getRoot().getAbsolutePath())).getErrorsCount());

    PluginProtos.ValidateConfigRes invalid = validate(config(new File(tmp.getRoot(), "missing").getAbsolutePath()));
    assertEquals(1, invalid.getErrorsCount());
    assertEquals("initialFilePaths", invalid.getErrors(0).getField());
  }

  /**
   * Sends start with the optional parser config, then pre-fetch for phase "content". Each must
   * answer with its own response type.
   */
  private void start(CommonProtos.ConnectorConfig config, Map<String, Object> parserConfig) throws Exception {
    PluginProtos.FetcherStartReq.Builder start = PluginProtos.FetcherStartReq.newBuilder().setConfig(config);
    if (parserConfig != null) {
      start.setParserConfig(ObjectProtosConverter.toValue(parserConfig).getObject());
    }
    // The config id "docs" in later requests refers to the config started here.
    assertTrue(call(PluginProtos.ApiCall.newBuilder().setFetcherStartReq(start)).get(0).hasFetcherStartRes());
    assertTrue(call(PluginProtos.ApiCall.newBuilder().setFetcherPreFetchReq(PluginProtos.FetcherPreFetchReq.newBuilder()
        .setConfigId("docs").setPhase(CommonProtos.Phase.newBuilder().setName("content")))).get(0).hasPreFetchRes());
  }

  /**
   * With a null id, fetch asks for the seeds; with an id, it fetches that item. The last reply
   * must be FetchRes, and only the FetchItemRes items are returned, in the order they arrived.
   */
  private List<CommonProtos.FetchItem> fetch(String id) throws Exception {
    PluginProtos.FetcherFetchReq.Builder req = PluginProtos.FetcherFetchReq.newBuilder().setConfigId("docs")
        .setPhase(CommonProtos.Phase.newBuilder().setName("content"));
    if (id != null) {
      req.setInput(CommonProtos.PluginFetch.Input.newBuilder().setItem(CommonProtos.PluginFetch.Item.newBuilder().setId(id)));
    }
    List<PluginProtos.PluginCall> calls = call(PluginProtos.ApiCall.newBuilder().setFetcherFetchReq(req));
    assertTrue(calls.get(calls.size() - 1).hasFetchRes());
    return calls.stream().filter(PluginProtos.PluginCall::hasFetchItemRes)
        .map(c -> c.getFetchItemRes().getItem()).collect(Collectors.toList());
  }

  @Test
  public void crawlsALocalFolder() throws Exception {
    File folder = tmp.newFolder("docs");
    File file = new File(folder, "a.txt");
    Files.write(file.toPath(), "hello crawl".getBytes(StandardCharsets.UTF_8));

    start(config(folder.getAbsolutePath()), null);

    // The first seed is the configured folder itself, offered as a candidate.
    List<CommonProtos.FetchItem> seeds = fetch(null);
    assertEquals(folder.getAbsolutePath(), seeds.get(0).getCandidate().getItem().getId());

    // Fetching the folder offers its file as a candidate.
    List<CommonProtos.FetchItem> children = fetch(folder.getAbsolutePath());
    assertTrue(children.stream().anyMatch(i -> i.hasCandidate() && i.getCandidate().getItem().getId().equals(file.getAbsolutePath())));

    // The 11-byte file comes back as chunk start, one chunk holding all its text, then chunk stop.
    List<CommonProtos.FetchItem> content = fetch(file.getAbsolutePath());
    assertTrue(content.get(0).hasContentChunkStart());
    assertEquals("hello crawl", content.get(1).getContentChunk().getBytes().toStringUtf8());
    assertTrue(content.get(2).hasContentChunkStop());

    // Post-fetch, then stop, which must answer with FetcherStopRes.
    call(PluginProtos.ApiCall.newBuilder().setFetcherPostFetchReq(PluginProtos.FetcherPostFetchReq.newBuilder()
        .setConfigId("docs").setPhase(CommonProtos.Phase.newBuilder().setName("content"))));
    assertTrue(call(PluginProtos.ApiCall.newBuilder().setFetcherStopReq(PluginProtos.FetcherStopReq.newBuilder()
        .setConfigId("docs"))).get(0).hasFetcherStopRes());
  }

  @Test
  public void measuresTheDepthOfAFileFromItsOwnFolderNotFromOneWithAPrefixOfItsName() throws Exception {
    // The roots are …/a and …/ab/c. The file path …/ab/c/f.txt begins with the text of …/a, but
    // its own root is …/ab/c, one level above it. With maxDepth 1, its content is still expected.
    File a = tmp.newFolder("a");
    File c = tmp.newFolder("ab", "c");
    File file = new File(c, "f.txt");
    Files.write(file.toPath(), "one level down".getBytes(StandardCharsets.UTF_8));
    CommonProtos.ConnectorConfig config = CommonProtos.ConnectorConfig.newBuilder()
        .setType("lucid.fs").setId("docs").setPipelineId("docs").setCollectionId("docs").setParserId("docs")
        .setProperties(ObjectProtosConverter.toValue(ImmutableMap.of(
            "initialFilePaths", Arrays.asList(a.getAbsolutePath(), c.getAbsolutePath()),
            "depthLimitConfig", ImmutableMap.of("maxDepth", 1))).getObject())
        .build();

    start(config, null);

    List<CommonProtos.FetchItem> content = fetch(file.getAbsolutePath());
    assertTrue(content.get(0).hasContentChunkStart());
    assertEquals("one level down", content.get(1).getContentChunk().getBytes().toStringUtf8());
  }

  @Test
  public void parsesContentInsideThePluginWhenPluginParsingIsOn() throws Exception {
    // The registry gets a PluginParsingComponentProvider built by Guice, so the plugin can parse
    // content itself.
    handler = new ClientMessageHandler("test", plugin, new FetchManagerRegistry(plugin,
        Guice.createInjector(new PluginParsingModule()).getInstance(PluginParsingComponentProvider.class)));
    File file = tmp.newFile("notes.txt");
    Files.write(file.toPath(), "parsed in the plugin".getBytes(StandardCharsets.UTF_8));
    // fetchSettings.pluginParsing in the core properties turns plugin parsing on for this config.
    CommonProtos.ConnectorConfig config = config(file.getAbsolutePath()).toBuilder()
        .setCoreProperties(ObjectProtosConverter.toValue(ImmutableMap.of("fetchSettings", ImmutableMap.of("pluginParsing", true))).getObject())
        .build();
    // The parser config has id docs, maxParserDepth 16, media type detection on, and a single text
    // stage.
    start(config, ImmutableMap.of("id", "docs", "maxParserDepth", 16, "enableMediaTypeDetection", true,
        "parserStages", Arrays.asList(ImmutableMap.of("type", "text"))));

    List<CommonProtos.FetchItem> items = fetch(file.getAbsolutePath());
    // No raw content chunks are returned; a parsed document whose fields hold the file's text
    // comes back instead.
    assertTrue(items.stream().noneMatch(CommonProtos.FetchItem::hasContentChunkStart));
    assertTrue(items.stream().anyMatch(i -> i.hasDocument()
        && ObjectProtosConverter.convert(i.getDocument().getFields()).toString().contains("parsed in the plugin")));
  }
}
