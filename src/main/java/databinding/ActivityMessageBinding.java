package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.fenvebex.app.R;

/** View binding of activity_message (written by hand, with the views the code reads). */
public final class ActivityMessageBinding {
    public final LinearLayout root;
    public final Button backButton;
    public final TextView titleText;
    public final Button newButton;
    public final ListView conversationList;
    public final ListView messageList;
    public final LinearLayout inputBar;
    public final EditText messageInput;
    public final Button sendButton;

    private ActivityMessageBinding(LinearLayout root) {
        this.root = root;
        backButton = root.findViewById(R.id.backButton);
        titleText = root.findViewById(R.id.titleText);
        newButton = root.findViewById(R.id.newButton);
        conversationList = root.findViewById(R.id.conversationList);
        messageList = root.findViewById(R.id.messageList);
        inputBar = root.findViewById(R.id.inputBar);
        messageInput = root.findViewById(R.id.messageInput);
        sendButton = root.findViewById(R.id.sendButton);
    }

    public View getRoot() {
        return root;
    }

    public static ActivityMessageBinding inflate(LayoutInflater inflater) {
        return new ActivityMessageBinding((LinearLayout) inflater.inflate(R.layout.activity_message, null, false));
    }
}
