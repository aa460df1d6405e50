/*
 * Holds the SSH settings for a build project: host, key and ssh executable are plain properties,
 * while port, user and the app, debug and SOCKS ports go through getters that return a fixed
 * default whenever the stored value is null.
 */
package com.obriro.partnerextension

class PartnerExtensionConfiguration {
    private def project

    def projectRootDir
    def sshExec
    def sshPrivateKey
    def sshHost

    private def sshPort
    private def sshUser
    private def appServerPort
    private def debugServerPort
    private def socksServerPort

    PartnerExtensionConfiguration(def proj) {
        this.project = proj
        this.projectRootDir = this.project.getRootDir()
    }

    /**
     * The delegate is this object, so inside the closure a bare assignment such as sshPort = 2222
     * reaches the matching setter when the closure's owner has no such name.
     */
    def ssh(Closure closure){
        closure.delegate = this
        closure()
    }

    def getSshPort() {
        // A null test, not a truthiness test, so setting the value back to null restores the
        // default of 22, while 0 is kept.
        if (sshPort == null) {
            return 22
        }
        sshPort
    }
    def getSshUser() {
        if (sshUser == null) {
            return 'deployuser'
        }
        sshUser
    }
    def getAppServerPort() {
        if (appServerPort == null) {
            return 9871
        }
        appServerPort
    }
    def getDebugServerPort() {
        if (debugServerPort == null) {
            return 6005
        }
        debugServerPort
    }
    def getSocksServerPort() {
        if (socksServerPort == null) {
            return 4080
        }
        socksServerPort
    }
    void setSshPort(def sshPort) {
        this.sshPort = sshPort
    }
    void setSshUser(def sshUser) {
        this.sshUser = sshUser
    }
    void setAppServerPort(def appServerPort) {
        this.appServerPort = appServerPort
    }
    void setDebugServerPort(def debugServerPort) {
        this.debugServerPort = debugServerPort
    }
    void setSocksServerPort(def socksServerPort) {
        this.socksServerPort = socksServerPort
    }
}
