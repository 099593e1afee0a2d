package com.miberen.mapapp.search;

import android.content.Context;
import android.location.Location;

import java.util.Objects;

/**
 * A single search hit: a named position found by one of the search providers, in a category.
 * Hits from the app's own databases carry a local reference (item type and database id).
 */
public class SearchResult {

    private final String category;
    private final String name;
    private final double latitude;
    private final double longitude;
    private String description;
    private String summary;
    private String source;
    private String label;
    private int type = -1;
    private long id = -1;
    private float distance = -1f;

    public SearchResult(String category, String name, double latitude, double longitude, String description) {
        this.category = category;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.description = description;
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

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Reference this hit to an item of a local database.
     *
     * @param type the item type (1 = waypoint)
     * @param id   the database id
     */
    public void setLocalRef(int type, long id) {
        this.type = type;
        this.id = id;
    }

    /**
     * The type of the referenced local item, -1 if none.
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
}
