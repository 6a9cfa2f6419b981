/*
 * Reads Android system and secure settings and device identifiers, with most reads first checked
 * against PrivacyGate using a numeric code. Callers get one shared instance from getInstance, and
 * every instance method reads through the static appContext. Each cached getter creates its
 * ValueLoader on first use and keeps it in a field. It then passes PrivacyGate.loadValue the gate
 * code, a "<type>&&<name>" key and that loader, and the loader turns the key back into a direct
 * read. Failures are reported to ExceptionReporter and turned into null, "", -1 or false rather
 * than thrown.
 */
package com.baidu.sec.privacy.settings;

import common.LogUtils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;

import com.baidu.sec.privacy.api.ContextProvider;
import com.baidu.sec.privacy.api.PrivacyPolicy;
import com.baidu.sec.privacy.config.PrivacyFlags;
import com.baidu.sec.privacy.config.PrivacyPrefs;
import com.baidu.sec.privacy.settings.loader.ValueLoader;
import com.baidu.sec.privacy.util.DeviceUtils;
import com.baidu.sec.privacy.util.ExceptionReporter;
import com.baidu.sec.privacy.util.IdentifierUtils;
import com.baidu.sec.privacy.util.PermissionUtils;
import com.baidu.sec.privacy.util.PrivacyGate;

import java.io.File;

public class SettingsReader implements PrivacyPolicy {
    /**
     * Static and overwritten by every constructor call, so it always holds the context of the most
     * recently built reader, and all instances share it.
     */
    public static Context appContext;
    public static volatile SettingsReader sInstance;
    public ValueLoader<String> systemStringCache;
    public ValueLoader<Integer> systemIntCache;
    public ValueLoader<Integer> secureIntCache;
    public ValueLoader<String> serialCache;
    public ValueLoader<String> androidIdCache;
    public ValueLoader<String> deviceIdCache;
    public ValueLoader<String> manufacturerCache;

    public SettingsReader(Context context) {
        appContext = context;
    }

