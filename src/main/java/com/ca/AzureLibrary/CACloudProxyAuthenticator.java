package com.ca.AzureLibrary;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers the credential challenge of the configured proxy, as "domain\\user" where a domain is
 * given. A server's own challenge gets no answer from it.
 */
public class CACloudProxyAuthenticator extends Authenticator {

	private final String userName;
	private final char[] password;

	public CACloudProxyAuthenticator(String domain, String userName, String password) {
		this.userName = CAAzureUtils.isEmpty(domain) ? userName : domain + "\\" + userName;
		this.password = password.toCharArray();
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		if (getRequestorType() != RequestorType.PROXY) {
			return null;
		}
		return new PasswordAuthentication(userName, password);
	}
}
