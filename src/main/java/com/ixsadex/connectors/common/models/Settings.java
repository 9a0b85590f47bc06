/*
 * Typed view of the configuration bean named "settings", whose one default is blockUpdates set to
 * false in the control group. It can be built empty, copied from a loaded ConfigBean, or bound to
 * a ConfigStore by injection.
 */
package com.ixsadex.connectors.common.models;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.connectors.store.ConfigStore;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class Settings extends ConfigBean {
  private static final Logger LOG = LoggerFactory.getLogger(Settings.class);

  /**
   * Groups under which setting keys are filed; control holds blockUpdates.
   */
  public static enum Group implements ConfigBean.Group {
    control,
    ssl
  }

  public Settings() {
    super("settings");
  }

  public Settings(ConfigBean config) {
    this();
    // Values are copied only from a bean named "settings"; a null or differently named bean leaves
    // a fresh Settings without stored values, read-only flag or store.
    if (config != null && "settings".equals(config.getName())) {
      values.putAll(config.getValues());
      setReadOnly(config.isReadOnly());
      setStore(config.getStore());
    }
  }

  @Inject
  public Settings(ConfigStore store) {
    super(store);
    setName("settings");
  }

  @Override
  protected void initDefaultValues() {
    init(Group.control, "blockUpdates", false);
  }

}
