/*
 * Carries the arguments of one file save until Parse reports that the save has finished. It then
 * hands them all, with the resulting exception, to
 * ParseFileUtils._lambda$saveFile$2$ParseFileUtils. Every field is set once in the constructor and
 * only read in done.
 */
package com.cytevo.framework.utils;

import android.content.Context;
import android.net.Uri;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.HashMap;

public final class ParseFileUtilsSaveCallback1 implements SaveCallback {
    public final ParseFileUtils parseFileUtils;
    public final ParseFileUtils.OnSaveFileListener listener;
    public final HashMap map;
    public final ParseFile file;
    public final Context context;
    public final Uri uri;
    public final boolean saveAttachment;
    public final ParseObject object;
    public final boolean isImage;
    public final String setting;
    public final boolean onlyOffline;

    /**
     * Parameters are stored as they arrive, and done passes them on in that same order, with
     * context and uri ahead of saveAttachment.
     */
    public ParseFileUtilsSaveCallback1(ParseFileUtils parseFileUtils, ParseFileUtils.OnSaveFileListener onSaveFileListener, HashMap hashMap, ParseFile parseFile, Context context, Uri uri, boolean saveAttachment, ParseObject parseObject, boolean isImage, String setting, boolean onlyOffline) {
        this.parseFileUtils = parseFileUtils;
        this.listener = onSaveFileListener;
        this.map = hashMap;
        this.file = parseFile;
        this.context = context;
        this.uri = uri;
        this.saveAttachment = saveAttachment;
        this.object = parseObject;
        this.isImage = isImage;
        this.setting = setting;
        this.onlyOffline = onlyOffline;
    }

    @Override
    public final void done(ParseException parseException) {
        // Parse calls this when the save ends, and parseException is null on success. The outcome
        // is handled in ParseFileUtils, not here.
        this.parseFileUtils._lambda$saveFile$2$ParseFileUtils(this.listener, this.map, this.file, this.context, this.uri, this.saveAttachment, this.object, this.isImage, this.setting, this.onlyOffline, parseException);
    }
}
