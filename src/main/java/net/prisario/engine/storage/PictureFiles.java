/*
 * Gives the file that a new JPEG picture is written to: a folder named by FOLDER under the shared
 * Pictures directory, created when missing, with a new file in it whose name carries the current
 * time.
 */
package net.prisario.engine.storage;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PictureFiles {

    private static final String FOLDER = "SelfieFilterCamera";

    /**
     * Creates a new, uniquely named JPEG file in the app's folder under the shared Pictures
     * folder, making the folder when missing. Returns null when the folder or file can't be made.
     */
    public static File createPictureFile() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER);
        // mkdirs runs only when the folder is absent, so a false result here means the folder
        // could not be made.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        try {
            // createTempFile puts a random part between the prefix and the suffix, so two pictures
            // taken in the same second still get different names, and it creates the empty file at
            // once.
            return File.createTempFile("IMG_" + stamp + "_", ".jpg", dir);
        } catch (IOException e) {
            Log.e("PictureFiles", "can't create a picture file in " + dir, e);
            return null;
        }
    }
}
