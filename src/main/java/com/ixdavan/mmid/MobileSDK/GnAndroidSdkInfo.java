/*
 * Reports device details: OS release, manufacturer, a fixed SDK label, and a UID that is the
 * lowercase hex MD5 of the device serial plus a fixed suffix.
 */
package com.ixdavan.mmid.MobileSDK;

import android.os.Build;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class GnAndroidSdkInfo implements GnSdkInfo {

	@Override
	public String getUID() {
		String uid;

		try {
			// There is no public constants for the ro.serialno
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			uid = (String) get.invoke(c, "ro.serialno");
		}
		catch (Exception e) { uid = null; }

		if (uid == null)
			uid = "null";

		uid += "nobody can guess me..!!";

		return md5(uid);
	}

	private String md5(final String s) {
		String result;
		StringBuilder sb;

		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.reset();
			m.update(s.getBytes());
			byte[] bytes = m.digest();
			int length = bytes.length;
			// Each byte becomes two hex digits, high nibble first, so the 16-byte digest gives 32
			// characters.
			sb = new StringBuilder(length << 1);

			for (int i = 0; i < length; i++) {
				sb.append(Character.forDigit((bytes[i] & 0xF0) >> 4, 16));
				sb.append(Character.forDigit((bytes[i] & 0x0F), 16));
			}

			result = sb.toString();
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	@Override
	public String getOS() {
		return Build.VERSION.RELEASE;
	}

	@Override
	public String getSDK() {
		return "Android SDK" + " " + "3.2.0.144";
	}

	@Override
	public String getMFG() {
		return Build.MANUFACTURER;
	}
}
