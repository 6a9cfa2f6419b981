/*
 * Stand-in, not a map SDK: the base of the plain views that stand for the Baidu, AMap and Google map views, which
 * cannot run here. It draws no map; it shows the SDK's name, the user's position it was given and the position the
 * map is centred on. Its lifecycle calls do nothing.
 */
package stub.maps;

import android.content.Context;
import android.widget.TextView;

import java.util.Locale;

public class StandInMapView extends TextView {
    private final String sdk;
    public Double myLatitude, myLongitude, centreLatitude, centreLongitude;

    public StandInMapView(Context context, String sdk) {
        super(context);
        this.sdk = sdk;
        show();
    }

    /** Stands for the SDK's my-location layer. */
    public void showMyLocation(double latitude, double longitude) {
        myLatitude = latitude;
        myLongitude = longitude;
        show();
    }

    /** Stands for the SDK's camera update to a position. */
    public void moveCamera(double latitude, double longitude) {
        centreLatitude = latitude;
        centreLongitude = longitude;
        show();
    }

    public void onResume() {}

    public void onPause() {}

    public void onDestroy() {}

    private void show() {
        setText(sdk + "\n" + format(myLatitude, myLongitude) + "\n" + format(centreLatitude, centreLongitude));
    }

    private static String format(Double latitude, Double longitude) {
        return latitude == null ? "-" : String.format(Locale.ROOT, "%.6f, %.6f", latitude, longitude);
    }
}
