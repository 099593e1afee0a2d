package com.miberen.mapapp

/**
 * The map screen of the Mexico flavour (see [MexicoMapAppSpecifics.getMapActivityClass]).
 */
class MexicoMapActivity : MainMapActivity()
