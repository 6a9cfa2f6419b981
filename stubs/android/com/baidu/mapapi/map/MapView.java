/* Stand-in for the Baidu map SDK's MapView (the SDK cannot run here): a plain view that shows the position it is given. */
package com.baidu.mapapi.map;

import android.content.Context;

import stub.maps.StandInMapView;

public class MapView extends StandInMapView {
    public MapView(Context context) {
        super(context, "Baidu");
    }
}
