/*
 * Feeds a RecyclerView a fixed list of eight mirror-layout previews built from one image and its
 * three flipped copies. The owning screen passes the four bitmaps in through the setters.
 * onBindViewHolder reads those fields each time a row is bound and places two of them side by side
 * in one of the item's panels. A tap on a row is routed by its adapter position to the matching
 * show method on the MirrorActivity given to the constructor, so the bind positions and the click
 * positions must stay in step.
 */
package landetix.blurimage.mirror;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.PhotoView;

import landetix.blurimage.R;

public class MirrorAdapter extends RecyclerView.Adapter<MirrorAdapter.MirrorViewHolder> {

    /**
     * Taken from the parent in onCreateViewHolder and used there only to get the inflater.
     */
    private Context context;
    /**
     * These four fields are the preview sources and stay null until their setter runs. The setters
     * do not refresh any row, so the bitmaps should be set before the list is bound, or the rows
     * must be rebound afterwards.
     */
    private Bitmap flippedHorizontal;
    private Bitmap scaledBitmap;
    private Bitmap flippedVertical;
    private Bitmap flippedBoth;
    /**
     * Target of row clicks; when it is null, every click does nothing.
     */
    private MirrorActivity activity;

    public MirrorAdapter(MirrorActivity activity) {
        this.activity = activity;
    }

    /**
     * Positions 0 to 3 show panel1 and positions 4 to 7 show panel2, each with a left/right pair;
     * panel3 is hidden for every position. For example, position 3 puts the horizontally flipped
     * image on the left and the vertically flipped one on the right. Every branch sets all three
     * visibilities because holders are recycled: a holder last bound to position 5 must have
     * panel2 hidden again when rebound to position 1. INVISIBLE keeps each hidden panel's layout
     * space, unlike GONE.
     */
    @Override
    public void onBindViewHolder(MirrorViewHolder holder, int position) {

        if(position==0){
            holder.panel1.setVisibility(View.VISIBLE);
            holder.panel2.setVisibility(View.INVISIBLE);
            holder.panel3.setVisibility(View.INVISIBLE);
            holder.panel1Photo1.setImageBitmap(scaledBitmap);
            holder.panel1Photo2.setImageBitmap(flippedHorizontal);
        }
        if(position==1){
            holder.panel1.setVisibility(View.VISIBLE);
            holder.panel2.setVisibility(View.INVISIBLE);
            holder.panel3.setVisibility(View.INVISIBLE);
            holder.panel1Photo1.setImageBitmap(flippedHorizontal);
            holder.panel1Photo2.setImageBitmap(scaledBitmap);
        }
        if(position==2){
            holder.panel1.setVisibility(View.VISIBLE);
            holder.panel2.setVisibility(View.INVISIBLE);
            holder.panel3.setVisibility(View.INVISIBLE);
            holder.panel1Photo1.setImageBitmap(scaledBitmap);
            holder.panel1Photo2.setImageBitmap(flippedVertical);
        }
        if(position==3){
            holder.panel1.setVisibility(View.VISIBLE);
            holder.panel2.setVisibility(View.INVISIBLE);
            holder.panel3.setVisibility(View.INVISIBLE);
            holder.panel1Photo1.setImageBitmap(flippedHorizontal);
            holder.panel1Photo2.setImageBitmap(flippedVertical);
        }
        if(position==4){
            holder.panel1.setVisibility(View.INVISIBLE);
            holder.panel2.setVisibility(View.VISIBLE);
            holder.panel3.setVisibility(View.INVISIBLE);
            holder.panel2Photo1.setImageBitmap(scaledBitmap);
            holder.panel2Photo2.setImageBitmap(flippedVertical);
        }
        if(position==5){
            holder.panel1.setVisibility(View.INVISIBLE);
            holder.panel2.setVisibility(View.VISIBLE);
            holder.panel3.setVisibility(View.INVISIBLE);
            holder.panel2Photo1.setImageBitmap(flippedVertical);
            holder.panel2Photo2.setImageBitmap(scaledBitmap);
        }
        if(position==6){
            holder.panel1.setVisibility(View.INVISIBLE);
            holder.panel2.setVisibility(View.VISIBLE);
            holder.panel3.setVisibility(View.INVISIBLE);
            holder.panel2Photo1.setImageBitmap(scaledBitmap);
            holder.panel2Photo2.setImageBitmap(flippedBoth);
        }
        if(position==7){
            holder.panel1.setVisibility(View.INVISIBLE);
            holder.panel2.setVisibility(View.VISIBLE);
            holder.panel3.setVisibility(View.INVISIBLE);
            holder.panel2Photo1.setImageBitmap(flippedHorizontal);
            holder.panel2Photo2.setImageBitmap(flippedBoth);
        }
    }

