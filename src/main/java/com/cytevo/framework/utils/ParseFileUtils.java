/*
 * Uploads files to a Parse server as ParseFile objects and can record them in an "Attachments"
 * object, telling a listener about each stage along with the caller's params map. For images, the
 * private saveFile first uploads a downscaled PNG thumbnail; in the thumbnail's callback it
 * re-reads the full image and uploads it as JPEG, and only after both succeed does it save the
 * attachment that links them. Other files are read whole and uploaded as they are. Each upload is
 * skipped with onSavedErrorOffline when Utils reports no connection. Every getInstance call
 * returns a new object, whose only state is the thumbnail size.
 */
package com.cytevo.framework.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * =====================================================================================================================
 * Gestisce il passaggio dei file al server tramite ParseFile e genera l'attach file
 * =====================================================================================================================
 */
public class ParseFileUtils {
    /**
     * Size bound in pixels passed as both the required width and height for sampling; the
     * thumbnail can come out larger, because the sample factor is a rounded integer.
     */
    private int THUMBSIZE = 512;

    /**
     * Which methods fire depends on the path: thumbnail callbacks only for images, attachment
     * callbacks and onBeforeSave only when the attachment is saved.
     */
    public interface OnSaveFileListener {
        void onSavedCorrectly(ParseFile file, HashMap<String, Object> params);

        void onSavedError(Exception e, HashMap<String, Object> params);

        void onSavedErrorUnknown(HashMap<String, Object> params);

        void onSavedThumbCorrectly(ParseFile file, HashMap<String, Object> params);

        void onSavedThumbError(Exception e, HashMap<String, Object> params);

        void onSavedAttachmentCorrectly(ParseObject file, HashMap<String, Object> params);

        void onSavedAttachmentError(ParseException e, HashMap<String, Object> params);

        void onBeforeSave(ParseObject file, HashMap<String, Object> params);

        void onSavedErrorOffline(HashMap<String, Object> params);
    }

    /**
     * Smaller callback set used by saveFileData, which uploads one file with no thumbnail or
     * attachment.
     */
    public interface OnSaveFileDataListener {
        void onSavedCorrectly(ParseFile file, HashMap<String, Object> params);

        void onSavedError(Exception e, HashMap<String, Object> params);

        void onSavedErrorUnknown(HashMap<String, Object> params);

        void onSavedErrorOffline(HashMap<String, Object> params);
    }

    private ParseFileUtils() {
    }

    public static ParseFileUtils getInstance() {
        return new ParseFileUtils();
    }

    /**
     * Avvia la procedura di salvataggio del file senza il salvataggio dell'attachment
     */
    public void saveFile(Context context, ParseObject obj, Uri rawFile, String setting, boolean isImage, HashMap<String, Object> params, OnSaveFileListener listener, boolean onlyOffline) {
        saveFile(context, obj, rawFile, isImage, setting, params, listener, false, onlyOffline);
    }

    /**
     * Avvia la procedura di salvataggio del file con il salvataggio dell'attachment
     */
    public void saveFileWithAttachment(Context context, ParseObject obj, Uri rawFile, String setting, boolean isImage, HashMap<String, Object> params, OnSaveFileListener listener, boolean onlyOffline) {
        saveFile(context, obj, rawFile, isImage, setting, params, listener, true, onlyOffline);
    }

    /**
     * Salva un file immagine partendo da un array di byte
     */
    public void saveImageData(Context context, String fileName, byte[] data, boolean jpegFile, HashMap<String, Object> params, final OnSaveFileListener listener, boolean onlyOffline) {
        // The content type comes from the jpegFile flag; the bytes are uploaded as given, without
        // re-encoding.
        final ParseFile file = new ParseFile(cleanFileName(fileName), data, jpegFile ? "image/jpeg" : "image/png");

        if (Utils.getInstance().isOnline(context)) {
            file.saveInBackground((SaveCallback) e -> {
                if (e != null) {
                    if (listener != null) listener.onSavedError(e, params);
                    handleExceptions(e);
                } else {
                    if (listener != null) listener.onSavedCorrectly(file, params);
                }
            });
        } else {
            if (listener != null) listener.onSavedErrorOffline(params);
        }
    }

