/*
 * Defines shared constants for an Azure and CACloud blob storage plugin: configuration node names,
 * retry and timeout defaults, page blob size limits, bit flags, job codes, metadata keys and a
 * container name pattern. Most members are compile-time constants. A few are plain static fields
 * that start from a matching DEFAULT_ constant and can be reassigned at run time.
 * CAzurePlugInConfig reads the separator, metadata header, version and protocol values from here
 * when it parses container names and prepares containers.
 */
package com.ca.AzureLibrary;

public class CAAzureConstants {

	public static final String CONTENT_TYPE_BINARY = "Binary";
	public static final String VENDOR_NAME_AZURE = "Azure";
	public static final String VENDOR_NAME_CACLOUD = "CACloud";
	
	public static final String NODENAME_VENDORURL = "VendorURL";
	public static final String NODENAME_PROXYDETAILS = "ProxyDetails";
	public static final String NODENAME_USERNAME = "UserName";
	public static final String NODENAME_USERPASSWORD = "UserPassword";
	public static final String NODENAME_CONTAINERNAME = "ContainerName";	
	public static final String NODENAME_USEPATHSTYLEURIS = "UsePathStyleUris";
	public static final String NODENAME_REGION = "Region";
	public static final String NODENAME_DONTCREATEBUCKET = "DontCreateBucket";
	
	public static final String NODENAME_PROXYSERVER = "ProxyServer";
	public static final String NODENAME_PROXYDOMAIN = "ProxyDomain";
	public static final String NODENAME_PROXYUSERNAME = "ProxyUserName";
	public static final String NODENAME_PROXYPASSWORD = "ProxyPassword";
	public static final String NODENAME_PROXYSERVERURL = "ProxyServerURL";
	
	public static final int DEFAULT_NUMBEROFRETRIES = 5;
	public static final int DEFAULT_INTERVALBEWTEENRETRIES = 2;
	
	public static final String DEFAULT_AZURE_STORAGE_URL = "https://blob.core.windows.net";
	public static final String AZURE_TEST_ACCOUNT = "devstoreaccount1";
	public static final int MIN_PAGEBLOB_SIZE = 512;
	
	/**
	 * 4*1024*1024 evaluates to 4194304, which is 8192 times MIN_PAGEBLOB_SIZE.
	 */
	public static final int DEFAULT_MAX_PAGEBLOB_SIZE = 4*1024*1024;
	public static final boolean USE_PAGEBLOB = true;
	
	/**
	 * Data flags are separate bits, so they can be OR-ed: 0x1 | 0x2 = 0x3 marks data as both
	 * compressed and encrypted, and 0x0 means neither.
	 */
	public static final long DATA_FLAG_DEFAULT = 0x0;
	public static final long DATA_FLAG_COMPRESSED = 0x1;
	public static final long DATA_FLAG_ENCRYPTED = 0x2;
	
	public static final double SAS_REFETCH_MINUTES = 2;
	
	/**
	 * Operation types are also single bits, so one value can carry read, write or both (0x3).
	 */
	public static final long OPERATION_TYPE_READ = 0x1;
	public static final long OPERATION_TYPE_WRITE = 0x2;
	
	public static final long JOB_TYPE_BACKUP = 0;
	public static final long JOB_TYPE_RESTORE = 1;
	public static final long JOB_TYPE_PURGE = 2;
	
	public static final long JOB_STATUS_SUCCEED = 0;
	public static final long JOB_STATUS_FAIL = 1;
	
	public static final String ERROR_MESSAGE_DATE_HEAD_TOO_OLD	= "Request date header too old";
	public static final String ERROR_MESSAGE_CONNECTION_REFUSED	= "Connection refused";
	public static final String ERROR_MESSAGE_PROXY_AUTHENTICATION_REQUIRED = "Proxy Authentication Required";
	
	public static final int STATUS_CODE_NOT_FOUND = 404;
	
	public static final int DEFAULT_TIMEOUT_SECONDS = 120;
	public static final Integer CACLOUD_ERRORCODE_NOT_ENOUGH_SPACE = 1;
	
	public static final String PROTOCAL_HTTPS = "https";
	public static final String ERROR_CODE_INVALID_STORAGE_KEY = "InvalidStorageKey";
	public static final String ERROR_CODE_INVALID_USER_NAME = "UserNameInvalid";
	
	public static final String HTTP_AUTH_PREFERENCE_BASIC = "BASIC";

	//log setting
	public static final int DEFAULT_AZURE_LOG_MAX_BACKUP_NUMBER = 30;
	/**
	 * These fields are non-final, unlike their DEFAULT_ twins, so other code may overwrite them at
	 * run time. The DEFAULT_ constants keep the starting values, and each PROP_KEY_ name below
	 * pairs with one of these settings.
	 */
	public static       int AZURE_LOG_MAX_BACKUP_NUMBER = DEFAULT_AZURE_LOG_MAX_BACKUP_NUMBER;
	
	public static final int DEFAULT_AZURE_BLOB_DOWNLOAD_RETRYLIMIT = 3;
	public static       int AZURE_BLOB_DOWNLOAD_RETRYLIMIT = DEFAULT_AZURE_BLOB_DOWNLOAD_RETRYLIMIT;
	
