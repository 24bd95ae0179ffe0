package com.ca.CACloudPluginInterface;

/**
 * The kinds of failure that a CCloudException reports. UNKNOWN_ERROR stands for any failure that
 * no other id names.
 */
public enum ERRORID {
	BUCKET_NOT_EXISTED,
	INVALID_STORAGE_KEY,
	INVALID_USER_NAME,
	NOT_FOUND,
	REQUEST_DATE_TOO_OLD,
	CONNECTION_REFUSED,
	PROXY_AUTHENTICATION_REQUIRED,
	UNKNOWN_ERROR
}
