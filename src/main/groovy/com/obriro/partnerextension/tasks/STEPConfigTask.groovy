/*
 * Gradle task that prints the effective plugin configuration: the values set in the ssh block,
 * and the defaults for those left unset.
 */
package com.obriro.partnerextension.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

/**
 * This task shows the configuration the other STEP tasks connect with.
 */
class STEPConfigTask extends DefaultTask {
	def configuration = project.convention.plugins.partnerExtensionConfiguration

	@TaskAction
	def executeTask() {
		['sshExec', 'sshPrivateKey', 'sshHost', 'sshPort', 'sshUser', 'appServerPort', 'debugServerPort', 'socksServerPort', 'projectRootDir'].each {
			println "${it}: ${configuration."${it}"}"
		}
	}
}
