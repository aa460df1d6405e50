/*
 * Builds an SSH tunnel command: the validated base argument list plus a SOCKS proxy and local
 * forwards of the app and debug ports, each read from the configuration when the command is
 * requested.
 */
package com.obriro.partnerextension

class TunnelCommand extends AbstractCommand {

    TunnelCommand(def configuration) {
        this.configuration = configuration
        this.validateBaseConfig()
    }

    // No remote command, compression, a SOCKS proxy and local forwards for the app and debug ports
    List<String> getServerCommand() {
        return this.getServerBaseCommand() + [
                '-N',
                '-C',
                '-D', "${this.configuration.socksServerPort}",
                '-L', "${this.configuration.appServerPort}:localhost:${this.configuration.appServerPort}",
                '-L', "${this.configuration.debugServerPort}:localhost:${this.configuration.debugServerPort}"
        ]
    }
}
