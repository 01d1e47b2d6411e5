package landetix.blurimage;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

/**
 * Photo picker. Lists the image albums (buckets) by name; choosing one shows its photos in
 * PhotoListFragment2, whose PhotoAdapter routes the tapped photo by this intent's "from" extra.
 * Back from the photos returns to the albums.
 */
public class GalleryActivity extends AppCompatActivity {

    /**
     * Set by PhotoAdapter when a photo is tapped: its position, its file path and the tap count.
     */
    public int selectedPosition;
    public String selectedPath;
    public int clickCount;

    private ListView albumList;
    private ArrayList<String> bucketIds = new ArrayList<String>();
    private ArrayList<String> bucketNames = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        albumList = findViewById(R.id.albumlist);
        TextView emptyText = findViewById(R.id.emptytext);

        String[] media = {
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
        };
        try {
            // Ordered by name; each bucket is kept once, at its first row.
            Cursor cur = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media, null, null,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC");
            if (cur != null) {
                while (cur.moveToNext()) {
                    String bucketId = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
                    String bucketName = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    if (!bucketIds.contains(bucketId)) {
                        bucketIds.add(bucketId);
                        bucketNames.add(bucketName == null ? "" : bucketName);
                    }
                }
                cur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bucketIds.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
        }
        albumList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, bucketNames));
        albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle args = new Bundle();
                args.putString("bucketid", bucketIds.get(position));
                PhotoListFragment2 fragment = new PhotoListFragment2();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.photocontainer, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

        // The album list is hidden while a photo list is on the back stack.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                showAlbumList();
            }
        });
        showAlbumList();
    }

    private void showAlbumList() {
        albumList.setVisibility(getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
