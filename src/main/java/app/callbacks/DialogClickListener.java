/*
 * Reacts to a choice in one of several dialogs, and the action code picks which one. Code 0
 * selects a device from a list on the login screen, and code 1 hands the click to
 * MainActivity.onDeviceDialogClick. Any other code adds a device conversation built from the text
 * of an entry field. source and payload change type with the action, so each code must be built
 * with the matching objects.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.List;

import kotlin.text.StringsKt;
import app.service.handlers.MyDevice;

import net.fenvebex.app.LoginActivity;
import net.fenvebex.app.MainActivity;
import net.fenvebex.app.MessageActivity;
import net.fenvebex.app.model.Device;

public final class DialogClickListener implements DialogInterface.OnClickListener {
   public final int action;
   public final KeyEvent.Callback source;
   public final Object payload;

   public DialogClickListener(KeyEvent.Callback source, Object payload, int action) {
      this.action = action;
      this.source = source;
      this.payload = payload;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      int actionType = this.action;
      Object payload = this.payload;
      KeyEvent.Callback source = this.source;
      switch (actionType) {
         case 0:
            LoginActivity activity = (LoginActivity) source;
            List deviceList = (List) payload;
            // which is used as an index into the list, so the list must be in the same order as
            // the dialog's items.
            activity.selectDevice((MyDevice) deviceList.get(which));
            break;
         case 1:
            MainActivity.onDeviceDialogClick((MainActivity) source, (Device) payload, dialog, which);
            break;
         default:
            EditText editText = (EditText) source;
            MessageActivity messageActivity = (MessageActivity) payload;
            String deviceName = StringsKt.trim((CharSequence) editText.getText().toString()).toString();
            // An empty name adds nothing. Otherwise the item id is "device:" followed by the name,
            // for example "device:Radio1".
            if (deviceName.length() != 0) {
               messageActivity.addItem(new ConversationItem(
                  "device:" + deviceName,
                  "device",
                  deviceName,
                  "",
                  0L,
                  0));
            }
      }
   }
}
