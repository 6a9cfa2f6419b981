/*
 * Hand-written view binding for the map screen: inflate builds activity_map with no parent, the
 * constructor looks up the spinner, map container and button once, and getRoot hands back the
 * root.
 */
package net.fenvebex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;

import net.fenvebex.app.R;

/** View binding of activity_map, written by hand. */
public final class ActivityMapBinding {
    private final LinearLayout rootView;
    public final Spinner spinnerProvider;
    public final FrameLayout mapContainer;
    public final Button btnLocate;

    private ActivityMapBinding(LinearLayout rootView) {
        this.rootView = rootView;
        spinnerProvider = rootView.findViewById(R.id.spinnerProvider);
        mapContainer = rootView.findViewById(R.id.mapContainer);
        btnLocate = rootView.findViewById(R.id.btnLocate);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityMapBinding inflate(LayoutInflater inflater) {
        // The cast throws ClassCastException unless the layout's root element is a LinearLayout.
        return new ActivityMapBinding((LinearLayout) inflater.inflate(R.layout.activity_map, null, false));
    }
}
