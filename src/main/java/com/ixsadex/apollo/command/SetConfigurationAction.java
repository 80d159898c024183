/*
 * Shell command "config set", which writes a key and value through the ZooKeeper configuration
 * component, reads the value back and reports it. It then checks where the aggregated
 * configuration defines the key. If that index is non-negative and below the ZooKeeper
 * configuration's index, it appends the locally held value and its source as an override notice.
 * The message goes to System.out rather than the session console.
 */
package com.ixsadex.apollo.command;

import com.google.common.collect.Iterators;
import com.google.inject.Inject;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.config.ConfigurationUtil;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;
import org.apache.felix.gogo.commands.CompleterValues;
import org.apache.karaf.shell.console.AbstractAction;

@Command(scope = "config", name = "set", description = "set a configuration property")
public class SetConfigurationAction extends AbstractAction {

  private final ZooKeeperConfigurationComponent zookeeperConfigurationComponent;
  private final ConfigurationComponent configurationComponent;

  @Inject
  public SetConfigurationAction(ConfigurationComponent configurationComponent, ZooKeeperConfigurationComponent zooKeeperConfigurationComponent) {
    this.configurationComponent = configurationComponent;
    this.zookeeperConfigurationComponent = zooKeeperConfigurationComponent;
  }

  @Argument(required = true, name = "key", description = "the key to set", index = 0)
  String propertyName;

  @Argument(required = true, name = "value", description = "the value to set it to", index = 1)
  String value;

  @Override
  protected Object doExecute() throws Exception {

    // The write comes before the read so that the message shows the value as read back from the
    // component, not merely the typed argument.
    zookeeperConfigurationComponent.setProperty(propertyName, value);

    StringBuilder sb = new StringBuilder();
    String returnedValue = zookeeperConfigurationComponent.getProperty(propertyName);
    sb.append("Set '").append(propertyName).append("' to '").append(returnedValue).append("'");

    int declaredIndex = ConfigurationUtil.getConfigIndexWherePropertyIsDefined(propertyName, configurationComponent.getConfiguration());
    // A result of -1 is skipped. Otherwise a lower index than the ZooKeeper one triggers the
    // notice: with the ZooKeeper index at 2, a declaration at 0 reports an override, while one at
    // 2 or higher does not.
    if (declaredIndex > -1 && declaredIndex < zookeeperConfigurationComponent.getZkConfigurationIndex()) {
      String localValue = configurationComponent.getConfiguration().getString(propertyName);
      sb.append(" but it is overridden locally as ").append(localValue).append(" (set in ").append(ConfigurationUtil.getSourceForProperty(propertyName, configurationComponent.getConfiguration())).append(")");
    }

    System.out.println(sb.toString());
    return null;
  }

  @CompleterValues
  public String[] getPropertyNames() {
    return Iterators.toArray(configurationComponent.getConfiguration().getKeys(), String.class);
  }
}
