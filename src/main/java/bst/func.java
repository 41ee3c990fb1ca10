/*
 * Static holder for JNI entry points and device-identity helpers. The native methods have no Java
 * body; calling one with no registered implementation throws UnsatisfiedLinkError. nativeT,
 * nativeCA and nativeStartTcpClient take an OnNativeListener that receives bytes through onData
 * and text through onNotify, as the reader threads use them. The Java helpers read identifiers
 * through appContext. displayDevice stores the IMEI in appSN, or the Android ID when the IMEI is
 * null.
 */
package bst;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Method;

public class func {
    /**
     * Must be assigned before getAndroidId, getIMEI, getSimSerialNumber or displayDevice run; they
     * dereference it directly.
     */
    public static Context appContext;
    public static String appSN;

    public static native byte[] AuthUID(String name, String pwd, String uid, String xml);

    public static native byte[] AuthEnc(String userInfo);

    public static native byte[] AuthDel(String filePath, String beginStr, String endStr);

    public static native String AuthDecrypt(String strSrc);

    public static native String AuthKey(String hostIP, String xml);

    public static native String AuthEncrypt(String t);

    public static native void nativeT(int port, OnNativeListener callback)
            throws Exception;

    public static native void nativeCA(int port, OnNativeListener callback)
            throws Exception;

    public static void nativeStartUdpServer(int bottomNumber) throws Exception {}

    public static native void nativeStartTcpClient(String ip, int port,
                                                   String info, OnNativeListener callback) throws Exception;

    public static native String SetDeviceInfo(String info);

    public static native byte[] RegCode(String softkey, String sn);

    public static native String SerialfromJNI(Context context);

    public static native String MacFromJNI();

    public static native String SetAuthIP(String strList);

    public static native byte[] InterfaceXML(String strList);

    public static native byte[] RFCardKey1();

    public static native byte[] RFCardKey2(byte[] key1);

    public static native int SetDoneList(String foodList);

    public static native byte[] legalFromJNI(String s);

    public static native int SetOrgList(String orgList);

    public static native int SetFoodList(String foodList);

    /**
     * Every listener in this package returns 0 from both methods.
     */
    public static interface OnNativeListener {
        int onData(byte[] buffer);

        int onNotify(String message);
    }

    public static void displayDevice() {

        // 通过imei号获取
        String imei = getIMEI();

        // imei也为null的情况下，获取这一串数字：android_id
        String androidId = getAndroidId();

        String serialNo = getSerialNumber();

        String sim = getSimSerialNumber();

        String serial1 = getSerialNumber1();

        // The Android ID is used only when getIMEI returns null.
        appSN = imei != null ? imei : androidId;

    }

    /**
     * 判断文件是否存在并大小不为0
     */
    public static boolean fileIsExists(String strFile) {
        // Returns true only for an existing file with a nonzero length. Any exception, such as the
        // NullPointerException from a null path, yields false.
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            } else {
                long i = f.length();
                if (i == 0)
                    return false;
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public static String getAndroidId() {

        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @SuppressLint("MissingPermission")
    public static String getIMEI() {
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // @SuppressLint only silences the lint permission check; the runtime permission rules
        // still apply to getDeviceId.
        return tm.getDeviceId();
    }

    public static String getSerialNumber() {
        String serial = null;
        try {
            // android.os.SystemProperties is a hidden class, so it is reached by reflection.
            // invoke passes the Class object as the receiver, which a static method ignores. Any
            // failure is printed and null is returned.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serial = (String) get.invoke(c, "ro.serialno");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serial;
    }

    public static String getSerialNumber1() {
        return Build.SERIAL;
    }

    @SuppressLint("MissingPermission")
    public static String getSimSerialNumber() {
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Like getIMEI, this depends on appContext and on the phone-state permission at run time.
        return tm.getSimSerialNumber();
    }

}
