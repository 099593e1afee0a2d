package com.miberen.mapapp;

public interface EventCallback {

    void dispatch(EntityChangeListener.EntityType entityType, int changeFlag, long ... entityID);

}
