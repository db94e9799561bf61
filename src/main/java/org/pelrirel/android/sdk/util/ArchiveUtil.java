/*
 * Extracts a TAR archive, optionally gzip-compressed, into a destination folder and reports the
 * outcome as a boolean instead of throwing. untarFile opens the stream chain, and untar walks the
 * entries, checking each resolved path against the destination. mkdir and copyFile then create the
 * directories and files. The first failing entry ends extraction and leaves whatever was already
 * written in place.
 */
package org.pelrirel.android.sdk.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;

public final class ArchiveUtil {

    private static final String TAG = ArchiveUtil.class.getSimpleName();

    /**
     * Size in bytes of the chunk copied per read in copyFile.
     */
    private static final int BYTE_BUFFER = 8192;

    private ArchiveUtil() {
        // private constructor prevents instantiation
    }

    /**
     * Unpacks tar file to destination folder
     *
     * @param tarFile            existing TAR file
     * @param destinationFolder  destination folder for untarring
     * @param isTarFileCompressed whether or not the TAR file is compressed with gzip
     * @return true if successful operation, else false
     */
    public static boolean untarFile(File tarFile, File destinationFolder, boolean isTarFileCompressed) {
        // Stays false unless untar reports success, so a missing file or an open failure yields
        // false.
        boolean wereFilesCreated = false;
        FileInputStream in = null;
        TarInputStream tarIn = null;
        try {
            in = new FileInputStream(tarFile);
            if (isTarFileCompressed) {
                // Compressed archives are read through gzip directly; plain ones get a buffer
                // instead.
                tarIn = new TarInputStream(new GZIPInputStream(in));
            } else {
                tarIn = new TarInputStream(new BufferedInputStream(in));
            }
            // Any IOException raised while the stream chain is being opened, for example from a
            // corrupt gzip header, is caught below and logged.
            wereFilesCreated = untar(tarIn, destinationFolder);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Target file missing: " + tarFile.getAbsolutePath(), e);
        } catch (IOException e) {
            Log.e(TAG, "Could not open file " + tarFile.getAbsolutePath() + " for reading", e);
        } finally {
            if (tarIn != null) {
                try {
                    tarIn.close();
                } catch (IOException e) {
                    // ignored
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return wereFilesCreated;
    }

    /**
     * Returns true only after every entry has been written. An archive with no entries returns
     * true without creating anything.
     */
    private static boolean untar(TarInputStream tis, File destFolder) {
        boolean wereFilesCreated;
        try {
            String destPath = destFolder.getCanonicalPath();
            TarEntry entry;
            while ((entry = tis.getNextEntry()) != null) {
                File file = new File(destFolder, entry.getName());
                // reject entries that would end up outside the destination folder
                String filePath = file.getCanonicalPath();
                // The trailing separator check rejects sibling paths that share the prefix. With
                // destPath /data/x, an entry resolving to /data/xy or, through ../y, to /data/y is
                // refused and extraction stops.
                if (!filePath.equals(destPath) && !filePath.startsWith(destPath + File.separator)) {
                    Log.w(TAG, "Entry outside of destination folder: " + entry.getName());
                    return false;
                }
                // A file entry whose parent folder does not exist yet fails in copyFile, because
                // entries are handled strictly in archive order.
                if (entry.isDirectory()) {
                    wereFilesCreated = mkdir(file);
                } else {
                    wereFilesCreated = copyFile(tis, file);
                }
                if (!wereFilesCreated) {
                    return false;
                }
            }
            wereFilesCreated = true;
        } catch (IOException e) {
            wereFilesCreated = false;
            Log.e(TAG, "An error occurred while reading TAR entry", e);
        }
        return wereFilesCreated;
    }

    /**
     * Any existing path counts as success, without checking that it is a directory; otherwise all
     * missing parents are created.
     */
    private static boolean mkdir(File outputFolder) {
        boolean hasSucceeded = true;
        if (!outputFolder.exists()) {
            if (outputFolder.mkdirs()) {
                Log.d(TAG, "Created dir: " + outputFolder.getName());
            } else {
                hasSucceeded = false;
                Log.w(TAG, "Failed to create dir: " + outputFolder.getName());
            }
        }
        return hasSucceeded;
    }

    /**
     * Copies entry input stream to file
     *
     * @param inputStream input stream from the TAR file entry to read bytes from
     * @param toFile      destination file
     * @return true if successful, else false
     */
    private static boolean copyFile(final InputStream inputStream, final File toFile) {
        // Only bos is closed. Closing bis would also close the shared TarInputStream that untar
        // keeps reading entries from.
        boolean hasSucceeded = false;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(inputStream);
            bos = new BufferedOutputStream(new FileOutputStream(toFile));
            byte[] byteArray = new byte[BYTE_BUFFER];
            int bytesRead;
            // Copies until the stream reports -1, writing only bytesRead bytes per chunk so the
            // final partial chunk is not padded.
            while ((bytesRead = bis.read(byteArray, 0, byteArray.length)) != -1) {
                bos.write(byteArray, 0, bytesRead);
            }
            bos.flush();
            hasSucceeded = true;
            Log.d(TAG, "Created file " + toFile.getPath());
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Destination file not found", e);
        } catch (IOException e) {
            Log.e(TAG, "An error occurred while copying file", e);
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return hasSucceeded;
    }
}
