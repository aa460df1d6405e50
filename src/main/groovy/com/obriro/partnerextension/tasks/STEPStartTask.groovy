/*
 * Gradle task that runs the "startstep" server command built from the plugin configuration and
 * echoes its output, plus its error output when the exit code is nonzero.
 */
package com.obriro.partnerextension.tasks

import com.obriro.partnerextension.ServerCommand
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

/**
 * This Task starts the STEP server.
 */
class STEPStartTask extends DefaultTask {

    def configuration = project.convention.plugins.partnerExtensionConfiguration // get the plugin configuration

    @TaskAction
    def executeTask() {

        // Assemble the server command
        def cmd = new ServerCommand(configuration, "startstep").getServerCommand()

        logger.info "Executing command: '${cmd.join " "}'"

        // Create the process and start it
        Process p = Runtime.runtime.exec(cmd as String[], null, null)
        // The error stream is collected alongside, so a command writing much error output cannot stall
        def errorText = new StringBuffer()
        Thread errorReader = p.consumeProcessErrorStream(errorText)

        // Acquire the Process Input Stream, and then read it and print it
        def commandOutput = new BufferedReader(new InputStreamReader(p.inputStream))
        // Standard output is read to its end before waiting, so this loop returns only once the
        // process closes that stream.
        commandOutput.eachLine { println it }
        commandOutput.close()

        def returncode = p.waitFor()
        errorReader.join()

        // A nonzero code only prints the error stream; the task does not throw.
        if (returncode != 0) {
            // Read the collected error output and print it
            def errorOutput = new BufferedReader(new StringReader(errorText.toString()))
            errorOutput.eachLine { println it }
            errorOutput.close()
        }

    }

}
