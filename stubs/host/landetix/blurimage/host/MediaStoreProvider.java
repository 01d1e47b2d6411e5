/*
 * Host-only stand-in for the platform's media provider (MediaStore, authority "media"), which the
 * Robolectric host does not have. Not part of the app: the start class and the tests register it
 * with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 *
 * It serves the images collection (content://media/<volume>/images/media) from the image files
 * (png, jpg, jpeg) under the external storage directory: query with a projection, an optional
 * "column = ?" selection and an optional "column ASC|DESC" order; insert of a new image at
 * <external storage>/<RELATIVE_PATH>/<DISPLAY_NAME>; openFile and delete on an item URI. Ids stay
 * stable for a file while the provider lives.
 */
package landetix.blurimage.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {

    private static final String[] ALL_COLUMNS = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DISPLAY_NAME,
    };
    /**
     * Only a single "column = ?" selection is understood, matched against the first argument; any
     * other selection throws IllegalArgumentException, where MediaStore accepts SQL WHERE clauses.
     */
    private static final Pattern EQUALS = Pattern.compile("\\s*(\\w+)\\s*=\\s*\\?\\s*");

    private final Map<String, Long> ids = new HashMap<>();
    private final Map<Long, File> files = new HashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        final String[] columns = projection != null ? projection : ALL_COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        // Any URI outside the images collection yields an empty cursor, where MediaStore also
        // serves audio, video and file collections.
        if (!isImages(uri)) {
            return cursor;
        }
        List<File> images = new ArrayList<>();
        if (isItem(uri)) {
            File file = files.get(ContentUris.parseId(uri));
            if (file != null && file.isFile()) {
                images.add(file);
            }
        } else {
            collect(Environment.getExternalStorageDirectory(), images);
        }
        if (selection != null) {
            Matcher m = EQUALS.matcher(selection);
            if (!m.matches()) {
                throw new IllegalArgumentException("Unsupported selection: " + selection);
            }
            String column = known(m.group(1));
            for (int i = images.size() - 1; i >= 0; i--) {
                if (!String.valueOf(value(images.get(i), column)).equals(selectionArgs[0])) {
                    images.remove(i);
                }
            }
        }
        if (sortOrder != null) {
            String[] order = sortOrder.trim().split("\\s+");
            final String column = known(order[0]);
            final boolean desc = order.length > 1 && order[1].equalsIgnoreCase("DESC");
            Collections.sort(images, new Comparator<File>() {
                @Override
                @SuppressWarnings("unchecked")
                public int compare(File a, File b) {
                    int c = ((Comparable<Object>) value(a, column)).compareTo(value(b, column));
                    return desc ? -c : c;
                }
            });
        }
        for (File file : images) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = value(file, columns[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        String mime = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        String extension = "image/jpeg".equals(mime) ? ".jpg" : ".png";
        if (!name.toLowerCase().endsWith(extension)) {
            name = name + extension;
        }
        String relativePath = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        File dir = new File(Environment.getExternalStorageDirectory(), relativePath);
        dir.mkdirs();
        return ContentUris.withAppendedId(uri, idFor(new File(dir, name)));
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = isItem(uri) ? files.get(ContentUris.parseId(uri)) : null;
        if (file == null) {
            throw new FileNotFoundException("No media item for " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // Selection and arguments are ignored and a collection URI deletes nothing, where
        // MediaStore deletes the matching rows.
        File file = isItem(uri) ? files.remove(ContentUris.parseId(uri)) : null;
        if (file == null) {
            return 0;
        }
        ids.remove(file.getAbsolutePath());
        file.delete();
        return 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and reports zero rows, unlike MediaStore, which updates the item's
        // columns.
        return 0;
    }

    @Override
    public synchronized String getType(Uri uri) {
        File file = isItem(uri) ? files.get(ContentUris.parseId(uri)) : null;
        if (file == null) {
            return null;
        }
        // The type follows the file name alone, anything not ending in .png counting as
        // image/jpeg, where MediaStore returns the MIME type recorded for the item.
        return file.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
    }

    private long idFor(File file) {
        String path = file.getAbsolutePath();
        Long id = ids.get(path);
        if (id == null) {
            id = nextId++;
            ids.put(path, id);
            files.put(id, file);
        }
        return id;
    }

    private Object value(File file, String column) {
        File parent = file.getParentFile();
        switch (column) {
            case MediaStore.Images.Media._ID:
                return idFor(file);
            case MediaStore.Images.Media.DATA:
                return file.getAbsolutePath();
            case MediaStore.Images.Media.BUCKET_ID:
                return (long) parent.getAbsolutePath().toLowerCase().hashCode();
            case MediaStore.Images.Media.BUCKET_DISPLAY_NAME:
                return parent.getName();
            case MediaStore.Images.Media.DATE_TAKEN:
                return file.lastModified();
            case MediaStore.Images.Media.DISPLAY_NAME:
                return file.getName();
            default:
                return null;
        }
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = child.getName().toLowerCase();
            if (child.isDirectory()) {
                collect(child, out);
            } else if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {
                out.add(child);
            }
        }
    }

    /** The column name as MediaStore spells it, if this provider serves it. */
    private static String known(String column) {
        for (String c : ALL_COLUMNS) {
            if (c.equalsIgnoreCase(column)) {
                return c;
            }
        }
        throw new IllegalArgumentException("Unsupported column: " + column);
    }

    /** content://media/<volume>/images/media, with or without an item id after it. */
    private static boolean isImages(Uri uri) {
        List<String> segments = uri.getPathSegments();
        int media = isItem(uri) ? segments.size() - 2 : segments.size() - 1;
        return media >= 1 && segments.get(media).equals("media")
                && segments.get(media - 1).equals("images");
    }

    private static boolean isItem(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }
}
