/*
 * Builds a three-column thumbnail grid for one MediaStore image bucket and hands it to
 * PhotoAdapter. The bucket ID comes from the fragment arguments under "bucketid". Each returned
 * row becomes a Details carrying the bucket ID and name, the file path and a content URI. The
 * adapter is created with the host cast to GalleryActivity, so the fragment must be hosted by that
 * activity or the cast throws.
 */
package landetix.blurimage;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class PhotoListFragment2 extends Fragment {

    protected RecyclerView recyclerView;

    public PhotoAdapter adapter;

    private GridLayoutManager layoutManager;

    private ArrayList<Details> photos;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.photolist, container, false);
        recyclerView = rootView
                .findViewById(R.id.my_recycler_view);
        // Three cells per row.
        layoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpaceDecoration(1));

        String[] media = {
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID,
        };
        photos = new ArrayList<Details>();
        Bundle extras = getArguments();
        // With no arguments or an empty bundle no query runs, photos stays empty and the grid gets
        // no adapter.
        if (extras != null && !extras.isEmpty()) {
            // Images of the requested bucket, newest first
            Cursor cur = getActivity().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media,
                    MediaStore.Images.Media.BUCKET_ID + "= ?",
                    new String[]{extras.getString("bucketid")},
                    MediaStore.Images.Media.DATE_TAKEN
                            + " DESC");

            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        // Per-row try: a row that throws, for example on a missing column, is
                        // printed and skipped and the loop moves on to the next row.
                        try {
                            Details photo = new Details();
                            photo.bucketId = cur
                                    .getString(cur
                                            .getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
                            photo.bucketName = cur
                                    .getString(cur
                                            .getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                            photo.filePath = cur
                                    .getString(cur
                                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));

                            // Appends the row's _ID to the external images URI, e.g. _ID 42 gives
                            // that URI followed by "/42"; PhotoAdapter passes it on as the
                            // imageuri extra.
                            photo.imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + cur
                                    .getString(cur
                                            .getColumnIndexOrThrow(MediaStore.Images.Media._ID));

                            System.out.println("Here is the ImageUri: " + photo.imageUri);

                            photos.add(photo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } while (cur
                            .moveToNext());
                }

            }
            // Closes the cursor whether or not it returned any rows.
            if (cur != null) {
                cur.close();
            }
        }
        // An empty bucket leaves the RecyclerView with no adapter at all rather than an empty one.
        if (photos != null && photos.size() > 0) {
            adapter = new PhotoAdapter(
                    photos, (GalleryActivity) getActivity());
            recyclerView.setAdapter(adapter);
        }
        return rootView;
    }
}
