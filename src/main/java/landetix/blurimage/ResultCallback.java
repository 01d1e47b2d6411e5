package landetix.blurimage;

/**
 * FullAd's listener, told the "page" extra when the offer is taken or dismissed.
 */
public interface ResultCallback {

    default void onSuccess(String page) {
    }

    default void onFailure(String page) {
    }
}
