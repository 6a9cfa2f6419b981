package app.callbacks

import kotlinx.coroutines.CoroutineScope
import net.fenvebex.app.PocService

// The coroutines ServiceEventHandler (action 12, the server-pushed update) launches after its status text.

/** The release is already downloaded: the ready status returns after 4 s. */
class OtaDownloadedTask(private val svc: PocService) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = readyStatusAfter4s(svc)
}

/** The installed version is the release's: the ready status returns after 4 s. */
class OtaUpToDateTask(private val svc: PocService) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = readyStatusAfter4s(svc)
}

/** A release without a download url: the ready status returns after 5 s. */
class OtaFoundTask(private val svc: PocService) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = ReadyStatusJob(svc)
}

/** The platform points at a download page: the ready status returns after 6 s. */
class OtaRedirectTask(private val svc: PocService) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = readyStatusAfter6s(svc)
}

/** A newer release to fetch: the automatic (notification) download. */
class OtaDownloadTask(
    private val svc: PocService,
    private val url: String,
    private val version: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = startDownloadAction(svc, url, version)
}
