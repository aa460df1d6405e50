/*
 * Gradle task that builds the 'stopstep' command via ServerCommand, runs it as a process, prints
 * its standard output, and prints its error output only on a non-zero exit code.
 */
package com.obriro.partnerextension.tasks

import com.obriro.partnerextension.ServerCommand
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

public class STEPStopTask extends DefaultTask {
	def configuration = project.convention.plugins.partnerExtensionConfiguration

	@TaskAction
	def executeTask() {
		def cmd = new ServerCommand(configuration, 'stopstep').getServerCommand()
		logger.info("Executing command: '${cmd.join(" ")}'")
		Process p = Runtime.runtime.exec(cmd as String[], null, null)
		def errorText = new StringBuffer()
		Thread errorReader = p.consumeProcessErrorStream(errorText)

		// Standard output is read to its end before waitFor, and the error output is collected
		// alongside, so a process writing much output cannot stall on a full pipe.
		def commandOutput = new BufferedReader(new InputStreamReader(p.inputStream))
		commandOutput.eachLine { println it }
		commandOutput.close()
		def returncode = p.waitFor()
		errorReader.join()
		// On failure, echo the command's error output as well
		if (returncode != 0) {
			def errorOutput = new BufferedReader(new StringReader(errorText.toString()))
			errorOutput.eachLine { println it }
			errorOutput.close()
		}
	}
}
