/*
 * Empty abstract base whose protected constructor allows only subclass instances.
 */
package com.miberen.mapapp;

public abstract class BaseComponent {

    protected BaseComponent() {
    }
}
