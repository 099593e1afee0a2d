package com.miberen.mapapp.manager

import android.content.ContentValues
import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.miberen.mapapp.MessageLog
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.manager.DbLayerManager.LayerInfo
import com.miberen.mapapp.model.BBox84
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import org.json.JSONException
import java.io.File
import java.util.UUID

interface ILayerManager {

    /**
     * Add a listener that will be applied to all `TiledMapLayer` that might be generated until it will
     * get removed.
     */
    fun addListener(listener: TiledMapLayer.TileLayerListener)

    /**
     * Get the [TiledMapLayer] for the given [layerId].
     */
    fun getTiledMapLayer(
        context: Context,
        layerId: LayerId,
        errors: MessageLog? = null,
    ): TiledMapLayer?

    /**
     * Get the [TiledMapLayer] for the given [layerId], optionally initialized and configured
     * ([initAndConfig]).
     */
    fun createTiledMapLayer(
        context: Context,
        layerId: LayerId,
        initAndConfig: Boolean,
        errors: MessageLog? = null,
    ): TiledMapLayer?

    /**
     * Get the persistent cache [File] path of a layer based on the given directory.
     */
    fun getLayerDir(directory: File): File

    /**
     * Check if a layer - identified by the ID - exist.
     */
    fun hasLayer(layerId: LayerId): Boolean

    /**
     * Get the layers matching a selection (like "enabled = 1").
     * Default order is ascending by ID.
     */
    fun getLayerInfos(selection: String?, selectionArgs: Array<String>?, orderBy: String? = "_id ASC"): ArrayList<LayerInfo>

    /**
     * Get a layer by its name.
     */
    fun getTiledMapLayerByName(context: Context, name: String, errors: MessageLog?): TiledMapLayer?

    /**
     * Get the infos for a single layer without actually creating the `TiledMapLayer` instance.
     */
    fun getLayerInfo(layerId: LayerId): LayerInfo?


    /*
     * Methods to manage the layers table
     ******************************************************************************************************************/

    /**
     * Update the opacity of a layer.
     */
    fun setLayerOpacity(layerId: LayerId, opacity: Float)

    /**
     * Set the visibility flag (for a recreation of the active layers after the app was restarted).
     *
     * See also [setLayerActive].
     */
    fun setLayerVisible(layerId: LayerId, visible: Boolean)

    /**
     * set the enabled flag (for a recreation of the active layers after the app was restarted).
     *
     * See also [setLayerVisible].
     */
    fun setLayerActive(layerId: LayerId, enabled: Boolean)

    /**
     * Set a boolean flag of a layer.
     */
    fun setLayerEnabled(layerId: LayerId, flag: Boolean)

    /**
     * Insert a new / custom tiled map layer.
     *
     * @param context [Context] needed to insert the data
     * @param tileCacheInfo the cache parameters as a [CustomTileCacheInfo] instance
     * @param cacheIntern store local or not (this has just the meaning the cache dir gets set),
     * @param userCreated is the layer user-created from within this app or created from an external source
     * @param bbox the [BBox84] for the extend
     */
    @Throws(JSONException::class)
    fun addCustomTileLayer(context: Context, tileCacheInfo: CustomTileCacheInfo, cacheIntern: Boolean, userCreated: Boolean, bbox: BBox84?): LayerInfo?

    /**
     * Remove a layer from the list including the (temporary) cache.
     */
    fun removeLayer(layerId: LayerId)

    /**
     * Update given values for the given layer.
     */
    fun updateLayerValues(layerId: LayerId, values: ContentValues)

    /**
     * Identifies a layer by its numeric id, its UUID, or both. Data class equality compares both
     * fields, so LayerId(5) and LayerId(5, uuid) are not equal.
     */
    data class LayerId(
        val longId: Long,
        val uuid: UUID?,
    ) : Parcelable {

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The write order (long, then string) must match the read order in the Parcel
            // constructor.
            parcel.writeLong(longId)
            // always written (also as null) so that the reading constructor stays in sync
            parcel.writeString(uuid?.toString())
        }

        override fun describeContents(): Int {
            // 0 means the parcel holds no file descriptors.
            return 0
        }

        constructor(layerLongId: Long) : this(layerLongId, null)

        // -1 marks a layer known only by its UUID.
        constructor(layerUUID: UUID) : this(-1, layerUUID)

        // Reads in the same order writeToParcel writes. A malformed UUID string gives a null uuid
        // instead of throwing.
        constructor(parcel: Parcel) : this(parcel.readLong(), CREATOR.parseUuid(parcel.readString()))

        // Android looks for a static field named CREATOR, which this named companion object
        // provides.
        companion object CREATOR : Parcelable.Creator<LayerId> {

            /**
             * Creator function to create a [LayerId] from a [Parcel].
             */
            override fun createFromParcel(parcel: Parcel): LayerId {
                return LayerId(parcel)
            }

            /**
             * Create a [LayerId] from a [TiledMapLayer].
             */
            fun fromMapLayer(mapLayer: TiledMapLayer): LayerId {
                // A layer name that is no UUID gives a null uuid rather than an exception.
                return LayerId(
                    longId = mapLayer.layerId,
                    uuid = parseUuid(mapLayer.layerName))
            }

            /**
             * Create a [LayerId] from a [MapLayerInfos].
             */
            fun fromLayerInfo(layerInfo: LayerInfo): LayerId {
                // Unlike fromMapLayer, a malformed uuid string throws IllegalArgumentException
                // from UUID.fromString.
                return LayerId(
                    longId = layerInfo.layerId,
                    uuid = layerInfo.uuid?.let { UUID.fromString(it) }
                )
            }

            fun fromLongAndUuid(layerId: Long, uuid: String?): LayerId {
                // A null uuid string gives a null uuid, but a malformed one throws
                // IllegalArgumentException.
                return LayerId(layerId, uuid?.let { UUID.fromString(it) })
            }

            override fun newArray(size: Int): Array<LayerId?> {
                // The entries stay null until the caller fills them.
                return arrayOfNulls(size)
            }

            /** The UUID [uuidString] holds, or null for none or a layer name that is no UUID. */
            fun parseUuid(uuidString: String?): UUID? {
                return uuidString?.let { try { UUID.fromString(it) } catch (e: IllegalArgumentException) { null } }
            }
        }

    }
}
