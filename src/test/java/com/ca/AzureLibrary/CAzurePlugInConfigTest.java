/*
 * Exercises CAzurePlugInConfig against a local storage emulator reached at BASE_URL with the test
 * account and KEY, building a fresh config for each case through config. Each case uses its own
 * container names so their blobs do not mix; a config with an empty container name is used only
 * for its blob client. Listeners on the library's global sending-request handler observe or hold
 * requests. Each listener is removed in a finally block because that handler is shared by every
 * test in the JVM, including PartCallablesTest.
 */
package com.ca.AzureLibrary;

import static org.junit.jupiter.api.Assertions.*;

import com.ca.CACloudPluginInterface.CCloudException;
import com.ca.CACloudPluginInterface.ERRORID;
import com.ca.azure.ClientConfiguration;
import com.microsoft.azure.storage.OperationContext;
import com.microsoft.azure.storage.SendingRequestEvent;
import com.microsoft.azure.storage.StorageEvent;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

/**
 * Runs against the Azurite that the README's test command starts on 127.0.0.1:10000.
 */
public class CAzurePlugInConfigTest {

	static final String BASE_URL = "http://localhost:10000";
	/**
	 * Account key passed as the user password; it must be the key the emulator holds for
	 * AZURE_TEST_ACCOUNT.
	 */
	static final String KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

	public static CAzurePlugInConfig config(String containerName) {
		CAzurePlugInConfig config = new CAzurePlugInConfig();
		config.setVendorType(VendorType.AZURE);
		config.setBaseUrl(BASE_URL);
		config.setUserName(CAAzureConstants.AZURE_TEST_ACCOUNT);
		config.setUserPassword(KEY);
		config.setContainerName(containerName);
		return config;
	}

	@Test
	public void opensAndCreatesContainerWithVersionMetadata() throws Exception {
		CloudBlobContainer container = config("newcontainer").getCloudBlobContainer();

		// The reference carries no metadata until its attributes are fetched from the service.
		container.downloadAttributes();
		assertEquals(CAAzureConstants.UDPFILECOPY_METADATAHEADER_VALUE, container.getMetadata().get(CAAzureConstants.UDPFILECOPY_METADATAHEADER));
		assertEquals(CAAzureConstants.DEFAULT_VERSION, container.getMetadata().get(CAAzureConstants.AZURE_PLUGIN_VERSION_KEY));

		List<String> agents = new ArrayList<String>();
		StorageEvent<SendingRequestEvent> listener = new StorageEvent<SendingRequestEvent>() {
			@Override
			public void eventOccurred(SendingRequestEvent eventArg) {
				agents.add(((HttpURLConnection) eventArg.getConnectionObject()).getRequestProperty("User-Agent"));
			}
		};
		OperationContext.getGlobalSendingRequestEventHandler().addListener(listener);
		try {
			assertTrue(container.exists());
		} finally {
			OperationContext.getGlobalSendingRequestEventHandler().removeListener(listener);
		}
		// Only the first captured request is checked, and its agent is passed as the failure
		// message so that a mismatch shows it.
		assertTrue(agents.get(0).contains(CAAzureConstants.APN_VALUE), agents.get(0));
	}

