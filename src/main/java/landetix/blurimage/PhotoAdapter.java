/*
 * Fills a grid of gallery thumbnails from a list of Details and turns a tap on a cell into the
 * next step of whichever flow opened the GalleryActivity. Each tap first records the position,
 * path and a click count on the activity, then reads the launching intent's "from" extra. The menu
 * values start an editor screen with the photo's path and content URI. The photoblender, cutpaste
 * and mirror values hand the photo back as an activity result and close the gallery. The Context
 * used by Glide is captured in onCreateViewHolder, so binding relies on RecyclerView creating a
 * holder first.
 */
package landetix.blurimage;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import landetix.blurimage.cascade.CascadeActivity;
import landetix.blurimage.cutpaste.CutPasteActivity;
import landetix.blurimage.mirror.MirrorActivity;
import landetix.blurimage.sketch.SketchPhoto;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

    /**
     * Backing list passed in by the caller; its size is the item count and a holder's adapter
     * position indexes it.
     */
    private ArrayList<Details> photos;

    /**
     * Gallery screen whose fields record each tap and whose launching intent picks the action;
     * every branch of onClick checks it for null before use.
     */
    private GalleryActivity activity;

    /**
     * Set from the parent view in onCreateViewHolder and null until the first holder is created.
     */
    private Context context;

    public PhotoAdapter(ArrayList<Details> photos, GalleryActivity activity) {
        this.photos = photos;
        this.activity = activity;
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public SquareImage thumbnail;
        public SquareImage selector;

        public PhotoViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.photoimage);
            selector = view.findViewById(R.id.selector);
            // Only the selector overlay gets this listener, so taps are handled here and not on
            // the thumbnail view.
            selector.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Records the tap on the activity before any routing; if this throws, for example on
            // an index out of range, the error is printed and routing below still runs.
            try {
                if (activity != null) {
                    // getAdapterPosition is the holder's current index in photos, e.g. the fifth
                    // cell gives 4, which also picks the path stored next.
                    activity.selectedPosition = getAdapterPosition();
                    activity.selectedPath = photos.get(getAdapterPosition()).filePath;
                    activity.clickCount++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Branches are tried in order and matched case-insensitively; if "from" is missing or
            // matches none of them, the tap only updates the activity fields set above.
            if (activity != null && activity.getIntent().hasExtra("from") && activity.getIntent().getStringExtra("from").equalsIgnoreCase("menublur")) {
                try {
                    Intent intent = new Intent(activity, BlurImageActivity.class);
                    intent.putExtra("path", photos.get(getAdapterPosition()).filePath);
                    intent.putExtra("imageuri", photos.get(getAdapterPosition()).imageUri);
                    intent.putExtra("bluroption", activity.getIntent().getStringExtra("bluroption"));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (activity != null && activity.getIntent().hasExtra("from") && activity.getIntent().getStringExtra("from").equalsIgnoreCase("menublender")) {
                try {
                    Intent intent = new Intent(activity, PhotoBlenderActivity.class);
                    intent.putExtra("path", photos.get(getAdapterPosition()).filePath);
                    intent.putExtra("imageuri", photos.get(getAdapterPosition()).imageUri);
                    activity.startActivity(intent);
                    // Unlike the other menu branches, the blender flow also finishes the gallery,
                    // removing it from the back stack.
                    activity.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (activity != null && activity.getIntent().hasExtra("from") && activity.getIntent().getStringExtra("from").equalsIgnoreCase("menusketch")) {
                try {
                    Intent intent = new Intent(activity, SketchPhoto.class);
                    intent.putExtra("path", photos.get(getAdapterPosition()).filePath);
                    intent.putExtra("imageuri", photos.get(getAdapterPosition()).imageUri);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (activity != null && activity.getIntent().hasExtra("from") && activity.getIntent().getStringExtra("from").equalsIgnoreCase("menucutpaste")) {
                try {
                    Intent intent = new Intent(activity, CutPasteActivity.class);
                    intent.putExtra("path", photos.get(getAdapterPosition()).filePath);
                    intent.putExtra("imageuri", photos.get(getAdapterPosition()).imageUri);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (activity != null && activity.getIntent().hasExtra("from") && activity.getIntent().getStringExtra("from").equalsIgnoreCase("menucascade")) {
                try {
                    Intent intent = new Intent(activity, CascadeActivity.class);
                    intent.putExtra("path", photos.get(getAdapterPosition()).filePath);
                    intent.putExtra("imageuri", photos.get(getAdapterPosition()).imageUri);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (activity != null && activity.getIntent().hasExtra("from") && activity.getIntent().getStringExtra("from").equalsIgnoreCase("menumirror")) {
                try {
                    Intent intent = new Intent(activity, MirrorActivity.class);
                    intent.putExtra("path", photos.get(getAdapterPosition()).filePath);
                    intent.putExtra("imageuri", photos.get(getAdapterPosition()).imageUri);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (activity != null && activity.getIntent().hasExtra("from") && activity.getIntent().getStringExtra("from").equalsIgnoreCase("photoblenderB")) {
                // Reuses the launching intent as the result, so the caller gets its own extras
                // back plus path and imageuri; result code 1 here and 2 for photoblenderF let the
                // caller tell the two blender requests apart.
                Intent intent = activity.getIntent();
                intent.putExtra("path", photos.get(getAdapterPosition()).filePath);
                intent.putExtra("imageuri", photos.get(getAdapterPosition()).imageUri);
                activity.setResult(1, intent);
                activity.finish();
            } else if (activity != null && activity.getIntent().hasExtra("from") && activity.getIntent().getStringExtra("from").equalsIgnoreCase("photoblenderF")) {
                Intent intent = activity.getIntent();
                intent.putExtra("path", photos.get(getAdapterPosition()).filePath);
                intent.putExtra("imageuri", photos.get(getAdapterPosition()).imageUri);
                activity.setResult(2, intent);
                activity.finish();
            } else if (activity != null && activity.getIntent().hasExtra("from") && activity.getIntent().getStringExtra("from").equalsIgnoreCase("cutpasteB")) {
                // cutpasteB and mirrorB return the photo the same way, both with result code 1,
                // and close the gallery.
                Intent intent = activity.getIntent();
                intent.putExtra("path", photos.get(getAdapterPosition()).filePath);
                intent.putExtra("imageuri", photos.get(getAdapterPosition()).imageUri);
                activity.setResult(1, intent);
                activity.finish();
            } else if (activity != null && activity.getIntent().hasExtra("from") && activity.getIntent().getStringExtra("from").equalsIgnoreCase("mirrorB")) {
                Intent intent = activity.getIntent();
                intent.putExtra("path", photos.get(getAdapterPosition()).filePath);
                intent.putExtra("imageuri", photos.get(getAdapterPosition()).imageUri);
                activity.setResult(1, intent);
                activity.finish();
            }
        }
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    @Override
    public void onBindViewHolder(final PhotoViewHolder holder, final int position) {
        // Loads the image from its file path, centre-cropped into the square view, using the
        // context cached in onCreateViewHolder.
        Glide.with(context)
                .load(photos.get(position).filePath)
                .apply(new RequestOptions().centerCrop())
                .into(holder.thumbnail);
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Caches the parent's context so onBindViewHolder can pass it to Glide.
        context = parent.getContext();
        // attachToRoot is false because RecyclerView attaches the inflated row itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.photoview, parent, false);
        return new PhotoViewHolder(itemView);
    }
}
