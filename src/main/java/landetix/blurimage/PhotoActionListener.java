package landetix.blurimage;

/**
 * Photo action callbacks. Most receive a folder, while onImageOpened receives a path.
 */
public interface PhotoActionListener {
    void onImagePicked(String photosFolder);
    void onImageDeleted(String photosFolder);
    void onImageShared(String photosFolder);
    void onImageRenamed(String photosFolder);
    void onImageOpened(String path);
    void onImageSelected(String photosFolder);
}
