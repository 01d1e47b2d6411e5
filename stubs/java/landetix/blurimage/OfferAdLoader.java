/*
 * Stand-in for the client of the app maker's banner offer service, which cannot be reached here.
 * The stand-in service has no offer for any slot: fetchOffers() reports the empty slot with
 * MessageListener.onNoOffer(slotId) on the main thread, so the caller hides that banner slot.
 * offerDetails, loadImage and bindClickListener exist only so the fill code compiles; with no
 * offer they are never reached.
 */
package landetix.blurimage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

public class OfferAdLoader {

    public OfferLoader.Offer offerDetails;
    private final String slotId;
    private MessageListener listener;

    public OfferAdLoader(Context context, String slotId) {
        this.slotId = slotId;
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    /** The slot is empty: tells the listener so on the main thread. */
    public void fetchOffers() {
        final MessageListener target = listener;
        if (target == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onNoOffer(slotId);
            }
        });
    }

    public void loadImage(String url, ImageView imageView) {
    }

    public void bindClickListener(View view) {
    }
}
