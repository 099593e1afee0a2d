package com.miberen.mapapp.search;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Objects;

/**
 * A single search hit: a named position found by one of the search providers, in a category.
 * Hits from the app's own databases carry a local reference (item type and database id).
 */
public class SearchResult implements Parcelable, app.route.GeoPoint {

    private String category;
    private final String name;
    private final double latitude;
    private final double longitude;
    private String description;
    private String summary;
    private String source;
    private String label;
    private int type = 0;
    private long id = -1;
    private float distance = -1f;
    private int index;
    private String details;
    private HashMap<String, String> stringMap = new HashMap<>();

    public SearchResult(String category, String name, double latitude, double longitude, String description) {
        this.category = category;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.description = description;
    }

    protected SearchResult(Parcel in) {
        this(in.readString(), in.readString(), in.readDouble(), in.readDouble(), in.readString());
        summary = in.readString();
        source = in.readString();
        label = in.readString();
        type = in.readInt();
        id = in.readLong();
        distance = in.readFloat();
        index = in.readInt();
        details = in.readString();
        int n = in.readInt();
        for (int i = 0; i < n; i++) stringMap.put(in.readString(), in.readString());
        geoJson = in.readString();
    }

    public static final Creator<SearchResult> CREATOR = new Creator<SearchResult>() {
        @Override
        public SearchResult createFromParcel(Parcel in) {
            return new SearchResult(in);
        }

        @Override
        public SearchResult[] newArray(int size) {
            return new SearchResult[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(category);
        out.writeString(name);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeString(description);
        out.writeString(summary);
        out.writeString(source);
        out.writeString(label);
        out.writeInt(type);
        out.writeLong(id);
        out.writeFloat(distance);
        out.writeInt(index);
        out.writeString(details);
        out.writeInt(stringMap.size());
        for (java.util.Map.Entry<String, String> e : stringMap.entrySet()) {
            out.writeString(e.getKey());
            out.writeString(e.getValue());
        }
        out.writeString(geoJson);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCategory() {
        return category;
    }

    /**
     * The category as shown to the user (categories are stored as display names already).
     */
    public String getLocalizedCategory(Context ctx) {
        return category;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLat() {
        return latitude;
    }

    public double getLon() {
        return longitude;
    }

    /**
     * The name of the search provider (service) that found this hit, blank if none.
     */
    public String getProvider() {
        return source != null ? source : "";
    }

    /**
     * More about the hit (HTML allowed), e.g. the address a geocoder returned; null if none.
     */
    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    /**
     * The raw attributes the service returned for the hit (key, value).
     */
    public HashMap<String, String> getStringMap() {
        return stringMap;
    }

    /**
     * The position of the hit in the search's answer (from 1).
     */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean getHasDistance() {
        return distance >= 0f;
    }

    /**
     * The position as a {@link Location}, named after the source.
     */
    public Location getLocation() {
        Location loc = new Location(source != null ? source : "search");
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        return loc;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * The name as listed: after the marker label the search gave the hit ("1a"), if any.
     */
    public String getLabel() {
        return label != null ? label + "  " + name : name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Reference this hit to an item of a local database.
     *
     * @param type the item type (0 = none, 1 = waypoint)
     * @param id   the database id
     */
    public void setLocalRef(int type, long id) {
        this.type = type;
        this.id = id;
    }

    /**
     * The type of the referenced local item, 0 if none.
     */
    public int getType() {
        return type;
    }

    /**
     * The database id of the referenced local item, -1 if none.
     */
    public long getId() {
        return id;
    }

    /**
     * Distance to the search reference point in meters, -1 if unknown.
     */
    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SearchResult)) return false;
        SearchResult that = (SearchResult) o;
        return Double.compare(that.latitude, latitude) == 0
                && Double.compare(that.longitude, longitude) == 0
                && type == that.type
                && id == that.id
                && Objects.equals(category, that.category)
                && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(category, name, latitude, longitude, type, id);
    }

    @Override
    public String toString() {
        return name;
    }

    // the search-result sheet: a hit is a point on the map; the services' phone and opening hours
    // come with its raw attributes

    @Override
    public float getAltitude() { return 0f; }

    @Override
    public boolean hasAltitude() { return false; }

    @Override
    public long getTime() { return 0L; }

    @Override
    public boolean hasTime() { return false; }

    public String getPhone() { return stringMap.get("phone"); }

    public String getOpeningHours() { return stringMap.get("opening_hours"); }

    // the nearby search (app/search/BaseSearch) sets these from its service's answer
    private String geoJson;

    public void setCategory(String category) { this.category = category; }

    public void setPhone(String phone) { if (phone != null) stringMap.put("phone", phone); }

    public void setOpeningHours(String hours) { if (hours != null) stringMap.put("opening_hours", hours); }

    public String getWebsite() { return stringMap.get("website"); }

    public void setWebsite(String website) { if (website != null) stringMap.put("website", website); }

    /** The hit's outline as GeoJSON, null if the service gave none. */
    public String getGeoJson() { return geoJson; }

    public void setGeoJson(String geoJson) { this.geoJson = geoJson; }

    /** The service's raw tags: the same map as {@link #getStringMap()}. */
    public HashMap<String, String> getMetadata() { return stringMap; }
}
