/*
 * Holds a proxy's domain, host, port, user name and password as plain fields, each with a getter
 * and a setter. Nothing is checked or combined; the strings start null and the port starts at 0.
 */
package com.ca.azure;

/**
 * The proxy settings of a CAzurePlugInConfig, as getProxyConfig hands them on.
 */
public class ClientConfiguration {

    private String proxyDomainname;
    private String proxyHost;
    /**
     * Taken as given with no range check, so 0 or a negative value is kept.
     */
    private int proxyPort;
    private String proxyUsername;
    private String proxyPassword;

    public String getProxyDomainname() {
	return proxyDomainname;
    }

    public void setProxyDomainname(String proxyDomainname) {
	this.proxyDomainname = proxyDomainname;
    }

    public String getProxyHost() {
	return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
	this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
	return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
	this.proxyPort = proxyPort;
    }

    public String getProxyUsername() {
	return proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
	this.proxyUsername = proxyUsername;
    }

    public String getProxyPassword() {
	return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
	this.proxyPassword = proxyPassword;
    }
}
