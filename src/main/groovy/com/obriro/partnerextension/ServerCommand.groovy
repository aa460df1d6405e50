/*
 * Wraps one remote command in SSH: it validates the base config, then appends the command to the
 * base ssh argument list that getServerCommand returns.
 */
package com.obriro.partnerextension

class ServerCommand extends AbstractCommand {
    private final def execCommand
    ServerCommand(def configuration, def command) {
        this.configuration = configuration
        this.validateBaseConfig()
        def serverBaseCommand = this.getServerBaseCommand()
        serverBaseCommand.add(command)
        this.execCommand = serverBaseCommand
    }

    @Override
    List<String> getServerCommand() {
        return execCommand
    }
}
