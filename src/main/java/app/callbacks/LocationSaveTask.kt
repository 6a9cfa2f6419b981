/*
 * Runs LocationSaveCoroutine on the IO dispatcher; this function takes provider before label,
 * while the callee takes label first.
 */
package app.callbacks

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun locationSaveTask(
    provider: String, label: String, latitude: Double, longitude: Double,
    accuracy: Float?, altitude: Float?, speed: Float?
) {
    withContext(Dispatchers.IO) {
        LocationSaveCoroutine(label, provider, latitude, longitude, accuracy, altitude, speed)
    }
}
