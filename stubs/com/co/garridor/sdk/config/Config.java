// Stand-in for the GarriDor SDK's settings (the SDK is not served here): the folder on external
// storage where its log switch file lives.
package com.co.garridor.sdk.config;

public class Config {
	public static final String EXTERNAL_DIR_NAME = "GarriDor";
}
