/* Stand-in for the Google Maps SDK's MapView (the SDK cannot run here): a plain view that shows the position it is given. */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;

import stub.maps.StandInMapView;

public class MapView extends StandInMapView {
    public MapView(Context context) {
        super(context, "Google");
    }

    public void onCreate(Bundle savedInstanceState) {}
}
