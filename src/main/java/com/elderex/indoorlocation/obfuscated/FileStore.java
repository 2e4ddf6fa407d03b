package com.elderex.indoorlocation.obfuscated;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * Files of the SDK: file (name, folder) is filesDir/folder/name. Reads look at that file first and
 * then at the asset folder/name, so a folder can also name an assets directory.
 */
public final class FileStore {
    /**
     * The folder the SDK keeps its files in, under filesDir, cacheDir and external storage.
     */
    public static final String SDK_FOLDER = "elderex_indoor_location";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private FileStore() {
    }

    private static File getFile(Context context, String name, String folder) {
        return new File(new File(context.getFilesDir(), folder), name);
    }

    /**
     * Writes the text as UTF-8, replacing the file. An IO error is printed.
     */
    public static void writeFile(Context context, String text, String name, String folder) {
        try {
            writeBytes(getFile(context, name, folder), text.getBytes(UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the JSON text; false on an IO error or when memory runs out.
     */
    public static boolean writeJson(Context context, JSONObject json, String name, String folder) {
        try {
            writeBytes(getFile(context, name, folder), json.toString().getBytes(UTF_8));
            return true;
        } catch (OutOfMemoryError e) {
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the stream into the file and closes it. True only when all of it was written; a null
     * stream gives false.
     */
    public static boolean writeStream(Context context, InputStream stream, String name, String folder) {
        if (stream == null) {
            return false;
        }
        try {
            writeStream(getFile(context, name, folder), stream);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (OutOfMemoryError e) {
            return false;
        }
    }

    /**
     * Reads the file, else the asset folder/name, as UTF-8. Throws FileNotFoundException when
     * neither exists; it never returns null.
     */
    public static String readFile(Context context, String name, String folder) throws IOException {
        return readStream(openStream(context, name, folder));
    }

    /**
     * Opens the file, else the asset folder/name. Throws FileNotFoundException when neither exists.
     */
    public static InputStream openStream(Context context, String name, String folder) throws IOException {
        File file = getFile(context, name, folder);
        if (file.isFile()) {
            return new FileInputStream(file);
        }
        try {
            return context.getAssets().open(folder + "/" + name);
        } catch (IOException e) {
            throw new FileNotFoundException(file.getPath() + " (nor asset " + folder + "/" + name + ")");
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String readStream(InputStream stream) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(stream, out);
            return new String(out.toByteArray(), UTF_8);
        } finally {
            stream.close();
        }
    }

    public static boolean fileExists(Context context, String name, String folder) {
        return getFile(context, name, folder).isFile();
    }

    /**
     * True when the file is gone afterwards; a missing file is fine.
     */
    public static boolean deleteFile(Context context, String name, String folder) {
        File file = getFile(context, name, folder);
        return !file.exists() || file.delete();
    }

    /**
     * Copies the file to cacheDir/folder/name. A missing file is skipped; an IO error is printed.
     */
    public static void cacheFile(Context context, String name, String folder) {
        File file = getFile(context, name, folder);
        if (!file.isFile()) {
            return;
        }
        try {
            writeStream(new File(new File(context.getCacheDir(), folder), name), new FileInputStream(file));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the file itself (no asset), or returns null when it cannot be opened.
     */
    public static FileInputStream openInputStream(Context context, String name, String folder) {
        try {
            return new FileInputStream(getFile(context, name, folder));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Writes the text as UTF-8 to folder/name on external storage. An IO error is printed.
     */
    public static void writeToExternalStorage(String text, String name, String folder) {
        try {
            writeBytes(new File(new File(Environment.getExternalStorageDirectory(), folder), name), text.getBytes(UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the stream to folder/name on external storage and closes it. A null stream writes
     * nothing.
     */
    public static void copyToExternalStorage(InputStream stream, String name, String folder) {
        if (stream == null) {
            return;
        }
        try {
            writeStream(new File(new File(Environment.getExternalStorageDirectory(), folder), name), stream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a temporary file beside the target and renames it, so readers on other threads see
     * the old or the new content, never a part.
     */
    private static void writeBytes(File file, byte[] bytes) throws IOException {
        File dir = file.getParentFile();
        dir.mkdirs();
        File temp = File.createTempFile("tmp-" + file.getName(), ".tmp", dir);
        try {
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Cannot write " + file.getPath());
            }
        } finally {
            temp.delete();
        }
    }

    /**
     * Reads the whole stream, closes it, then writes the bytes as writeBytes does.
     */
    private static void writeStream(File file, InputStream stream) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(stream, out);
            writeBytes(file, out.toByteArray());
        } finally {
            closeQuietly(stream);
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private static void closeQuietly(InputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
