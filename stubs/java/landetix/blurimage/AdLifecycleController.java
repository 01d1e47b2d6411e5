/*
 * Stand-in for the app maker's ad lifecycle/package controller, part of the ad service client,
 * which cannot be had here. checkPackage refuses every package, so the caller submits no ad id;
 * setPaused only keeps the paused flag the screens set in onPause/onResume.
 */
package landetix.blurimage;

import android.content.Context;

public class AdLifecycleController {

    private boolean paused;

    public AdLifecycleController(Context context) {
    }

    /** Always refuses, so no advertising id is submitted. */
    public boolean checkPackage(String packageName, String extra) {
        return false;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
