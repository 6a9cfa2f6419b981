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
    public static final List profiles = d2.d_2.D(new DeviceProfile[]{new DeviceProfile("generic", "\u901a\u7528(\u5168\u534f\u8bae)", null, null, k4.i_2.B0(ProfileFeature.values()), false, null, 476), new DeviceProfile("huawei", "\u534e\u4e3a/\u8363\u8000", h2.b_2.Z(new String[]{"huawei", "honor"}), null, h2.b_2.Z(new ProfileFeature[]{ProfileFeature.ZELLO, ProfileFeature.MEDIA_SESSION, ProfileFeature.HID, ProfileFeature.BLE_GATT}), true, "EMUI/MagicOS \u9501\u5c4f\u4e0b\u5a92\u4f53\u952e\u53d7\u9650\uff0c\u5efa\u8bae\u914d\u5408 Zello \u5e7f\u64ad\u6216 BLE \u8bbe\u5907", 88), new DeviceProfile("xiaomi", "\u5c0f\u7c73/Redmi/POCO", h2.b_2.Z(new String[]{"xiaomi", "redmi", "poco"}), null, h2.b_2.Z(new ProfileFeature[]{ProfileFeature.ZELLO, ProfileFeature.BLE_GATT, ProfileFeature.MEDIA_SESSION}), false, "MIUI \u540e\u53f0\u5e7f\u64ad\u53d7\u9650\uff0c\u4f18\u5148 Zello \u8ba4\u8bc1\u914d\u4ef6\u6216 BLE \u8bbe\u5907", 216), new DeviceProfile("samsung", "\u4e09\u661f", Collections.singleton("samsung"), null, k4.i_2.B0(ProfileFeature.values()), false, null, 472), new DeviceProfile("oppo", "OPPO/\u4e00\u52a0/realme", h2.b_2.Z(new String[]{"oppo", "oneplus", "realme"}), null, h2.b_2.Z(new ProfileFeature[]{ProfileFeature.ZELLO, ProfileFeature.BLE_GATT, ProfileFeature.HID}), false, "ColorOS \u5a92\u4f53\u952e\u9700\u524d\u53f0\u751f\u6548\uff0c\u63a8\u8350 Zello \u6216 BLE \u8bbe\u5907", 216), new DeviceProfile("rugged", "\u5de5\u4e1a\u4e09\u9632\u7ec8\u7aef", null, h2.b_2.Z(new String[]{"kt", "rugged", "poc", "radio"}), h2.b_2.Z(new ProfileFeature[]{ProfileFeature.ZELLO, ProfileFeature.BLE_GATT, ProfileFeature.HID, ProfileFeature.MEDIA_SESSION}), false, "\u4e09\u9632 POC \u7ec8\u7aef\u901a\u5e38\u81ea\u5e26 BLE PTT\uff0c\u4f18\u5148 BLE_GATT", 212)});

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
            d2.d_2.g(manufacturer, "MANUFACTURER");
        }
        if ((mask & 2) != 0) {
            model = Build.MODEL;
            d2.d_2.g(model, "MODEL");
        }
        String firmware;
        // Bit 4 sets firmware to an empty string; without it firmware stays null. Both callers set
        // this bit.
        if ((mask & 4) != 0) {
            firmware = "";
        } else {
            firmware = null;
        }
        d2.d_2.h(manufacturer, "manufacturer");
        d2.d_2.h(model, "model");
        d2.d_2.h(firmware, "firmware");

        DeviceProfile match = null;
        for (Object item : profiles) {
            DeviceProfile it = (DeviceProfile) item;
            if (d2.d_2.a(it.id, "generic")) {
                continue;
            }
            // Lowercasing with Locale.ROOT keeps the result independent of the device language.
            // The keywords in the table are already lowercase.
            String manufacturerLower = manufacturer.toLowerCase(Locale.ROOT);
            d2.d_2.g(manufacturerLower, "toLowerCase(...)");
            String modelLower = model.toLowerCase(Locale.ROOT);
            d2.d_2.g(modelLower, "toLowerCase(...)");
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
                    if (x4.k_2.D0(manufacturerLower, (String) iterator.next(), false)) {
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
                        // The D0 test is applied in both directions, first with the model as the
                        // first argument and then with the keyword as the first argument.
                        if (x4.k_2.D0(modelLower, modelPattern, false) || x4.k_2.D0(modelPattern, modelLower, false)) {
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
            // The firmware pattern is checked only when N0 is false for firmwareRegex; otherwise
            // the manufacturer or model match alone decides.
            if (!x4.k_2.N0(firmwarePattern)) {
                Object firmwareMatchResult;
                try {
                    // The pattern is compiled on every call and searched with find, so it may
                    // match anywhere in the firmware string.
                    Pattern pattern = Pattern.compile(firmwarePattern, 66);
                    d2.d_2.g(pattern, "compile(...)");
                    firmwareMatchResult = Boolean.valueOf(pattern.matcher(firmware).find());
                } catch (Throwable e) {
                    firmwareMatchResult = d2.d_2.o(e);
                }
                Boolean boolValue = Boolean.FALSE;
                // A j4.d_2 result comes from the Throwable path and is replaced by false, so a bad
                // pattern skips the entry instead of propagating the error.
                if (firmwareMatchResult instanceof j4.d_2) {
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
            } while (!d2.d_2.a(match.id, "generic"));
        }
        return match;
    }
}
