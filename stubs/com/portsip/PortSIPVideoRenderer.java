// Stand-in for the video view of the proprietary SIP/media SDK: a plain SurfaceView the app hands to the
// SDK as a video window. No video is drawn.
package com.portsip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class PortSIPVideoRenderer extends SurfaceView {
    public PortSIPVideoRenderer(Context context) {
        super(context);
    }

    public PortSIPVideoRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
