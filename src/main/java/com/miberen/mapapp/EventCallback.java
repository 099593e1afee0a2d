/*
 * Callback that receives a route type, a change flag and zero or more entity IDs.
 */
package com.miberen.mapapp;

public interface EventCallback {

    void dispatch(RouteChangeListener.RouteType entityType, int changeFlag, long ... entityID);

}
