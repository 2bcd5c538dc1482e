/*
 * Captures device identifiers and android.os.Build properties once, when the first getInstance
 * call constructs the object. Each getter logs its value through LogUtil and then returns it. The
 * instance lives in a static field, so the values stay fixed for the life of the process. A
 * READ_PHONE_STATE permission granted after the first call does not fill in deviceId until the
 * process restarts.
 */
package com568e.portal568play.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

class DeviceInfo {
    private static DeviceInfo instance;

    /**
     * Lazy singleton. The Context passed on later calls is ignored once the instance exists.
     */
    public static DeviceInfo getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfo(context);
        }
        return instance;
    }

    private String androidId;
    private String deviceId;
    private String os;
    private String model;
    private String osVersion;
    private String brand;
    private String designName;
    private String manufacturer;

    /**
     * Reads the Android ID from Settings.Secure and the model, release, brand, device and
     * manufacturer from Build. os is always the literal "android".
     */
    @SuppressLint("HardwareIds")
    private DeviceInfo(Context context) {
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        os = "android";
        model = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        brand = Build.BRAND;
        designName = Build.DEVICE;
        manufacturer = Build.MANUFACTURER;

        // The device id is requested from TelephonyManager only when READ_PHONE_STATE is held.
        // Without that permission the field is the empty string, not null.
        if (Utils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        } else {
            deviceId = "";
        }
    }

    public String getAndroidId() {
        LogUtil.getInstance().log("[DeviceInfo] getAndroidId: " + androidId);
        return androidId;
    }

    public String getDeviceId() {
        LogUtil.getInstance().log("[DeviceInfo] getDeviceId: " + deviceId);
        return deviceId;
    }

    public String getOS() {
        LogUtil.getInstance().log("[DeviceInfo] getOS: " + os);
        return os;
    }

    public String getModel() {
        LogUtil.getInstance().log("[DeviceInfo] getModel: " + model);
        return model;
    }

    public String getOSVersion() {
        LogUtil.getInstance().log("[DeviceInfo] getOSVersion: " + osVersion);
        return osVersion;
    }

    public String getBrand() {
        LogUtil.getInstance().log("[DeviceInfo] getBrand: " + brand);
        return brand;
    }

    public String getDesignName() {
        LogUtil.getInstance().log("[DeviceInfo] getDesignName: " + designName);
        return designName;
    }

    public String getManufacturer() {
        LogUtil.getInstance().log("[DeviceInfo] getManufacturer: " + manufacturer);
        return manufacturer;
    }
}
