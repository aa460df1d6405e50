/*
 * Runs the server's 'logs' command from the project's server directory, saves its standard output
 * as stdOut.zip, prints its error stream, and unzips the result into server/logs only when the
 * command exits with code zero.
 */
package com.obriro.partnerextension.tasks

import com.obriro.partnerextension.ServerCommand
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

/**
 * This task downloads the current STEP Server's log(s).
 */
public class STEPLogsTask extends DefaultTask {
	def serverDir, serverLogsDir
	/**
	 * Read once, when the task object is built, from the plugin convention registered under this
	 * name.
	 */
	def configuration = project.convention.plugins.partnerExtensionConfiguration
	
	@TaskAction
	def executeTask() {
		// Preparation
		serverDir = "${configuration.projectRootDir}/server"
		serverLogsDir = new File("${serverDir}/logs")
		// Created up front so that unzip has an existing target directory.
		if(!serverLogsDir.exists())
			serverLogsDir.mkdirs()
		
		// Server command
		def cmd = new ServerCommand(configuration, 'logs').getServerCommand()
		logger.info("Executing command: '${cmd.join(' ')}'")
		
		// Execute
		def stdOutFile = new File(serverDir, 'stdOut.zip')
		if (!stdOutFile.exists()) {
			stdOutFile.createNewFile()
		}
		Process p = Runtime.runtime.exec(cmd as String[], null, new File(serverDir))
		def errorText = new StringBuffer()
		Thread errorReader = p.consumeProcessErrorStream(errorText)
		// The process writes the zipped logs to its standard output
		new FileOutputStream("${serverDir}/stdOut.zip").withStream { it << p.inputStream }

		errorReader.join()
		def errorOutput = new BufferedReader(new StringReader(errorText.toString()))
		// The error output, collected while standard output was copied, is printed after it.
		errorOutput.eachLine {println it}
		errorOutput.close()
		def returncode = p.waitFor()

		// Unpack the retrieved logs
		if(!stdOutFile.exists() || returncode!=0) {
			// The zip is left in place on failure so it can be inspected.
			logger.error("Error: Invalid or no log data retrieved from server, see ${serverDir}/stdOut.zip for output-dump")
		} else {
			ant.unzip(src: stdOutFile, dest: serverLogsDir, overwrite:"true")
			// Removed only after a successful unpack.
			stdOutFile.delete()
		}
	}
}
