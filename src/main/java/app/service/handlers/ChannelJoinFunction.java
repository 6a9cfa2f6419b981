/*
 * Serves as a one-argument callback from MainActivity. Mode 0 takes a notice and opens the
 * activity's notice dialog. Any other mode takes a channel, asks the bound PocService to join it
 * by name and confirms with a snackbar on the activity's root view. Both paths return Unit.
 */
package app.service.handlers;

import databinding.ActivityMainBinding;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import net.fenvebex.app.MainActivity;
import net.fenvebex.app.PocService;
import net.fenvebex.app.model.Channel;

import com.google.android.material.snackbar.Snackbar;

public final class ChannelJoinFunction extends Lambda implements Function1 {
    public final int mode;
    public final MainActivity activity;

    public ChannelJoinFunction(MainActivity mainActivity, int mode) {
        super(1);
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        switch (this.mode) {
            case 0:
                NoticeModel notice = (NoticeModel) obj;
                Intrinsics.checkNotNullParameter(notice, "notice");
                this.activity.showNoticeDialog(notice);
                return unit;
            default:
                Channel channel = (Channel) obj;
                Intrinsics.checkNotNullParameter(channel, "channel");
                PocService service = this.activity.pocService;
                // With no bound service the join is skipped, yet the snackbar below still appears.
                if (service != null) {
                    service.joinChannel(channel.getName());
                }
                ActivityMainBinding binding = this.activity.binding;
                // binding is late-initialized; using it before the activity sets it throws here.
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // The snackbar text is a fixed prefix followed by the channel name.
                String text = "\u52a0\u5165\u9891\u9053: " + channel.getName();
                Snackbar.make(binding.root, text, Snackbar.LENGTH_SHORT).show();
                return unit;
        }
    }
}
