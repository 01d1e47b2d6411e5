/*
 * Stand-in for the app maker's remote store (their server that records the advertising id),
 * which cannot be reached here. submitAdId does nothing and makes no network call; it is not
 * reached anyway, since AdLifecycleController.checkPackage refuses.
 */
package landetix.blurimage;

import android.content.Context;

public class RemoteStore {

    public RemoteStore(Context context) {
    }

    public void submitAdId(String adId) {
    }
}
