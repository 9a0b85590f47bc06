/*
 * Prepares and starts the log-shipper as a shell-launched service. Before the command is built or
 * the process starts, prelaunch does three things: it unpacks the single zip in the distribution
 * directory into the work directory (only once), rewrites the heap and temp-dir lines in
 * config/jvm.options, and renders each Mustache template from the templates directory into config/
 * using log types, custom fields and flags from the launch config. On Windows only, after launch
 * or adoption, it reads the JVM pid from the service's HTTP status endpoint and hands it to the
 * process for JMX monitoring. If that read fails, monitoring is switched off.
 */
package com.ixsadex.apollo.launcher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheFactory;
import com.ixsadex.apollo.launcher.model.LogstashLaunchConfig;
import com.ixsadex.apollo.supervisor.FusionProcess;
import com.ixsadex.apollo.supervisor.LocalFusionProcess;
import com.ixsadex.apollo.utils.HttpClientFactory;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.rauschig.jarchivelib.ArchiveFormat;
import org.rauschig.jarchivelib.Archiver;
import org.rauschig.jarchivelib.ArchiverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Launcher for logshipper (logstash) service
 */
@LauncherType("logstash")
public class LogstashLauncher extends AbstractShellLauncher<LogstashLaunchConfig> {

  private static final Logger log = LoggerFactory.getLogger(LogstashLauncher.class);

  /**
   * One shared factory compiles every template; each template is compiled from an in-memory reader
   * and named by its file path.
   */
  private static final MustacheFactory MUSTACHE_FACTORY = new DefaultMustacheFactory();

  /**
   * Shared ZIP archiver, used only when the work directory has to be created by unpacking.
   */
  private static final Archiver ARCHIVER = ArchiverFactory.createArchiver(ArchiveFormat.ZIP);

  /**
   * These prefixes are matched with startsWith against both the configured JVM option tokens and
   * the jvm.options lines, so "-Xmx" matches both "-Xmx1g" and "-Xmx2g".
   */
  private static final String XMX_OPTION = "-Xmx";
  private static final String XMS_OPTION = "-Xms";
  private static final String TMP_DIR_OPTION = "-Djava.io.tmpdir";

  @Override
  public Class<LogstashLaunchConfig> getConfigType() {
    return LogstashLaunchConfig.class;
  }

  @Override
  public LocalFusionProcess onLaunch(String serviceName, LogstashLaunchConfig config, File configFileLocation) {
    // Preparation must finish before the superclass starts the shell command, so the unpacked
    // tree, jvm.options and rendered configs already exist when the process reads them.
    prelaunch(config);
    LocalFusionProcess process = super.onLaunch(serviceName, config, configFileLocation);
    // Only on Windows is the pid looked up over HTTP; on other systems the process is returned
    // exactly as the superclass built it.
    if (SystemUtils.IS_OS_WINDOWS) {
      process.addListener(new FusionProcess.Listener() {
        @Override
        public void running(FusionProcess.State from) {
          // The status endpoint may not answer the moment the process reports running, so one
          // failed attempt schedules a single retry ten seconds later instead of giving up at
          // once.
          if (!retrieveAndSetServicePid(config, process)) {
            process.scheduleOneTimeTask(() -> {
              if (!retrieveAndSetServicePid(config, process)) {
                log.error("Log-shipper might not have started correctly. It's monitoring will be disabled.");
                // An empty pid turns JMX monitoring off for this process.
                process.setPidForJMX(Optional.empty());
              }
            }, 10, TimeUnit.SECONDS);
          }
        }

        @Override
        public void adopted() {
          // Adoption reuses the running path, including the delayed retry; null is passed because
          // there is no previous state to report.
          running(null);
        }
      });
    }
    return process;
  }

  @Override
  protected LocalFusionProcess onAdopt(String serviceName, LogstashLaunchConfig config) {
    LocalFusionProcess process = super.onAdopt(serviceName, config);
    if (SystemUtils.IS_OS_WINDOWS) {
      // Adopting makes one attempt with no delayed retry, and a failure disables monitoring at
      // once.
      if (!retrieveAndSetServicePid(config, process)) {
        log.error("Log-shipper might not have started correctly. Its monitoring will be disabled.");
        process.setPidForJMX(Optional.empty());
      }
    }
    return process;
  }

