/*
 * Chooses a DeviceProfile for the running phone from a fixed table. findProfile lowercases the
 * manufacturer and model, then walks the non-generic entries in table order. It returns the first
 * entry whose manufacturer keywords, or failing those its model keywords, match and whose optional
 * firmware pattern also matches. If nothing matches, the entry with id generic is returned.
 * BluetoothPttManager stores the result and logs its label, features and note.
 */
package app.ptt;

import android.os.Build;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * OEM PTT 机型配置表，按厂商或型号匹配，未匹配时使用通用配置。
 */
public final class DeviceProfiles {
    /**
     * Order matters: generic comes first but is always skipped during matching, and the other
     * entries are tried in the listed order, so an earlier entry wins when several would match.
     * The generic and samsung entries list every ProfileFeature value, and the rugged entry gives
     * model keywords instead of manufacturer keywords.
     */
    public static final List profiles = CollectionsKt.listOf(new DeviceProfile[]{new DeviceProfile("generic", "\u901a\u7528(\u5168\u534f\u8bae)", null, null, ArraysKt.toSet(ProfileFeature.values()), false, null), new DeviceProfile("huawei", "\u534e\u4e3a/\u8363\u8000", SetsKt.setOf(new String[]{"huawei", "honor"}), null, SetsKt.setOf(new ProfileFeature[]{ProfileFeature.ZELLO, ProfileFeature.MEDIA_SESSION, ProfileFeature.HID, ProfileFeature.BLE_GATT}), true, "EMUI/MagicOS \u9501\u5c4f\u4e0b\u5a92\u4f53\u952e\u53d7\u9650\uff0c\u5efa\u8bae\u914d\u5408 Zello \u5e7f\u64ad\u6216 BLE \u8bbe\u5907"), new DeviceProfile("xiaomi", "\u5c0f\u7c73/Redmi/POCO", SetsKt.setOf(new String[]{"xiaomi", "redmi", "poco"}), null, SetsKt.setOf(new ProfileFeature[]{ProfileFeature.ZELLO, ProfileFeature.BLE_GATT, ProfileFeature.MEDIA_SESSION}), false, "MIUI \u540e\u53f0\u5e7f\u64ad\u53d7\u9650\uff0c\u4f18\u5148 Zello \u8ba4\u8bc1\u914d\u4ef6\u6216 BLE \u8bbe\u5907"), new DeviceProfile("samsung", "\u4e09\u661f", Collections.singleton("samsung"), null, ArraysKt.toSet(ProfileFeature.values()), false, null), new DeviceProfile("oppo", "OPPO/\u4e00\u52a0/realme", SetsKt.setOf(new String[]{"oppo", "oneplus", "realme"}), null, SetsKt.setOf(new ProfileFeature[]{ProfileFeature.ZELLO, ProfileFeature.BLE_GATT, ProfileFeature.HID}), false, "ColorOS \u5a92\u4f53\u952e\u9700\u524d\u53f0\u751f\u6548\uff0c\u63a8\u8350 Zello \u6216 BLE \u8bbe\u5907"), new DeviceProfile("rugged", "\u5de5\u4e1a\u4e09\u9632\u7ec8\u7aef", null, SetsKt.setOf(new String[]{"kt", "rugged", "poc", "radio"}), SetsKt.setOf(new ProfileFeature[]{ProfileFeature.ZELLO, ProfileFeature.BLE_GATT, ProfileFeature.HID, ProfileFeature.MEDIA_SESSION}), false, "\u4e09\u9632 POC \u7ec8\u7aef\u901a\u5e38\u81ea\u5e26 BLE PTT\uff0c\u4f18\u5148 BLE_GATT")});

