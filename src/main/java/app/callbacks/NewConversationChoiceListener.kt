package app.callbacks

import android.content.DialogInterface
import net.fenvebex.app.MessageActivity

/** A pick in the "发起新消息" dialog: the manual-entry label asks for a device id, any other opens its conversation. */
class NewConversationChoiceListener(
    private val manualIdx: Int,
    private val activity: MessageActivity,
    private val items: ArrayList<ConversationItem>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == manualIdx) activity.promptManualDeviceId() else activity.addItem(items[which])
    }
}
