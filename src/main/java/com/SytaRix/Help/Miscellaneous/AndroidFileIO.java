/*
 * Gives files a home in a folder named after the app inside the shared Pictures directory and
 * creates that folder on the first write; ShareManager writes its share image through it.
 */
package com.SytaRix.Help.Miscellaneous;

import android.content.Context;
import android.os.Environment;

import com.SytaRix.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Files in the app's own folder of the device's pictures storage.
 */
public class AndroidFileIO implements FileIO {

    private final File folder;

    public AndroidFileIO(Context context) {
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name));
    }

    @Override
    public OutputStream writeFile(String fileName) throws IOException {
        // mkdirs runs only when the folder is missing, and a failed create throws instead of
        // returning a stream into a folder that is not there.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        // An existing file of that name is overwritten, and the caller closes the stream.
        return new FileOutputStream(returnFile(fileName));
    }

    @Override
    public File returnFile(String fileName) {
        return new File(folder, fileName);
    }
}
