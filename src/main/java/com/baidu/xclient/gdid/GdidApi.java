/*
 * Static facade over the GDID components, where each method forwards to one backing object. The
 * GdidCore singleton handles values, config, refresh and commands, a per-context NativeStore
 * handles stored identifiers and labels, GdidLoader supplies the primary identifier, and a new
 * Native object is created for each byte transform. The facade keeps no state of its own.
 */
package com.baidu.xclient.gdid;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.xclient.gdid.jni.Native;
import com.baidu.xclient.gdid.jni.NativeStore;
import com.baidu.xclient.gdid.util.GdidLoader;

import java.util.HashMap;

import org.json.JSONObject;

public class GdidApi {

    
    public static String getGdid(Context context) {
        // Returns only the first element of the pair that GdidLoader builds.
        return (String) GdidLoader.loadGdidPair(context).first;
    }

    
    public static String getGdidString() {
        return GdidCore.getInstance().getGdidString();
    }

    
    public static String getLocalGdid(Context context) {
        return NativeStore.getInstance(context).getLocalGdid();
    }

    
    public static String getRemoteGdid(Context context) {
        return NativeStore.getInstance(context).getRemoteGdid();
    }

    
    public static String getCachedGdid(Context context) {
        return NativeStore.getInstance(context).getCachedGdid();
    }

    
    public static String getLabelA(Context context) {
        return NativeStore.getInstance(context).getLabelA();
    }

    
    public static String getLabelB(Context context) {
        return NativeStore.getInstance(context).getLabelB();
    }

    
    public static String getBlankGdid(Context context) {
        // Always returns "" and ignores the context.
        return "";
    }

    
    /**
     * True when the stored key value is null or empty.
     */
    public static boolean hasNoKeyValue(Context context) {
        return TextUtils.isEmpty(NativeStore.getInstance(context).getKeyValue());
    }

    
    public static void refreshGdid() {
        GdidCore.getInstance().refresh();
    }

    
    public static void putAll(HashMap<String, String> values) {
        GdidCore.getInstance().putAll(values);
    }

    
    public static void putValues(Context context, String selectedLabel, String gdidStr, HashMap<String, String> extras) {
        GdidCore.getInstance().putValues(context, selectedLabel, gdidStr, extras);
    }

    
    public static void putValue(Context context, String key, String value) {
        GdidCore.getInstance().putValue(context, key, value);
    }

    
    public static String getValueByName(String key) {
        return GdidCore.getInstance().getValueByName(key);
    }

    
    public static String getValueByKey(String key) {
        return GdidCore.getInstance().getValueByKey(key);
    }

    
    public static JSONObject getConfigJson() {
        return GdidCore.getInstance().getConfig();
    }

    
    public static Object invokeCommand(int code, Object input0, Object input1, Object input2) {
        return GdidCore.getInstance().invokeCommand(code, input0, input1, input2);
    }

    
    public static byte[] encryptBytes(byte[] data, byte[] key) {
        // A new Native instance is created on every call, and the data and key are passed straight
        // through.
        return new Native().ac(data, key);
    }

    
    public static byte[] decryptBytes(byte[] data, byte[] key) {
        return new Native().dc(data, key);
    }
}
