package com.miberen.mapapp

/**
 * An app-specific data store; an app flavour may provide one through [LayerProvider.createDataStore].
 */
interface DataStore
