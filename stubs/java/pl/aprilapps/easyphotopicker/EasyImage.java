/*
 * Stand-in for EasyImage (pl.aprilapps:easyimage 1.x): the pick hands on to the system's
 * ACTION_GET_CONTENT picker (image/*); the result's content is copied, under the picked file's
 * name, into <cache dir>/<images folder name>/ and that file is handed to the callback.
 * There is no camera here, so no photo is ever left over from a cancelled camera shot.
 */
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

public class EasyImage {
    private static final int REQ_PICK_PICTURE = 0x2E01;

    private static String sImagesFolderName = "EasyImage";
    private static int sType;

    public enum ImageSource {
        GALLERY, CAMERA
    }

    public static class Configuration {
        private Configuration() {
        }

        public Configuration setImagesFolderName(String folderName) {
            sImagesFolderName = folderName;
            return this;
        }

        /**
         * This does nothing here, whereas the real EasyImage then keeps its files in the app's
         * external files directory; copies always go under the cache directory.
         */
        public Configuration saveInAppExternalFilesDir() {
            return this;
        }

        /**
         * The flag is ignored, whereas the real EasyImage copies picked pictures to a public
         * location when it is true.
         */
        public Configuration setCopyExistingPicturesToPublicLocation(boolean copy) {
            return this;
        }
    }

    public static Configuration configuration(Context context) {
        return new Configuration();
    }

    /** The system picker shows its own title, so chooserTitle is not used. */
    public static void openChooserWithGallery(Fragment fragment, String chooserTitle, int type) {
        sType = type;
        // Only the content picker is opened, whereas the real EasyImage offers camera apps
        // alongside the gallery in its chooser; every result is therefore reported as GALLERY.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        fragment.startActivityForResult(intent, REQ_PICK_PICTURE);
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity,
                                            DefaultCallback callbacks) {
        if (requestCode != REQ_PICK_PICTURE) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(ImageSource.GALLERY, sType);
            return;
        }
        File file;
        try {
            file = copyToCache(activity, data.getData());
        } catch (Exception e) {
            callbacks.onImagePickerError(e, ImageSource.GALLERY, sType);
            return;
        }
        callbacks.onImagesPicked(Collections.singletonList(file), ImageSource.GALLERY, sType);
    }

    public static File lastlyTakenButCanceledPhoto(Context context) {
        return null;
    }

    private static File copyToCache(Context context, Uri uri) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        File dir = new File(context.getCacheDir(), sImagesFolderName);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = new File(dir, pickedFileName(resolver, uri));
        InputStream in = resolver.openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    private static String pickedFileName(ContentResolver resolver, Uri uri) {
        String name = null;
        Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        if (name.indexOf('.') < 0) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
            if (extension != null) {
                name = name + "." + extension;
            }
        }
        return name;
    }
}
