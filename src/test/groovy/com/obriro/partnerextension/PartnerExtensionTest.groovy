/*
 * Runs the plugin's tasks with the real Gradle (gradle --offline) on small temporary builds that
 * apply it from target/classes, against the stand-in STEP server from stubs/step-server.
 */
package com.obriro.partnerextension

import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertTrue

class PartnerExtensionTest {
	/**
	 * The stub directory holds the start.sh and stop.sh scripts, and run is the working directory
	 * they receive as STEP_SERVER_RUN; it is wiped before each test class so no earlier port or
	 * key files remain.
	 */
	static def stub = new File('stubs/step-server').absoluteFile
	static def run = new File('target/step-server').absoluteFile
	/**
	 * Holds the ssh block settings that every test builds from, so it is only valid after
	 * startServer has run.
	 */
	static def connection

	@BeforeClass
	static void startServer() {
		run.deleteDir()
		// The start script gets only STEP_SERVER_RUN, HOME and PATH, and must exit 0. It has to
		// leave the port file and client_key in run, because both are read next.
		assertEquals 0, ['sh', "${stub}/start.sh"].execute(["STEP_SERVER_RUN=${run}", "HOME=${System.getenv('HOME')}", "PATH=${System.getenv('PATH')}"], null).waitFor()
		// The port is kept as the trimmed text of the port file, so it is a string, and the SOCKS
		// test converts it with as int.
		connection = [sshExec: '/usr/bin/ssh', sshHost: 'localhost', sshPort: new File(run, 'port').text.trim(),
			sshPrivateKey: "${run}/client_key", sshUser: System.getProperty('user.name')]
	}

	@AfterClass
	static void stopServer() {
		['sh', "${stub}/stop.sh"].execute(["STEP_SERVER_RUN=${run}"], null).waitFor()
	}

	/**
	 * Each settings entry becomes a quoted assignment in the ssh block, so [appServerPort: 1234]
	 * is written as appServerPort = '1234'. The default java plugin supplies a jar build, while
	 * 'base' yields a project without one.
	 */
	static def build(Map settings, def plugin = 'java') {
		def dir = File.createTempDir()
		new File(dir, 'settings.gradle').text = "rootProject.name = 'app'"
		new File(dir, 'build.gradle').text = """
buildscript { dependencies { classpath files('${new File('target/classes').absolutePath}') } }
apply plugin: '${plugin}'
apply plugin: com.obriro.partnerextension.PartnerExtension
ssh {
	${settings.collect { key, value -> "${key} = '${value}'" }.join('\n\t')}
}
"""
		dir
	}

	/**
	 * Merges stderr into stdout so that one stream carries all the build output; it does not wait
	 * for Gradle to finish.
	 */
	static def start(def dir, def task) {
		new ProcessBuilder('gradle', '--offline', task).directory(dir).redirectErrorStream(true).start()
	}

	static def gradle(def dir, def task) {
		def p = start(dir, task)
		// Reads to end of stream before waitFor, so the child never blocks on a full output pipe.
		def out = p.inputStream.text
		p.waitFor()
		println out
		out
	}

	static def freePort() {
		def socket = new ServerSocket(0)
		def port = socket.localPort
		socket.close()
		port
	}

	@Test
	void stepconfigPrintsConfiguredAndDefaultValues() {
		def out = gradle(build(connection + [appServerPort: 1234]), 'stepconfig')
		assertTrue out.contains("sshPort: ${connection.sshPort}")
		assertTrue out.contains('appServerPort: 1234')
		// These two ports are not set in this build, so the values checked here are the plugin's
		// defaults.
		assertTrue out.contains('debugServerPort: 6005')
		assertTrue out.contains('socksServerPort: 4080')
	}

	@Test
	void stepdeployDeliversJarsOrWarnsWithoutThem() {
		assertTrue gradle(build(connection), 'stepdeploy').contains('app.jar')
		assertTrue new File(run, 'server/deploy/partnerExt.zip').size() > 0
		// Creates an empty build/libs directory, so the task finds the folder but no jar in it.
		def noJar = build(connection, 'base')
		new File(noJar, 'build/libs').mkdirs()
		assertTrue gradle(noJar, 'stepdeploy').contains('Error: No .jar deployables found')
	}

	@Test
	void steplogsUnpacksServerLogsOrReportsFailure() {
		def dir = build(connection)
		gradle(dir, 'steplogs')
		assertTrue new File(dir, 'server/logs/step.log').text.contains('STEP server stand-in created')
		assertTrue gradle(build(connection + [sshUser: 'nosuchuser']), 'steplogs').contains('Error: Invalid or no log data retrieved from server')
	}

	@Test
	void stepstartAndStepstopChangeServerState() {
		def dir = build(connection)
		assertTrue gradle(dir, 'stepstart').contains('STEP server started')
		// Both calls share one server, so the second stepstart sees the state left by the first;
		// the same holds for stepstop.
		assertTrue gradle(dir, 'stepstart').contains('Error: STEP server is already running')
		assertTrue gradle(dir, 'stepstop').contains('STEP server stopped')
		assertTrue gradle(dir, 'stepstop').contains('Error: STEP server is not running')
	}

	@Test
	void stepconnectOpensSocksProxy() {
		def socks = freePort()
		def gradleProcess = start(build(connection + [socksServerPort: socks, appServerPort: freePort(), debugServerPort: freePort()]), 'stepconnect')
		def banner = null
		try {
			// Polls at most 60 times, sleeping 500 ms after each failure, so the tunnel has about
			// 30 seconds to start. Reaching the server's own ssh port through the proxy returns
			// its banner line.
			for (int i = 0; i < 60 && banner == null; i++) {
				try {
					def socket = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress('127.0.0.1', socks)))
					socket.connect(new InetSocketAddress('127.0.0.1', connection.sshPort as int))
					banner = new BufferedReader(new InputStreamReader(socket.inputStream)).readLine()
					socket.close()
				} catch (IOException e) {
					sleep 500
				}
			}
		} finally {
			// Kills the tunnel's ssh process by matching its command line. The Gradle output is
			// read only after this kill.
			['pkill', '-f', "ssh .*-p ${connection.sshPort} .*-N"].execute().waitFor()
		}
		assertTrue gradleProcess.inputStream.text.contains('Connection established...')
		assertTrue banner.startsWith('SSH-2.0')
	}

	@Test
	void missingOrAbsentConnectionSettingsFailWithTheirMessage() {
		// Each key is a settings map that either drops one entry from connection or points to a
		// missing path. Its value is the text expected after 'Invalid connection.config, '.
		[(connection.findAll { it.key != 'sshExec' }): 'sshExec not configured',
		 (connection + [sshExec: '/no/ssh']): 'ssh does not exist at /no/ssh',
		 (connection.findAll { it.key != 'sshHost' }): 'sshHost not configured',
		 (connection.findAll { it.key != 'sshPrivateKey' }): 'sshPrivateKey not configured',
		 (connection + [sshPrivateKey: '/no/key']): 'cannot find sshPrivateKey at /no/key'].each { settings, message ->
			assertTrue gradle(build(settings), 'stepstart').contains("Invalid connection.config, ${message}")
		}
	}
}
