package com.ca.azure;

/**
 * A shared access signature that a CAzurePlugInConfig may hold. Nothing reads or sets one here,
 * so the type has no members.
 */
public class AzureSAS {
}
