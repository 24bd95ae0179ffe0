/*
 * Holds the connection settings for one Azure or CACLOUD storage target and lazily builds the
 * Azure SDK blob client and container from them. Callers first set the URL, credentials, vendor
 * type, proxy and container name through setters. The first call to getCloudBlobClient or
 * getCloudBlobContainer then runs initiate once. For the AZURE vendor, initiate sets the
 * process-wide proxy, authenticator and User-Agent listener, builds a connection string, and
 * creates the container if needed. It also records whether the container predates the current
 * metadata header. ResetBlobStorageClient clears the initiated flag, so the next getter call
 * builds the client again.
 */
package com.ca.AzureLibrary;

import com.ca.CACloudPluginInterface.CCloudException;
import com.ca.CACloudPluginInterface.ERRORID;
import com.ca.azure.AzureSAS;
import com.ca.azure.ClientConfiguration;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.OperationContext;
import com.microsoft.azure.storage.SendingRequestEvent;
import com.microsoft.azure.storage.StorageEvent;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class CAzurePlugInConfig  {
	
	protected static final Logger logger = Logger.getLogger(CAzurePlugInConfig.class);

	private String vendorName;
	private VendorType vendorType;
	private AzureSAS azureSAS;
	private String baseUrl;	
	private String userName;	
	private String userPassword;
	private boolean usePathStyleUris = false;
	private String containerName;
	
	private int numberOfRetries = CAAzureConstants.DEFAULT_NUMBEROFRETRIES;
	private int intervalBetweenRetries = CAAzureConstants.DEFAULT_INTERVALBEWTEENRETRIES;
	
	/**
	 * Set true by initiate when the container has no metadata or lacks UDPFILECOPY_METADATAHEADER.
	 * Both ResetBlobStorageClient and the setter can clear it.
	 */
	private boolean isContainer_OldVersion = false;
	/**
	 * Set at the very start of initiate, before validation. If initiate then throws, later getter
	 * calls skip initiation and return whatever fields were already assigned, until
	 * ResetBlobStorageClient clears this flag.
	 */
	private boolean initiated = false;
	private CloudBlobClient cloudBlobClient;
	private CloudBlobContainer cloudBlobContainer;
	private CloudStorageAccount storageAccount;
	private BlobRequestOptions blobRequestOptions;
	/**
	 * Static, so one flag is shared by every instance in the process. It guards the one-time
	 * registration of the global User-Agent listener in initiate.
	 */
	private static final AtomicBoolean userAgentListenerAdded = new AtomicBoolean();
	
	private String proxyDomain;
	private String proxyUsername;
	private String proxyPassword;
	private String proxyHost;
	private int proxyPort;
	
	private int region = 12345;
	private String machineName;	//caCloud only
	private String archiveSet;		//caCloud only
	private boolean bDontCreateBucket;
	
	public boolean isbDontCreateBucket() {
		return bDontCreateBucket;
	}
	public void setbDontCreateBucket(boolean bDontCreateBucket) {
		this.bDontCreateBucket = bDontCreateBucket;
	}
	public boolean isContainer_OldVersion() {
		return isContainer_OldVersion;
	}
	public void setContainer_OldVersion(boolean isContainer_OldVersion) {
		this.isContainer_OldVersion = isContainer_OldVersion;
	}
	public String getMachineName() {
		return machineName;
	}
	public String getArchiveSet() {
		return archiveSet;
	}
	public String getContainerName() {
		return containerName;
	}
	
	/**
	 * Strings start empty rather than null, so the string checks in validate and initiate run on
	 * non-null values until setters replace them.
	 */
	public CAzurePlugInConfig() {
		baseUrl = "";
		userName = "";
		userPassword = "";
		usePathStyleUris = false;
	}	

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String getUserPassword() {
		return userPassword;
	}
	
	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;	
	}
	public boolean isUsePathStyleUris() {
		return usePathStyleUris;
	}

	public void setUsePathStyleUris(boolean usePathStyleUris) {
		this.usePathStyleUris = usePathStyleUris;
	}

	/**
	 * Accepts "1", "true", "yes" or "ok" in any letter case, so "YES" sets the flag. Any other
	 * value, including "false" or an empty string, leaves the current flag unchanged rather than
	 * clearing it.
	 */
	public void setUsePathStyleUris(String usePathStyleUris) {
		if (!CAAzureUtils.isEmpty(usePathStyleUris) && 
				(usePathStyleUris.equalsIgnoreCase("1") || 
						usePathStyleUris.equalsIgnoreCase("true") || 
						usePathStyleUris.equalsIgnoreCase("yes")||
						usePathStyleUris.equalsIgnoreCase("ok") )){
			this.usePathStyleUris = true;
		}
	}

	/**
	 * The split only happens when vendorType is already CACLOUD, so setVendorType must run before
	 * this setter. The machine name is the text before the first "#". The archive set is
	 * everything after the first "#". For example, "host#set1" gives "host" and "set1", "a#b#c"
	 * gives "a" and "b#c", and "host" alone gives "host" and "".
	 */
	public void setContainerName(String containerName){
		this.containerName = containerName;
		if(containerName != null && vendorType == VendorType.CACLOUD){
			
			machineName = containerName.split(CAAzureConstants.CACLOUD_SEPARATOR)[0];
			if(containerName.contains(CAAzureConstants.CACLOUD_SEPARATOR)){
				archiveSet = containerName.substring(containerName.indexOf(CAAzureConstants.CACLOUD_SEPARATOR)+1);
			}else{
				archiveSet = CAAzureConstants.CACLOUD_ARCHIVESET_DEFAULT;
			}
		}
	}
	

	public int getNumberOfRetries() {
		return numberOfRetries;
	}

	public void setNumberOfRetries(int numberOfRetries) {
		this.numberOfRetries = numberOfRetries;
	}

	public int getIntervalBetweenRetries() {
		return intervalBetweenRetries;
	}

	public void setIntervalBetweenRetries(int intervalBetweenRetries) {
		this.intervalBetweenRetries = intervalBetweenRetries;
	}

	
	/**
	 * Synchronized, and run only through the synchronized getters. For vendors other than AZURE,
	 * it only validates and leaves the client and container null. Storage exceptions and runtime
	 * exceptions from the Azure setup go to the CAAzureUtils handlers.
	 */
	private synchronized void initiate() throws CCloudException, InvalidKeyException, URISyntaxException, StorageException {
		if (! this.initiated) {
			this.initiated = true;
			this.validate();
			
			if (this.vendorType == VendorType.AZURE)
			{
				try {
					//apply the configured proxy to the azure SDK
					if(!CAAzureUtils.isEmpty(getProxyHost()) && getProxyPort() > 0){
						SocketAddress proxyAddr = new InetSocketAddress(getProxyHost(), getProxyPort());
						Proxy defaultProxy = new Proxy(Proxy.Type.HTTP, proxyAddr);
						OperationContext.setDefaultProxy(defaultProxy);
						String proxyUsername = getProxyUsername();
						String proxyPassword = getProxyPassword();
						String proxyDomain = getProxyDomain();
						// Proxy credentials are installed only when both the user name and the
						// password are non-empty. The domain is passed along even when it is null.
						if (!CAAzureUtils.isEmpty(proxyUsername) && !CAAzureUtils.isEmpty(proxyPassword)) {
							Authenticator.setDefault(new CACloudProxyAuthenticator(proxyDomain, proxyUsername, proxyPassword));
						}
					} else {
						OperationContext.setDefaultProxy(Proxy.NO_PROXY);
						Authenticator.setDefault(null);
					}
					// This listener is registered globally once per process, by the first initiate.
					// The indexOf check keeps APN_VALUE from being appended twice.
					if (userAgentListenerAdded.compareAndSet(false, true))
					OperationContext.getGlobalSendingRequestEventHandler().addListener(new StorageEvent<SendingRequestEvent>() {
			            @Override
			            public void eventOccurred(SendingRequestEvent eventArg) {
			                HttpURLConnection connection = (HttpURLConnection) eventArg.getConnectionObject();
			                String agent = connection.getRequestProperty("User-Agent");
			                // With an existing agent, APN_VALUE is appended after a space unless
			                // it is already present. With no agent, APN_VALUE becomes the whole
			                // header.
			                if (!CAAzureUtils.isEmpty(agent)) {
			                	if (agent.indexOf(CAAzureConstants.APN_VALUE) == -1) {
			                		agent = agent.concat(" ").concat(CAAzureConstants.APN_VALUE);
			                	}
			                } else {
			                	agent = CAAzureConstants.APN_VALUE;
			                }
			                connection.setRequestProperty("User-Agent", agent);
			                logger.debug("User agent sent is : " + agent );
			            }
			        });
						
					String EndpointUrl = "";
					String protocol = "";
					if (this.baseUrl.contains(CAAzureConstants.PROTOCAL_HTTPS + "://")) {
						protocol = CAAzureConstants.PROTOCAL_HTTPS + "://";
						EndpointUrl = this.baseUrl.substring(8);
					} else if (this.baseUrl.contains("http://")) {
						protocol = "http://";
						EndpointUrl = this.baseUrl.substring(7);
					}
					if (EndpointUrl.charAt(0) != '.') {
						EndpointUrl = '.' + EndpointUrl;
					}
					String connectionString = "DefaultEndpointsProtocol=http;AccountName=" + this.userName +
							";AccountKey=" + this.userPassword ;
					connectionString += ";BlobEndpoint=" + protocol + this.userName + EndpointUrl;
					logger.debug(" baseURL: " + protocol + this.userName + EndpointUrl);

					this.storageAccount = CloudStorageAccount.parse(connectionString);
					
					// Create the blob client.
					this.cloudBlobClient = storageAccount.createCloudBlobClient();
					if (!CAAzureUtils.isEmpty(this.containerName)) {
						// Retrieve a reference to a container.
						this.cloudBlobContainer = cloudBlobClient
								.getContainerReference(this.containerName);

						// Create the container if it does not exist
						if (this.cloudBlobContainer != null
								&& !this.cloudBlobContainer.exists()) {
							// With bDontCreateBucket set, a missing container becomes a
							// BUCKET_NOT_EXISTED error. Otherwise, the container is created
							// already carrying the file-copy header and the plugin version.
							if(this.bDontCreateBucket){
								throw new CCloudException(ERRORID.BUCKET_NOT_EXISTED);
							}
							blobRequestOptions = new BlobRequestOptions();
							blobRequestOptions.setRetryPolicyFactory(null);
							HashMap<String, String> metadata = new HashMap<String, String>();
							metadata.put(CAAzureConstants.UDPFILECOPY_METADATAHEADER,CAAzureConstants.UDPFILECOPY_METADATAHEADER_VALUE);
							metadata.put(CAAzureConstants.AZURE_PLUGIN_VERSION_KEY, CAAzureConstants.DEFAULT_VERSION);
							this.cloudBlobContainer.setMetadata(metadata);
							this.cloudBlobContainer.create(blobRequestOptions, null);
						}						
						
						if(this.cloudBlobContainer != null){
							// Reloads the container's attributes from the service before the
							// header check. A container created just above therefore carries the
							// header and is not flagged as old.
							this.cloudBlobContainer.downloadAttributes();
							HashMap<String, String> metaData = this.cloudBlobContainer.getMetadata();
							if(metaData == null){
								this.isContainer_OldVersion = true;
								logger.debug("No metadata. IsOldContainer setting flag to true");
								metaData = new HashMap<String, String>();
							}else{
								if (!metaData.containsKey(CAAzureConstants.UDPFILECOPY_METADATAHEADER)) {
									this.isContainer_OldVersion = true;
									logger.debug("No UDPFILECOPY_METADATAHEADER. IsOldContainer setting flag to true");
								}
							}
							// Only the version key is overwritten; other metadata entries stay in
							// the map handed back to the container.
							metaData.put(CAAzureConstants.AZURE_PLUGIN_VERSION_KEY, CAAzureConstants.DEFAULT_VERSION);
							this.cloudBlobContainer.setMetadata(metaData);
						}
					}
				} catch (StorageException e) {
					CAAzureUtils.processStorageException(e);
				} catch (RuntimeException ex){
					CAAzureUtils.processRuntimeException(ex);
				}
			}		
		}
	}

	/**
	 * Builds a new ClientConfiguration on each call from the current proxy fields. It does not
	 * depend on initiate having run.
	 */
	public ClientConfiguration getProxyConfig() {
		ClientConfiguration proxy = new ClientConfiguration();
		proxy.setProxyDomainname(proxyDomain);
		proxy.setProxyHost(proxyHost);
		proxy.setProxyPort(proxyPort);
		proxy.setProxyUsername(proxyUsername);
		proxy.setProxyPassword(proxyPassword);
		return proxy;
	}

	/**
	 * Lazy initialization: the first call runs initiate, and later calls return the cached client.
	 */
	public synchronized CloudBlobClient getCloudBlobClient()
			throws CCloudException, InvalidKeyException, URISyntaxException, StorageException{
		// Synchronized, so a second caller waits until the first one's initiate has finished.
		if (! this.initiated) {
			initiate();
		}
		return this.cloudBlobClient;	
	}

	/**
	 * Shares the initiate path with getCloudBlobClient. The result is null when containerName was
	 * empty or the vendor is not AZURE.
	 */
	public synchronized CloudBlobContainer getCloudBlobContainer() 
			throws CCloudException, InvalidKeyException, URISyntaxException, StorageException
	{
		if (! this.initiated) {
			initiate();
		}
		return this.cloudBlobContainer;
	}
	
	/**
	 * Throws the unchecked InvalidParameterException when baseUrl or userPassword is empty. An
	 * empty userName fails only for AZURE, so a CACLOUD setup may leave it empty.
	 */
	public void validate() {
		if (CAAzureUtils.isEmpty(this.baseUrl) ||
			(this.vendorType == VendorType.AZURE && CAAzureUtils.isEmpty(this.userName)) ||
			CAAzureUtils.isEmpty(this.userPassword))
		{
			throw new InvalidParameterException();
		}
		
	}
	
	public String getProxyDomain() {
		return this.proxyDomain;
	}

	public void setProxyDomain(String proxyDomain) {
		this.proxyDomain = proxyDomain;
	}

	public String getProxyUsername() {
		return this.proxyUsername;
	}

	public void setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
	}

	public String getProxyPassword() {
		return this.proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public String getProxyHost() {
		return this.proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return this.proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}
	
	public String getVendorName() { return this.vendorName; }
	public void setVendorName(String vName) { this.vendorName = vName; }
	
	public VendorType getVendorType() { return this.vendorType; }
	public void setVendorType(VendorType vType) { this.vendorType = vType; }
	
	public AzureSAS getAzureSAS() { return this.azureSAS; }
	public int getRegion() {
		return region;
	}
	public void setRegion(int region) {
		this.region = region;
	}
	
	/**
	 * Not synchronized. cloudBlobContainer is kept; the next initiate replaces it only when
	 * containerName is non-empty.
	 */
	public void ResetBlobStorageClient()
	{
		this.initiated = false;
		this.cloudBlobClient = null;
		this.isContainer_OldVersion = false;
	}
}
