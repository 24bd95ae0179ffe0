package com.ca.AzureLibrary;

/**
 * The storage that a CAzurePlugInConfig talks to. Only AZURE builds a blob client.
 */
public enum VendorType {
	AZURE,
	CACLOUD
}
