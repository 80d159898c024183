/*
 * Shell command "exit", available in every scope, which ends the shell by throwing
 * CloseShellException instead of returning a value.
 */
package com.ixsadex.apollo.command;

import org.apache.felix.gogo.commands.Command;
import org.apache.karaf.shell.console.AbstractAction;
import org.apache.karaf.shell.console.CloseShellException;

@Command(scope = "*", name = "exit", description = "exit the shell")
public class ExitAction extends AbstractAction {

    @Override
    protected Object doExecute() throws Exception {
        throw new CloseShellException();
    }
}
