package com.mediatek.demo.smartconnection;

/**
 * Stand-in for the Wi-Fi chip vendor's native SmartConnection library, which broadcasts the
 * network's name and password over the radio to lights that have none yet. No radio is driven
 * here: it keeps what it is given and answers 0.
 */
public class JniLoader {

	public static boolean loaded;
	public String key;
	public String ssid;
	public String password;
	public boolean running;

	public static void LoadLib() {
		loaded = true;
	}

	public int InitSmartConnection(String key, Object target, int version, int v1, int v2) {
		this.key = key;
		return 0;
	}

	public int StartSmartConnection(String ssid, String password, String custom) {
		this.ssid = ssid;
		this.password = password;
		running = true;
		return 0;
	}

	public int StopSmartConnection() {
		running = false;
		return 0;
	}
}
