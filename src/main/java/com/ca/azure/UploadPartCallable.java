/*
 * Uploads one block of a block blob from an in-memory byte array under a given block ID, as a
 * Callable with no result. Any exception is logged and the upload retried after a delay that grows
 * linearly, until a fixed limit is passed; then the last exception is rethrown. The uploaded block
 * is only staged, and becomes part of the blob once a block list naming it is committed.
 */
package com.ca.azure;

import com.ca.AzureLibrary.CAAzureConstants;
import com.ca.AzureLibrary.CAAzureUtils;
import com.microsoft.azure.storage.AccessCondition;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.io.ByteArrayInputStream;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class UploadPartCallable implements Callable<Void> {

    protected static final Logger logger = Logger.getLogger(UploadPartCallable.class);

    private final CloudBlockBlob blob;
    private final BlobRequestOptions blobRequestOptions;
    private final byte[] partBytes;
    private final String blockID;

    public UploadPartCallable(CloudBlockBlob blob, BlobRequestOptions blobRequestOptions, byte[] partBytes,
	    String blockID) {

	this.blob = blob;
	this.blobRequestOptions = blobRequestOptions;
	this.partBytes = partBytes;
	this.blockID = blockID;

    }

    @Override
    public Void call() throws Exception {
	long lRetryCount = 0;
	while (true) {
	    try {
		logger.debug("Uploading part with blockID  " + this.blockID + " with part bytes " + this.partBytes);
		// A new stream is built on each attempt, so a retry sends the array from its first byte.
		// The length of -1 lets the library measure the stream, and the empty AccessCondition
		// imposes no precondition.
		this.blob.uploadBlock(this.blockID, new ByteArrayInputStream(this.partBytes), -1, new AccessCondition(),
			this.blobRequestOptions, null);
		logger.debug("Finished uploading part with blockID " + this.blockID);
		// Void allows no other value, so a successful upload ends the loop by returning null.
		return null;
	    } catch (Exception ex) {
		lRetryCount++;
		// Any failure is retried up to the limit, with a back-off that grows with each attempt
		if (lRetryCount <= CAAzureConstants.AZURE_BLOB_DOWNLOAD_RETRYLIMIT) {

		    logger.error(ex.getMessage());
		    logger.info(CAAzureUtils.PrintStackTrace(ex));
		    logger.info("Retry uploading part with blockID " + this.blockID + ", retry count is: " + lRetryCount
			    + ", Max retry limit: " + CAAzureConstants.AZURE_BLOB_DOWNLOAD_RETRYLIMIT);

		    logger.info("Retry sleep time in milli sec " + (lRetryCount * CAAzureConstants.AZURE_BLOB_DOWNLOAD_RETRYTIME));
		    // An InterruptedException from this sleep is not caught here, so it leaves the loop
		    // and propagates out of call.
		    Thread.sleep(lRetryCount * CAAzureConstants.AZURE_BLOB_DOWNLOAD_RETRYTIME);
		} else {
		    throw ex;
		}
	    }
	}
    }
}
