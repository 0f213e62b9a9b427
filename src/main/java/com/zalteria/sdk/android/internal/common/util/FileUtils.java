package com.zalteria.sdk.android.internal.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * File helpers for the SDK's storage folders: names, reading and writing text, copying, moving
 * and deleting files and folder trees.
 */
public class FileUtils {

    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * Returns the text after the last dot of the last path segment, without the dot: "a/b.jpg"
     * gives "jpg". A name without a dot, or a null path, gives "".
     */
    public static String getFileExtension(String path) {
        if (path == null) {
            return "";
        }
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        return name.substring(dot + 1);
    }

    /**
     * Returns the last segment of the path: "/a/b/c.jpg" gives "c.jpg". Null stays null.
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf(File.separatorChar) + 1);
    }

    /**
     * Deletes the file, or the folder with everything in it.
     *
     * @return true when nothing is left at the path
     */
    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        deleteRecursive(file, true);
        return !file.exists();
    }

    /**
     * Deletes everything inside a folder, and the folder itself when deleteRoot is true. A plain
     * file is deleted when deleteRoot is true and left otherwise.
     */
    public static void deleteRecursive(File fileOrFolder, boolean deleteRoot) {
        if (fileOrFolder == null || !fileOrFolder.exists()) {
            return;
        }
        if (fileOrFolder.isDirectory()) {
            File[] children = fileOrFolder.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child, true);
                }
            }
        }
        if (deleteRoot) {
            fileOrFolder.delete();
        }
    }

    /**
     * Reads the whole file as text in the given charset, line breaks kept as "\n".
     *
     * @return the text, or null when the file cannot be read
     */
    public static StringBuilder readFile(File file, String charsetName) {
        if (file == null || !file.isFile()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charsetName));
            String line;
            boolean first = true;
            while ((line = reader.readLine()) != null) {
                if (!first) {
                    builder.append('\n');
                }
                builder.append(line);
                first = false;
            }
            return builder;
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(reader);
        }
    }

    public static StringBuilder readFile(String filePath, String charsetName) {
        if (filePath == null) {
            return null;
        }
        return readFile(new File(filePath), charsetName);
    }

    /**
     * Writes the text in UTF-8, appending to the file or replacing it. Missing parent folders are
     * created.
     *
     * @return true when the text was written
     */
    public static boolean writeFile(File file, String content, boolean append) {
        if (file == null || content == null) {
            return false;
        }
        makeParentDirs(file);
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8");
            writer.write(content);
            writer.flush();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(writer);
        }
    }

    /**
     * Copies the stream into the file, replacing it. The stream is read to its end but not closed.
     */
    public static void writeFile(File file, InputStream inputStream) throws IOException {
        makeParentDirs(file);
        OutputStream out = new FileOutputStream(file);
        try {
            copy(inputStream, out);
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Copies one file to another path, replacing the target.
     *
     * @return true when the copy was written
     */
    public static boolean copyFile(String sourcePath, String destinationPath) {
        if (sourcePath == null || destinationPath == null) {
            return false;
        }
        try {
            copy(new File(sourcePath), new File(destinationPath));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Moves a file: a rename when possible, otherwise a copy followed by deleting the source.
     */
    public static void moveFile(File source, File destination) throws IOException {
        if (!source.exists()) {
            throw new IOException("No such file: " + source);
        }
        makeParentDirs(destination);
        if (source.renameTo(destination)) {
            return;
        }
        copy(source, destination);
        if (!source.delete()) {
            throw new IOException("Copied but could not delete: " + source);
        }
    }

    public static void moveFile(String sourcePath, String destinationPath) throws IOException {
        moveFile(new File(sourcePath), new File(destinationPath));
    }

    private static void copy(File source, File destination) throws IOException {
        makeParentDirs(destination);
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(destination);
            try {
                copy(in, out);
                out.flush();
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private static void makeParentDirs(File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    public static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
