/*
 * Checks UploadPartCallable and DownloadPartCallable against the local emulator in container
 * parts. It covers concurrent uploads of three blocks that are then committed, concurrent ranged
 * downloads into one buffer, and how many requests each callable sends before giving up. Request
 * counts come from a listener on the library's global sending-request handler, and the retry
 * constants are shortened for those runs and put back afterwards.
 */
package com.ca.azure;

import static org.junit.jupiter.api.Assertions.*;

import com.ca.AzureLibrary.CAAzureConstants;
import com.ca.AzureLibrary.CAzurePlugInConfigTest;
import com.microsoft.azure.storage.OperationContext;
import com.microsoft.azure.storage.SendingRequestEvent;
import com.microsoft.azure.storage.StorageEvent;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.BlockEntry;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * Runs against the Azurite that the README's test command starts on 127.0.0.1:10000.
 */
public class PartCallablesTest {

    /**
     * 36 ASCII bytes, which split evenly into three 12-byte blocks and into ranges of 10, 10, 10
     * and 6.
     */
    private static final byte[] DATA = "0123456789abcdefghijklmnopqrstuvwxyz".getBytes();

    private static CloudBlobContainer container() throws Exception {
	return CAzurePlugInConfigTest.config("parts").getCloudBlobContainer();
    }

    @Test
    public void uploadsBlocksOnAThreadPool() throws Exception {
	CloudBlockBlob blob = container().getBlockBlobReference("uploaded");
	ExecutorService pool = Executors.newFixedThreadPool(3);
	List<BlockEntry> blocks = new ArrayList<BlockEntry>();
	List<Future<Void>> uploads = new ArrayList<Future<Void>>();
	for (int i = 0; i < 3; i++) {
	    // The IDs are built from one prefix and one digit, so all three have the same length, as
	    // the block IDs of one blob must.
	    blocks.add(new BlockEntry("YmxvY2s" + i));
	    byte[] part = Arrays.copyOfRange(DATA, i * 12, i * 12 + 12);
	    uploads.add(pool.submit(new UploadPartCallable(blob, new BlobRequestOptions(), part, blocks.get(i).getId())));
	}
	for (Future<Void> upload : uploads) {
	    upload.get();
	}
	pool.shutdown();
	// Committed only after every upload has finished, in the list's order, which restores DATA
	// whatever order the blocks arrived in.
	blob.commitBlockList(blocks);

	assertArrayEquals(DATA, blob.downloadText().getBytes());
    }

    @Test
    public void downloadsRangesIntoTheirPlaces() throws Exception {
	CloudBlockBlob blob = container().getBlockBlobReference("downloaded");
	blob.uploadFromByteArray(DATA, 0, DATA.length);
	byte[] buffer = new byte[DATA.length];
	ExecutorService pool = Executors.newFixedThreadPool(3);
	List<Future<Integer>> downloads = new ArrayList<Future<Integer>>();
	// Offsets are 0, 10, 20 and 30; the last range is min(10, 36 - 30) = 6 bytes.
	for (int offset = 0; offset < DATA.length; offset += 10) {
	    long length = Math.min(10, DATA.length - offset);
	    downloads.add(pool.submit(new DownloadPartCallable(blob, offset, length, buffer, offset)));
	}
	int downloaded = 0;
	for (Future<Integer> download : downloads) {
	    downloaded += download.get();
	}
	pool.shutdown();
	// Each callable returns the bytes it read, so the four results add up to 36.
	assertEquals(DATA.length, downloaded);

	assertArrayEquals(DATA, buffer);
    }

    @Test
    public void retriesAFailingUploadUpToTheLimitThenThrows() throws Exception {
	// The container does not exist, so every upload attempt gets a 404.
	CloudBlockBlob blob = container().getServiceClient().getContainerReference("nocontainer").getBlockBlobReference("b");
	long start = System.currentTimeMillis();
	StorageException e = assertThrows(StorageException.class,
		() -> countRequests(new UploadPartCallable(blob, null, DATA, "YmxvY2s0"), 3));
	assertEquals(404, e.getHttpStatusCode());
	assertTrue(System.currentTimeMillis() - start >= 300);
    }

    @Test
    public void throwsADownloadFailureThatIsNoTimeoutAtOnce() throws Exception {
	CloudBlockBlob blob = container().getBlockBlobReference("missing");
	StorageException e = assertThrows(StorageException.class,
		() -> countRequests(new DownloadPartCallable(blob, 0, 10L, new byte[10], 0), 1));
	assertEquals(404, e.getHttpStatusCode());
    }

    /**
     * Runs the callable with the retry limit at 2 and 100 ms between retries, and checks how many
     * requests it sent.
     */
    private static void countRequests(Callable<?> callable, int expected) throws Exception {
	AtomicInteger requests = new AtomicInteger();
	StorageEvent<SendingRequestEvent> listener = new StorageEvent<SendingRequestEvent>() {
	    @Override
	    public void eventOccurred(SendingRequestEvent eventArg) {
		requests.incrementAndGet();
	    }
	};
	// Static fields shared by the whole JVM, so they are put back to their defaults in the finally
	// block.
	CAAzureConstants.AZURE_BLOB_DOWNLOAD_RETRYLIMIT = 2;
	CAAzureConstants.AZURE_BLOB_DOWNLOAD_RETRYTIME = 100;
	OperationContext.getGlobalSendingRequestEventHandler().addListener(listener);
	try {
	    callable.call();
	} finally {
	    OperationContext.getGlobalSendingRequestEventHandler().removeListener(listener);
	    CAAzureConstants.AZURE_BLOB_DOWNLOAD_RETRYLIMIT = CAAzureConstants.DEFAULT_AZURE_BLOB_DOWNLOAD_RETRYLIMIT;
	    CAAzureConstants.AZURE_BLOB_DOWNLOAD_RETRYTIME = CAAzureConstants.DEFAULT_AZURE_BLOB_DOWNLOAD_RETRYTIME;
	    // Checked after the call whether it returned or threw, since the tests expect it to throw.
	    assertEquals(expected, requests.get());
	}
    }
}
