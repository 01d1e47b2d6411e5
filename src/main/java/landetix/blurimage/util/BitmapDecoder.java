package landetix.blurimage.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an image sampled down to fit a size. A Uri without a scheme is a plain file path.
 */
public class BitmapDecoder {

    /**
     * Returns the image behind uri, sampled by a power of two until it fits within reqWidth x
     * reqHeight, or null when it cannot be read.
     */
    public static Bitmap decodeBitmap(Context context, Uri uri, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(context, uri, options);

            int inSampleSize = 1;
            while (options.outWidth / inSampleSize > reqWidth || options.outHeight / inSampleSize > reqHeight) {
                inSampleSize *= 2;
            }
            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            return decode(context, uri, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        if (uri.getScheme() == null) {
            return BitmapFactory.decodeFile(uri.toString(), options);
        }
        if (uri.getScheme().equals("file")) {
            return BitmapFactory.decodeFile(uri.getPath(), options);
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }
}
