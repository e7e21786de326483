/*
 * Extends ShadowGLSurfaceView so MapView's GLSurfaceView side keeps Robolectric's usual shadow
 * behaviour.
 */
package com.beldario.appid1028.shadows;

import org.oscim.android.MapView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Stand-in for the native library loading of VTM's org.oscim.android.MapView: its static init()
 * loads vtm-jni (System.loadLibrary), whose Android .so files do not load on this host. The
 * matrix natives are served by ShadowGLMatrix, so init() does nothing here and the real MapView
 * constructs (an idle GL thread; nothing renders). Registered in robolectric.properties (shadows=).
 */
@Implements(value = MapView.class, isInAndroidSdk = false)
public class ShadowVtmMapView extends ShadowGLSurfaceView {

    @Implementation
    protected static void init() {
    }
}