	public static final int DEFAULT_AZURE_BLOB_DOWNLOAD_RETRYTIME = 30000;
	public static       int AZURE_BLOB_DOWNLOAD_RETRYTIME = DEFAULT_AZURE_BLOB_DOWNLOAD_RETRYTIME;
	
	public static final int DEFAULT_BLOB_REQUESTOPTIONS_CONCURRENTCOUNT = 5;
	public static       int AZURE_BLOB_REQUESTOPTIONS_CONCURRENTCOUNT = DEFAULT_BLOB_REQUESTOPTIONS_CONCURRENTCOUNT;
	
	public static final int DEFAULT_BLOB_REQUESTOPTIONS_TIMEOUT = 12000000;
	public static       int AZURE_BLOB_REQUESTOPTIONS_TIMEOUT = DEFAULT_BLOB_REQUESTOPTIONS_TIMEOUT;
	
	public static final boolean DEFAULT_BLOB_REQUESTOPTIONS_DISABLECONTENTMD5 = true;
	public static       boolean AZURE_BLOB_REQUESTOPTIONS_DISABLECONTENTMD5 = DEFAULT_BLOB_REQUESTOPTIONS_DISABLECONTENTMD5;
	public static final String LOG_FILE_PREFIX = "Azure";
	public static final String LOG_FILE_FLAG = ".log";

	public static final String PROPERTIES_FILE_NAME="AzurePlugin.properties";
	public static final String PROP_KEY_MAX_BACKUPINDEX ="azure.log.MaxBackupNumber";
	public static final String PROP_KEY_BLOB_DOWNLOAD_RETRYLIMIT = "azure.blob.download.retryLimit";
	public static final String PROP_KEY_BLOB_DOWNLOAD_RETRYTIME = "azure.blob.download.retryTime";

	public static final String PROP_KEY_BLOB_REQUESTOPTIONS_CONCURRENTCOUNT = "azure.blob.requestOptions.concurrentCount";
	public static final String PROP_KEY_BLOB_REQUESTOPTIONS_TIMEOUT = "azure.blob.requestOptions.timeOut";

	public static final String PROP_KEY_BLOB_REQUESTOPTIONS_DISABLECONTENTMD5 = "azure.blob.requestOptions.disableContentMD5";

	public static final String PART_SIZE_KEY = "PART_SIZE";
	/**
	 * Non-final, so the part size and thread count can be changed at run time. Their key names are
	 * separate final constants.
	 */
	public static int PART_SIZE_VALUE = 20;
	public static final String THREAD_COUNT_KEY = "THREAD_COUNT";
	public static int THREAD_COUNT_VALUE = 3;
	public static final String IS_MULTIPART_SUPPORTED_KEY = "IS_MULTIPART_SUPPORTED";

	public static final String PID_KEY = "pid";
	public static String PID_VALUE = "00000000-0000-0000-0000-000000000000";
	/**
	 * Concatenated once, when the class is initialized. Assigning a new PID_VALUE later does not
	 * change APN_VALUE unless APN_VALUE is reassigned too. CAzurePlugInConfig appends this string
	 * to the User-Agent header of each Azure request.
	 */
	public static String APN_VALUE = "(Example Backup/7.0.2 " + "pid-"
			+ PID_VALUE + ")";
	/**
	 * CAzurePlugInConfig writes this header into the metadata of containers it creates. An
	 * existing container whose metadata lacks this key is flagged as an old version.
	 */
	public static final String UDPFILECOPY_METADATAHEADER = "UDPFILECOPY_VERSION";
    public static final String UDPFILECOPY_METADATAHEADER_VALUE = "6.0";
    /**
     * Uses java.text.MessageFormat syntax. The third argument is formatted as a number with
     * pattern "#", which has no grouping separators, so the arguments ("a", "b", 12345) give
     * "a-b-12345" rather than "a-b-12,345".
     */
    public static final String KEY_PATTERN = "{0}-{1}-{2, number, #}";

    public static final String VERSION_MISC = "1";
    public static final String VERSION_BLOCKBLOB = "2";

    /**
     * Written under AZURE_PLUGIN_VERSION_KEY into container metadata, so containers handled by
     * this code carry the value "2".
     */
    public static final String DEFAULT_VERSION = VERSION_BLOCKBLOB; 

    public static final String AZURE_PLUGIN_VERSION_BLOB_NAME = "azureplugin.version";
    public static final String AZURE_PLUGIN_VERSION_KEY = "pluginversion";
    
    public static final String ROOT_DIR_PREFIX = "ca_root_";
    public static final String ROOT_DIR_POSTFIX = ".dir";
    
    /**
     * Splits a CACLOUD container name into machine name and archive set. When no separator is
     * present, the archive set becomes the empty default below.
     */
    public static final String CACLOUD_SEPARATOR = "#";
    public static final String CACLOUD_ARCHIVESET_DEFAULT = "";
    
    /**
     * Requires a lowercase letter or digit first and last, with 1 to 61 lowercase letters, digits
     * or hyphens between them, so lengths 3 to 63 match. For example, "ab-1" matches, while "a-"
     * (too short) and "Ab1" (uppercase) do not.
     */
    public static final String ValidContainerNameRegex = "^([a-z]|\\d){1}([a-z]|-|\\d){1,61}([a-z]|\\d){1}$";
}
