/*
 * Describes how one map marker is drawn and where it sits. It builds four Paints: a glyph paint in
 * the marker color using a font from assets, a white outline paint for that glyph, and white text
 * with a black outline. The glyph paints are 40dp and the text paints 14dp. The marker position
 * comes from the linked ParseObject's "Coordinates" string, formatted as "x|y", and is parsed
 * again on every call. The bounds methods treat that point as the bottom-centre of the marker and
 * divide its pixel size by the zoom level. changeSetting swaps the glyph, font and color after
 * construction without touching the size or the linked object.
 */
package com.cytevo.rpg.campaign.manager.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;

import com.cytevo.framework.utils.Utils;
import com.cytevo.rpg.campaign.manager.view.PinImage;
import com.parse.ParseObject;

public class MarkerClass {

    private Context mContext;
    private Paint paint = new Paint();
    private Paint stkPaint = new Paint();
    private Paint textPaint = new Paint();
    private Paint textPaintStroke = new Paint();
    private String pinType;
    private String fontName;
    private float w, h;
    private PinImage parent;
    /**
     * Defaults to red but is always replaced by the parsed color in the constructor.
     */
    private int color = Color.RED;
    private ParseObject parentSetting;
    public ParseObject parentObj;

    public MarkerClass(Context cont, ParseObject parent, String pin, String inColor, String font) {
        parentObj = parent;
        mContext = cont;
        pinType = pin;
        fontName = font;
        // The font name is an asset path, for example the "pinfont.ttf" entry at the head of the
        // Const icon tables.
        Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), fontName);

        // Strips an optional 0x prefix and parses hex as a long so values above 0x7FFFFFFF, such
        // as full-alpha ARGB, don't overflow before the cast to int.
        color = (int) Long.parseLong(inColor.replace("0x", ""), 16);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Utils.getInstance().dpToPx(40));
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);

        // Same font and size as the glyph paint but stroked in white, so drawing it under the
        // glyph gives an outline.
        stkPaint.setStyle(Paint.Style.STROKE);
        stkPaint.setTextAlign(Paint.Align.CENTER);
        stkPaint.setStrokeWidth(Utils.getInstance().dpToPx(3));
        stkPaint.setTextSize(Utils.getInstance().dpToPx(40));
        stkPaint.setAntiAlias(true);
        stkPaint.setTypeface(typeface);
        stkPaint.setColor(Color.WHITE);

        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(Utils.getInstance().dpToPx(14));
        textPaint.setAntiAlias(true);

        // Black stroke version of textPaint, drawn with it to outline the label text.
        textPaintStroke.setStyle(Paint.Style.STROKE);
        textPaintStroke.setStrokeWidth(Utils.getInstance().dpToPx(3));
        textPaintStroke.setColor(Color.BLACK);
        textPaintStroke.setTextAlign(Paint.Align.CENTER);
        textPaintStroke.setTextSize(Utils.getInstance().dpToPx(14));
        textPaintStroke.setAntiAlias(true);

        // Marker size in screen pixels; the bounds methods divide it by zoom to convert to map
        // units.
        w = Utils.getInstance().dpToPx(40);
        h = Utils.getInstance().dpToPx(40);
    }

    /**
     * Uses the context passed in rather than the stored one to load the font; w, h and parentObj
     * stay as they were.
     */
    public void changeSetting(Context context, String pin, String inColor, String font) {
        pinType = pin;
        fontName = font;
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontName);

        color = (int) Long.parseLong(inColor.replace("0x", ""), 16);
        paint.setColor(color);
        paint.setTypeface(typeface);

        stkPaint.setTypeface(typeface);

        paint.setTextSize(Utils.getInstance().dpToPx(40));
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);


        stkPaint.setStyle(Paint.Style.STROKE);
        stkPaint.setTextAlign(Paint.Align.CENTER);
        stkPaint.setStrokeWidth(Utils.getInstance().dpToPx(3));
        stkPaint.setColor(Color.WHITE);
        stkPaint.setTextSize(Utils.getInstance().dpToPx(40));
        stkPaint.setAntiAlias(true);

        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(Utils.getInstance().dpToPx(14));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        textPaintStroke.setStyle(Paint.Style.STROKE);
        textPaintStroke.setStrokeWidth(Utils.getInstance().dpToPx(3));
        textPaintStroke.setColor(Color.BLACK);
        textPaintStroke.setTextAlign(Paint.Align.CENTER);
        textPaintStroke.setTextSize(Utils.getInstance().dpToPx(14));
        textPaintStroke.setAntiAlias(true);
    }

    public void setParentSetting(ParseObject parent) {
        parentSetting = parent;
    }

    public ParseObject getParentSetting() {
        return parentSetting;
    }

    public String getPin() {
        return pinType;
    }

    public Paint getPaint() {
        return paint;
    }

    public Paint getStrokePaint() {
        return stkPaint;
    }

    public Paint getTextPaint() {
        return textPaint;
    }

    public Paint getStrokeText() {
        return textPaintStroke;
    }

    public Vec2 getPos() {
        String coords = parentObj.getString("Coordinates");
        // Expects "x|y" with both parts numeric; the pipe is escaped because split takes a regex.
        String[] xyPos = coords.split("\\|");
        double x = Double.parseDouble(xyPos[0]);
        double y = Double.parseDouble(xyPos[1]);
        return new Vec2((float) x, (float) y);
    }
    /**
     * Example with w = 120px, zoom 2 and x = 500: the left edge is 500 - 120/2/2 = 470, and
     * getRight gives 530.
     */
    public float getLeft(float zoomLevel) {
        return getPos().x - getWidth() / 2 / zoomLevel;
    }

    public float getRight(float zoomLevel) {
        return getPos().x + getWidth() / 2 / zoomLevel;
    }

    /**
     * The marker extends upward from its point by the full height scaled by zoom; with h = 120px,
     * zoom 2 and y = 300, the top is at 240.
     */
    public float getTop(float zoomLevel) {
        return (getPos().y) - getHeight() / zoomLevel;
    }

    /**
     * The coordinate itself is the bottom edge, so zoom has no effect here.
     */
    public float getBottom(float zoomLevel) {
        return getPos().y;
    }

    public float getWidth() {
        return w;
    }

    public float getHeight() {
        return h;
    }

    /**
     * Parses a position the same way as getPos, but for any ParseObject, without needing a
     * MarkerClass instance.
     */
    public static Vec2 getMarkerPos(ParseObject object) {
        String coords = object.getString("Coordinates");
        String[] xyPos = coords.split("\\|");
        double x = Double.parseDouble(xyPos[0]);
        double y = Double.parseDouble(xyPos[1]);
        return new Vec2((float) x, (float) y);
    }

    /**
     * Same parsing as getPos, but returns an Android PointF instead of a Vec2.
     */
    public PointF getPosPointF() {
        String coords = parentObj.getString("Coordinates");
        String[] xyPos = coords.split("\\|");
        double x = Double.parseDouble(xyPos[0]);
        double y = Double.parseDouble(xyPos[1]);
        return new PointF((float) x, (float) y);
    }
}
