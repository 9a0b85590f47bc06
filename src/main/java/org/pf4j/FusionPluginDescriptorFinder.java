package org.pf4j;

import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FusionPluginDescriptorFinder extends ManifestPluginDescriptorFinder {

  private static final Logger logger = LoggerFactory.getLogger(FusionPluginDescriptorFinder.class);

  private static String PLUGIN_TYPE_SUFFIX_KEY = "plugin.type.suffix";
  /**
   * Read once at class initialisation. Changing the property later has no effect.
   */
  private static String PLUGIN_TYPE_SUFFIX = System.getProperty(PLUGIN_TYPE_SUFFIX_KEY);

  private static String DEFAULT_SDK_VERSION = "1.0.0";

  /**
   * Appended to the plugin directory, so "/plugins/foo" gives "/plugins/foo/META-INF/MANIFEST.MF".
   */
  private static String MANIFEST_FILE_LOCATION = File.separator + "META-INF" + File.separator + "MANIFEST.MF";
  private static String PLUGIN_ID = "Plugin-Id";
  private static String PLUGIN_TYPE = "Plugin-Type";
  private static String PLUGIN_SDK_VERSION = "Plugin-Connectors-SDK-Version";

  /**
   * Maps Plugin-Type to a start priority: "grpc-service" gives 1 and "connector" gives 2.
   */
  private enum StartPriority {
    CONTROLLER (1, "grpc-service"),
    CONNECTOR (2, "connector"),
    UNKNOWN (99, "..unknown..");

    private int priority;
    private String type;

    StartPriority(int priority, String type) {
      this.priority = priority;
      this.type = type;
    }

    public String getType() {
      return type;
    }

    public int getPriority() {
      return priority;
    }

    /**
     * Matching ignores case. Any other type, including a missing one, gives UNKNOWN with priority
     * 99.
     */
    public static StartPriority getStartPriority(String type) {

      for (StartPriority value : StartPriority.values()) {
        if (value.getType().equalsIgnoreCase(type)) {
          return value;
        }
      }
      return UNKNOWN;

    }
  }

  @Inject
  public FusionPluginDescriptorFinder() {}

  @Override
  protected Manifest readManifest(Path pluginPath) throws PluginRuntimeException {

    // Only plugin directories are read here; any other path yields null.
    if (Files.isDirectory(pluginPath)) {
      // check for MANIFEST file
      Path manifestPath = Paths.get(pluginPath + MANIFEST_FILE_LOCATION);

      logger.debug("Lookup plugin descriptor in '{}'", manifestPath);

      if (Files.notExists(manifestPath)) {
        throw new PluginRuntimeException("Cannot find '{}' path", manifestPath);
      }

      try (InputStream input = Files.newInputStream(manifestPath)) {
        return new Manifest(input);
      } catch (IOException e) {
        throw new PluginRuntimeException(e);
      }


    }
    return null;
  }

  @Override
  public PluginDescriptor createPluginDescriptor(Manifest manifest) {
    // The cast relies on createPluginDescriptorInstance below returning a FusionPluginDescriptor.
    FusionPluginDescriptor descriptor = (FusionPluginDescriptor) super.createPluginDescriptor(manifest);

    Attributes attributes = manifest.getMainAttributes();
    // Replaces the id set by super. With suffix "dev", "my-plugin" becomes "my-plugin.dev".
    String pluginId = addPluginTypeSuffix(attributes.getValue(PLUGIN_ID));
    descriptor.setPluginId(pluginId);

    String type = attributes.getValue(PLUGIN_TYPE);
    descriptor.setPluginType(type);

    // A missing SDK attribute falls back to "1.0.0".
    descriptor.setSDKVersion(attributes.getValue(PLUGIN_SDK_VERSION));

    StartPriority startPriority = StartPriority.getStartPriority(type);
    descriptor.setStartPriority(startPriority.getPriority());

    logger.debug("loading Plugin with plugin-type {} with start priority of {}", type, startPriority.getPriority());

    return descriptor;
  }

  @Override
  protected DefaultPluginDescriptor createPluginDescriptorInstance() {

    return new FusionPluginDescriptor();
  }

  private static String addPluginTypeSuffix(String pluginId) {

    if (!Strings.isNullOrEmpty(PLUGIN_TYPE_SUFFIX)) {
      return String.format("%s.%s", pluginId, PLUGIN_TYPE_SUFFIX);
    }
    return pluginId;
  }

  public static class FusionPluginDescriptor extends DefaultPluginDescriptor {
    private String pluginType;
    private String sdkVersion;
    private int startPriority;

    /**
     * Private, so instances come only from the enclosing finder.
     */
    private FusionPluginDescriptor() {}

    public String getPluginType() {
      return pluginType;
    }

    void setSDKVersion(String sdkVersion) {
      // Null leaves the default in place, so getSDKVersion never returns null once this has been
      // called.
      this.sdkVersion = DEFAULT_SDK_VERSION;
      if (sdkVersion != null) {
        this.sdkVersion = sdkVersion;
      }
    }

    public String getSDKVersion() {
      return sdkVersion;
    }

    void setPluginType(String pluginType) {
      this.pluginType = pluginType;
    }

    public int getStartPriority() {
      return startPriority;
    }

    public void setStartPriority(int startPriority) {
      this.startPriority = startPriority;
    }

    @Override
    public String toString() {
      return "FusionPluginDescriptor [pluginType=" + pluginType + ", " + super.toString() + "]";
    }
  }
}
