// Stand-in for the AMap SDK's BitmapDescriptor: the source of a marker icon (resource, view or bitmap); nothing is rendered.
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.view.View;

public final class BitmapDescriptor {
    final int resourceId;
    final View view;
    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, View view, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.view = view;
        this.bitmap = bitmap;
    }
}