    /**
     * Controlla che sia un immagine di genera un thumbnail altrimenti carica l'intero file
     */
    private void saveFile(Context context, ParseObject obj, Uri rawFile, boolean isImage, String setting, HashMap<String, Object> params, final OnSaveFileListener listener, final boolean saveAttachment, boolean onlyOffline) {
        if (isImage) {
            // Genera il Thumbnail
            Bitmap bm = getSampleBitmapFromFile(context, rawFile, THUMBSIZE, THUMBSIZE);
            // A decode failure (unreadable uri or non-image content) is reported as
            // onSavedErrorUnknown, and nothing is uploaded.
            if (bm == null) {
                if (listener != null) listener.onSavedErrorUnknown(params);
                return;
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The thumbnail is always PNG, a lossless format for which the quality value has no
            // effect.
            bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] imageData = stream.toByteArray();

            // Salviamo prima il thumbnail
            final ParseFile pThumb = new ParseFile(cleanFileName(Utils.getInstance().getFileName(context, rawFile)), imageData, "image/png");
            if (Utils.getInstance().isOnline(context)) {
                pThumb.saveInBackground((SaveCallback) e -> {
                    if (e != null) {
                        if (listener != null) listener.onSavedThumbError(e, params);
                        handleExceptions(e);
                    } else {
                        if (listener != null) listener.onSavedThumbCorrectly(pThumb, params);

                        // Ora blocchiamo il thread e carichiamo l'immagine
                        try {
                            Bitmap bitmap;
                            try (InputStream imageStream = context.getContentResolver().openInputStream(rawFile)) {
                                bitmap = BitmapFactory.decodeStream(imageStream);
                            }
                            ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                            // The full image is re-encoded as JPEG at quality 90, whatever its
                            // source format.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream2);
                            byte[] data = stream2.toByteArray();
                            // Uses the same cleaned name as the thumbnail.
                            final ParseFile file = new ParseFile(cleanFileName(Utils.getInstance().getFileName(context, rawFile)), data, "image/jpeg");
                            file.saveInBackground((SaveCallback) e1 -> {
                                if (e1 != null) {
                                    if (listener != null) listener.onSavedError(e1, params);
                                    handleExceptions(e1);
                                } else {
                                    if (listener != null) listener.onSavedCorrectly(file, params);
                                    // The attachment is saved only after both the thumbnail and
                                    // the full image have uploaded.
                                    if (saveAttachment)
                                        saveAttachment(context, obj, isImage, setting, pThumb, file, params, Utils.getInstance().getFileName(context, rawFile), listener, onlyOffline);
                                }
                            });
                        } catch (IOException e2) {
                            // An IOException from opening or reading the image is reported as
                            // onSavedError, not onSavedErrorUnknown.
                            if (listener != null) listener.onSavedError(e2, params);
                        }
                    }
                });
            } else {
                if (listener != null) listener.onSavedErrorOffline(params);
            }

        } else {
            // Ora blocchiamo il thread e carichiamo il file
            if (Utils.getInstance().isOnline(context)) {
                // Non-image files are read fully into memory in 1024-byte chunks before the upload
                // starts.
                try (InputStream iStream = context.getContentResolver().openInputStream(rawFile)) {
                    final ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                    int bufferSize = 1024;
                    byte[] buffer = new byte[bufferSize];
                    int len;
                    while ((len = iStream.read(buffer)) != -1) {
                        byteBuffer.write(buffer, 0, len);
                    }
                    // No content type is given for non-image files.
                    ParseFile file = new ParseFile(cleanFileName(Utils.getInstance().getFileName(context, rawFile)), byteBuffer.toByteArray());
                    file.saveInBackground((SaveCallback) e -> {
                        if (e != null) {
                            if (listener != null) listener.onSavedError(e, params);
                            handleExceptions(e);
                        } else {
                            if (listener != null) listener.onSavedCorrectly(file, params);
                            // A null thumb is passed here, so the attachment gets no Thumb field.
                            if (saveAttachment)
                                saveAttachment(context, obj, isImage, setting, null, file, params, Utils.getInstance().getFileName(context, rawFile), listener, onlyOffline);
                        }
                    });
                } catch (IOException e2) {
                    if (listener != null) listener.onSavedError(e2, params);
                }
            } else {
                if (listener != null) listener.onSavedErrorOffline(params);
            }
        }
    }

    /**
     * Esegue il salvataggio del filedata convertendolo in PARSEFILE
     */
    public void saveFileData(Context context, byte[] data, String name, OnSaveFileDataListener listener) {
        // Passes null params, so the listener receives null as its map.
        saveFileData(context, data, null, name, listener);
    }

