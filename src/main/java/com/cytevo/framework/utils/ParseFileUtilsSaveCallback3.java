package com.cytevo.framework.utils;

import android.content.Context;
import android.net.Uri;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.HashMap;

/**
 * Holds the arguments of one save, including a second ParseFile, otherFile, that the other save
 * callbacks do not carry. The argument order must match _lambda$saveFile$1$ParseFileUtils.
 */
public final class ParseFileUtilsSaveCallback3 implements SaveCallback {
    public final ParseFileUtils parseFileUtils;
    public final ParseFileUtils.OnSaveFileListener listener;
    public final HashMap map;
    public final ParseFile file;
    public final boolean flag1;
    public final Context context;
    public final ParseObject object;
    public final boolean flag2;
    public final String name;
    public final ParseFile otherFile;
    public final Uri uri;
    public final boolean flag3;

    public ParseFileUtilsSaveCallback3(ParseFileUtils parseFileUtils, ParseFileUtils.OnSaveFileListener onSaveFileListener, HashMap hashMap, ParseFile parseFile, boolean z, Context context, ParseObject parseObject, boolean z2, String str, ParseFile parseFile2, Uri uri, boolean z3) {
        this.parseFileUtils = parseFileUtils;
        this.listener = onSaveFileListener;
        this.map = hashMap;
        this.file = parseFile;
        this.flag1 = z;
        this.context = context;
        this.object = parseObject;
        this.flag2 = z2;
        this.name = str;
        this.otherFile = parseFile2;
        this.uri = uri;
        this.flag3 = z3;
    }

    @Override
    public final void done(ParseException parseException) {
        // The exception is passed through as is and is null when the save worked.
        this.parseFileUtils._lambda$saveFile$1$ParseFileUtils(this.listener, this.map, this.file, this.flag1, this.context, this.object, this.flag2, this.name, this.otherFile, this.uri, this.flag3, parseException);
    }
}
