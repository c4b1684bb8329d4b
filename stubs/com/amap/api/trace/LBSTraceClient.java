// Stand-in for the AMap trace SDK's LBSTraceClient: the app only creates one; it corrects no track.
package com.amap.api.trace;

import android.content.Context;

public class LBSTraceClient {
    public LBSTraceClient(Context context) {
    }
}
