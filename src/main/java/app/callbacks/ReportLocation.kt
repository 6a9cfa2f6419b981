/*
 * Runs sendLocationUpdate on the IO dispatcher; this function takes provider before label,
 * while the callee takes label first.
 */
package app.callbacks

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun reportLocation(
    provider: String, label: String, latitude: Double, longitude: Double,
    accuracy: Float?, altitude: Float?, speed: Float?
) {
    withContext(Dispatchers.IO) {
        sendLocationUpdate(label, provider, latitude, longitude, accuracy, altitude, speed)
    }
}
