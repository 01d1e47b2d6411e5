package landetix.blurimage;

/**
 * OfferLoader's listener. onOfferLoaded fires once an offer is in currentOffer; the screens leave
 * the other callbacks empty.
 */
public interface PhotoActionListener {
    void onImagePicked(String photosFolder);
    void onImageDeleted(String photosFolder);
    void onOfferLoaded(String placementId);
    void onImageRenamed(String photosFolder);
    void onImageOpened(String path);
    void onImageSelected(String photosFolder);
}
