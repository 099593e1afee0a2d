/*
 * Boots the app under Robolectric with a StartFlow and accepts the licence only if its dialog is
 * showing. It then follows the started activities to the map screen and draws frames until the
 * tiles load. Finally it prints the screen texts, the layer, zoom, centre and served tiles, and
 * writes a PNG screenshot. The finally block stops the local tile server and clears its system
 * properties, even when a step fails.
 */
package com.miberen.mapapp

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: boots the app under Robolectric up to the map screen, prints what is on screen
 * and writes a screenshot (target/map-screen.png). Run with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val flow = StartFlow()
        try {
            val start = flow.launch().get()
            println("Launcher: ${start.javaClass.name}; on screen: ${flow.textsOnScreen(start)}")
            // The press is skipped when no fragment tagged "lic" is attached, because
            // pressLicenseButton would fail on its non-null lookup of that tag.
            if (start.supportFragmentManager.findFragmentByTag("lic") != null) {
                println("First start: accepting the licence")
                flow.pressLicenseButton(start, R.id.bt_accept)
            }
            val map = flow.follow(start, TileMapActivity::class.java)
            flow.showTiles(map)
            flow.frame(map)
            println("Reached: ${map.javaClass.name}")
            println("On screen: ${flow.textsOnScreen(map)}")
            val center = map.getMapView().getMapCenter()
            println("Map: layer ${map.getMapView().getTiledMapLayer()?.javaClass?.simpleName}, zoom ${map.getMapView().getZoomLevel()}, centre ${center.latitude}, ${center.longitude}")
            println("Tiles served by the local tile server: ${flow.tiles.requestedTiles()}")
            println("Screenshot: ${flow.screenshot(map, File("target/map-screen.png")).absolutePath}")
        } finally {
            flow.stop()
        }
    }
}
