/*
 * Lazily creates one shared LayerProvider, chosen by reflection from the application's package
 * name. get builds it on the first call and returns that same object until reset clears the field,
 * after which the next get looks it up again. The lookup first tries a class named after the last
 * package segment. If that class cannot be loaded or instantiated, it tries the class named in a
 * string resource. All reads and writes of the shared field happen while holding the class lock.
 */
package com.miberen.mapapp;

import app.util.AppLog;

import android.content.Context;

public abstract class MapAppSpecificsProvider {
    private static LayerProvider instance;

    public static synchronized LayerProvider get(Context ctx) {
        LayerProvider layerProvider;
        synchronized (MapAppSpecificsProvider.class) {
            if (instance == null) {
                instance = findForPackage(ctx.getApplicationContext());
                if (instance == null) {
                    // Reached only when both the derived class and the fallback class failed, so
                    // get either returns a non-null provider or throws.
                    throw new IllegalStateException("Can't get MapAppSpecifics");
                }
            }
            layerProvider = instance;
        }
        return layerProvider;
    }

    private static LayerProvider instantiate(String className) {
        try {
            // newInstance needs an accessible no-argument constructor; an object that is not a
            // LayerProvider fails at the cast with ClassCastException, which this catch does not
            // handle.
            Object obj = Class.forName(className).newInstance();
            return (LayerProvider) obj;
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            AppLog.logError(e);
            return null;
        }
    }

    static synchronized void reset() {
        synchronized (MapAppSpecificsProvider.class) {
            if (instance != null) {
                instance = null;
            }
        }
    }

    // Derives the class name "com.miberen.mapapp.<Name>MapAppSpecifics" from the last package segment,
    // falling back to the class name given in the string resource.
    private static LayerProvider findForPackage(Context ctx) {
        String packName = ctx.getPackageName();
        if (packName.endsWith(".free")) {
            packName = packName.substring(0, packName.lastIndexOf(".free"));
        }
        // 46 is the character code of '.', so "com.example.hiking.free" becomes
        // "com.example.hiking", then "hiking", and finally
        // "com.miberen.mapapp.HikingMapAppSpecifics".
        int idx = packName.lastIndexOf(46);
        if (idx != -1) {
            packName = packName.substring(idx + 1);
        }
        StringBuilder append = new StringBuilder().append("com.miberen.mapapp.");
        StringBuilder append2 = new StringBuilder();
        String substring = packName.substring(0, 1);
        String upperCase = substring.toUpperCase();
        String substring2 = packName.substring(1);
        String className = append.append(append2.append(upperCase).append(substring2).toString()).append("MapAppSpecifics").toString();
        LayerProvider specifics = instantiate(className);
        if (specifics == null) {
            // A null result means the derived class could not be created, so the class name from
            // the string resource is tried instead; that result may also be null.
            String fallbackClassName = ctx.getString(AppStrings2.resD);
            return instantiate(fallbackClassName);
        }
        return specifics;
    }
}
