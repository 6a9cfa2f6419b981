package app.ptt

/**
 * One entry of the OEM PTT table (DeviceProfiles). Null keyword sets and a null note stand for none;
 * no entry names a firmware pattern.
 */
class DeviceProfile(
    @JvmField val id: String,
    @JvmField val label: String,
    manufacturers: Set<String>?,
    models: Set<String>?,
    @JvmField val features: Set<ProfileFeature>,
    /** Media keys are limited on the lock screen (the huawei entry). */
    @JvmField val lockScreenMediaKeysLimited: Boolean,
    note: String?
) {
    @JvmField val manufacturers: Set<String> = manufacturers ?: emptySet()
    @JvmField val models: Set<String> = models ?: emptySet()
    @JvmField val firmwareRegex: String = ""
    @JvmField val note: String = note ?: ""
}
