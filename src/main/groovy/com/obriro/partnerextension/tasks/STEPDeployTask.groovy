/*
 * Packs the jars from the root project's build/libs into a zip under the server deploy directory,
 * then runs the server "deploy" command and feeds the zip to it on standard input. The command's
 * output and error lines are printed, and the task returns its exit code. If no zip was written,
 * it only logs a warning.
 */
package com.obriro.partnerextension.tasks

import com.obriro.partnerextension.ServerCommand
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

class STEPDeployTask extends DefaultTask {
    def configuration = project.convention.plugins.partnerExtensionConfiguration
    
    def serverDir = "${configuration.projectRootDir}/server"
    def serverOutDir
    
    @TaskAction
    def executeTask() {
        serverOutDir = new File("${serverDir}/deploy")
        if(!serverOutDir.exists()) serverOutDir.mkdirs()
        
        def deployable = new File("${serverOutDir}/partnerExt.zip")
        // An old archive is removed so that the exists() check below reflects only this run.
        if(deployable.exists()) deployable.delete()
            
        // Ant skips writing the zip when the fileset matches nothing, which leads to the warning
        // branch.
        ant.zip(destfile: deployable.toString()) {
            fileset(dir: "${project.getRootDir()}/build/libs") {
                include(name: "**.jar")
            }
        }
        
        if(deployable.exists()) {
            def cmd = new ServerCommand(configuration, "deploy").getServerCommand()
            logger.info("Executing command: '${cmd.join(' ')}'")
            
            Process p = Runtime.runtime.exec(cmd as String[], null, null)
            // The error output is collected alongside, so much of it cannot stall the command
            def errorText = new StringBuffer()
            Thread errorReader = p.consumeProcessErrorStream(errorText)
               
            // the deployable is handed to the server command on its standard input
            OutputStream processOut = p.outputStream
            deployable.withInputStream { processOut << it }
            // Closing standard input signals end of data to the command.
            processOut.close()
            
            def commandOutput = new BufferedReader(new InputStreamReader(p.inputStream))
            commandOutput.eachLine{ println it }
            commandOutput.close()
            
            errorReader.join()
            def errorOutput = new BufferedReader(new StringReader(errorText.toString()))
            errorOutput.eachLine{ println it }
            errorOutput.close()
            
            // Runs after both streams are fully read, giving the command's exit code as the task
            // result.
            return p.waitFor()
        } else {
            return logger.warn("Error: No .jar deployables found in ${project.getRootDir()}/build/libs")
        }
    }

}
