/*
 * Keeps the state of one file save and, when Parse signals completion, forwards it with the
 * exception to ParseFileUtils._lambda$saveFile$3$ParseFileUtils. Construction and done are its
 * only two steps, and every field is final and filled once.
 */
package com.cytevo.framework.utils;

import android.content.Context;
import android.net.Uri;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.HashMap;

/**
 * Holds the arguments of one save for ParseFileUtils. Its order puts saveAttachment before context and uri
 * near the end, unlike ParseFileUtilsSaveCallback1, so the two are not interchangeable.
 */
public final class ParseFileUtilsSaveCallback2 implements SaveCallback {
    /**
     * The fields mirror the constructor parameters one for one, so adding an argument means
     * changing the field list, the constructor and the forwarding call together.
     */
    public final ParseFileUtils parseFileUtils;
    public final ParseFileUtils.OnSaveFileListener listener;
    public final HashMap map;
    public final ParseFile file;
    public final boolean saveAttachment;
    public final Context context;
    public final ParseObject object;
    public final boolean isImage;
    public final String setting;
    public final Uri uri;
    public final boolean onlyOffline;

    public ParseFileUtilsSaveCallback2(ParseFileUtils parseFileUtils, ParseFileUtils.OnSaveFileListener onSaveFileListener, HashMap hashMap, ParseFile parseFile, boolean saveAttachment, Context context, ParseObject parseObject, boolean isImage, String setting, Uri uri, boolean onlyOffline) {
        this.parseFileUtils = parseFileUtils;
        this.listener = onSaveFileListener;
        this.map = hashMap;
        this.file = parseFile;
        this.saveAttachment = saveAttachment;
        this.context = context;
        this.object = parseObject;
        this.isImage = isImage;
        this.setting = setting;
        this.uri = uri;
        this.onlyOffline = onlyOffline;
    }

    @Override
    public final void done(ParseException parseException) {
        // Arguments go out in constructor order, so the target method must take saveAttachment
        // before context, and uri just before onlyOffline. The exception comes last and is null
        // when the save succeeded.
        this.parseFileUtils._lambda$saveFile$3$ParseFileUtils(this.listener, this.map, this.file, this.saveAttachment, this.context, this.object, this.isImage, this.setting, this.uri, this.onlyOffline, parseException);
    }
}
