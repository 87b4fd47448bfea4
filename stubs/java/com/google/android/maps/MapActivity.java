// Stand-in for the Google Maps add-on (v1) class com.google.android.maps.MapActivity: the base of screens holding a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
}
