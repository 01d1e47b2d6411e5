/*
 * Lists saved photos with a thumbnail, file name and size, and lets each row either open a full
 * preview or delete the photo. Deleting first removes the image through a content resolver. The
 * URI comes from the activity's preferences for that path, or else is looked up from MediaStore.
 * Only after that does the row leave the list and the host's adapter refresh. Two SavedImages
 * references are held: collection supplies preferences, the content resolver, Glide and activity
 * starts, while host supplies the adapter to refresh.
 */
package landetix.blurimage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class SavedPhotoAdapter extends RecyclerView.Adapter<SavedPhotoAdapter.SavedPhotoViewHolder> {

    /**
     * Entries are removed from this list in place on delete, so getItemCount shrinks with it.
     */
    private ArrayList<SavedImages.SavedFile> savedPhotos;

    private Context context;

    private SavedImages collection;

    private SavedImages host;


    public SavedPhotoAdapter(ArrayList<SavedImages.SavedFile> savedPhotos, SavedImages collection,
                             SavedImages host) {
        this.savedPhotos = savedPhotos;
        this.collection = collection;
        this.host = host;
    }

    public class SavedPhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public CustomTextView title;
        public CustomTextView size;
        public ImageView thumbnail;
        public ImageView deleteButton;

        public SavedPhotoViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.albumname);
            size = view.findViewById(R.id.filesize);
            thumbnail = view.findViewById(R.id.iconImg);
            deleteButton = view.findViewById(R.id.delete);
            deleteButton.setOnClickListener(this);
            // The delete icon and the whole row share this listener; onClick tells them apart by
            // the clicked view's ID.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.delete) {
                try {
                    // Preferences map a photo path to a content URI string, with "NA" meaning no
                    // entry. Photos without a stored URI are deleted through MediaStore's URI for
                    // the file.
                    Uri uri;
                    if (!collection.preferences.getString(
                            savedPhotos.get(getAdapterPosition()).path, "NA")
                            .equalsIgnoreCase("NA")) {
                        uri = Uri.parse(collection.preferences.getString(
                                savedPhotos.get(getAdapterPosition()).path, "NA"));
                    } else {
                        uri = SavedPhotoPreview.mediaUri(collection, savedPhotos.get(getAdapterPosition()).path);
                    }
                    // A null URI skips the resolver delete, but the row is still removed below.
                    if (uri != null) {
                        collection.getContentResolver().delete(uri, null,
                                null);
                    }
                } catch (Exception e) {
                    // The photo is still there, so its row stays.
                    e.printStackTrace();
                    return;
                }
                try {
                    try {
                        // Walks the list to the holder's position and removes that entry, e.g.
                        // position 2 removes the third element; the break stops after one removal.
                        Iterator<SavedImages.SavedFile> iter = savedPhotos.iterator();
                        int i = 0;
                        while (iter.hasNext()) {
                            iter.next();
                            if (i == getAdapterPosition()) {
                                iter.remove();
                                break;
                            }
                            i++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Rebinds every row through the host activity's adapter rather than
                        // notifying a single removal.
                        host.adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Any click not on the delete icon opens SavedPhotoPreview with the file's
                    // name and path as extras.
                    Intent dialogIntent = new Intent(
                            collection, SavedPhotoPreview.class);
                    dialogIntent.putExtra("imagename",
                            savedPhotos.get(getAdapterPosition()).name);
                    dialogIntent.putExtra("imagepath",
                            savedPhotos.get(getAdapterPosition()).path);
                    collection.startActivity(dialogIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return savedPhotos.size();
    }

    @Override
    public void onBindViewHolder(final SavedPhotoViewHolder holder, final int position) {
        try {
            // A failed Glide call is printed, and the title and size below are still set.
            Glide
                    .with(collection)
                    .load(savedPhotos.get(position).path)
                    .apply(new RequestOptions().centerCrop())
                    .into(holder.thumbnail);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Shows only the last path segment, e.g. a path ending in /pic.jpg shows pic.jpg.
        holder.title.setText(new File(savedPhotos.get(position).path).getName());
        holder.size.setText(savedPhotos.get(position).size);
    }

    @Override
    public SavedPhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.imagelist_view, parent, false);
        return new SavedPhotoViewHolder(itemView);
    }
}
