/*
 * Empty abstract base with no state, instantiable only through subclasses.
 */
package com.miberen.mapapp;

public abstract class BaseModel {
}
