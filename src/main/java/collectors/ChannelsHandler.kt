package collectors

import android.widget.ArrayAdapter
import app.service.handlers.ChannelJoinFunction
import kotlinx.coroutines.flow.FlowCollector
import net.fenvebex.app.MainActivity
import net.fenvebex.app.PocService
import net.fenvebex.app.model.Channel

/**
 * Collector of PocService's channel list. Mode 1: shows the list on the main screen; tapping a channel joins it
 * through ChannelJoinFunction (mode 1).
 */
class ChannelsHandler(
    private val activity: MainActivity,
    private val mode: Int,
    private val service: PocService,
) : FlowCollector<List<Channel>> {
    override suspend fun emit(value: List<Channel>) {
        if (mode != 1) return
        val list = activity.binding.channelList
        list.adapter = ArrayAdapter(
            activity, android.R.layout.simple_list_item_1,
            value.map { if (it.description.isEmpty()) it.name else "${it.name}  (${it.description})" }
        )
        val join = ChannelJoinFunction(activity, 1)
        list.setOnItemClickListener { _, _, position, _ -> join.invoke(value[position]) }
    }
}
