/*
 * Zips a folder tree into one zip file. compressFolder checks that the source exists and that the
 * target's parent directory can be made. It then opens the file and zip streams into the two
 * fields through openZipStreams and walks the tree with addDirectoryToZip and addFileToZip, which
 * call each other: directories recurse, and regular files are copied into an entry named by the
 * path built so far. The fields must be opened before the walk, and compressFolder's finally block
 * closes them.
 */
package com.android.emailcommon.utility;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompressFiles {
    /**
     * Set by openZipStreams; both stay null if the output file can't be opened. Closing zipStream
     * also closes the FileOutputStream beneath it.
     */
    private ZipOutputStream zipStream;
    private FileOutputStream fileStream;

    public CompressFiles() {
        zipStream = null;
        fileStream = null;
    }

    private void openZipStreams(String path, String filename) {
        try {
            FileOutputStream fileoutputstream = new FileOutputStream(filename);
            fileStream = fileoutputstream;
            ZipOutputStream zipoutputstream = new ZipOutputStream(fileStream);
            zipStream = zipoutputstream;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The entry name is the accumulated path plus the file name, so path "logs/sub" with source
     * "/data/logs/sub/b.txt" gives the entry "logs/sub/b.txt".
     */
    private void addFileToZip(String path, String srcFile, ZipOutputStream zip) throws IOException {
        File file = new File(srcFile);
        if (file.isDirectory()) {
            addDirectoryToZip(path, srcFile, zip);
        } else {
            byte buf[] = new byte[1024];
            FileInputStream fileinputstream = new FileInputStream(srcFile);
            try {
                zip.putNextEntry(new ZipEntry((new StringBuilder()).append(path).append("/").append(file.getName()).toString()));
                // Copies in 1024-byte chunks until read returns -1 at end of file; the finally
                // block closes the input even if a write fails.
                do {
                    int i = fileinputstream.read(buf);
                    if (i <= 0) {
                        break;
                    }
                    zip.write(buf, 0, i);
                } while (true);
            } finally {
                fileinputstream.close();
            }
        }
    }

    /**
     * With an empty path, as in the top call, children are filed under the folder's own name.
     * Deeper calls append each folder name, so "/data/logs" containing "a.txt" yields
     * "logs/a.txt", and its subfolder "sub" yields "logs/sub/..." entries. An empty folder adds no
     * entry.
     */
    private void addDirectoryToZip(String path,  String folder, ZipOutputStream zip) throws IOException {
        File folderFile = new File(folder);
        String stringArray[] = folderFile.list();
        String arr[] = stringArray;
        int len = arr.length;
        for (int k = 0; k < len; k++) {
            String file = arr[k];
            String temp = "";
            if (path.equals(temp)) {
                addFileToZip(folderFile.getName(), (new StringBuilder()).append(folder).append("/").append(file).toString(), zip);
            } else {
                addFileToZip((new StringBuilder()).append(path).append("/").append(folderFile.getName()).toString(), (new StringBuilder()).append(folder).append("/").append(file).toString(), zip);
            }
        }
    }

    /**
     * Returns whether the directory before the last '/' exists after trying to create it.
     * "/sdcard/logs/out.zip" checks "/sdcard/logs", a bare "out.zip" checks the working directory
     * ".", and an empty path returns false.
     */
    public static boolean ensureParentDirectory(String path) {
        if (!path.isEmpty()) {
            /* Ensures parent directory exists */
            int index = path.lastIndexOf('/');
            String parent = (index >= 0) ? path.substring(0, index) : ".";
            File dir = new File(parent);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir.exists();
        }
        return false;
    }

    /**
     * Returns the zip file, or null if its parent directory can't be made or zipping fails. Throws
     * FileNotFoundException if the source folder is missing.
     */
    public File compressFolder(String filename, String fileuri) throws FileNotFoundException {
        File fileobj = new File(filename);
        if (!fileobj.exists()) {
            Log.w("Email", "Source folder of log files doesn't exist. Stop compressing log files.");
            throw new FileNotFoundException();
        }

        if (!ensureParentDirectory(fileuri)) {
            Log.w("Email", "Fail to initialize the folder of zip file. Stop compressing log files.");
            return null;
        }

        File zipFile = null;
        boolean created = false;
        try {
            openZipStreams(filename, fileuri);
            addDirectoryToZip("", filename, zipStream);
            zipStream.flush();
            zipFile = new File(fileuri);
            // The check only shows that the output file exists; the zip's central directory is
            // written when close() runs in the finally block.
            if (zipFile.exists()) {
                created = true;
            }
        } catch (Exception exception) {
            Log.e("Email", "CompressFiles zip exception: " + exception);
        } finally {
            try {
                zipStream.close();
            } catch (Exception ex) {
                Log.e("Email", "CompressFiles close writer exception: " + ex);
            }
        }

        return created ? zipFile : null;

    }
}
