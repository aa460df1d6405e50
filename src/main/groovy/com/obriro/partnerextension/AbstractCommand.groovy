/*
 * Base for commands that reach a server over ssh. Subclasses hold a connection configuration,
 * check it with validateBaseConfig before use, and build their command line from the ssh prefix
 * that getServerBaseCommand returns.
 */
package com.obriro.partnerextension

import org.gradle.api.InvalidUserDataException

abstract class AbstractCommand {

	protected Object configuration
	
	/**
	 * Returns null when every check passes. A missing sshExec, sshHost or sshPrivateKey, or an
	 * sshExec or key path that is absent on disk, throws InvalidUserDataException.
	 */
	public Object validateBaseConfig() {
		if(configuration.sshExec == null)  {
			throw new InvalidUserDataException("Invalid connection.config, sshExec not configured")
		}
		else if(!(new File(configuration.sshExec).exists())) {
			throw new InvalidUserDataException("Invalid connection.config, ssh does not exist at ${configuration.sshExec}")
		}
		if(configuration.sshHost == null) {
			throw new InvalidUserDataException("Invalid connection.config, sshHost not configured")
		}
		
		if(configuration.sshPrivateKey == null) {
			throw new InvalidUserDataException("Invalid connection.config, sshPrivateKey not configured")
		}
		else if(!(new File(configuration.sshPrivateKey).exists())) {
			throw new InvalidUserDataException("Invalid connection.config, cannot find sshPrivateKey at ${configuration.sshPrivateKey}")
		}
		return null
	}
	
	/**
	 * The host comes last, after the -i key, -l user and -p port options, so that a remote command
	 * can follow it.
	 */
	protected List<String> getServerBaseCommand() {
		["${configuration.sshExec}","-i","${configuration.sshPrivateKey}", "-l","${configuration.sshUser}", "-p","${configuration.sshPort}", "${configuration.sshHost}"]
	}
	
	abstract List<String> getServerCommand()
	
}
