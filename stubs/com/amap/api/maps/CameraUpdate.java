// Stand-in for the AMap SDK's CameraUpdate: a change of the camera, applied by AMap.moveCamera.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Op {
        CameraPosition apply(AMap map);
    }

    final Op op;

    CameraUpdate(Op op) {
        this.op = op;
    }
}
