package com.jaltavio.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.util.Collections;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Network state of this device and reachability of the back office. The back-office address
 * comes from the settings (RestClient.baseUrl, or pref next_ip), see KdsCenter.backOfficeUrl.
 */
public class NetworkUtil {

    public static final int CONNECT_TIMEOUT_MS = 3000;

    /** True when the device has an active, connected network. */
    @SuppressWarnings("deprecation")
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    /** True when the active network is Wi-Fi and connected. */
    @SuppressWarnings("deprecation")
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The device's IPv4 address on the local network (Wi-Fi or Ethernet), or "" when it has none.
     */
    public static String getIpAddress(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // no interface list: no address
        }
        return "";
    }

    public static String getLocalIp(Context context) {
        return getIpAddress(context);
    }

    /**
     * True when the system has validated that the active network reaches the internet. Before
     * API 23 a connected network is taken as reaching it.
     */
    public static boolean isInternetReachable() {
        Context context = KdsCenter.appContext;
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return isConnected(context);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    public static boolean checkInternet() {
        return isInternetReachable();
    }

    /** True when a TCP connection to the back office's host and port opens within the timeout. */
    public static boolean isServerReachable() {
        String base = KdsCenter.backOfficeUrl();
        if (base.isEmpty()) return false;
        try (Socket socket = new Socket()) {
            URL url = new URL(base);
            int port = url.getPort() > 0 ? url.getPort() : url.getDefaultPort();
            socket.connect(new InetSocketAddress(url.getHost(), port), CONNECT_TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean checkBackendService() {
        return isServerReachable();
    }

    /**
     * This device's settings kept by the back office (config/&lt;deviceId&gt;.json: a JSON object of
     * pref key to value), or "" when there are none or the back office cannot be reached.
     */
    public static String fetchConfigJson() {
        String base = KdsCenter.backOfficeUrl();
        if (base.isEmpty() || KdsCenter.deviceId.isEmpty()) return "";
        Request request = new Request.Builder().url(base + "config/" + KdsCenter.deviceId + ".json").build();
        try (Response response = KdsCenter.httpClient().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) return "";
            return response.body().string().trim();
        } catch (Exception e) {
            return "";
        }
    }
}
