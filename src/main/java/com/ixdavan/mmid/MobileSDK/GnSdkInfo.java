/*
 * Declares four string getters for device and SDK details, implemented by GnAndroidSdkInfo.
 */
package com.ixdavan.mmid.MobileSDK;

interface GnSdkInfo {
	String getUID();
	String getOS();
	String getSDK();
	String getMFG();
}
