/*
 * Checked exception type carrying an optional message.
 */
package com.ixdavan.mmid.MobileSDK;

class BundleException extends Exception {

	private static final long serialVersionUID = 1L;

	public BundleException() {};
	public BundleException(String msg) {
		super(msg);
	}
}
