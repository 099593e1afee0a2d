package com.miberen.mapapp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A small legend swatch for an item drawn on the map: a line in the item's colour and width (tracks, routes),
 * or a filled dot (icons).
 */
public class MapLegendView extends View {

    public enum LegendType { LINE, ICON }

    private LegendType type = LegendType.LINE;
    private int lineColor = 0xFF0000FF;
    private float lineWidth;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapLegendView(Context ctx) { this(ctx, null); }

    public MapLegendView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        lineWidth = 4f * getResources().getDisplayMetrics().density;
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public LegendType getType() { return type; }
    public void setType(LegendType type) { this.type = type; }
    public int getLineColor() { return lineColor; }
    public void setLineColor(int color) { lineColor = color; }
    public float getLineWidth() { return lineWidth; }
    public void setLineWidth(float width) { lineWidth = width; }

    /** Shows a waypoint's marker: a dot in the colour of its icon type (the legend's waypoint entries). */
    public void setMapIconType(int iconType) {
        type = LegendType.ICON;
        lineColor = ICON_COLORS[Math.abs(iconType) % ICON_COLORS.length];
        invalidate();
    }

    private static final int[] ICON_COLORS = { 0xFFD32F2F, 0xFF1976D2, 0xFF388E3C, 0xFFF57C00, 0xFF7B1FA2, 0xFF455A64 };

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(lineColor);
        float cy = getHeight() / 2f;
        if (type == LegendType.LINE) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(lineWidth);
            canvas.drawLine(lineWidth, cy, getWidth() - lineWidth, cy, paint);
        } else {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(getWidth() / 2f, cy, Math.min(getWidth(), getHeight()) / 3f, paint);
        }
    }
}
