/*
 * Gradle task that builds a command from the plugin configuration, runs it as a child process,
 * reports the configured ports, prints the process's standard output and then its error output to
 * the console, and returns its exit code.
 */
package com.obriro.partnerextension.tasks

import com.obriro.partnerextension.TunnelCommand
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

/**
 * This task opens a tunnel to the STEPConnect environment
 */
class STEPConnectTask extends DefaultTask {
    def configuration = project.convention.plugins.partnerExtensionConfiguration
        
    @TaskAction
    def executeTask() {
		def cmd = new TunnelCommand(configuration).getServerCommand()
        
        logger.info("Executing command: '${cmd.join(" ")}'")
		// Passing null for environment and directory makes the child inherit those of the Gradle
		// process.
		Process p = Runtime.runtime.exec( cmd as String[], null, null)
		def errorText = new StringBuffer()
		Thread errorReader = p.consumeProcessErrorStream(errorText)
        
		logger.warn("Connection established...")
        logger.warn("App. server available at port: " + configuration.appServerPort)
        logger.warn("Debugging available at port: " + configuration.debugServerPort)
        
		def commandOutput = new BufferedReader(new InputStreamReader(p.inputStream))
		// eachLine blocks until the process closes its output, so the task keeps running for as
		// long as the command does.
		commandOutput.eachLine {
			println it
		}
		commandOutput.close()

		errorReader.join()
		def errorOutput = new BufferedReader(new StringReader(errorText.toString()))
		errorOutput.eachLine {
			println it
		}
		errorOutput.close()

		// Called only after both streams end, so this returns the exit code with little extra
		// waiting.
		return p.waitFor()
    }    
}