	@Test
	public void secondCallerWaitsWhileTheFirstConnects() throws Exception {
		CAzurePlugInConfig config = config("sharedcontainer");
		CountDownLatch connecting = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// Blocks the first request sent, on whichever thread sends it, until release opens, which
		// holds the first caller in the middle of connecting.
		StorageEvent<SendingRequestEvent> hold = new StorageEvent<SendingRequestEvent>() {
			@Override
			public void eventOccurred(SendingRequestEvent eventArg) {
				connecting.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		};
		ExecutorService pool = Executors.newFixedThreadPool(2);
		OperationContext.getGlobalSendingRequestEventHandler().addListener(hold);
		try {
			Future<CloudBlobContainer> first = pool.submit(config::getCloudBlobContainer);
			assertTrue(connecting.await(10, TimeUnit.SECONDS));
			Future<CloudBlobContainer> second = pool.submit(config::getCloudBlobContainer);
			// While the first caller is held, the second must still be waiting after 500 ms, so it
			// does not connect on its own.
			assertThrows(TimeoutException.class, () -> second.get(500, TimeUnit.MILLISECONDS));
			release.countDown();
			assertNotNull(first.get());
			// Both callers get the very same container object, made once by the first caller.
			assertSame(first.get(), second.get());
		} finally {
			// Opened again here so that a failed assert cannot leave a pool thread waiting
			// forever.
			release.countDown();
			OperationContext.getGlobalSendingRequestEventHandler().removeListener(hold);
			pool.shutdown();
		}
	}

	@Test
	public void flagsContainerWithoutVersionAsOldAndConnectsAgainAfterReset() throws Exception {
		CAzurePlugInConfig config = config("oldcontainer");
		CloudBlobClient client = config("").getCloudBlobClient();
		// Created through a bare client, so this container has no version metadata.
		client.getContainerReference("oldcontainer").createIfNotExists();

		assertNotNull(config.getCloudBlobContainer());
		assertTrue(config.isContainer_OldVersion());
		// Reset clears the old-version flag; the next getCloudBlobClient alone connects again and
		// sets the flag again from the same container.
		config.ResetBlobStorageClient();
		assertFalse(config.isContainer_OldVersion());
		assertNotSame(client, config.getCloudBlobClient());
		assertTrue(config.isContainer_OldVersion());

		CAzurePlugInConfig fresh = config("freshcontainer");
		fresh.getCloudBlobContainer();
		assertFalse(fresh.isContainer_OldVersion());
	}

	@Test
	public void refusesMissingContainerWhenNotToCreateIt() throws Exception {
		CAzurePlugInConfig config = config("missingcontainer");
		config.setbDontCreateBucket(true);

		CCloudException e = assertThrows(CCloudException.class, config::getCloudBlobContainer);
		assertEquals(ERRORID.BUCKET_NOT_EXISTED, e.getErrorId());
		// The refusal must come before any create call, so the container still does not exist.
		assertFalse(config("").getCloudBlobClient().getContainerReference("missingcontainer").exists());
	}

	@Test
	public void validatesSettings() throws Exception {
		CAzurePlugInConfig noUrl = config("c1");
		noUrl.setBaseUrl("");
		assertThrows(InvalidParameterException.class, noUrl::getCloudBlobClient);
		CAzurePlugInConfig noKey = config("c1");
		noKey.setUserPassword(null);
		assertThrows(InvalidParameterException.class, noKey::getCloudBlobClient);
		CAzurePlugInConfig noAccount = config("c1");
		noAccount.setUserName("");
		assertThrows(InvalidParameterException.class, noAccount::getCloudBlobContainer);

		CAzurePlugInConfig caCloud = config("c1");
		caCloud.setVendorType(VendorType.CACLOUD);
		caCloud.setUserName("");
		// For CACLOUD no blob client is built, so null comes back without the empty user name
		// being rejected.
		assertNull(caCloud.getCloudBlobClient());
	}

	@Test
	public void reportsStorageFailuresWithTheirCause() throws Exception {
		CAzurePlugInConfig wrongKey = config("failures");
		// The service rejects this key. The 403 carries neither of the two mapped codes, so the id
		// is UNKNOWN_ERROR with the StorageException as cause.
		wrongKey.setUserPassword("d3Jvbmcga2V5");
		CCloudException e = assertThrows(CCloudException.class, wrongKey::getCloudBlobContainer);
		assertEquals(ERRORID.UNKNOWN_ERROR, e.getErrorId());
		assertEquals(403, ((StorageException) e.getCause()).getHttpStatusCode());

		CAzurePlugInConfig noProtocol = config("failures");
		noProtocol.setBaseUrl("localhost:10000");
		// A base URL with no protocol makes the config fail with a
		// StringIndexOutOfBoundsException, which comes back wrapped with UNKNOWN_ERROR.
		e = assertThrows(CCloudException.class, noProtocol::getCloudBlobContainer);
		assertEquals(ERRORID.UNKNOWN_ERROR, e.getErrorId());
		assertInstanceOf(StringIndexOutOfBoundsException.class, e.getCause());
	}

	@Test
	public void readsTheKindOfFailureFromCodeStatusAndMessage() {
		assertKind(ERRORID.INVALID_STORAGE_KEY, new StorageException(CAAzureConstants.ERROR_CODE_INVALID_STORAGE_KEY, "", 403, null, null));
		assertKind(ERRORID.INVALID_USER_NAME, new StorageException(CAAzureConstants.ERROR_CODE_INVALID_USER_NAME, "", 403, null, null));
		assertKind(ERRORID.NOT_FOUND, new StorageException("ContainerNotFound", "", 404, null, null));
		// An empty code and a 403 reach the message checks, which find the marker after other
		// text.
		assertKind(ERRORID.REQUEST_DATE_TOO_OLD, new StorageException("", "x: " + CAAzureConstants.ERROR_MESSAGE_DATE_HEAD_TOO_OLD, 403, null, null));
		assertKind(ERRORID.CONNECTION_REFUSED, new StorageException("", "x: " + CAAzureConstants.ERROR_MESSAGE_CONNECTION_REFUSED, 500, null, null));
	}

	static void assertKind(ERRORID expected, StorageException cause) {
		CCloudException e = assertThrows(CCloudException.class, () -> CAAzureUtils.processStorageException(cause));
		assertEquals(expected, e.getErrorId());
		assertSame(cause, e.getCause());
	}

	@Test
	public void goesThroughProxyAnsweringItsChallenge() throws Exception {
		try {
			CAzurePlugInConfig noCredentials = proxied(null);
			// With no password the proxy's challenge goes unanswered, and the text of the failure
			// maps to PROXY_AUTHENTICATION_REQUIRED.
			CCloudException e = assertThrows(CCloudException.class, noCredentials::getCloudBlobContainer);
			assertEquals(ERRORID.PROXY_AUTHENTICATION_REQUIRED, e.getErrorId());

			CAzurePlugInConfig right = proxied("secret");
			assertTrue(right.getCloudBlobContainer().exists());
			right.setProxyDomain("domain");
			ClientConfiguration proxy = right.getProxyConfig();
			assertEquals("domain", proxy.getProxyDomainname());
			assertEquals("127.0.0.1", proxy.getProxyHost());
			assertEquals(18888, proxy.getProxyPort());
			assertEquals("backup", proxy.getProxyUsername());
			assertEquals("secret", proxy.getProxyPassword());
		} finally {
			// A config without proxy settings resets the JVM-wide authenticator and default proxy
			// that the proxied configs set, as the checks after this block confirm; otherwise
			// later tests would go through the proxy.
			config("").getCloudBlobClient();
		}
		assertNull(Authenticator.getDefault());
		assertEquals(Proxy.NO_PROXY, OperationContext.getDefaultProxy());
	}

	static CAzurePlugInConfig proxied(String proxyPassword) {
		CAzurePlugInConfig config = config("proxied");
		config.setProxyHost("127.0.0.1");
		config.setProxyPort(18888);
		config.setProxyUsername("backup");
		config.setProxyPassword(proxyPassword);
		return config;
	}

	@Test
	public void readsCACloudContainerNameAndPathStyleSetting() {
		// CACLOUD container names are split at the first '#', with the machine name before it and
		// the archive set after it, later '#' included. A name with no '#' gives an empty set.
		CAzurePlugInConfig config = new CAzurePlugInConfig();
		config.setVendorType(VendorType.CACLOUD);
		config.setContainerName("host#set1#x");
		assertEquals("host", config.getMachineName());
		assertEquals("set1#x", config.getArchiveSet());
		config.setContainerName("host");
		assertEquals("", config.getArchiveSet());

		// The text setting is read as a flag: no gives false and upper-case YES gives true.
		config.setUsePathStyleUris("no");
		assertFalse(config.isUsePathStyleUris());
		config.setUsePathStyleUris("YES");
		assertTrue(config.isUsePathStyleUris());
	}
}
