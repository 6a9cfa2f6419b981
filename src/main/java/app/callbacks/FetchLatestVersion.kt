/*
 * Fetches the latest release description over HTTP and turns its JSON into an UpdateInfo. It
 * returns null when the reply is rejected or any step fails.
 */
package app.callbacks

import android.content.Context
import android.util.Log
import app.service.handlers.AppUpdater
import app.service.handlers.UpdateInfo
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

suspend fun fetchLatestVersion(context: Context): UpdateInfo? {
        try {
            val conn: HttpURLConnection =
                URL(AppUpdater.onServer(context, "https://updates.example/api/app/latest")).openConnection() as HttpURLConnection
            // Ten-second connect and read limits stop a stalled server from holding up the check
            // forever.
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.requestMethod = "GET"
            // The reader is closed and the connection let go even when the status is an error or
            // the read fails partway.
            val body = try {
                conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } finally {
                conn.disconnect()
            }
            val json = JSONObject(body)
            // Only a code of 0 is accepted. Any other value gives null, just like a network error.
            if (json.optInt("code", -1) != 0) return null
            val versionName = json.optString("versionName", "")
            val versionCode = json.optInt("versionCode", 0)
            val apkUrl = json.optString("apkUrl", "")
            val force = json.optBoolean("force", false)
            val notes = json.optString("notes", "")
            return UpdateInfo(versionName, versionCode, apkUrl, force, notes)
        } catch (e: Exception) {
            Log.e("AppUpdater", "fetch latest failed", e)
            return null
        }
    }
