/*
 * Models one landscape entry as public mutable state flags, with identity keyed on the landscape
 * id and an Android Parcelable form. writeToParcel and the Parcel constructor must keep the same
 * field order. The added and landscapeInfo fields do not cross a Parcel, so they arrive as false
 * and null.
 */
package yo.host.ui.landscape.organizer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Objects;

import yo.lib.gl.stage.landscape.LandscapeInfo;

public class LandscapeItem implements Parcelable {
    /**
     * Written first to a Parcel; a null here is accepted, but reading that Parcel back then
     * throws.
     */
    public final String category;
    /**
     * Mutable, yet hashCode reads it, so changing it while the item is a HashSet member or HashMap
     * key makes the entry unreachable.
     */
    public String landscapeId;
    public LandscapeInfo landscapeInfo;
    public boolean added;
    public boolean downloaded;
    public boolean downloading;
    public long timestamp;
    public boolean favorite;
    public boolean hidden;
    public boolean available;
    public String title;
    public boolean premium;
    public boolean nearby;
    public boolean unlocked;
    public boolean selected;
    public boolean pinned;
    public boolean expanded;
    public boolean locked;
    public String thumbnailUrl;

    /**
     * Every item starts available; the other boolean flags start false.
     */
    public LandscapeItem(String category, String landscapeId) {
        this.category = category;
        this.landscapeId = landscapeId;
        available = true;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LandscapeItem)) return false;
        // Unequal hashes end the check, so two items are equal only when their landscapeIds hash
        // alike, even if their LandscapeInfo ids match.
        if (hashCode() != other.hashCode()) return false;
        // When both sides carry a LandscapeInfo, its getId decides; otherwise the landscapeId
        // strings are compared.
        if (landscapeInfo != null && ((LandscapeItem) other).landscapeInfo != null) {
            if (landscapeInfo == null) throw new IllegalStateException("Required value was null.".toString());
            if (((LandscapeItem) other).landscapeInfo == null) throw new IllegalStateException("Required value was null.".toString());
            return Objects.equals(landscapeInfo.getId(), ((LandscapeItem) other).landscapeInfo.getId());
        }
        return Objects.equals(landscapeId, ((LandscapeItem) other).landscapeId);
    }

    @Override
    public int hashCode() {
        // A null landscapeId makes this throw NullPointerException, and so does equals against any
        // other instance of this type.
        return landscapeId.hashCode();
    }

    @Override
    public String toString() {
        String s = super.toString();
        // Appends to Object's class@hash text, so id forest with unlocked true gives
        // "...LandscapeItem@hex: id=forest,unlocked=true".
        String str = String.format(": id=%s,unlocked=%b", Arrays.copyOf(new Object[]{landscapeId, Boolean.valueOf(unlocked)}, 2));
        return s + str;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the read order in the Parcel constructor; a field added on one side
     * needs the same slot on the other, or every later field is read shifted.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(category);
        parcel.writeString(landscapeId);
        parcel.writeByte(downloaded ? (byte) 1 : 0);
        parcel.writeByte(downloading ? (byte) 1 : 0);
        parcel.writeLong(timestamp);
        parcel.writeByte(favorite ? (byte) 1 : 0);
        parcel.writeByte(hidden ? (byte) 1 : 0);
        parcel.writeByte(available ? (byte) 1 : 0);
        parcel.writeString(title);
        parcel.writeByte(premium ? (byte) 1 : 0);
        parcel.writeByte(nearby ? (byte) 1 : 0);
        parcel.writeByte(unlocked ? (byte) 1 : 0);
        parcel.writeString(thumbnailUrl);
        parcel.writeByte(selected ? (byte) 1 : 0);
        parcel.writeByte(pinned ? (byte) 1 : 0);
        parcel.writeByte(locked ? (byte) 1 : 0);
        parcel.writeByte(expanded ? (byte) 1 : 0);
    }

    public static final Creator<LandscapeItem> CREATOR = new Creator<LandscapeItem>() {
        @Override
        public LandscapeItem createFromParcel(Parcel parcel) {
            return new LandscapeItem(parcel);
        }

        @Override
        public LandscapeItem[] newArray(int size) {
            return new LandscapeItem[size];
        }
    };

    /**
     * Turns a null string read from the Parcel into an IllegalStateException.
     */
    private static String readRequiredString(Parcel parcel) {
        String s = parcel.readString();
        if (s == null) throw new IllegalStateException("Required value was null.".toString());
        return s;
    }

    public LandscapeItem(Parcel parcel) {
        // Arguments evaluate left to right, so the first string read is category and the second is
        // landscapeId, matching the write order.
        this(readRequiredString(parcel), readRequiredString(parcel));
        downloaded = parcel.readByte() != 0;
        downloading = parcel.readByte() != 0;
        timestamp = parcel.readLong();
        favorite = parcel.readByte() != 0;
        hidden = parcel.readByte() != 0;
        // Replaces the true set by the delegated constructor with the value that was written.
        available = parcel.readByte() != 0;
        title = parcel.readString();
        premium = parcel.readByte() != 0;
        nearby = parcel.readByte() != 0;
        unlocked = parcel.readByte() != 0;
        thumbnailUrl = parcel.readString();
        selected = parcel.readByte() != 0;
        pinned = parcel.readByte() != 0;
        locked = parcel.readByte() != 0;
        expanded = parcel.readByte() != 0;
    }
}
