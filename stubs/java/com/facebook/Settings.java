// Stand-in for the Facebook SDK's Settings: the stand-in publishes no installs, so the flag is accepted and dropped.
package com.facebook;

public class Settings {
	public static void setShouldAutoPublishInstall(boolean value) {
	}
}
