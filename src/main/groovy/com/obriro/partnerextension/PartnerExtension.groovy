/*
 * Gradle plugin that, when applied, creates a PartnerExtensionConfiguration for the project and
 * registers it as a convention so build scripts can set its properties. It then registers six STEP
 * tasks: stepconfig, stepconnect, stepdeploy, steplogs, stepstart and stepstop.
 */
package com.obriro.partnerextension

import com.obriro.partnerextension.tasks.STEPConfigTask
import com.obriro.partnerextension.tasks.STEPConnectTask
import com.obriro.partnerextension.tasks.STEPDeployTask
import com.obriro.partnerextension.tasks.STEPLogsTask
import com.obriro.partnerextension.tasks.STEPStartTask
import com.obriro.partnerextension.tasks.STEPStopTask
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task

public class PartnerExtension implements Plugin<Project> {

	Object partnerExtensionConfiguration
	
	public void apply(Project project) {
		partnerExtensionConfiguration = new PartnerExtensionConfiguration(project)
		project.convention.plugins.partnerExtensionConfiguration = partnerExtensionConfiguration

		// tasks.create throws if a task with the same name already exists in the project.
		project.tasks.create('stepconfig',STEPConfigTask)
		project.tasks.create('stepconnect',STEPConnectTask)
		Task stepDeployTask = project.tasks.create('stepdeploy',STEPDeployTask)
		project.tasks.create('steplogs',STEPLogsTask)
		project.tasks.create('stepstart',STEPStartTask)
		project.tasks.create('stepstop',STEPStopTask)
		// Deployment waits for assemble, so the build output exists before stepdeploy runs.
		stepDeployTask.dependsOn(project.tasks.assemble)
	}


}
