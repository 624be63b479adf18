package com.cytevo.framework.utils;

import android.content.Context;
import android.net.Uri;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.HashMap;

/**
 * Holds every argument of one save so that ParseFileUtils can finish it once the save completes.
 * The field order is not the parameter order of the target method, so keep the call in done()
 * aligned with that method.
 */
public final class ParseFileUtilsSaveCallback1 implements SaveCallback {
    public final ParseFileUtils parseFileUtils;
    public final ParseFileUtils.OnSaveFileListener listener;
    public final HashMap map;
    public final ParseFile file;
    public final Context context;
    public final Uri uri;
    public final boolean flag1;
    public final ParseObject object;
    public final boolean flag2;
    public final String name;
    public final boolean flag3;

    public ParseFileUtilsSaveCallback1(ParseFileUtils parseFileUtils, ParseFileUtils.OnSaveFileListener onSaveFileListener, HashMap hashMap, ParseFile parseFile, Context context, Uri uri, boolean z, ParseObject parseObject, boolean z2, String str, boolean z3) {
        this.parseFileUtils = parseFileUtils;
        this.listener = onSaveFileListener;
        this.map = hashMap;
        this.file = parseFile;
        this.context = context;
        this.uri = uri;
        this.flag1 = z;
        this.object = parseObject;
        this.flag2 = z2;
        this.name = str;
        this.flag3 = z3;
    }

    @Override
    public final void done(ParseException parseException) {
        // The exception is handed on as received; the Parse SDK passes null when the save
        // succeeded.
        this.parseFileUtils._lambda$saveFile$2$ParseFileUtils(this.listener, this.map, this.file, this.context, this.uri, this.flag1, this.object, this.flag2, this.name, this.flag3, parseException);
    }
}
