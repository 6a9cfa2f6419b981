package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;

import net.fenvebex.app.R;

/** View binding of activity_main (written by hand, with the views the code reads). */
public final class ActivityMainBinding {
    public final LinearLayout root;
    public final Toolbar toolbar;
    public final TextView connectionText;
    public final TextView statusText;
    public final TextView channelText;
    public final TextView pttStateText;
    public final LinearLayout fullDuplexBar;
    public final TextView fullDuplexText;
    public final MaterialButton fullDuplexEnd;
    public final ListView channelList;
    public final TextView talkArea;
    public final MaterialButton pttButton;
    public final MaterialButton sosButton;

    private ActivityMainBinding(LinearLayout root) {
        this.root = root;
        toolbar = root.findViewById(R.id.toolbar);
        connectionText = root.findViewById(R.id.connectionText);
        statusText = root.findViewById(R.id.statusText);
        channelText = root.findViewById(R.id.channelText);
        pttStateText = root.findViewById(R.id.pttStateText);
        fullDuplexBar = root.findViewById(R.id.fullDuplexBar);
        fullDuplexText = root.findViewById(R.id.fullDuplexText);
        fullDuplexEnd = root.findViewById(R.id.fullDuplexEnd);
        channelList = root.findViewById(R.id.channelList);
        talkArea = root.findViewById(R.id.talkArea);
        pttButton = root.findViewById(R.id.pttButton);
        sosButton = root.findViewById(R.id.sosButton);
    }

    public View getRoot() {
        return root;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return new ActivityMainBinding((LinearLayout) inflater.inflate(R.layout.activity_main, null, false));
    }
}