    /**
     * 根据制造商和型号查找匹配的设备配置；没有匹配项时返回通用配置。
     * 厂商名包含配置中的厂商关键字即匹配，否则型号与配置中的型号互相包含即匹配，
     * 配置了固件正则时还需固件信息匹配。
     *
     * @param manufacturer 设备制造商，mask 第 1 位为 1 时取 Build.MANUFACTURER
     * @param model 设备型号，mask 第 2 位为 1 时取 Build.MODEL
     * @param mask 默认参数掩码，第 3 位为 1 时固件信息为空字符串
     * @return 匹配的设备配置
     */
    public static DeviceProfile findProfile(String manufacturer, String model, int mask) {
        // Bits 1 and 2 replace the arguments with Build values. Mask 7, from the
        // BluetoothPttManager constructor, uses both, while mask 4, from start, keeps the caller's
        // strings.
        if ((mask & 1) != 0) {
            manufacturer = Build.MANUFACTURER;
        }
        if ((mask & 2) != 0) {
            model = Build.MODEL;
        }
        String firmware;
        // Bit 4 sets firmware to an empty string; without it firmware stays null. Both callers set
        // this bit.
        if ((mask & 4) != 0) {
            firmware = "";
        } else {
            firmware = null;
        }
        Intrinsics.checkNotNullParameter(manufacturer, "manufacturer");
        Intrinsics.checkNotNullParameter(model, "model");
        Intrinsics.checkNotNullParameter(firmware, "firmware");

        DeviceProfile match = null;
        for (Object item : profiles) {
            DeviceProfile it = (DeviceProfile) item;
            if (Intrinsics.areEqual(it.id, "generic")) {
                continue;
            }
            // Lowercasing with Locale.ROOT keeps the result independent of the device language.
            // The keywords in the table are already lowercase.
            String manufacturerLower = manufacturer.toLowerCase(Locale.ROOT);
            String modelLower = model.toLowerCase(Locale.ROOT);
            Set manufacturers = it.manufacturers;
            boolean manufacturerMatch;
            // An empty keyword set counts as no match rather than matching everything.
            if (manufacturers instanceof Collection && manufacturers.isEmpty()) {
                manufacturerMatch = false;
            } else {
                Iterator iterator = manufacturers.iterator();
                manufacturerMatch = false;
                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    if (StringsKt.contains(manufacturerLower, (String) iterator.next(), false)) {
                        manufacturerMatch = true;
                        break;
                    }
                }
            }
            boolean modelMatchedOrNotSpecified;
            // A manufacturer match skips the model test entirely.
            if (manufacturerMatch) {
                modelMatchedOrNotSpecified = true;
            } else {
                Set models = it.models;
                if (models instanceof Collection && models.isEmpty()) {
                    modelMatchedOrNotSpecified = false;
                } else {
                    Iterator iterator = models.iterator();
                    modelMatchedOrNotSpecified = false;
                    while (true) {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        String modelPattern = (String) iterator.next();
                        // The contains test is applied in both directions, first with the model as the
                        // first argument and then with the keyword as the first argument.
                        if (StringsKt.contains(modelLower, modelPattern, false) || StringsKt.contains(modelPattern, modelLower, false)) {
                            modelMatchedOrNotSpecified = true;
                            break;
                        }
                    }
                }
            }
            // An entry with neither a manufacturer nor a model match is skipped before its
            // firmware pattern is considered.
            if (!modelMatchedOrNotSpecified) {
                continue;
            }
            String firmwarePattern = it.firmwareRegex;
            // The firmware pattern is checked only when firmwareRegex is not blank; otherwise
            // the manufacturer or model match alone decides.
            if (!StringsKt.isBlank(firmwarePattern)) {
                Object firmwareMatchResult;
                try {
                    // The pattern is compiled on every call and searched with find, so it may
                    // match anywhere in the firmware string.
                    Pattern pattern = Pattern.compile(firmwarePattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                    firmwareMatchResult = Boolean.valueOf(pattern.matcher(firmware).find());
                } catch (Throwable e) {
                    firmwareMatchResult = ResultKt.createFailure(e);
                }
                Boolean boolValue = Boolean.FALSE;
                // A Result.Failure result comes from the Throwable path and is replaced by false, so a bad
                // pattern skips the entry instead of propagating the error.
                if (firmwareMatchResult instanceof Result.Failure) {
                    firmwareMatchResult = boolValue;
                }
                if (!((Boolean) firmwareMatchResult).booleanValue()) {
                    continue;
                }
            }
            // The first full match ends the search.
            match = it;
            break;
        }
        if (match == null) {
            // 未匹配时回退到通用配置
            Iterator iterator = profiles.iterator();
            do {
                if (!iterator.hasNext()) {
                    throw new NoSuchElementException("Collection contains no element matching the predicate.");
                }
                match = (DeviceProfile) iterator.next();
            } while (!Intrinsics.areEqual(match.id, "generic"));
        }
        return match;
    }
}
