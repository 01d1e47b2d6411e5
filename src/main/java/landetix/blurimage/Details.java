package landetix.blurimage;

/**
 * One photo row. PhotoListFragment2 stores the bucket id in label, the bucket name in path, the
 * file path in category and the content URI in key.
 */
public class Details {
    public String label;
    public String path;
    public String category;
    public String key;
}
