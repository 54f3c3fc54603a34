/*
 * Keeps settings in SharedPreferences. A global file holds a per-install random UUID, the key of
 * the current device and a BLE open counter. Each device has its own file, named "glass_settings_"
 * plus its address without colons in lower case. The constructor loads or creates the UUID and
 * then opens the current device's file. setCurrentDevice stores a new key and reopens the file;
 * clearCurrentDevice blanks the key and drops the open file. After that, device reads return their
 * defaults and device writes are dropped.
 */
package com.soldelix.tonot.sdk.log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public class SettingsStore {
    private SharedPreferences globalSettings;
    /**
     * Null until a current device is stored, and again after clearCurrentDevice. Every device
     * accessor checks it.
     */
    private SharedPreferences deviceSettings;
    private String pseudoUuid;
    private Context mContext;

    @SuppressLint("ApplySharedPref")
    public SettingsStore(Context context) {
        mContext = context;
        globalSettings = mContext.getSharedPreferences("global_glass_perfs", Context.MODE_PRIVATE);
        pseudoUuid = globalSettings.getString("phone_pseudo_uuid", "");
        // An empty stored value counts as missing. The new UUID is committed synchronously, so it
        // is on disk before the constructor returns and later instances read the same one.
        if(TextUtils.isEmpty(pseudoUuid)) {
            pseudoUuid = UUID.randomUUID().toString();
            globalSettings.edit().putString("phone_pseudo_uuid", pseudoUuid).commit();
        }
        Logger.infoFormatted("Settings", "pseudo phone uuid: %s", pseudoUuid);

        // With no current device stored, deviceSettings stays null.
        reloadCurrentDevice();
    }

    public String getPseudoUuid() {
        return pseudoUuid;
    }

    public String get(String key) {
        if (deviceSettings == null) {
            // Null here and for an absent key look the same to the caller.
            return null;
        }
        return deviceSettings.getString(key, null);
    }

    public String get(String key, String defaultValue) {
        if (deviceSettings == null) {
            return defaultValue;
        }
        return deviceSettings.getString(key, defaultValue);
    }

    public String getDeviceValue(String key, String defaultValue) {
        if(deviceSettings == null) {
            return defaultValue;
        }
        // The null check repeats the one in get, so this returns what get(key, defaultValue)
        // returns.
        return get(key, defaultValue);
    }

    @SuppressLint("ApplySharedPref")
    public void putDeviceValue(String key, String value, boolean commitNow) {
        if(deviceSettings == null) {
            return;
        }
        SharedPreferences.Editor editor = deviceSettings.edit();
        editor.putString(key, value);
        // commit writes to disk before returning. apply updates memory at once and writes to disk
        // in the background.
        if(commitNow) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public SharedPreferences.Editor getDeviceEditor() {
        // Null when no device is current. Edits take effect only after the caller commits or
        // applies them.
        return deviceSettings != null ? deviceSettings.edit() : null;
    }

    public SharedPreferences getDevicePrefs(String address) {
        if(TextUtils.isEmpty(address)) {
            return null;
        }

        // "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff", so the file is
        // "glass_settings_aabbccddeeff". That is the same name setCurrentDevice and
        // reloadCurrentDevice derive, so the current device's file is reached without switching.
        String deviceKey = address.replace(":", "");
        deviceKey = deviceKey.toLowerCase();
        return mContext.getSharedPreferences("glass_settings_" + deviceKey, Context.MODE_PRIVATE);
    }

    public String getBondDeviceName(String address) {
        SharedPreferences sp = getDevicePrefs(address);
        // Returns "" when the address is empty or no name is stored.
        return sp != null ? sp.getString("bond_device_name", "") : "";
    }

    @SuppressLint("ApplySharedPref")
    public synchronized void setCurrentDevice(String address) {
        if(TextUtils.isEmpty(address)) {
            Logger.error("Settings", "address is empty");
            return;
        }
        String deviceKey = address.replace(":", "");
        deviceKey = deviceKey.toLowerCase();
        // Only the normalized key is stored. It is committed before the reload because
        // reloadCurrentDevice reads it back.
        globalSettings.edit().putString("current_device", deviceKey).commit();
        reloadCurrentDevice();
    }

    @SuppressLint("ApplySharedPref")
    public synchronized void reloadCurrentDevice() {
        String address = globalSettings.getString("current_device", null);
        // Empty covers both an absent key and the "" that clearCurrentDevice writes; then
        // deviceSettings keeps its previous value.
        if(TextUtils.isEmpty(address)) {
            Logger.error("Settings", "no bond address");
            return;
        }
        String prefsName = "glass_settings_" + address;
        deviceSettings = mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    @SuppressLint("ApplySharedPref")
    public void clearCurrentDevice() {
        Logger.debug("Settings", "clearCurrentDevice whitch address is : %s, name: %s");
        // Writes "" rather than removing the key, which reloadCurrentDevice treats the same as
        // none.
        globalSettings.edit().putString("current_device", "").commit();
        SharedPreferences.Editor editor = getDeviceEditor();
        if(editor != null) {
            // Only these two update-check entries are reset. The device's other entries remain and
            // are seen again if it becomes current later.
            editor.putString("update_last_check_timestamp", "");
            editor.putString("update_has_new_rom", Boolean.toString(false));
            editor.commit();
        }
        deviceSettings = null;
    }

    public synchronized int getBleOpenCount() {
        return globalSettings.getInt("ble_open_count", 0);
    }

    @SuppressLint("ApplySharedPref")
    public synchronized void resetBleOpenCount() {
        globalSettings.edit().putInt("ble_open_count", 0).commit();
    }

    @SuppressLint("ApplySharedPref")
    public synchronized void incrementBleOpenCount() {
        // The read and the commit both run under this instance's lock, so concurrent calls on one
        // instance do not lose a step.
        int reference = globalSettings.getInt("ble_open_count", 0);
        globalSettings.edit().putInt("ble_open_count", reference + 1).commit();
    }

    @SuppressLint("ApplySharedPref")
    public synchronized void decrementBleOpenCount() {
        int reference = globalSettings.getInt("ble_open_count", 0);
        // The count never goes below zero; a decrement at 0 only logs.
        if(reference > 0) {
            globalSettings.edit().putInt("ble_open_count", reference - 1).commit();
        } else {
            Logger.warnFormatted("Settings", "wrong reference count: %d", reference);
        }
    }
}
