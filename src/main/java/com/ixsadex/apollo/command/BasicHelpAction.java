/*
 * Provides the shell "help" command for every scope. It installs a help system whose providers are
 * fixed to a command-list provider, a single-command provider and a simple provider, in that
 * order. The command-list provider rewrites the special path "%root%" to the empty path before
 * delegating to Karaf's standard behaviour.
 */
package com.ixsadex.apollo.command;

import java.util.Arrays;
import java.util.List;

import org.apache.felix.gogo.commands.Command;
import org.apache.felix.service.command.CommandSession;
import org.apache.karaf.shell.console.HelpProvider;
import org.apache.karaf.shell.console.help.CommandListHelpProvider;
import org.apache.karaf.shell.console.help.HelpAction;
import org.apache.karaf.shell.console.help.HelpSystem;
import org.apache.karaf.shell.console.help.SimpleHelpProvider;
import org.apache.karaf.shell.console.help.SingleCommandHelpProvider;

@Command(scope = "*", name = "help", description = "Displays this help or help about a command")
public class BasicHelpAction extends HelpAction {
    /**
     * Each action instance gets its own BasicHelpSystem, so lookups go through the fixed provider
     * list below.
     */
    public BasicHelpAction() {
        setProvider(new BasicHelpSystem());
    }

    public static class BasicHelpSystem extends HelpSystem {
        @Override
        public synchronized List<HelpProvider> getProviders() {
            // Builds new provider instances on every call; Arrays.asList yields a fixed-size list,
            // so callers cannot add or remove providers from it.
            return Arrays.<HelpProvider> asList(new BasicCommandListHelpProvider(), new SingleCommandHelpProvider(), new SimpleHelpProvider());
        }
    }

    public static class BasicCommandListHelpProvider extends CommandListHelpProvider {
        @Override
        public String getHelp(CommandSession session, String path) {
            // the "%root%" path is treated as the empty path
            if (path != null && path.equals("%root%")) {
                return super.getHelp(session, "");
            }
            // Any other path, including null, passes through unchanged.
            return super.getHelp(session, path);
        }
    }
}
