/*
 * Holds one landscape category as a Parcelable: its id, title, display and state flags, sort
 * settings and its list of LandscapeItem. writeToParcel and the Parcel constructor must handle the
 * fields in the same order and with the same widths. Booleans go as one byte each, 1 or 0,
 * followed by ints, a long, strings, and finally the items as a parcelable array. CREATOR rebuilds
 * instances through that constructor. categoryIndex maps a few fixed ids to a rank.
 */
package yo.host.ui.landscape.organizer

import android.os.Parcel
import android.os.Parcelable
import java.util.Collections

class LandscapeCategory : Parcelable {
    @JvmField
    var categoryId: String
    @JvmField
    var title: String? = null
    @JvmField
    var enabled: Boolean = true
    @JvmField
    var visible: Boolean = false
    @JvmField
    var checked: Boolean = false
    @JvmField
    var pinned: Boolean = false
    @JvmField
    var locked: Boolean = false
    @JvmField
    var isNew: Boolean = false
    @JvmField
    var premium: Boolean = false
    @JvmField
    var sortOrder: Int = 1
    @JvmField
    var reversed: Boolean = false
    @JvmField
    var timestamp: Long = 0
    @JvmField
    var count: Int = 0
    @JvmField
    var expanded: Boolean = false

    @JvmField
    var description: String? = null
    /**
     * Collections.emptyList() cannot be added to, so callers must assign a real list before adding
     * items.
     */
    @JvmField
    var items: MutableList<LandscapeItem> = Collections.emptyList()

    constructor(id: String, title: String?) {
        categoryId = id
        this.title = title
    }

    /**
     * "native" gives 0, "near" 1, "author" 2 and "recent" 3. Every other id, for example "custom",
     * shares 4.
     */
    val categoryIndex: Int
        get() {
            return when (categoryId) {
                "near" -> 1
                "author" -> 2
                "recent" -> 3
                "native" -> 0
                else -> 4
            }
        }

    /**
     * Reads in exactly the order writeToParcel writes. checkNotNull throws IllegalStateException
     * if the id or the items array comes back null.
     */
    constructor(`in`: Parcel) {
        categoryId = checkNotNull(`in`.readString())
        this.title = `in`.readString()
        // Any nonzero byte reads as true.
        this.enabled = `in`.readByte().toInt() != 0
        this.visible = `in`.readByte().toInt() != 0
        this.checked = `in`.readByte().toInt() != 0
        this.pinned = `in`.readByte().toInt() != 0
        this.locked = `in`.readByte().toInt() != 0
        this.isNew = `in`.readByte().toInt() != 0
        this.premium = `in`.readByte().toInt() != 0
        this.sortOrder = `in`.readInt()
        this.reversed = `in`.readByte().toInt() != 0
        this.timestamp = `in`.readLong()
        this.count = `in`.readInt()
        this.expanded = `in`.readByte().toInt() != 0
        this.description = `in`.readString()
        // The class loader is needed to instantiate LandscapeItem. The items are copied into a new
        // ArrayList, so the list is mutable after unparceling.
        val tArray = checkNotNull(`in`.readParcelableArray(LandscapeItem.CREATOR.javaClass.classLoader))
        val items = ArrayList<LandscapeItem>()
        for (v in tArray) {
            items.add(v as LandscapeItem)
        }
        this.items = items
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.categoryId)
        dest.writeString(this.title)
        dest.writeByte((if (this.enabled) 1 else 0).toByte())
        dest.writeByte((if (this.visible) 1 else 0).toByte())
        dest.writeByte((if (this.checked) 1 else 0).toByte())
        dest.writeByte((if (this.pinned) 1 else 0).toByte())
        dest.writeByte((if (this.locked) 1 else 0).toByte())
        dest.writeByte((if (this.isNew) 1 else 0).toByte())
        dest.writeByte((if (this.premium) 1 else 0).toByte())
        dest.writeInt(this.sortOrder)
        dest.writeByte((if (this.reversed) 1 else 0).toByte())
        dest.writeLong(this.timestamp)
        dest.writeInt(this.count)
        dest.writeByte((if (this.expanded) 1 else 0).toByte())
        dest.writeString(this.description)
        // Written as an array so the constructor can read it back with readParcelableArray.
        dest.writeParcelableArray(this.items.toTypedArray(), 0)
    }

    companion object CREATOR : Parcelable.Creator<LandscapeCategory> {
        override fun createFromParcel(`in`: Parcel): LandscapeCategory {
            return LandscapeCategory(`in`)
        }

        /**
         * Returns an array of the given size filled with nulls, as Parcelable.Creator requires.
         */
        override fun newArray(size: Int): Array<LandscapeCategory?> {
            return arrayOfNulls<LandscapeCategory>(size)
        }
    }
}
