/*
 * Asks the user for an image name and answers the calling activity with where that image should
 * go, without writing any image data itself. The string extra from picks a subfolder under the
 * external Pictures directory: blur, blender, sketch, cutpaste, cascade or mirror, matched
 * ignoring case, and each branch runs the same steps. A branch creates the folder, builds name.png
 * inside it and refuses a name already taken there. Otherwise it hides the keyboard and, 100 ms
 * later, returns result code 1 with imagename and imagepath added to the launching intent. Cancel
 * finishes without a result.
 */
package landetix.blurimage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class SaveImage extends AppCompatActivity {

    Button cancelButton, saveButton;
    EditText fileNameInput;
    private Typeface typeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.saveimage);
        typeface = Typeface.createFromAsset(getAssets(), "Muli-SemiBold.ttf");

        fileNameInput = findViewById(R.id.savefile);
        cancelButton = findViewById(R.id.cancel);
        saveButton = findViewById(R.id.save);

        fileNameInput.setTypeface(typeface);
        cancelButton.setTypeface(typeface);
        saveButton.setTypeface(typeface);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing without setResult gives the caller the default canceled result.
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only a length-zero name is rejected; anything else, such as a single space, is
                // used exactly as typed.
                if(fileNameInput != null && fileNameInput.getText() != null && fileNameInput.getText().length() == 0){
                    Toast.makeText(SaveImage.this, "Enter Image Name", Toast.LENGTH_SHORT).show();
                }else{

                    // equalsIgnoreCase lets Blur or BLUR select this branch too; values are
                    // compared in this order and the first match wins.
                    if(getIntent().hasExtra("from") && getIntent().getStringExtra("from").equalsIgnoreCase("blur")){

                        // Example: with the external root at <root>, this gives <root>/Pictures,
                        // since DIRECTORY_PICTURES is Pictures.
                        String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_PICTURES;
                        // Ensures one trailing separator so the subfolder name can be appended
                        // directly.
                        if (!storagePath.endsWith("/")) {
                            storagePath += "/";
                        }

                        try{
                            // mkdirs also creates missing parents; its boolean result is not
                            // checked, and an existing folder is left untouched.
                            new File(storagePath + "PhotoEditor/Blur/").mkdirs();

                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        // The typed name gets .png appended, so cat becomes cat.png and cat.png
                        // becomes cat.png.png.
                        String fileName = fileNameInput.getText().toString() + ".png";

                        // The path is rebuilt here separately from the folder made above. The
                        // subfolder name must match in both places.
                        final File imageFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_PICTURES + "/" +"PhotoEditor/Blur/" + fileName);

                        // Names are checked per subfolder: cat.png may exist under Blender and
                        // still be accepted under Blur.
                        if(imageFile.exists()){
                            Toast.makeText(SaveImage.this, "File exist with same name", Toast.LENGTH_SHORT).show();
                        }else{

                            try {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                // getCurrentFocus can return null when no view has focus; the
                                // resulting exception is caught so the save still goes ahead.
                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The result is sent 100 ms after the keyboard hide request rather
                            // than at once.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Reusing the launching intent returns its original extras,
                                    // including from, alongside the two new ones.
                                    Intent intent = getIntent();
                                    intent.putExtra("imagename",fileNameInput.getText().toString());
                                    // For the name cat this is
                                    // <root>/Pictures/PhotoEditor/Blur/cat.png.
                                    intent.putExtra("imagepath",imageFile.getAbsolutePath());
                                    // Result code 1 marks a confirmed name; no file is created
                                    // here, so the existence check above only sees files made
                                    // elsewhere.
                                    setResult(1,intent);
                                    finish();
                                }
                            },100);
                        }

                    }else if(getIntent().hasExtra("from") && getIntent().getStringExtra("from").equalsIgnoreCase("blender")){

                        // Same steps as the blur branch, targeting the Blender subfolder.
                        String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_PICTURES;
                        if (!storagePath.endsWith("/")) {
                            storagePath += "/";
                        }

                        try{
                            // Creates <root>/Pictures/PhotoEditor/Blender and any missing parents.
                            new File(storagePath + "PhotoEditor/Blender/").mkdirs();

                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        String fileName = fileNameInput.getText().toString() + ".png";

                        // This must match the subfolder above.
                        final File imageFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_PICTURES + "/" +"PhotoEditor/Blender/" + fileName);

                        // A name taken under Blender blocks only this branch's save; the user can
                        // type another name and tap save again.
                        if(imageFile.exists()){
                            Toast.makeText(SaveImage.this, "File exist with same name", Toast.LENGTH_SHORT).show();
                        }else{

                            try {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Same 100 ms delay before setResult and finish as in the blur branch.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = getIntent();
                                    intent.putExtra("imagename",fileNameInput.getText().toString());
                                    // Path example: <root>/Pictures/PhotoEditor/Blender/cat.png
                                    // for the name cat.
                                    intent.putExtra("imagepath",imageFile.getAbsolutePath());
                                    setResult(1,intent);
                                    finish();
                                }
                            },100);
                        }

                    }else if(getIntent().hasExtra("from") && getIntent().getStringExtra("from").equalsIgnoreCase("sketch")){

                        // Same steps for sketch, targeting the Sketch subfolder.
                        String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_PICTURES;
                        if (!storagePath.endsWith("/")) {
                            storagePath += "/";
                        }

                        try{
                            new File(storagePath + "PhotoEditor/Sketch/").mkdirs();

                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        String fileName = fileNameInput.getText().toString() + ".png";

                        // This must match the subfolder above.
                        final File imageFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_PICTURES + "/" +"PhotoEditor/Sketch/" + fileName);

                        // Duplicate check against the Sketch folder only.
                        if(imageFile.exists()){
                            Toast.makeText(SaveImage.this, "File exist with same name", Toast.LENGTH_SHORT).show();
                        }else{

                            try {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = getIntent();
                                    intent.putExtra("imagename",fileNameInput.getText().toString());
                                    // Path example: <root>/Pictures/PhotoEditor/Sketch/cat.png for
                                    // the name cat.
                                    intent.putExtra("imagepath",imageFile.getAbsolutePath());
                                    setResult(1,intent);
                                    finish();
                                }
                            },100);
                        }

                    }else if(getIntent().hasExtra("from") && getIntent().getStringExtra("from").equalsIgnoreCase("cutpaste")){

                        // Same steps for cutpaste; the from value is compared ignoring case, but
                        // the folder name is written CutPaste.
                        String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_PICTURES;
                        if (!storagePath.endsWith("/")) {
                            storagePath += "/";
                        }

                        try{
                            new File(storagePath + "PhotoEditor/CutPaste/").mkdirs();

                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        String fileName = fileNameInput.getText().toString() + ".png";

                        // This must match the subfolder above.
                        final File imageFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_PICTURES + "/" +"PhotoEditor/CutPaste/" + fileName);

                        // Duplicate check against the CutPaste folder only.
                        if(imageFile.exists()){
                            Toast.makeText(SaveImage.this, "File exist with same name", Toast.LENGTH_SHORT).show();
                        }else{

                            try {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = getIntent();
                                    intent.putExtra("imagename",fileNameInput.getText().toString());
                                    // Path example: <root>/Pictures/PhotoEditor/CutPaste/cat.png
                                    // for the name cat.
                                    intent.putExtra("imagepath",imageFile.getAbsolutePath());
                                    setResult(1,intent);
                                    finish();
                                }
                            },100);
                        }

                    }else if(getIntent().hasExtra("from") && getIntent().getStringExtra("from").equalsIgnoreCase("cascade")){

                        // Same steps for cascade, targeting the Cascade subfolder.
                        String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_PICTURES;
                        if (!storagePath.endsWith("/")) {
                            storagePath += "/";
                        }

                        try{
                            new File(storagePath + "PhotoEditor/Cascade/").mkdirs();

                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        String fileName = fileNameInput.getText().toString() + ".png";

                        // This must match the subfolder above.
                        final File imageFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_PICTURES + "/" +"PhotoEditor/Cascade/" + fileName);

                        // Duplicate check against the Cascade folder only.
                        if(imageFile.exists()){
                            Toast.makeText(SaveImage.this, "File exist with same name", Toast.LENGTH_SHORT).show();
                        }else{

                            try {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = getIntent();
                                    intent.putExtra("imagename",fileNameInput.getText().toString());
                                    // Path example: <root>/Pictures/PhotoEditor/Cascade/cat.png
                                    // for the name cat.
                                    intent.putExtra("imagepath",imageFile.getAbsolutePath());
                                    setResult(1,intent);
                                    finish();
                                }
                            },100);
                        }

                    }else if(getIntent().hasExtra("from") && getIntent().getStringExtra("from").equalsIgnoreCase("mirror")){

                        // Last branch: a from value other than these six, or no from extra at all,
                        // leaves the click with no effect and the screen open.
                        String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_PICTURES;
                        if (!storagePath.endsWith("/")) {
                            storagePath += "/";
                        }

                        try{
                            new File(storagePath + "PhotoEditor/Mirror/").mkdirs();

                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        String fileName = fileNameInput.getText().toString() + ".png";

                        // This must match the subfolder above.
                        final File imageFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_PICTURES + "/" +"PhotoEditor/Mirror/" + fileName);

                        // Duplicate check against the Mirror folder only.
                        if(imageFile.exists()){
                            Toast.makeText(SaveImage.this, "File exist with same name", Toast.LENGTH_SHORT).show();
                        }else{

                            try {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = getIntent();
                                    intent.putExtra("imagename",fileNameInput.getText().toString());
                                    // Path example: <root>/Pictures/PhotoEditor/Mirror/cat.png for
                                    // the name cat.
                                    intent.putExtra("imagepath",imageFile.getAbsolutePath());
                                    setResult(1,intent);
                                    finish();
                                }
                            },100);
                        }

                    }

                }
            }
        });

    }
}
