package com.miberen.mapapp;

/**
 * Base for formatters of units.
 */
public interface UnitFormatter {

    /**
     * @return The displayed name of the unit type.
     */
    String getName();

    /**
     * @return The summary description of the type of units.
     */
    String getSummary();

    /**
     * @return The description of this formatter.
     */
    String getDescription();

    /**
     * @return The list entry count.
     */
    int getCount();

    /**
     * Get the id for a given index in the units.
     */
    int getIdForIndex(int idx);

    /**
     * Get the index for a given id.
     *
     * @param unitValId The id of the unit.
     * @return The index number.
     */
    int getIndexForId(int unitValId);

    /**
     * Format a numeric range with values in the same base unit.
     *
     * @param minVal       The minimum value.
     * @param maxVal       The maximum value.
     * @param baseUnitType The type representing a unit used as base unit.
     * @return The formatted string.
     */
    String formatRange(long minVal, long maxVal, int baseUnitType);

}
