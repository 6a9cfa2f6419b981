package app.service.handlers

/** The latest release the platform offers: what AppUpdater's dialog shows and downloads (fetchLatestVersion builds it). */
data class UpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val url: String,
    val forceUpdate: Boolean,
    val changelog: String,
)
