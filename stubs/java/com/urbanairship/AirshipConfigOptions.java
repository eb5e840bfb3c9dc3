// Stand-in for the push library's AirshipConfigOptions: read from assets/airshipconfig.properties when it is there
// (developmentAppKey, productionAppKey, gcmSender, inProduction).
package com.urbanairship;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import android.content.Context;
import android.util.Log;

public class AirshipConfigOptions {
	public boolean inProduction;
	public String gcmSender;
	private String developmentAppKey;
	private String productionAppKey;

	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		Properties properties = new Properties();
		try {
			InputStream in = context.getAssets().open("airshipconfig.properties");
			properties.load(in);
			in.close();
		} catch (IOException e) {
			Logger.log(Log.WARN, "no airshipconfig.properties in assets");
		}
		AirshipConfigOptions options = new AirshipConfigOptions();
		options.inProduction = Boolean.parseBoolean(properties.getProperty("inProduction"));
		options.gcmSender = properties.getProperty("gcmSender");
		options.developmentAppKey = properties.getProperty("developmentAppKey");
		options.productionAppKey = properties.getProperty("productionAppKey");
		return options;
	}

	public String getAppKey() {
		return inProduction ? productionAppKey : developmentAppKey;
	}
}
