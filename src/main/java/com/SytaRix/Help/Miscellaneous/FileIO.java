/*
 * Writes and locates files by name; AndroidFileIO keeps them in the app's Pictures folder.
 */
package com.SytaRix.Help.Miscellaneous;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public interface FileIO {

    OutputStream writeFile(String fileName) throws IOException;

    File returnFile(String fileName);
}
