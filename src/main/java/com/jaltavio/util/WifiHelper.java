/*
 * Thin wrapper around the platform WifiManager for switching Wi-Fi on and off, saving and joining
 * networks and reading connection details. The connection info is read once in the constructor, so
 * the getters that use it report that snapshot. Scan results and saved networks are fetched only
 * by refreshScan, which must run before getScanResults, getConfiguredNetworks, buildScanReport or
 * enableNetwork. Likewise createWifiLock must run before acquireLock or renewLock.
 */
package com.jaltavio.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiHelper {
	public WifiManager wifiManager;
	public WifiInfo connectionInfo;
	public List<ScanResult> scanResults;
	public List<WifiConfiguration> configuredNetworks;
	public WifiManager.WifiLock wifiLock;

	public WifiHelper(Context c) {
		wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
		connectionInfo = wifiManager.getConnectionInfo();
	}

	/**
	 * Builds a config for ssid but does not save it. Any saved network with the same SSID is
	 * removed right away as a side effect. type 1 builds an open config (key management NONE),
	 * type 2 a WEP config with pass as key 0, and type 3 a WPA pre-shared-key config; any other
	 * type returns a config holding only the quoted SSID. Types 2 and 3 also mark the SSID as
	 * hidden.
	 */
	public WifiConfiguration createConfiguration(String ssid, String pass,
			int type) {
		WifiConfiguration config = new WifiConfiguration();
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		// The platform expects a plain-text SSID wrapped in double quotes.
		config.SSID = "\"" + ssid + "\"";
		WifiConfiguration tempConfig = this.findConfiguredNetwork(ssid);
		if (tempConfig != null) {
			wifiManager.removeNetwork(tempConfig.networkId);
		}
		if (type == 1) {
			config.wepKeys[0] = "";
			config.allowedKeyManagement.set(0);
			config.wepTxKeyIndex = 0;
		}
		if (type == 2) {
			config.hiddenSSID = true;
			config.wepKeys[0] = "\"" + pass + "\"";
			config.allowedAuthAlgorithms.set(1);
			config.allowedGroupCiphers.set(3);
			config.allowedGroupCiphers.set(2);
			config.allowedGroupCiphers.set(0);
			config.allowedGroupCiphers.set(1);
			config.allowedKeyManagement.set(0);
			config.wepTxKeyIndex = 0;
		}
		if (type == 3) {
			config.preSharedKey = "\"" + pass + "\"";
			config.hiddenSSID = true;
			config.allowedAuthAlgorithms.set(0);
			config.allowedGroupCiphers.set(2);
			config.allowedKeyManagement.set(1);
			config.allowedPairwiseCiphers.set(1);
			config.allowedGroupCiphers.set(3);
			config.allowedPairwiseCiphers.set(2);
			config.status = 2;
		}
		return config;
	}

	/**
	 * Reads the live list rather than the configuredNetworks field and matches the quoted SSID; it
	 * returns null when the list is unavailable or nothing matches.
	 */
	public final WifiConfiguration findConfiguredNetwork(String ssid) {
		List<WifiConfiguration> configuredNetworks = wifiManager
				.getConfiguredNetworks();
		if (configuredNetworks == null) {
			return null;
		}
		for (WifiConfiguration conf : configuredNetworks) {
			if (conf.SSID.equals("\"" + ssid + "\"")) {
				return conf;
			}
		}
		return null;
	}

	public void acquireLock() {
		wifiLock.acquire();
	}

	public void addAndEnableNetwork(WifiConfiguration config) {
		// addNetwork returns the new network id, or -1 on failure; passing true asks the platform
		// to try connecting to it.
		int a = wifiManager.addNetwork(config);
		boolean b = wifiManager.enableNetwork(a, true);
		System.out.println("a--" + a);
		System.out.println("b--" + b);
	}

	public int getWifiState() {
		return wifiManager.getWifiState();
	}

	public void disableWifi() {
		if (wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(false);
		}
	}

	// 启用指定序号的已配置网络
	public void enableNetwork(int i) {
		// i is a position in the list from the last refreshScan, not a network id.
		if (i >= configuredNetworks.size()) {
			return;
		}
		wifiManager.enableNetwork(configuredNetworks.get(i).networkId, true);
	}

	public void createWifiLock() {
		wifiLock = wifiManager.createWifiLock("Test");
	}

	/**
	 * Unlike enableNetwork, i here is a network id; the current connection is then dropped.
	 */
	public void disableNetwork(int i) {
		wifiManager.disableNetwork(i);
		wifiManager.disconnect();
	}

	public String getBssid() {
		// Without connection info the literal text "NULL" is returned, not a null reference.
		return (connectionInfo == null) ? "NULL" : connectionInfo.getBSSID();
	}

	public List<WifiConfiguration> getConfiguredNetworks() {
		return configuredNetworks;
	}

	public int getIpAddress() {
		return connectionInfo == null ? 0 : connectionInfo.getIpAddress();
	}

	public String getMacAddress() {
		return (connectionInfo == null) ? "NULL" : connectionInfo
				.getMacAddress();
	}

	public int getNetworkId() {
		return connectionInfo == null ? 0 : connectionInfo.getNetworkId();
	}

	public String describeConnection() {
		return (connectionInfo == null) ? "NULL" : connectionInfo.toString();
	}

	public List<ScanResult> getScanResults() {
		return scanResults;
	}

	public StringBuilder buildScanReport() {
		StringBuilder stringBuilder = new StringBuilder();
		int i = 0;
		// Entries are numbered from 1, for example "Index_1:" followed by the first result and a
		// newline.
		while (i < scanResults.size()) {
			Integer outInteger = new Integer(++i);
			stringBuilder.append("Index_"
					+ new Integer(outInteger.intValue()).toString() + ":");
			stringBuilder.append(((scanResults.get(i - 1))).toString());
			stringBuilder.append("\n");

		}
		return stringBuilder;
	}

	public void enableWifi() {
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
	}

	public void renewLock() {
		// Acquires again only when already held; a platform Wi-Fi lock is reference-counted by
		// default, so each call adds one hold.
		if (wifiLock.isHeld()) {
			wifiLock.acquire();
		}
	}

	public void refreshScan() {
		wifiManager.startScan();
		// Scanning runs asynchronously, so the results read right after startScan may come from an
		// earlier scan.
		scanResults = wifiManager.getScanResults();
		configuredNetworks = wifiManager.getConfiguredNetworks();
	}
}
