/*
 * Stand-in for the client of the app maker's offer (native ad) service, which cannot be reached
 * here. The stand-in service has no offer: fetchOffers() leaves currentOffer null and calls no
 * listener, so the screens never fill their ad card. The Offer fields and the load/bind methods
 * exist only so the screens' fill code compiles; with no offer they are never reached.
 */
package landetix.blurimage;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class OfferLoader {

    /** One offer as the screens read it; the service's several field names are all kept. */
    public static class Offer {
        public String title;
        public String body;
        public String callToAction;
        public String iconUrl;
        public String imageUrl;
        public String mediaUrl;
        public String buttonText;
        public String description;
        public String offerName;

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getCallToAction() {
            return callToAction;
        }

        public String getIcon() {
            return iconUrl;
        }

        public String getIconUrl() {
            return iconUrl;
        }
    }

    public Offer currentOffer;
    private PhotoActionListener listener;

    public OfferLoader(Context context, String slotId) {
    }

    public void setListener(PhotoActionListener listener) {
        this.listener = listener;
    }

    /** No offer is served: currentOffer stays null and the listener is not called. */
    public void fetchOffers() {
    }

    public void loadBanner(String url, ImageView imageView) {
    }

    public void loadIcon(String url, ImageView imageView) {
    }

    public void bindButton(View button) {
    }
}
