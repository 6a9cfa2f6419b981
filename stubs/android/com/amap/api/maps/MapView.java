/* Stand-in for the AMap SDK's MapView (the SDK cannot run here): a plain view that shows the position it is given. */
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;

import stub.maps.StandInMapView;

public class MapView extends StandInMapView {
    public MapView(Context context) {
        super(context, "AMap");
    }

    public void onCreate(Bundle savedInstanceState) {}
}
