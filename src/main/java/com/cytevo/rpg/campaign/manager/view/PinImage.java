/*
 * Draws pins for a list of markers on top of a zoomable map image and finds which marker a tap
 * hits. onDraw maps each marker's source position to view coordinates, then draws its pin glyph as
 * a stroke followed by a fill, and adds a name label when zoomed in. checkMarkers hit-tests a
 * point against each marker's scaled bounds and keeps the nearest hit. Markers are held in one
 * list that is shared by drawing, hit-testing and lookup, and callers fill it through addMarker.
 */
package com.cytevo.rpg.campaign.manager.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.cytevo.framework.utils.Utils;
import com.cytevo.rpg.campaign.manager.util.MarkerClass;

import java.util.ArrayList;

public class PinImage extends SubsamplingScaleImageView {
    ArrayList<MarkerClass> markerList = new ArrayList<>();

    public PinImage(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for(MarkerClass marker:markerList){
            // Markers are stored in image (source) coordinates, so they follow pan and zoom.
            PointF evalPos = sourceToViewCoord(marker.getPosPointF());
            // A null mapping means the view can't place the point yet, so that marker is skipped
            // for this frame.
            if(evalPos == null) continue;
            float evalX = evalPos.x;
            float evalY = evalPos.y;
            // The outline is white when the parent object is present and not flagged "Hidden".
            // Otherwise it is black, so hidden or unlinked pins look different.
            if(marker.parentObj != null && !marker.parentObj.getBoolean("Hidden")){
                marker.getStrokePaint().setColor(Color.WHITE);
                canvas.drawText(marker.getPin(),evalX,evalY,marker.getStrokePaint());
            } else {
                marker.getStrokePaint().setColor(Color.BLACK);
                canvas.drawText(marker.getPin(),evalX,evalY,marker.getStrokePaint());

            }
            // The fill is drawn over the outline with the same glyph and position, which leaves a
            // contrasting border.
            canvas.drawText(marker.getPin(),evalX,evalY,marker.getPaint());

            // Names are drawn only above 3.5x zoom, to keep the map uncluttered when zoomed out.
            if(getScale() > 3.5f && marker.parentObj != null && marker.parentObj.has("Name") && marker.parentObj.getString("Name") != null){
                String text = Utils.getInstance().getHtmlString(marker.parentObj.getString("Name").trim()).toString();
                // The label sits 70 px below the pin and is drawn as an outline and then a fill,
                // the same way as the pin.
                canvas.drawText(text,evalPos.x, evalY + 70,marker.getStrokeText());
                canvas.drawText(Utils.getInstance().getHtmlString(marker.parentObj.getString("Name").trim()).toString(),
                        evalPos.x, evalY + 70,marker.getTextPaint());
            }
        }
    }
    public MarkerClass checkMarkers(float posX,float posY){
        float scale = getScale();
        MarkerClass closest = null;
        // This starting bound only needs to be larger than any real hit distance, so that the
        // first hit replaces it.
        double closeDist = 99999.9921875d;
        for(MarkerClass marker:markerList){
            // Only markers whose scaled bounds contain the point are considered. Among overlapping
            // hits the one nearest the marker position wins.
            if(posX >= marker.getLeft(scale) && posX <= marker.getRight(scale) && posY >= marker.getTop(scale) && posY <= marker.getBottom(scale)){
                // The marker position is divided by the current scale so it is compared in the
                // same units as the bounds.
                double possDist = getDistance(posX,posY,marker.getPos().x / scale,marker.getPos().y / scale);
                if(possDist < closeDist) {
                    closeDist = possDist;
                    closest = marker;
                }
            }
        }
        return closest;
    }
    private double getDistance(float x1,float y1,float x2, float y2){
        return Math.sqrt(Math.pow(x1-x2,2)+ Math.pow(y1- y2,2));
    }
    public MarkerClass getMarkerById(String id){
        for(MarkerClass marker:markerList){
            // Markers with no parent object can't be found by id.
            if(marker.parentObj != null && marker.parentObj.getObjectId().equals(id)){
                return marker;
            }
        }
        return null;
    }
    public void clearMarks() {
        markerList.clear();
        // The view is redrawn so the cleared pins disappear at once.
        invalidate();
    }

    public void addMarker(MarkerClass marker) {
        // The duplicate check relies on MarkerClass equality, so adding the same marker twice has
        // no effect.
        if(!markerList.contains(marker)) {
            markerList.add(marker);
        }
    }

    public ArrayList<MarkerClass> getMarkers() {
        // This returns the live list, so any change to it affects the next draw and hit test.
        return markerList;
    }

    public void removeMarker(MarkerClass marker) {
        markerList.remove(marker);
    }
}
