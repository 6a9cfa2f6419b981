/*
 * Starts one coroutine per service observer in the receiver scope, so all of them run at the same
 * time and stop when that scope is cancelled.
 */
package app.callbacks

import app.service.handlers.ChannelsCollector
import app.service.handlers.CurrentChannelCollector
import app.service.handlers.DeviceDisabledCollector
import app.service.handlers.PttStateCollector
import app.service.handlers.StatusTextCollector
import app.service.handlers.StatusTextHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.fenvebex.app.MainActivity
import net.fenvebex.app.PocService

fun CoroutineScope.launchServiceJobs(activity: MainActivity, service: PocService) {
            launch { ConnectionStateJob(activity, service) }
            launch { StatusTextCollector(activity, service).run() }
            launch { CurrentChannelCollector(activity, service).run() }
            launch { PttStateCollector(activity, service).run() }
            launch { DeviceDisabledCollector(activity, service).run() }
            launch { ChannelsCollector(activity, service).run() }
            // Each collect suspends for as long as its flow keeps going, which is why every
            // observer gets its own launch instead of running one after another. These three flows
            // (the two here and the video call's incoming below) share StatusTextHandler and differ only in the
            // integer passed with the activity.
            launch { service.adminNotice.collect(StatusTextHandler(activity, 12)) }
            launch { service.activeSpeaker.collect(StatusTextHandler(activity, 13)) }
            launch { FullDuplexSessionJob(activity, service) }
            launch { PendingAnswerJob(activity, service) }
            launch { service.videoCallManager.incoming.collect(StatusTextHandler(activity, 14)) }
        }
