package com.torvatec.chargenow.ui.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;

import com.torvatec.chargenow.ChargeNowApp;
import com.torvatec.chargenow.R;
import com.torvatec.chargenow.datalayer.rest.enums.PoiAvailability;

/**
 * Draws the map's marker images: a pin per station, coloured by its availability and showing its
 * number of available connectors, and a round cluster icon showing how many stations it holds.
 * Every call draws a new bitmap, because the map code scales and recycles the bitmaps it gets;
 * calls may come from background threads.
 */
public final class MarkerManager {

    private static final MarkerManager INSTANCE = new MarkerManager();

    private static final float MARKER_DIAMETER_DP = 32f;
    private static final float CLUSTER_DIAMETER_DP = 36f;
    private static final float BORDER_DP = 2f;

    private MarkerManager() {
    }

    public static MarkerManager getInstance() {
        return INSTANCE;
    }

    /**
     * Green with the available count while connectors are free, red with 0 when none is free, and
     * grey with "-" when availability is unknown (no connectors, a negative count, or an unknown
     * or missing state).
     */
    public Bitmap getMarkerBitmap(PoiAvailability availability, int availableConnectors, int totalConnectors) {
        Context context = ChargeNowApp.getContext();
        float density = context.getResources().getDisplayMetrics().density;

        int colorRes;
        String text;
        if (totalConnectors <= 0 || availableConnectors < 0 || availability == null
                || availability == PoiAvailability.UNKNOWN || availability == PoiAvailability.NO_DATA
                || availability == PoiAvailability.DB_UNKNOWN) {
            colorRes = R.color.circle_unknown_dash;
            text = "-";
        } else if (availableConnectors == 0 || availability == PoiAvailability.NONE_AVAILABLE) {
            colorRes = R.color.charge_now_light_red;
            text = "0";
        } else {
            colorRes = R.color.charge_now_green;
            text = String.valueOf(availableConnectors);
        }

        // A circle on a pointer whose tip, the bottom centre, is the marker's anchor.
        float diameter = MARKER_DIAMETER_DP * density;
        float radius = diameter / 2f;
        float height = diameter * 1.3f;
        Bitmap bitmap = Bitmap.createBitmap(Math.round(diameter), Math.round(height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint fill = newPaint(ContextCompat.getColor(context, colorRes));
        Path pointer = new Path();
        pointer.moveTo(radius * 0.45f, radius * 1.6f);
        pointer.lineTo(radius, height);
        pointer.lineTo(radius * 1.55f, radius * 1.6f);
        pointer.close();
        canvas.drawPath(pointer, fill);
        drawBadge(canvas, context, radius, radius, radius, density, fill, text);
        return bitmap;
    }

    /**
     * A blue disc with the number of stations, larger from 10 and from 100 stations up.
     */
    public Bitmap getClusterIcon(int poiSize, float density) {
        Context context = ChargeNowApp.getContext();
        float diameter = CLUSTER_DIAMETER_DP * density;
        if (poiSize >= 100) {
            diameter *= 1.4f;
        } else if (poiSize >= 10) {
            diameter *= 1.2f;
        }
        float radius = diameter / 2f;
        Bitmap bitmap = Bitmap.createBitmap(Math.round(diameter), Math.round(diameter), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawBadge(canvas, context, radius, radius, radius, density,
                newPaint(ContextCompat.getColor(context, R.color.charge_now_blue)), String.valueOf(poiSize));
        return bitmap;
    }

    /**
     * A white-rimmed disc in the fill colour with the text centred in white.
     */
    private void drawBadge(Canvas canvas, Context context, float centerX, float centerY, float radius, float density,
                           Paint fill, String text) {
        int white = ContextCompat.getColor(context, R.color.charge_now_plain_white);
        canvas.drawCircle(centerX, centerY, radius, newPaint(white));
        canvas.drawCircle(centerX, centerY, radius - BORDER_DP * density, fill);

        Paint textPaint = newPaint(white);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(radius * (text.length() > 2 ? 0.7f : 0.9f));
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        canvas.drawText(text, centerX, centerY - (metrics.ascent + metrics.descent) / 2f, textPaint);
    }

    private Paint newPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }
}
