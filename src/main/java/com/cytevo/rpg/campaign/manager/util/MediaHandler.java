package com.cytevo.rpg.campaign.manager.util;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the pickers whose results the activities read in onActivityResult, with
 * Const.PICK_IMAGE (9004) for images and Const.PICK_FILE (9009) for any file.
 */
public class MediaHandler {

    private static MediaHandler instance;

    public static MediaHandler getIstance() {
        if (instance == null) {
            instance = new MediaHandler();
        }
        return instance;
    }

    public void call_gallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, Const.PICK_IMAGE);
    }

    public void call_files(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, Const.PICK_FILE);
    }
}
