/*
 * Turns storage and runtime failures into a CCloudException and logs each one, with its full stack
 * trace at info level. The ERRORID is read from the service error code first, then the HTTP
 * status, then text in the message.
 */
package com.ca.AzureLibrary;

import com.ca.CACloudPluginInterface.CCloudException;
import com.ca.CACloudPluginInterface.ERRORID;
import com.microsoft.azure.storage.StorageException;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Logger;

public class CAAzureUtils {

	protected static final Logger logger = Logger.getLogger(CAAzureUtils.class);

	/**
	 * Only null and zero length count here; a string of spaces is not empty.
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * The stack trace as text, for the log.
	 */
	public static String PrintStackTrace(Exception e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * Logs the failure and always throws it as a CCloudException that keeps it as the cause.
	 */
	public static void processStorageException(StorageException e) throws CCloudException {
		logger.error("Storage request failed with HTTP status " + e.getHttpStatusCode() + " and error code "
				+ e.getErrorCode() + ": " + e.getMessage());
		logger.info(PrintStackTrace(e));
		throw new CCloudException(getErrorId(e.getErrorCode(), e.getHttpStatusCode(), e.getMessage()), e);
	}

	/**
	 * Logs the failure and always throws it as a CCloudException that keeps it as the cause.
	 */
	public static void processRuntimeException(RuntimeException e) throws CCloudException {
		logger.error(e.getMessage());
		logger.info(PrintStackTrace(e));
		// A null code and status 0 leave only the message checks to choose the id.
		throw new CCloudException(getErrorId(null, 0, e.getMessage()), e);
	}

	/**
	 * The first match wins, so a 404 that carries the invalid-key code gives INVALID_STORAGE_KEY,
	 * not NOT_FOUND. Calling equals on the constant keeps a null code from throwing.
	 */
	private static ERRORID getErrorId(String errorCode, int httpStatusCode, String message) {
		if (CAAzureConstants.ERROR_CODE_INVALID_STORAGE_KEY.equals(errorCode)) {
			return ERRORID.INVALID_STORAGE_KEY;
		}
		if (CAAzureConstants.ERROR_CODE_INVALID_USER_NAME.equals(errorCode)) {
			return ERRORID.INVALID_USER_NAME;
		}
		if (httpStatusCode == CAAzureConstants.STATUS_CODE_NOT_FOUND) {
			return ERRORID.NOT_FOUND;
		}
		// A null or empty message skips the text checks and ends at UNKNOWN_ERROR.
		if (!isEmpty(message)) {
			if (message.contains(CAAzureConstants.ERROR_MESSAGE_DATE_HEAD_TOO_OLD)) {
				return ERRORID.REQUEST_DATE_TOO_OLD;
			}
			if (message.contains(CAAzureConstants.ERROR_MESSAGE_CONNECTION_REFUSED)) {
				return ERRORID.CONNECTION_REFUSED;
			}
			if (message.contains(CAAzureConstants.ERROR_MESSAGE_PROXY_AUTHENTICATION_REQUIRED)) {
				return ERRORID.PROXY_AUTHENTICATION_REQUIRED;
			}
		}
		return ERRORID.UNKNOWN_ERROR;
	}
}
