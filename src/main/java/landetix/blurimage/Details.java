package landetix.blurimage;

/**
 * One photo row of PhotoListFragment2: its bucket, its file path and its content URI.
 */
public class Details {
    public String bucketId;
    public String bucketName;
    public String filePath;
    public String imageUri;
}
