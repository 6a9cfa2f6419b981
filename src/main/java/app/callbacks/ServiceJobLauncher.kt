/*
 * Starts one coroutine per service observer in the receiver scope, so all of them run at the same
 * time and stop when that scope is cancelled.
 */
package app.callbacks

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.fenvebex.app.MainActivity
import net.fenvebex.app.PocService

fun CoroutineScope.launchServiceJobs(activity: MainActivity, service: PocService) {
            launch { observeServiceFirst(activity, service) }
            launch { observeServiceSecond(activity, service) }
            launch { observeServiceThird(activity, service) }
            launch { observeServiceFourth(activity, service) }
            launch { observeServiceFifth(activity, service) }
            launch { observeServiceSixth(activity, service) }
            // Each collect suspends for as long as its flow keeps going, which is why every
            // observer gets its own launch instead of running one after another. These three flows
            // share NoticeCollector and differ only in the integer passed with the activity.
            launch { service.disabledNotice.collect(NoticeCollector(activity, 11)) }
            launch { service.adminNotice.collect(NoticeCollector(activity, 12)) }
            launch { service.activeSpeaker.collect(NoticeCollector(activity, 13)) }
            launch { observeServiceSeventh(activity, service) }
            launch { observeServiceEighth(activity, service) }
            launch { observeServiceNinth(activity, service) }
            launch { observeServiceTenth(activity, service) }
            launch { observeServiceEleventh(activity, service) }
            launch { observeServiceTwelfth(activity, service) }
        }
