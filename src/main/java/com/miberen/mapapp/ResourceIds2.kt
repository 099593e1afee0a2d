package com.miberen.mapapp

/**
 * Resource ids used under this holder name; each refers to the R field of the same name.
 */
object ResourceIds2 {
    const val exportFolderName = R.string.exportFolderName
    const val noElevationData = R.string.noElevationData
    const val proVersionActivated = R.string.proVersionActivated
    const val distance = R.string.distance
    const val measurement = R.string.measurement
    const val bearing = R.string.bearing
    const val authorityBase = R.string.authorityBase
    const val provider_authority_prefix = R.string.provider_authority_prefix
    const val appPackageName = R.string.appPackageName
    const val view_chooser_title = R.string.view_chooser_title
    const val share_title = R.string.share_title
    const val date_time = R.string.date_time
    const val notificationsRationaleRes = R.string.notificationsRationaleRes
    const val locationRationaleRes = R.string.locationRationaleRes
    const val backgroundLocationRationaleRes = R.string.backgroundLocationRationaleRes
    const val storageRationaleRes = R.string.storageRationaleRes
    const val titleCacheRoot = R.string.titleCacheRoot
    const val currentBadgeText = R.string.currentBadgeText
    const val storage_permission_title = R.string.storage_permission_title
    const val storage_permission_rationale = R.string.storage_permission_rationale
    const val piap_limit_msg_5 = R.string.piap_limit_msg_5
    const val piap_limit_msg_10 = R.string.piap_limit_msg_10
    const val piap_default_msg = R.string.piap_default_msg
    const val app_name = R.string.app_name
    const val group_description = R.string.group_description
    const val coordinates = R.string.coordinates
    const val mapInfoMessage = R.string.mapInfoMessage
    const val lon_lat = R.string.lon_lat
    const val deg_min_sec = R.string.deg_min_sec
    const val openStoreLabel = R.string.openStoreLabel
    const val openUrlLabel = R.string.openUrlLabel

    // permission request codes (plain numbers: request codes must fit into 16 bits)
    const val notificationsRequestCode = 4801
    const val locationRequestCode = 4802
    const val storageRequestCode = 4803
    const val importedTrackDesc = R.string.importedTrackDesc
    const val trackFolderDesc = R.string.trackFolderDesc
    const val exportFileLabel = R.string.exportFileLabel
    const val baseLayers = R.string.baseLayers
    const val overlays = R.string.overlays
    const val userLayers = R.string.userLayers
    const val extraOverlays = R.string.extraOverlays
    const val reversed = R.string.reversed
    const val copyOf = R.string.copyOf
    const val routes = R.string.routes
    const val folderDesc = R.string.folderDesc
    const val pathTypeLabel = R.string.pathTypeLabel
    const val areaTypeLabel = R.string.areaTypeLabel
    const val measureDescription = R.string.measureDescription
    const val movePointLabel = R.string.movePointLabel
    const val changeTypeLabel = R.string.changeTypeLabel
    const val undoLabel = R.string.undoLabel
    const val redoLabel = R.string.redoLabel
    const val undo = R.string.undo
    const val redo = R.string.redo
    const val addPoint = R.string.addPoint
    const val reverseRoute = R.string.reverseRoute
    const val deletePoint = R.string.deletePoint
    const val movePoint = R.string.movePoint
    const val clearRoute = R.string.clearRoute
    const val MENU_IMPORT = R.string.menu_import
    const val NEW_FOLDER = R.string.new_folder
    const val SORT_BY = R.string.sort_by
    const val SORT_DATE = R.string.sort_date
    const val SORT_DISTANCE_DEVICE = R.string.sort_distance_device
    const val SORT_DISTANCE_MAP = R.string.sort_distance_map
    const val FOLDER_TITLE = R.string.folder_title
    const val actionReload = R.string.action_reload
    const val actionChooseFolder = R.string.action_choose_folder
    const val actionSelect = R.string.action_select
    const val actionEdit = R.string.action_edit
    const val actionOpenItemsEnabled = R.string.action_open_items_enabled
    const val actionOpenItemsDisabled = R.string.action_open_items_disabled
    const val confirmBulkActionMsg = R.string.confirmBulkActionMsg
    const val noRoutes = R.string.noRoutes
    const val noWaypoints = R.string.noWaypoints
    const val noItems = R.string.noItems
    const val listLabel = R.string.tracks
    const val route_from_reversed_track = R.string.route_from_reversed_track
    const val waypoints = R.string.waypoints
    const val labelSuffix = R.string.labelSuffix
    const val ok_button = R.string.ok_button
    const val viewLabel = R.string.viewLabel
    const val shareLabel = R.string.shareLabel
}