    public void saveFileData(Context context, byte[] data, HashMap<String, Object> params, String name, OnSaveFileDataListener listener) {
        if (Utils.getInstance().isOnline(context)) {
            final ParseFile file = new ParseFile(cleanFileName(name), data);
            file.saveInBackground((SaveCallback) e -> {
                if (e != null) {
                    if (listener != null) listener.onSavedError(e, params);
                    handleExceptions(e);
                } else {
                    if (listener != null) listener.onSavedCorrectly(file, params);
                }
            });
        } else {
            if (listener != null) listener.onSavedErrorOffline(params);
        }
    }

    private String cleanFileName(String filename) {
        // Every character other than an ASCII letter, digit, dot or hyphen becomes an underscore;
        // "my photo(1).jpg" becomes "my_photo_1_.jpg".
        filename = filename.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
        return filename;
    }

    /**
     * Salva l'attachment con la sua relazione
     */
    private void saveAttachment(Context context, ParseObject parent, boolean isImage, String setting, ParseFile thumb, ParseFile file, final HashMap<String, Object> params, String fileName, final OnSaveFileListener save, boolean onlyAvailable) {
        // Creiamo la relazione degli attachments
        final ParseObject pAttachment = new ParseObject("Attachments");
        // The parent is stored as its object id string, and only when a parent is given.
        if (parent != null) {
            pAttachment.put("Parent", parent.getObjectId());
        }
        // Type is "Image" for images and an empty string otherwise.
        pAttachment.put("Type", isImage ? "Image" : "");
        pAttachment.put("Setting", setting);
        if (thumb != null) {
            pAttachment.put("Thumb", thumb);
        }
        pAttachment.put("File", file);
        pAttachment.put("FileName", fileName);
        // The owner is the current user's object id, so a user must be logged in.
        pAttachment.put("Owner", ParseUser.getCurrentUser().getObjectId());

        // Gives the caller a chance to change the attachment before it is pinned and saved.
        if (save != null) save.onBeforeSave(pAttachment, params);
        // The onlyAvailable flag is passed on to PinAndSave unchanged, and the refresh flag from
        // its callbacks is dropped.
        ParseUtils.getInstance().PinAndSave(context, pAttachment, params, new ParseUtils.OnPinAndSaveListener() {
            @Override
            public void onSavedCorrectly(HashMap<String, Object> params, boolean refresh) {
                if (save != null) save.onSavedAttachmentCorrectly(pAttachment, params);
            }

            @Override
            public void onSavedError(ParseException e, HashMap<String, Object> params, boolean refresh) {
                if (save != null) save.onSavedAttachmentError(e, params);
            }

            @Override
            public void onSavedConnectionError(HashMap<String, Object> params) {
                // A connection error on the attachment is reported the same way as an offline
                // upload.
                if (save != null) save.onSavedErrorOffline(params);
            }
        }, onlyAvailable);
    }

    private Bitmap getSampleBitmapFromFile(Context context, Uri res, int reqWidth, int reqHeight) {
        try {
            InputStream imageStream = context.getContentResolver().openInputStream(res);
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image dimensions; the stream is then closed and
            // reopened, because that pass has already consumed it.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();
            // Calculate inSampleSize
            int sampleSize = calculateInSampleSize(options, reqWidth,
                    reqHeight);

            // Decode bitmap with inSampleSize set
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            // The second pass decodes the pixels scaled down by the computed factor.
            opts.inSampleSize = sampleSize;
            opts.inJustDecodeBounds = false;
            imageStream = context.getContentResolver().openInputStream(res);
            Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, opts);
            imageStream.close();
            return bitmap;
        } catch (Throwable e2) {
            e2.printStackTrace();
            // Any failure returns null, which saveFile reports as onSavedErrorUnknown.
            return null;
        }
    }

    private int calculateInSampleSize(BitmapFactory.Options options,
                                      int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images within the bound on both sides keep a factor of 1.
        if (height > reqHeight || width > reqWidth) {

            // For 4000x3000 with 512: round(3000/512)=6 and round(4000/512)=8, so the factor is 6
            // and the decode is about 666x500. For 600x100 the minimum is round(0.195)=0, which
            // the decoder treats like 1.
            final int halfHeight = Math.round((float) height / (float) reqHeight);
            final int halfWidth = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value
            inSampleSize = Math.min(halfHeight, halfWidth);
        }
        return inSampleSize;
    }

    private void handleExceptions(ParseException e) {
        // Upload errors are only printed here; the listener has already been told.
        e.printStackTrace();
    }
}
