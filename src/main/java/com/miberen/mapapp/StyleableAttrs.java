/*
 * Collects styleable attribute arrays, and the positions of named attributes within them, in the
 * layout Android uses for its generated styleable resources. Each int[] lists attribute resource
 * identifiers, and the int fields that follow it index into that array. For example,
 * attrsMap_atl_ugRadius = 5 selects the sixth entry of attrsMap. Some fields are taken from the
 * generated R.styleable class instead of being written out, and none of the fields are final.
 */
package com.miberen.mapapp;

public abstract class StyleableAttrs {
    public static int[] attrsTheme = {2130968912, 2130969654};
    public static int attrsTheme_atl_maxApiLevel = 0;
    public static int attrsTheme_atl_windowBaseLayoutStyleWi = 1;
    /**
     * Only positions 0 and 2 of attrsPath have named index fields; entries 1 and 3 are listed but
     * have no index here.
     */
    public static int[] attrsPath = {2130968834, 2130968835, 2130969650, 2130969653};
    public static int attrsPath_atl_strokeColor = 0;
    public static int attrsPath_atl_strokeWidthDPi = 2;
    /**
     * attrsSize is an index into the generated SMZoomControls array, not into any array declared
     * in this class.
     */
    public static int attrsSize = R.styleable.SMZoomControls_atl_buttonSize;
    public static int[] attrsMap = {2130968692, 2130968709, 2130969234, 2130969235, 2130969236, 2130969237, 2130969457, 2130969619};
    public static int attrsMap_atl_doDraw = 0;
    public static int attrsMap_atl_mapView = 1;
    public static int attrsMap_atl_tileMap = 2;
    public static int attrsMap_atl_ugCenterX = 3;
    public static int attrsMap_atl_ugCenterY = 4;
    public static int attrsMap_atl_ugRadius = 5;
    public static int attrsMap_atl_ugScale = 6;
    public static int attrsMap_atl_ugTextSize = 7;
    public static int[] attrsScale = {2130969552};
    public static int attrsScale_atl_stroke = 0;
    public static int[] attrsTile = {2130968661, 2130968662, 2130968709, 2130969114, 2130969701};
    public static int attrsTile_atl_log = 0;
    public static int attrsTile_atl_logD = 1;
    public static int attrsTile_atl_mapView = 2;
    public static int attrsTile_atl_minZoomLevel = 3;
    public static int attrsTile_atl_zoomLevelOffset = 4;
    /**
     * No index fields are declared for attrsMarker, attrsText or attrsButton.
     */
    public static int[] attrsMarker = {2130968911, 2130968988, 2130968989, 2130969668};
    public static int[] attrsLayer = {2130968963, 2130969206, 2130969467, 2130969482};
    public static int attrsLayer_atl_edgeInset = 0;
    public static int attrsLayer_atl_mapView = 1;
    public static int attrsLayer_atl_textSize = 2;
    public static int attrsLayer_atl_trkptLimit = 3;
    public static int[] attrsView = {2130969975};
    public static int attrsView_atl_aspectRatio = 0;
    public static int[] attrsText = {2130969824};
    public static int[] attrsButton = {2130968711, 2130968712};
    /**
     * These five are indices into the generated GuidePaints array, which is not declared in this
     * class.
     */
    public static int attrsLineColor = R.styleable.GuidePaints_guideLineColor;
    public static int attrsAccentColor = R.styleable.GuidePaints_guideAccentColor;
    public static int attrsLabelsVisible = R.styleable.GuidePaints_guideLabelsVisible;
    public static int attrsLinePaintColor = R.styleable.GuidePaints_guideLinePaintColor;
    public static int attrsTextPaintColor = R.styleable.GuidePaints_guideTextPaintColor;
    // number edit view (WMS wizard)
    public static int[] attrsNumberEdit = R.styleable.NumberEditView;
    public static int attrsMinVal = R.styleable.NumberEditView_nevMinVal;
    public static int attrsMaxVal = R.styleable.NumberEditView_nevMaxVal;
    public static int attrsValue = R.styleable.NumberEditView_nevValue;
    public static int attrsHint = R.styleable.NumberEditView_nevHint;
}
