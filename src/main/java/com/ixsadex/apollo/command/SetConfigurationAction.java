/*
 * Implements the shell command "config set": the value is written through the ZooKeeper
 * configuration component and read back for the report. It then asks PropertyFinder where the key
 * is defined in the aggregated configuration. If that position comes before the ZooKeeper source,
 * it adds a note with the local value and its source, because the write will not change the value
 * seen through the configuration.
 */
package com.ixsadex.apollo.command;

import com.google.common.collect.Iterators;
import com.google.inject.Inject;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.config.PropertyFinder;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;
import org.apache.felix.gogo.commands.CompleterValues;
import org.apache.karaf.shell.console.AbstractAction;

@Command(scope = "config",
         name = "set",
         description = "set a configuration property")
public class SetConfigurationAction extends AbstractAction {
  private final ZooKeeperConfigurationComponent zookeeperConfigurationComponent;
  private final ConfigurationComponent configurationComponent;

  @SuppressWarnings("unused")
  @Argument(required = true, name = "key", description = "the key to set", index = 0)
  String propertyName;

  @SuppressWarnings("unused")
  @Argument(required = true, name = "value", description = "the value to set it to", index = 1)
  String value;

  @Inject
  public SetConfigurationAction(ConfigurationComponent configurationComponent, ZooKeeperConfigurationComponent zooKeeperConfigurationComponent) {
    this.configurationComponent = configurationComponent;
    this.zookeeperConfigurationComponent = zooKeeperConfigurationComponent;
  }

  @Override
  protected Object doExecute() throws Exception {
    zookeeperConfigurationComponent.setProperty(propertyName, value);
    StringBuilder sb = new StringBuilder();
    // Reports the value read back from the component rather than the argument, so the message
    // shows what was actually stored.
    String returnedValue = zookeeperConfigurationComponent.getProperty(propertyName);
    sb.append("Set '").append(propertyName).append("' to '").append(returnedValue).append("'");

    int declaredIndex = PropertyFinder.getConfigIndexWherePropertyIsDefined(propertyName, configurationComponent.getConfiguration());

    // A result of -1 means the key is defined nowhere; e.g. defined at index 0 with ZooKeeper at
    // index 2, the code treats the earlier source as winning and prints the override note.
    if (declaredIndex > -1 && declaredIndex < zookeeperConfigurationComponent.getZkConfigurationIndex()) {
      String localValue = configurationComponent.getConfiguration().getString(propertyName);
      sb.append(" but it is overridden locally as ").append(localValue).append(" (set in ")
              .append(PropertyFinder.getSourceForProperty(propertyName, configurationComponent.getConfiguration()))
              .append(")");
    }

    // Output goes to standard output, not the session console used by config get.
    System.out.println(sb.toString());

    return null;
  }

  @CompleterValues
  public String[] getPropertyNames() {
    return Iterators.toArray(configurationComponent.getConfiguration().getKeys(), String.class);
  }
}
