package landetix.blurimage;

/**
 * OfferAdLoader's listener. Each callback gets the placement id of the slot.
 */
public interface MessageListener {

    void onError(String placementId);

    void onStart(String placementId);

    void onOfferLoaded(String placementId);

    void onNoOffer(String placementId);

    void onDone(String placementId);

    void onResume(String placementId);
}
