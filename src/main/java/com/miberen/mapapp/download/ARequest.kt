/*
 * Carries one transfer request between components as a Parcelable: the five constructor values
 * plus mutable options, written and read back in a fixed order. Equality and hashing use only the
 * constructor values, which lets ADownloadService use requests as map keys.
 */
package com.miberen.mapapp.download

import android.app.PendingIntent
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import app.util.ParcelHelper

/**
 * Parcelable download request.
 *
 */
class ARequest(
    val url: String,
    val destUri: Uri,
    val title: String,
    val contentTypeID: String,
    val type: RequestType = RequestType.Download
) : Parcelable {

    /**
     * A value of -1 means the size is unknown; the download task then queries the server.
     */
    var totalLength = -1L

    var resumable = false
    var verified = false
    var showNotification = false
    private var startOffset = -1L
    var contentIntent: PendingIntent? = null

    /**
     * Defines the kind of transfer of a request.
     *
     */
    enum class RequestType(val code: Int) {
        Download(0),
        Copy(1);

        companion object {
            /**
             * Any code other than 1, including unknown ones, falls back to Download.
             */
            fun fromCode(code: Int): RequestType {
                if (code == 1) return Copy
                return Download
            }
        }
    }

    /**
     * The order must match the Parcel constructor read for read: url, destUri, title,
     * contentTypeID, type code, totalLength, three flags, then contentIntent.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeParcelable(destUri, 0)
        dest.writeString(title)
        dest.writeString(contentTypeID)
        dest.writeInt(type.code)
        dest.writeLong(totalLength)
        ParcelHelper.writeBoolean(dest, resumable)
        ParcelHelper.writeBoolean(dest, verified)
        ParcelHelper.writeBoolean(dest, showNotification)
        dest.writeParcelable(contentIntent, 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = RequestCreator()
    }

    /**
     * Request creator class to deserialize a [ARequest] instance.
     *
     */
    class RequestCreator internal constructor() : Parcelable.Creator<ARequest> {
        override fun createFromParcel(source: Parcel) = ARequest(source)

        override fun newArray(size: Int) = arrayOfNulls<ARequest>(size)
    }

    /**
     * A null url, destUri, title or content type read from the parcel throws through !!.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readParcelable(Uri::class.java.classLoader)!!,
        parcel.readString()!!,
        parcel.readString()!!,
        RequestType.fromCode(parcel.readInt())
    ) {
        totalLength = parcel.readLong()
        resumable = ParcelHelper.readBoolean(parcel)
        verified = ParcelHelper.readBoolean(parcel)
        showNotification = ParcelHelper.readBoolean(parcel)
        contentIntent = parcel.readParcelable(PendingIntent::class.java.classLoader)
    }

    /**
     * totalLength, the flags and contentIntent are ignored, so two requests differing only in
     * showNotification are equal and share one tasks entry.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ARequest) return false

        if (url != other.url) return false
        if (destUri != other.destUri) return false
        if (title != other.title) return false
        if (contentTypeID != other.contentTypeID) return false
        if (type != other.type) return false

        return true
    }

    /**
     * Combines the same five fields as equals with the usual 31 multiplier, so equal requests
     * always hash alike.
     */
    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + destUri.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + contentTypeID.hashCode()
        result = 31 * result + type.hashCode()
        return result
    }

    override fun toString() =
        "ARequest(url=$url, destUri=$destUri, title=$title, contentTypeID=$contentTypeID, type=$type)"


}
