/*
 * Downloads one byte range of a blob into a caller-supplied array, starting at a given index, as a
 * Callable whose result is the byte count. When the exception's cause is a timeout or SSL failure
 * it waits and retries, up to a fixed limit; any other failure, or a retryable one past the limit,
 * is rethrown from call.
 */
package com.ca.azure;

import com.ca.AzureLibrary.CAAzureConstants;
import com.microsoft.azure.storage.blob.CloudBlob;

import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import org.apache.log4j.Logger;

public class DownloadPartCallable implements Callable<Integer> {

    protected static final Logger logger = Logger.getLogger(DownloadPartCallable.class);

    private CloudBlob blob;
    private long offset;
    private byte[] buffer;
    private int position;
    private Long length;

    public DownloadPartCallable(CloudBlob blob, long offset, Long length, byte[] inBuffer, int posInBuf) {
	this.blob = blob;
	this.offset = offset;
	this.buffer = inBuffer;
	this.position = posInBuf;
	this.length = length;
    }

    @Override
    public Integer call() throws Exception {
	long lRetryCount = 0;
	while (true) {
	    try {
		// The count returned by downloadRangeToByteArray becomes the task's result. Each retry
		// writes the same range to the same part of the buffer again.
		return this.blob.downloadRangeToByteArray(offset, length, buffer, position);
	    } catch (Exception ex) {
		lRetryCount++;
		// Only timeout and SSL failures are retried, with a back-off that grows with each attempt
		if (ex.getCause() instanceof TimeoutException | ex.getCause() instanceof SocketTimeoutException | ex.getCause() instanceof SSLException) {
		    logger.debug(" Retrieable Exception in DownloadPartCallable checking retry condition for DownloadPartCallable with current retryCount " + lRetryCount + " to the default retry limit " + CAAzureConstants.AZURE_BLOB_DOWNLOAD_RETRYLIMIT);
		    // The count is raised before this test, so the limit counts retries, not attempts.
		    // With a limit of 3, four attempts are made, and the third retry sleeps three times
		    // the base delay.
		    if (lRetryCount <= CAAzureConstants.AZURE_BLOB_DOWNLOAD_RETRYLIMIT) {
			logger.debug("Retry sleep time in milli sec " + (lRetryCount * CAAzureConstants.AZURE_BLOB_DOWNLOAD_RETRYTIME));
			Thread.sleep(lRetryCount * CAAzureConstants.AZURE_BLOB_DOWNLOAD_RETRYTIME);
		    } else {
			logger.debug("Retrieable Exception in DownloadPartCallable and skipping retry condition since retryCount is " + lRetryCount + " exceed the retry limit " + CAAzureConstants.AZURE_BLOB_DOWNLOAD_RETRYLIMIT);
			throw ex;
		    }
		} else {
		    throw ex;
		}
	    }

	}
    }
}
