/*
 * Gathers app-wide helpers behind one lazily created shared instance. They read, write and delete
 * .tmm map files under the app's external files directory, zlib-compress UTF-8 text, convert
 * units, look up resources, tint drawables and check file versions. Map files live at
 * external-files/folder/Maps/name.tmm, or under Share instead of Maps when saved as shared.
 * MapMakerHelper consults the version checks to decide whether level data is too old to parse.
 */
package com.cytevo.advmapmaker.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;

import com.cytevo.advmapmaker.items.MapMakerMapFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class Utils {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static Utils instance;

    public static final int VERSION_10 = 10;
    public static final int VERSION_11 = 11;
    public static final int VERSION_12 = 12;
    public static final int VERSION_13 = 13;
    public static final int VERSION_14 = 14;
    public static final int VERSION_15 = 15;
    public static final int VERSION_16 = 16;
    public static final int VERSION_17 = 17;
    public static final int VERSION_18 = 18;
    /**
     * Equals MapMakerHelper.TOOL_VERSION (18).
     */
    public static final int VERSION_LATEST = VERSION_18;

    public static final String VERSION_NAME = "1.0.4";

    public static Utils getInstance() {
        if (instance != null) {
            return instance;
        }

        instance = new Utils();
        return instance;
    }

    /**
     * Returns true only when an existing file was deleted; a missing file, a Maps directory that
     * cannot be created, or an exception all give false. The Maps directory is created if absent,
     * even though this method only deletes.
     */
    public boolean deleteMapFile(Context context, String fileName, String folder) {
        File filesDir = new File(context.getExternalFilesDir(null), folder);
        File mapsDir = new File(filesDir, "Maps");

        if (!mapsDir.exists() && !mapsDir.mkdirs()) {
          return false;
        }

        String extension = ".tmm";
        String filePath = mapsDir.getAbsolutePath() + "/" + fileName + extension;
        File toRemove = new File(filePath);

        try {
            if (toRemove.exists()) {
                return toRemove.delete();
            }
        } catch (Exception ex) {

        }

        return false;
    }

    public boolean saveMapFile(Context context, String name, byte[] data, String folder) {
        return saveMapFile(context, name, data, folder, false);
    }

    /**
     * The shared flag picks the Share subdirectory instead of Maps. An existing file is
     * overwritten because FileOutputStream truncates it. Any exception gives false.
     */
    public boolean saveMapFile(Context context, String fileName, byte[] data, String folder, boolean shared) {
        File filesDir = new File(context.getExternalFilesDir(null), folder);
        final String mapDir = shared ? "Share" : "Maps";
        File mapsDir = new File(filesDir, mapDir);

        if (!mapsDir.exists() && !mapsDir.mkdirs()) {
            return false;
        }

        String extension = ".tmm";
        String filePath = mapsDir.getAbsolutePath() + "/" + fileName + extension;

        try {
            File tmmFile = new File(filePath);

            if (!tmmFile.exists() && !tmmFile.createNewFile()) {
                return false;
            }

            try (FileOutputStream fos = new FileOutputStream(tmmFile)) {
                fos.write(data);
            }
        } catch (Exception exc) {
            return false;
        }

        return true;
    }

    /**
     * uriPath is the file name without its extension, resolved under the Maps directory.
     */
    public MapMakerMapFile loadMapFile(Context context, String uriPath, String folder) {
        File filesDir = new File(context.getExternalFilesDir(null), folder);
        File mapsDir = new File(filesDir, "Maps");

        if (!mapsDir.exists() && !mapsDir.mkdirs()) {
            return null;
        }

        File filesDirPath = new File(context.getExternalFilesDir(null), folder);
        File mapMakerMapFile = new File(filesDirPath, "Maps/" + uriPath + ".tmm");

        // On API 24 and later the URI comes from FileProvider with authority package name plus
        // ".fileprovider"; the URI is used only to read the extension below.
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
            FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", mapMakerMapFile) :
            Uri.fromFile(mapMakerMapFile);

        // The extension is parsed from the URI string, so null is returned unless MimeTypeMap
        // yields exactly "tmm" from it.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (extension.equals("tmm")) {
            /* Always assuming that file is valid */
            int size = (int) mapMakerMapFile.length();
            byte[] buffer = new byte[size];

            try {
                try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(mapMakerMapFile))) {
                    buf.read(buffer, 0, buffer.length);
                }
            } catch (Throwable throwable) {
                // A read failure is logged and no map is returned.
                throwable.printStackTrace();
                return null;
            }

            return MapMakerMapFile.create(buffer);
        } else {
            return null;
        }
    }

    /**
     * Uses system display metrics and truncates the result; for example, 10 dp at density 2.75
     * gives 27 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    /**
     * scaledDensity also includes the user's font scale, so the same sp value can give more pixels
     * than dpToPx would.
     */
    public int spToPx(int sp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (sp * displayMetrics.scaledDensity);
    }

    /**
     * Produces zlib-format output from the UTF-8 bytes, drained in 8 KiB chunks until the deflater
     * reports finished; any failure yields null.
     */
    public byte[] compress(String data) {
        byte[] res;
        try {
            byte[] output = new byte[1024 * 8];

            byte[] input = data.getBytes("UTF-8");

            Deflater deflater = new Deflater();
            deflater.setInput(input);
            deflater.finish();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            while (!deflater.finished()) {
                int byteCount = deflater.deflate(output);
                byteArrayOutputStream.write(output, 0, byteCount);
            }
            deflater.end();
            byteArrayOutputStream.close();

            res = byteArrayOutputStream.toByteArray();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            res = null;
        }

        return res;
    }

    /**
     * Inverse of compress. The check inside the loop stops it from spinning forever: a truncated
     * stream makes inflate return 0 with needsInput true, and the method returns null. Malformed
     * data throws DataFormatException, which is caught and also gives null.
     */
    public String deCompress(byte[] data) {
        String res;

        try {
            Inflater inflater = new Inflater();
            inflater.setInput(data, 0, data.length);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            byte[] temp = new byte[1024 * 8];
            while (!inflater.finished()) {
                int byteCount = inflater.inflate(temp);
                if (byteCount == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    inflater.end();
                    return null;
                }
                byteArrayOutputStream.write(temp, 0, byteCount);
            }
            inflater.end();
            byteArrayOutputStream.close();

            byte[] output = byteArrayOutputStream.toByteArray();

            res = new String(output, 0, output.length, "UTF-8");
        } catch (Throwable throwable) {
            res = null;
            throwable.printStackTrace();
        }

        return res;
    }

    /**
     * getIdentifier returns 0 when no resource matches; -1 comes only from an exception.
     */
    public int getResourceId(Context context, String pVariableName, String pResourcename) {
        try {
            return context.getResources().getIdentifier(pVariableName, pResourcename, context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Below API 21 the drawable is mutated first so the SRC_IN color filter does not alter state
     * shared with other drawables from the same resource.
     */
    public void setTintDrawable(Context c, int idColor, Drawable drawable) {
        int color = ContextCompat.getColor(c, idColor);

        if (Build.VERSION.SDK_INT >= 21) {
            DrawableCompat.setTint(drawable, color);
        } else {
            Drawable wrappedDrawable = drawable.mutate();
            wrappedDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only for versions 10 through 17; 18 and anything below 10 give false.
     */
    public boolean canDoSilentConversion(int file_version) {
        boolean res = false;
        switch (file_version) {
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                res = true;
                break;
        }

        return res;
    }

    /**
     * True for every version below 18, including those below 10 that canDoSilentConversion
     * rejects.
     */
    public boolean mustConvertIt(int file_version) {
        return file_version < VERSION_LATEST;
    }
}