    /**
     * Double-checked locking on the volatile field creates at most one instance. The context of
     * the first call is kept, and contexts passed later are ignored.
     */
    public static SettingsReader getInstance(Context context) {
        if (sInstance == null) {
            synchronized (SettingsReader.class) {
                if (sInstance == null) {
                    sInstance = new SettingsReader(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Restricted when ExceptionReporter reports a restriction for this context, or otherwise when
     * the stored opt-out preference is set.
     */
    public boolean isPrivacyRestricted() {
        if (ExceptionReporter.isRestricted(appContext)) {
            return true;
        }
        return PrivacyPrefs.isOptOut();
    }

    @Override
    public boolean isConfigEnabled() {
        return PrivacyFlags.getFlag(PrivacyPrefs.PRIVACY_FLAG);
    }

    @Override
    public File getFileIfAllowed(String path) {
        try {
            if (PrivacyGate.isAllowed(appContext, 44)) {
                File file = new File(path);
                return file;
            }
        } catch (Throwable e) {
            ExceptionReporter.report(e);
            return null;
        }
        return null;
    }

    @Override
    public Class loadClassIfAllowed(ClassLoader loader, String name) throws ClassNotFoundException {
        if (!PrivacyGate.isAllowed(appContext, 54)) {
            return null;
        } else {
            return loader.loadClass(name);
        }
    }

    // key has the form "<type>&&<name>": 1 reads a string, 2 an int from Settings.System
    public final Object readPrefixedSetting(String key) {
        // Example: "1&&foo" returns readSystemString("foo"), and "2&&foo" returns the boxed
        // readSystemInt("foo"). "3&&foo" and "&&foo" match no tag and give null. "1&&" splits to
        // one part because trailing empty strings are dropped, and "a&&b&&c" splits to three, so
        // both give null.
        try {
            if (TextUtils.isEmpty(key)) {
                return null;
            }
            String[] parts = key.split("&&");
            if (parts.length != 2) {
                return null;
            }
            String typeTag = parts[0];
            String settingName = parts[1];
            if ("1".equals(typeTag)) {
                return this.readSystemString(settingName);
            } else if ("2".equals(typeTag)) {
                return this.readSystemInt(settingName);
            }
        } catch (Throwable e) {
            ExceptionReporter.report(e);
            return null;
        }
        return null;
    }

    public final int readSystemInt(String settingName) {
        // Stays -1 when the setting is missing or not an integer, so a stored -1 cannot be told
        // apart from a missing one.
        int value = -1;
        try {
            value = Settings.System.getInt(appContext.getContentResolver(), settingName);
        } catch (Settings.SettingNotFoundException notf) {
        }
        return value;
    }

    public final int readSecureInt(String settingName) {
        int value = -1;
        try {
            value = Settings.Secure.getInt(appContext.getContentResolver(), settingName);
        } catch (Settings.SettingNotFoundException notf) {
        }
        return value;
    }

    public final String readSystemString(String settingName) {
        // Settings.System.getString returns null for an absent setting, so the "" default survives
        // only when an exception is thrown.
        String value = "";
        try {
            value = Settings.System.getString(appContext.getContentResolver(), settingName);
        } catch (Throwable e) {
            ExceptionReporter.report(e);
        }
        return value;
    }

    public final String readSecureString(String settingName) {
        String value = "";
        try {
            value = Settings.Secure.getString(appContext.getContentResolver(), settingName);
        } catch (Throwable e) {
            ExceptionReporter.report(e);
        }
        return value;
    }

    // key has the form "<type>&&<name>": 1 reads a string, 2 an int from Settings.Secure
    public static Object readSettingValue(String key){
        // Uses the same "<type>&&<name>" format as readPrefixedSetting but reads Settings.Secure,
        // and goes through the singleton obtained with ContextProvider's context rather than
        // through any particular instance.
        try {
            if (TextUtils.isEmpty(key)) {
                return null;
            }
            String[] parts = key.split("&&");
            if (parts.length != 2) {
                return null;
            }
            String typeTag = parts[0];
            String settingName = parts[1];
            if ("1".equals(typeTag)) {
                return getInstance(ContextProvider.getContext()).readSecureString(settingName);
            } else if ("2".equals(typeTag)) {
                return getInstance(ContextProvider.getContext()).readSecureInt(settingName);
            }
        } catch (Throwable e) {
            ExceptionReporter.report(e);
            return null;
        }
        return null;
    }

    public static Object querySecureSetting(String key) {
        return readSettingValue(key);
    }

    public static Object queryPrefixedSetting(SettingsReader settingsReader, String key) {
        return settingsReader.readPrefixedSetting(key);
    }

    public final String getDeviceId() {
        try {
            return DeviceUtils.getDeviceIdentifier(appContext);
        } catch (Throwable e) {
            ExceptionReporter.report(e);
            return "";
        }
    }

    /**
     * Delegates with useExplicitEmptyValue set to false.
     */
    public String getSettingString(String key, boolean cache) {
        return getSettingStringOrDefault(key, cache, false);
    }

    public int getSecureInt(String key, boolean cache) {
        return getSecureIntOrDefault(key, cache, false);
    }

    public String getSettingStringOrDefault(String key, boolean cache, boolean useExplicitEmptyValue) {
        // When caching is off, reads directly if gate 42 allows, and otherwise takes PrivacyGate's
        // default for this flag, without using the loader.
        if (!cache) {
            if (PrivacyGate.isAllowed(appContext, 42)) {
                return readSystemString(key);
            } else {
                return PrivacyGate.defaultValue(appContext, useExplicitEmptyValue);
            }
        }
        // Created once per instance and reused by later calls.
        if (systemStringCache == null) {
            systemStringCache = new ValueLoader<String>() {
                @Override
                public String load(String s, Object... args) {
                    // Forwards whatever key PrivacyGate hands it to readPrefixedSetting, so the
                    // "1&&" prefix added below selects the string branch.
                    return (String) queryPrefixedSetting(SettingsReader.this, s);
                }
            };
        }
        // The prefixed key passed here follows the format readPrefixedSetting parses.
        return PrivacyGate.loadValue(appContext, 42, LogUtils.join("1&&", key), useExplicitEmptyValue, systemStringCache, new Object[0]);
    }

    public int getSystemInt(String key, boolean cache) {
        return getSystemIntOrDefault(key, cache, false);
    }

    public int getSecureIntOrDefault(String key, boolean cache, boolean useExplicitEmptyValue) {
        // Uses gate 48, not the gate 42 used by the system reads, and falls back to -1 through
        // PrivacyGate when the gate is denied.
        if (!cache) {
            if (PrivacyGate.isAllowed(appContext, 48)) {
                return readSecureInt(key);
            } else {
                return PrivacyGate.defaultValue(appContext, -1, useExplicitEmptyValue);
            }
        }
        if (secureIntCache == null) {
            secureIntCache = new ValueLoader<Integer>() {
                @Override
                public Integer load(String s, Object... args) {
                    // Goes through querySecureSetting and readSettingValue, so the "2&&" prefix
                    // reads Settings.Secure by way of the singleton.
                    return (Integer) querySecureSetting(s);
                }
            };
        }
        return PrivacyGate.loadValue(appContext, 48, LogUtils.join("2&&", key), -1, useExplicitEmptyValue, secureIntCache, new Object[0]);
    }

    public int getSystemIntOrDefault(String key, boolean cache, boolean useExplicitEmptyValue) {
        // Uses the same gate 42 as the system string read, with -1 passed as the integer default.
        if (!cache) {
            if (PrivacyGate.isAllowed(appContext, 42)) {
                return readSystemInt(key);
            } else {
                return PrivacyGate.defaultValue(appContext, -1, useExplicitEmptyValue);
            }
        }
        if (systemIntCache == null) {
            systemIntCache = new ValueLoader<Integer>() {
                @Override
                public Integer load(String s, Object... args) {
                    // The "2&&" prefix sends this key to readSystemInt through
                    // readPrefixedSetting.
                    return (Integer) queryPrefixedSetting(SettingsReader.this, s);
                }
            };
        }
        return PrivacyGate.loadValue(appContext, 42, LogUtils.join("2&&", key), -1, useExplicitEmptyValue, systemIntCache, new Object[0]);
    }

    public Pair<String, String> getDeviceIdPair() {
        if (this.deviceIdCache == null) {
            this.deviceIdCache = new ValueLoader<String>() {
                @Override
                public String load(String key, Object... param) {
                    return queryDeviceId(SettingsReader.this);
                }
            };
        }
        // The false flag here is fixed, unlike the serial and Android ID getters, which take it
        // from their caller.
        String deviceId = PrivacyGate.loadValue(appContext, 64, false, deviceIdCache);
        // Remains "" unless key "64" is allowed. In that case it becomes the decimal text of the
        // stored long under "64la_in", for example "0" when nothing is stored.
        String la_in = "";
        if (PrivacyGate.isKeyAllowed("64")) {
            la_in = la_in + PrivacyPrefs.getLong("64la_in", 0L);
        }

        return new Pair<String, String>(deviceId, la_in);
    }

    public static String queryDeviceId(SettingsReader settingsReader) {
        return settingsReader.getDeviceId();
    }

    public final String getAndroidId() {
        return IdentifierUtils.getAndroidId(appContext);
    }

    public final String getSerialNumber() {
        return IdentifierUtils.getSerialNumber(appContext);
    }

    public String getSerialNumberCached(boolean cache) {
        if (serialCache == null) {
            serialCache = new ValueLoader<String>() {
                @Override
                public String load(String key, Object... param) {
                    return querySerialNumber(SettingsReader.this);
                }
            };
        }
        // Gate 7 together with the caller's flag decides, inside PrivacyGate, whether the loader
        // is consulted.
        return PrivacyGate.loadValue(appContext, 7, cache, serialCache);
    }

    public static String querySerialNumber(SettingsReader settingsReader) {
        return settingsReader.getSerialNumber();
    }

    public String getAndroidIdCached(boolean cache) {
        if (androidIdCache == null) {
            androidIdCache = new ValueLoader<String>() {
                @Override
                public String load(String key, Object... param) {
                    return queryAndroidId(SettingsReader.this);
                }
            };
        }
        // Same pattern as the serial number getter, using gate 8.
        return PrivacyGate.loadValue(appContext, 8, cache, androidIdCache);
    }

    public static String queryAndroidId(SettingsReader settingsReader) {
        return settingsReader.getAndroidId();
    }

    public String getManufacturer() {
        if (this.manufacturerCache == null) {
            this.manufacturerCache = new ValueLoader<String>() {
                @Override
                public String load(String key, Object... param) {
                    return Build.MANUFACTURER;
                }
            };
        }
        // The loader just returns Build.MANUFACTURER, and access is decided by gate 71.
        return PrivacyGate.loadValue(appContext, 71, false, manufacturerCache);
    }

    public boolean putSystemSetting(String key, String value) {
        // Writing needs both gate 42 and the WRITE_SETTINGS permission. Either one failing, or any
        // Throwable, returns false. Otherwise the result of Settings.System.putString is returned.
        try {
            if (!PrivacyGate.isAllowed(appContext, 42)) {
                return false;
            } else {
                if (!PermissionUtils.hasPermissions(appContext, new String[]{"android.permission.WRITE_SETTINGS"})) {
                    return false;
                }
                return Settings.System.putString(appContext.getContentResolver(), key, value);
            }
        } catch (Throwable e) {
            ExceptionReporter.report(e);
            return false;
        }
    }
}
