package app.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A UTM (grid) coordinate: zone number, latitude band letter, easting and northing in meters.
 * Base class of {@link GridReference} (MGRS).
 */
public class Coordinate2 {

    /**
     * How easting/northing values are rounded when formatted.
     */
    public enum Rounding {
        none, round, floor
    }

    protected static final DecimalFormat zoneFormat = new DecimalFormat("00");

    private static final DecimalFormat valueFormat =
            new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));

    private int zone;
    private String band;
    private double easting;
    private double northing;

    private Rounding rounding = Rounding.none;
    private String separator = " ";

    public Coordinate2() {
    }

    public Coordinate2(int zone, String band, double easting, double northing) {
        set(zone, band, easting, northing);
    }

    public void set(int zone, String band, double easting, double northing) {
        this.zone = zone;
        this.band = band;
        this.easting = easting;
        this.northing = northing;
    }

    public void setPosition(int zone, String band, double easting, double northing) {
        set(zone, band, easting, northing);
    }

    public void set(Coordinate2 other) {
        set(other.zone, other.band, other.easting, other.northing);
    }

    public int getZone() {
        return zone;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }

    public String getBand() {
        return band;
    }

    public void setBand(String band) {
        this.band = band;
    }

    public String getLatitudeBand() {
        return band;
    }

    public double getEasting() {
        return easting;
    }

    public void setEasting(double easting) {
        this.easting = easting;
    }

    public double getNorthing() {
        return northing;
    }

    public void setNorthing(double northing) {
        this.northing = northing;
    }

    /** Easting, as x of the projected point. */
    public double getX() {
        return easting;
    }

    /** Northing, as y of the projected point. */
    public double getY() {
        return northing;
    }

    public Rounding getRounding() {
        return rounding;
    }

    public void setRounding(Rounding rounding) {
        this.rounding = rounding;
    }

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    /**
     * The text following the zone number: the latitude band letter.
     */
    public String getSuffix() {
        return band != null ? band : "";
    }

    /**
     * Zone number and band, e.g. "32U".
     */
    public String zoneString() {
        return zone + getSuffix();
    }

    /**
     * Applies the rounding mode to the given value.
     */
    protected double toDouble(double value) {
        switch (rounding) {
            case round:
                return Math.rint(value);
            case floor:
                return Math.floor(value);
            default:
                return value;
        }
    }

    /**
     * Formats the given easting/northing value according to the rounding mode.
     */
    protected String formatValue(double value) {
        switch (rounding) {
            case round:
                return Long.toString(Math.round(value));
            case floor:
                return Long.toString((long) Math.floor(value));
            default:
                synchronized (valueFormat) {
                    return valueFormat.format(value);
                }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(zoneFormat.format(zone));
        sb.append(getSuffix());
        if (separator != null) sb.append(separator);
        sb.append(formatValue(easting));
        if (separator != null) sb.append(separator);
        sb.append(formatValue(northing));
        return sb.toString();
    }
}
