/*
 * Uploads one local file to a block blob in parts on a fixed thread pool, commits the blocks, then
 * downloads the blob in ranges of the same size into one buffer and reports whether the bytes
 * match. The file is held whole in memory, and one pool serves both phases. Cloud, file and
 * part-task failures go through fail and end the run with status 1; a wrong argument count ends it
 * with status 2.
 */
import com.ca.AzureLibrary.CAAzureConstants;
import com.ca.AzureLibrary.CAzurePlugInConfig;
import com.ca.AzureLibrary.VendorType;
import com.ca.CACloudPluginInterface.CCloudException;
import com.ca.azure.DownloadPartCallable;
import com.ca.azure.UploadPartCallable;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.BlockEntry;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Does a caller's part: uploads a file as a block blob in parts through UploadPartCallable, commits
 * the block list, downloads the blob back in ranges through DownloadPartCallable and compares.
 * Arguments: base URL, account name, key, container, file.
 */
public class BlobCopy {

	public static void main(String[] args) throws Exception {
		if (args.length != 5) {
			System.err.println("usage: BlobCopy BASE_URL ACCOUNT_NAME KEY CONTAINER FILE");
			System.exit(2);
		}
		CAzurePlugInConfig config = new CAzurePlugInConfig();
		config.setVendorType(VendorType.AZURE);
		config.setBaseUrl(args[0]);
		config.setUserName(args[1]);
		config.setUserPassword(args[2]);
		config.setContainerName(args[3]);
		File file = new File(args[4]);
		// Part size in MiB taken from the constant: a value of 4 gives 4 * 1024 * 1024 = 4194304
		// bytes. The product is an int, so the value must stay below 2048.
		int partSize = CAAzureConstants.PART_SIZE_VALUE * 1024 * 1024;
		ExecutorService pool = Executors.newFixedThreadPool(CAAzureConstants.THREAD_COUNT_VALUE);
		try {
			byte[] data = Files.readAllBytes(file.toPath());
			CloudBlockBlob blob = config.getCloudBlobContainer().getBlockBlobReference(file.getName());
			List<BlockEntry> blocks = new ArrayList<BlockEntry>();
			List<Future<Void>> uploads = new ArrayList<Future<Void>>();
			for (int offset = 0; offset < data.length; offset += partSize) {
				// The ID is a zero-padded eight-digit index, then Base64, so every ID of this blob
				// has the same length. The third part gets the text 00000002 before encoding.
				String blockID = Base64.getEncoder().encodeToString(String.format("%08d", blocks.size()).getBytes());
				blocks.add(new BlockEntry(blockID));
				byte[] part = Arrays.copyOfRange(data, offset, Math.min(offset + partSize, data.length));
				uploads.add(pool.submit(new UploadPartCallable(blob, new BlobRequestOptions(), part, blockID)));
			}
			// Every block must be staged before the commit names it; get rethrows a part's failure
			// as ExecutionException.
			for (Future<Void> upload : uploads) {
				upload.get();
			}
			// The order of this list, not the order in which the uploads finished, sets the order
			// of the blob's content.
			blob.commitBlockList(blocks);

			blob.downloadAttributes();
			byte[] buffer = new byte[(int) blob.getProperties().getLength()];
			List<Future<Integer>> downloads = new ArrayList<Future<Integer>>();
			for (int offset = 0; offset < buffer.length; offset += partSize) {
				long length = Math.min(partSize, buffer.length - offset);
				// Each task writes its range into the shared buffer at the same offset it reads
				// from, so no two tasks overlap.
				downloads.add(pool.submit(new DownloadPartCallable(blob, offset, length, buffer, offset)));
			}
			long downloaded = 0;
			for (Future<Integer> download : downloads) {
				downloaded += download.get();
			}
			System.out.println("blob " + blob.getName() + ": " + buffer.length + " bytes, " + blocks.size()
					+ " parts up, " + downloads.size() + " parts down (" + downloaded + " bytes)");
			System.out.println(Arrays.equals(data, buffer) ? "match" : "MISMATCH");
		} catch (CCloudException | IOException e) {
			fail(e);
		} catch (ExecutionException e) {
			fail(e.getCause());
		} finally {
			pool.shutdown();
		}
	}

	private static void fail(Throwable e) {
		System.err.println(e + (e.getCause() == null ? "" : " (" + e.getCause() + ")"));
		System.exit(1);
	}
}