  /**
   * method is used for Windows only to retrieve the PID from the log-shipper
   * after the Windows service is started
   */
  private boolean retrieveAndSetServicePid(LogstashLaunchConfig config, LocalFusionProcess process) {
    // The host part of the status URL comes from the inherited address lookup for this config.
    String address = getAddress(config);

    String statusURL = config.getStatusUrl();
    if (statusURL != null) {
      // Makes the path absolute for the URI constructor; for example "status" becomes "/status".
      if (!statusURL.startsWith("/")) statusURL = "/" + statusURL;
      try {
        // The URL is built from the http scheme, the address, the config port and the path, with
        // no query or fragment; a bad combination throws and becomes the IllegalArgumentException
        // below.
        String url = new URI("http", null, address, config.getPort(), statusURL, null, null).toURL().toString();
        try (CloseableHttpResponse resp = HttpClientFactory.createMinimal().execute(new HttpGet(url))) {
          // Only a 200 response is parsed. Any other status falls through to return false. A body
          // without jvm.pid still returns true, but it sets an empty pid.
          if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            ObjectMapper mapper = new ObjectMapper();
            JVMInfo jvmInfo = mapper.readValue(resp.getEntity().getContent(), JVMInfo.class);
            log.info("Log-shipper's JVM pid is {}", jvmInfo.getPid());
            process.setPidForJMX(Optional.ofNullable(jvmInfo.getPid()));
            return true;
          }
        } catch (Exception ex) {
          // Connection, HTTP and JSON failures are only logged and give false, which lets the
          // caller retry or disable monitoring.
          log.warn("Couldn't connect to log-shipper service on {}", url, ex);
        }
      } catch (MalformedURLException | URISyntaxException e) {
        // URL-building errors are configuration errors, so they are thrown instead of being
        // retried.
        throw new IllegalArgumentException("Invalid host, port or status URL for config '" + config.getName() + "'" +
                ", message: " + e.getMessage());
      }
    } else {
      // A missing status URL is a configuration error and is thrown to the caller instead of
      // returning false.
      throw new IllegalArgumentException("log-shipper.statusUrl is not set in fusion.properties");
    }
    return false;
  }

  @Override
  public List<String> generateLaunchCommand(String serviceName, LogstashLaunchConfig config) {
    // Building the command also prepares the files, so the command returned here can be run
    // directly.
    prelaunch(config);
    return super.generateLaunchCommand(serviceName, config);
  }

  /**
   * Order matters: jvm.options and the config directory are inside the unpacked work directory, so
   * unpacking has to come first.
   */
  protected void prelaunch(LogstashLaunchConfig config) {
    unpackZipIfNeeded(config.getDistDir(), config.getWorkDir());
    updateJvmOptions(config.getWorkDir(), config);
    parseAndCopyConfigs(config.getWorkDir(), config);
  }

  private static void unpackZipIfNeeded(String srcD, String trgD) {
    Path srcDir = Paths.get(srcD);
    if (!srcDir.toFile().exists() || !srcDir.toFile().isDirectory()) {
      throw new IllegalStateException("Directory with logstash zip file " + srcDir + " does not exist");
    }

    // Any entry whose name ends in "zip" counts, and exactly one match is required; none or
    // several both throw.
    List<String> zipFiles = Arrays.stream(srcDir.toFile().list())
            .filter(file -> file.endsWith("zip"))
            .collect(Collectors.toList());

    if (zipFiles.isEmpty()) {
      throw new IllegalStateException("Could not find logstash zip file in " + srcDir);
    }
    if (zipFiles.size() > 1) {
      throw new IllegalStateException("Found multiple logstash zip files in " + srcDir);
    }
    Path zipFile = srcDir.resolve(zipFiles.get(0));

    Path trgDir = Paths.get(trgD);
    // If the work directory already exists, nothing is extracted even when the zip has changed;
    // deleting the work directory forces a fresh unpack.
    if (trgDir.toFile().exists()) {
      log.debug("Logstash expanded dir {} exists already, skip unzipping", trgD);
      return;
    }
    // The archive is extracted into the work directory's parent, because it is expected to hold a
    // top-level folder named after the zip.
    Path varDir = trgDir.getParent();

    try {
      log.info("Unzipping {} into {}", zipFile, varDir);
      ARCHIVER.extract(zipFile.toFile(), varDir.toFile());
    } catch (IOException e) {
      throw new IllegalStateException("Could not unzip logstash zip " + zipFile + " into " + trgDir, e);
    }

    // For example, "logstash-x.zip" extracted into the parent gives a folder "logstash-x", which
    // is then moved to the work directory path; replace removes every ".zip" in the name.
    Path tmp = varDir.resolve(zipFile.getFileName().toString().replace(".zip", ""));
    try {
      log.info("Renaming {} into {}", tmp, trgDir);
      Files.move(tmp, trgDir);
    } catch (IOException e) {
      throw new IllegalStateException("Could not rename " + tmp + " into " + trgDir, e);
    }
  }

  private static void updateJvmOptions(String workingDir, LogstashLaunchConfig config) {
    File jvmOptionsFile = Paths.get(workingDir, "config", "jvm.options").toFile();
    if (!jvmOptionsFile.exists()) {
      throw new IllegalStateException("Could not find file " + jvmOptionsFile.getAbsolutePath());
    }

    // The configured options are split on whitespace, and only the first -Xmx token and the first
    // -Xms token are used; a missing token leaves that jvm.options line as it is.
    String jvmOptions = config.getJvmOptions();
    String[] options = jvmOptions.split("\\s+");
    Optional<String> xmxValue = Arrays.stream(options).filter(s -> s.startsWith(XMX_OPTION)).findFirst();
    Optional<String> xmsValue = Arrays.stream(options).filter(s -> s.startsWith(XMS_OPTION)).findFirst();
    String tmpDir = config.getFusionDirectories().getTmpDir();
    try {
      // The temp directory is created before jvm.options points the JVM at it; existing
      // directories are accepted.
      Files.createDirectories(Paths.get(tmpDir));
    } catch (IOException e) {
      throw new IllegalStateException("Could not create temporary directory " + tmpDir);
    }

    // Each pair holds a line prefix and the full replacement line. The tmpdir entry is always
    // present, so that line is always kept in sync.
    @SuppressWarnings("unchecked") Pair<String, Optional<String>>[] optionsToUpdate = new Pair[] {
            new ImmutablePair<>(XMX_OPTION, xmxValue),
            new ImmutablePair<>(XMS_OPTION, xmsValue),
            new ImmutablePair<>(TMP_DIR_OPTION, Optional.of(TMP_DIR_OPTION + "=" + tmpDir))
    };

    try {
      List<String> oldLines = FileUtils.readLines(jvmOptionsFile, StandardCharsets.UTF_8);
      List<String> newLines = new ArrayList<>(oldLines);
      for (Pair<String, Optional<String>> optionAndValue : optionsToUpdate) {
        String option = optionAndValue.getLeft();
        Optional<String> value = optionAndValue.getRight();
        if (value.isPresent()) {
          boolean found = false;
          // Only the first line that starts with the prefix is replaced, otherwise the value is
          // appended. Example: options "-Xmx2g -Xss1m" with file lines "-Xmx1g" and "-Xms1g" give
          // "-Xmx2g" in place of the first line, leave "-Xms1g" as it is, and replace or append
          // the tmpdir line.
          for (int i = 0; i < newLines.size(); ++i) {
            String line = newLines.get(i);
            if (line.startsWith(option)) {
              newLines.set(i, value.get());
              found = true;
              break;
            }
          }
          if (!found) {
            newLines.add(value.get());
          }
        }
      }
      // The file is written only when a line actually changed, so a file already in sync is left
      // untouched.
      if (!oldLines.equals(newLines)) {
        log.info("Updating logstash jvm.options file with settings from fusion.properties");
        FileUtils.writeLines(jvmOptionsFile, newLines);
      } else {
        log.debug("Logstash jvm.options are same as settings in fusion.properties");
      }
    } catch (IOException e) {
      // Read or write failures only log a warning; the launch continues with the existing
      // jvm.options.
      log.warn("Could not update logstash jvm.options file " + jvmOptionsFile.getAbsolutePath(), e);
    }
  }

  private void parseAndCopyConfigs(String workingDir, LogstashLaunchConfig config) {
    try {
      Map<String, List<String>> logTypesPerServiceMap = getLogTypesPerService(config);

      // templates parameters - template config files are written using mustache
      Map<String, Object> templateParams = new HashMap<>();
      // Each log type of each service sets two flags: "type_service" and a plain "type" shared by
      // all services. For example, logs {solr: "gc, requests"} give gc_solr, requests_solr, gc and
      // requests, all true.
      for (String key : logTypesPerServiceMap.keySet()) {
        for (String value : logTypesPerServiceMap.get(key)) {
          templateParams.put(value + "_" + key, Boolean.TRUE);
          templateParams.putIfAbsent(value, Boolean.TRUE);
        }
      }
      if (config.getCustom() != null) {
        //auto-adding '_s' at the end of custom field keys
        List<Map<String, String>> customList = new ArrayList<>(config.getCustom().size());
        for (Map.Entry<String,String> customEntry : config.getCustom().entrySet()) {
          // Entries with a null key or value are skipped; for example {env: prod} becomes {key:
          // env_s, value: prod}.
          if (customEntry.getKey() != null && customEntry.getValue() != null) {
            Map<String, String> simpleMap = new HashMap<>();
            simpleMap.put("key", customEntry.getKey() + "_s");
            simpleMap.put("value", customEntry.getValue());
            customList.add(simpleMap);
          }
        }
        templateParams.put("customList", customList);
      }
      templateParams.put("noPings", config.noPings());
      // Tells the templates whether a standalone Solr HTTP address is configured.
      if (StringUtils.isNotBlank(config.getSolrHttp()) && config.getSolrHttp().startsWith("http")) {
        // The key is set only when true; Mustache treats a missing key as false.
        templateParams.put("solr-standalone", Boolean.TRUE);
      }
      log.info("Logstash configs template parameters: {}", templateParams);

      // The walk goes into subdirectories, but output files use only the file name, so every
      // rendered file lands flat in config/ and a later file with the same name replaces an
      // earlier one.
      List<Path> toCopy = Files.walk(Paths.get(config.getTemplatesDir()))
          .filter(path -> Files.isRegularFile(path))
          .collect(Collectors.toList());

      for (Path path : toCopy) {
        log.debug("Reading {}", path.toFile().toString());
        String template = FileUtils.readFileToString(path.toFile(), StandardCharsets.UTF_8);
        Mustache mustache = MUSTACHE_FACTORY.compile(new StringReader(template),
                path.toFile().toString());
        StringWriter writer = new StringWriter();
        mustache.execute(writer, templateParams);
        // Rendered output overwrites the same-named file in the work directory's config/ on every
        // prelaunch.
        File configFile = Paths.get(workingDir, "config", path.getFileName().toString()).toFile();
        FileUtils.write(configFile, writer.toString(), StandardCharsets.UTF_8);
        log.debug("Writing to {}", configFile.toString());
      }
    } catch (IOException e) {
      // Any I/O failure here stops the launch.
      throw new IllegalStateException("Could not parameterize and copy logstash config files", e);
    }
  }

  /**
   * Returns only log types set via config.logs() excluding the type that are set as blank.
   */
  private Map<String, List<String>> getLogTypesPerService(LogstashLaunchConfig config) {
    Map<String, String> logTypesPerService = config.getLogs();
    Map<String, List<String>> res = new HashMap<>();
    for (String service : logTypesPerService.keySet()) {
      String typesStr = logTypesPerService.get(service);
      // Null or blank entries are skipped entirely, so such a service gets no key in the result.
      if (!StringUtils.isNotBlank(typesStr)) {
        continue;
      }
      // StringUtils.split drops empty tokens, blanks are then filtered out and the rest trimmed;
      // for example " a, ,b " gives [a, b].
      res.put(service, Arrays.asList(StringUtils.split(typesStr, ","))
              .stream()
              .filter(s -> StringUtils.isNotBlank(s))
              .map(s -> StringUtils.trim(s))
              .collect(Collectors.toList()));
    }

    log.info("Log types per service are {}", logTypesPerService.toString());
    return res;
  }

  /**
   * Jackson target for the status response; only jvm.pid is read and every other property is
   * ignored.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  static class JVMInfo {
    public JVM jvm;

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class JVM {
      public Integer pid;
    }

    Integer getPid() {
      // Null when the response has no jvm object or no pid.
      return jvm != null ? jvm.pid : null;
    }
  }
}
