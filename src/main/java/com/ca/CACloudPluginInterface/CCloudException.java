package com.ca.CACloudPluginInterface;

/**
 * A failure of the cloud storage, told by its ERRORID. The exception it was read from, if any, is
 * kept as the cause.
 */
public class CCloudException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ERRORID errorId;

	public CCloudException(ERRORID errorId) {
		this(errorId, null);
	}

	public CCloudException(ERRORID errorId, Throwable cause) {
		super(errorId.name(), cause);
		this.errorId = errorId;
	}

	public ERRORID getErrorId() {
		return errorId;
	}
}