    /**
     * Every row inflates the same layout containing all three panels, and binding only switches
     * which panel shows. attachToRoot is false because RecyclerView adds the view itself.
     */
    @Override
    public MirrorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.horizontalphotoview, parent, false);
        return new MirrorViewHolder(itemView);
    }

    /**
     * Fixed at eight, matching the eight branches in onBindViewHolder and the eight cases in
     * onClick.
     */
    @Override
    public int getItemCount() {
        return 8;
    }

    /**
     * Looks up the three panels and their photo views once per inflated row. The panels reuse the
     * same photo_view ids, so each lookup is scoped to its own panel to find the right child.
     */
    public class MirrorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private PhotoView panel1Photo1;
        private PhotoView panel1Photo2;

        private PhotoView panel2Photo1;
        private PhotoView panel2Photo2;

        private PhotoView panel3Photo1;
        private PhotoView panel3Photo2;
        private PhotoView panel3Photo3;
        private PhotoView panel3Photo4;

        public View panel1;
        public View panel2;
        public View panel3;

        public MirrorViewHolder(View itemView) {
            super(itemView);
            panel1 = itemView.findViewById(R.id.mirror1);
            panel2 = itemView.findViewById(R.id.mirror2);
            panel3 = itemView.findViewById(R.id.mirror3);

            // Every panel and photo view is disabled; the only tap handling set up here is the
            // click listener on the whole item, registered at the end.
            panel1.setEnabled(false);
            panel2.setEnabled(false);
            panel3.setEnabled(false);

            panel1Photo1 = panel1.findViewById(R.id.photo_view1);
            panel1Photo2 = panel1.findViewById(R.id.photo_view2);
            panel1Photo1.setEnabled(false);
            panel1Photo2.setEnabled(false);

            panel2Photo1 = panel2.findViewById(R.id.photo_view1);
            panel2Photo2 = panel2.findViewById(R.id.photo_view2);
            panel2Photo1.setEnabled(false);
            panel2Photo2.setEnabled(false);

            panel3Photo1 = panel3.findViewById(R.id.photo_view1);
            panel3Photo2 = panel3.findViewById(R.id.photo_view2);
            panel3Photo3 = panel3.findViewById(R.id.photo_view3);
            panel3Photo4 = panel3.findViewById(R.id.photo_view4);
            panel3Photo1.setEnabled(false);
            panel3Photo2.setEnabled(false);
            panel3Photo3.setEnabled(false);
            panel3Photo4.setEnabled(false);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // getAdapterPosition gives the holder's current position, so the action follows the
            // tapped row even after recycling. NO_POSITION (-1), returned while an update is
            // pending, falls to default and does nothing.
            switch (getAdapterPosition()) {
                // Case numbers follow the bind layout: 0 to 3 are the panel1 previews and 4 to 7
                // are the panel2 previews.
                case 0:
                    if (activity != null) {
                        activity.showPage1Original();
                    }
                    break;
                case 1:
                    if (activity != null) {
                        activity.showPage1Swapped();
                    }
                    break;
                case 2:
                    if (activity != null) {
                        activity.showPage1Vertical();
                    }
                    break;
                case 3:
                    if (activity != null) {
                        activity.showPage1Mixed();
                    }
                    break;
                case 4:
                    if (activity != null) {
                        activity.showPage2Original();
                    }
                    break;
                case 5:
                    if (activity != null) {
                        activity.showPage2Swapped();
                    }
                    break;
                case 6:
                    if (activity != null) {
                        activity.showPage2Flipped();
                    }
                    break;
                case 7:
                    if (activity != null) {
                        activity.showPage2Mixed();
                    }
                    break;
                default:
                    break;
            }
        }

    }
    /**
     * Setters only store the reference; nothing is rebound here.
     */
    public void setFlippedHorizontal(Bitmap bitmap) {
        flippedHorizontal = bitmap;
    }

    public void setFlippedBoth(Bitmap bitmap) {
        this.flippedBoth = bitmap;
    }

    public void setScaledBitmap(Bitmap bitmap) {
        this.scaledBitmap = bitmap;
    }

    public void setFlippedVertical(Bitmap bitmap) {
        this.flippedVertical = bitmap;
    }
}
