/*
 * Resolves an album directory under the external storage root's dcim folder.
 */
package com.cytevo.rpg.campaign.manager.util;

import android.os.Environment;

import java.io.File;

public final class BaseAlbumDirFactory extends AlbumStorageDirFactory {

    // Standard storage location for digital camera files
    private static final String CAMERA_DIR = "/dcim/";

    @Override
    public File getAlbumStorageDir(String albumName) {
        // Built by string concatenation, so the slashes in CAMERA_DIR supply both separators;
        // album "Maps" becomes the storage root path followed by /dcim/Maps.
        return new File (Environment.getExternalStorageDirectory()
                + CAMERA_DIR
                + albumName
        );
    }
}
