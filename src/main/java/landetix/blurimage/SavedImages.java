/*
 * Lists the saved images of one category, named by the "from" extra, in a RecyclerView, newest
 * first. onCreate sets up a vertical list with dividers and a non-cancelable progress dialog, then
 * starts LoadFilesTask. The task shows the dialog, calls loadFiles on a background thread to fill
 * the shared savedFiles field, and back on the main thread dismisses the dialog. It then either
 * shows a "No Saved Images" toast or attaches a SavedPhotoAdapter over the list.
 */
package landetix.blurimage;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SavedImages extends AppCompatActivity {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ArrayList<SavedFile> savedFiles= new ArrayList<>();
    /**
     * Written by loadFiles only when a branch matches the type. Otherwise it keeps its previous
     * value.
     */
    File[] files;

   /**
    * Maps type, ignoring case, to a folder under external storage /Pictures/PhotoEditor/ and adds an entry
    * for each plain file in it. A type matching no branch leaves files unchanged. Returns null,
    * not an empty list, when the folder is missing, unreadable or empty. A null type throws, and
    * LoadFilesTask catches it.
    */
   private ArrayList<SavedFile> loadFiles(String type) {
        // Each branch builds the path external storage + "/Pictures/PhotoEditor/" + a folder name.
        // For example, type "BLUR" or "blur" reads the folder Blur.
        if(type.equalsIgnoreCase("blur"))
        files =new File(Environment.getExternalStorageDirectory().toString()+"/"+Environment.DIRECTORY_PICTURES+"/PhotoEditor/Blur").listFiles();
       else if(type.equalsIgnoreCase("blender"))
       files =new File(Environment.getExternalStorageDirectory().toString()+"/"+Environment.DIRECTORY_PICTURES+"/PhotoEditor/Blender").listFiles();
       else if(type.equalsIgnoreCase("sketch"))
       files =new File(Environment.getExternalStorageDirectory().toString()+"/"+Environment.DIRECTORY_PICTURES+"/PhotoEditor/Sketch").listFiles();
       else if(type.equalsIgnoreCase("cutpaste"))
       files =new File(Environment.getExternalStorageDirectory().toString()+"/"+Environment.DIRECTORY_PICTURES+"/PhotoEditor/CutPaste").listFiles();
       else if(type.equalsIgnoreCase("cascade"))
       files =new File(Environment.getExternalStorageDirectory().toString()+"/"+Environment.DIRECTORY_PICTURES+"/PhotoEditor/Cascade").listFiles();
       else if(type.equalsIgnoreCase("mirror"))
       files =new File(Environment.getExternalStorageDirectory().toString()+"/"+Environment.DIRECTORY_PICTURES+"/PhotoEditor/Mirror").listFiles();

        if(files==null || files.length==0)
        savedFiles=null;
        else {
            // Subdirectories are skipped. A file whose attributes throw is logged and left out,
            // and the remaining files are still added.
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {

                } else {
                    try {
                        SavedFile f = new SavedFile();
                        String path = files[i].getAbsolutePath();

                        String size = formatSize(files[i].length());

                        f.modifiedTime=files[i].lastModified();
                        String name = files[i].getName();
                        f.path = path;
                        f.name = name;
                        f.size = size;
                        savedFiles.add(f);
                    } catch (Exception ex) {
                        ex.printStackTrace();

                    }
                }
            }
        }

       try {
           if(savedFiles!=null && savedFiles.size()>0) {
               // newest first
               Collections.sort(savedFiles, new Comparator<SavedFile>() {
                   @Override
                   public int compare(SavedFile o1, SavedFile o2) {
                       long v1 = o1.modifiedTime;
                       long v2 = o2.modifiedTime;

                       if (v1 < v2)
                           return 1;
                       else if (v1 > v2)
                           return -1;
                       else
                           return 0;
                   }
               });
           }
       }
       catch(Exception e){
            e.printStackTrace();
       }

       return savedFiles;
    }

    /**
     * One list row: the absolute path and file name, the size already formatted for display, and
     * the last-modified time in milliseconds, which this class uses only for sorting.
     */
    class SavedFile {
        long modifiedTime;
        String path;
        String name;
        String size;
    }

    /**
     * Picks the unit from the base-1024 logarithm and formats with thousands separators and at
     * most one decimal. For example, 1536 gives a ratio of about 1.06, so i is 1, 1536/1024 is
     * 1.5, and the result is "1.5 kB"; 500 gives i of 0 and "500 B". Zero or a negative size
     * returns "0" with no unit.
     */
    String formatSize(long v) {
        if (v <= 0)
            return "0";
        String[] units = { "B", "kB", "MB", "GB", "TB" };
        int i = (int) Math.floor(Math.log10(v) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(v / Math.pow(1024, i))
                + " " + units[i];
    }

    private Typeface typeface;
    private ActionBar actionBar;
    SharedPreferences preferences;
    SavedPhotoAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_images);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        typeface = Typeface.createFromAsset(getAssets(),
                getResources().getString(R.string.Muli_Regular));

        SpannableString s = new SpannableString("Saved Images");
        s.setSpan(new FontType("", typeface), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(s);

        recyclerView = findViewById(R.id.my_recycler_view);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        DividerDecoration dividerDecoration = new DividerDecoration(this, LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(dividerDecoration);

        // The dialog cannot be cancelled, so the list stays blocked until onPostExecute dismisses
        // it.
        progressDialog =new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        new LoadFilesTask().execute();
    }
    ProgressDialog progressDialog;


    private class LoadFilesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // The category comes from the "from" extra set by SavedFileOptions. A missing
                // extra is null, which makes loadFiles throw; that is caught here and leaves
                // savedFiles null.
                String imageType = getIntent().getStringExtra("from");

                savedFiles = loadFiles(imageType);

            }
            catch(Exception e)
            {
                e.printStackTrace();
                savedFiles=null;
            }
                return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null list and an empty list both end in the toast. The adapter is created only
            // when there is at least one file.
            if (savedFiles == null || savedFiles.size() <= 0) {
                Toast.makeText(SavedImages.this, "No Saved Images", Toast.LENGTH_SHORT).show();
            } else {
                adapter = new SavedPhotoAdapter(savedFiles, SavedImages.this, SavedImages.this);
                recyclerView.setAdapter(adapter);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Up finishes the activity and consumes the event by returning true. Other items go to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    AdLifecycleController lifecycleController;
    @Override
    protected void onPause() {
        super.onPause();

        // Passes the paused state to the controller only when one has been set.
        if (lifecycleController != null)
            lifecycleController.setPaused(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (lifecycleController != null)
            lifecycleController.setPaused(false);
    }
}
