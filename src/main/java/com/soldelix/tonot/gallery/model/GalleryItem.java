/*
 * Holds MediaItem, the Parcelable gallery view of one media row. create() builds items from row
 * values, copy() duplicates them and equals compares them field by field. writeToParcel and
 * CREATOR pass them between screens and must keep the same field order.
 */
package com.soldelix.tonot.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Items shown by the gallery.
 */
public class GalleryItem {

    /**
     * One photo or video as the gallery shows it, made from a media row. Types: 1 photo, 2 video.
     * States (the row's load state): 0 new, 1 loading, 2 loaded, 3 failed, 4 deleted.
     */
    public static class MediaItem implements Parcelable {
        /**
         * The public fields can be changed in place; equals and hashCode read them, so changing an
         * item held in a hashed collection makes it unreachable there.
         */
        public long id;
        public int mediaType;
        public long duration;
        public int state;
        private String rawPath;
        private String thumbPath;
        private long creationTime;
        private int newLabel;

        /**
         * Every field comes straight from the arguments with no check, so any type or state number
         * is kept as given.
         */
        public static MediaItem create(int type, long id, String rawPath, String thumbPath,
                                       long creationTime, long duration, int newLabel, int loadState) {
            MediaItem item = new MediaItem();
            item.mediaType = type;
            item.id = id;
            item.rawPath = rawPath;
            item.thumbPath = thumbPath;
            item.creationTime = creationTime;
            item.duration = duration;
            item.newLabel = newLabel;
            item.state = loadState;
            return item;
        }

        public int getType() {
            return mediaType;
        }

        public boolean isVideo() {
            return mediaType == 2;
        }

        /**
         * Remote items are the videos: their preview is a frame taken from the video file.
         */
        public boolean isRemote() {
            return isVideo();
        }

        public boolean isNew() {
            // Any nonzero label counts as new.
            return newLabel != 0;
        }

        /**
         * The thumbnail path.
         */
        public String getThumbPath() {
            return thumbPath;
        }

        /**
         * The downloaded file; empty until the item is loaded.
         */
        public String getRawPath() {
            return rawPath;
        }

        public MediaItem copy() {
            // A new object with the same values, so changing the copy's public fields leaves this
            // item unchanged.
            return create(mediaType, id, rawPath, thumbPath, creationTime, duration, newLabel, state);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof MediaItem)) {
                return false;
            }
            MediaItem other = (MediaItem) o;
            // Every field takes part, so two items with the same id but a different state or path
            // are not equal.
            return id == other.id && mediaType == other.mediaType && duration == other.duration
                    && state == other.state && creationTime == other.creationTime
                    && newLabel == other.newLabel && TextUtils.equals(rawPath, other.rawPath)
                    && TextUtils.equals(thumbPath, other.thumbPath);
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id to 32 bits and adds state; equals checks both, so equal items
            // hash alike. Example: id 5 and state 2 give 5 * 31 + 2 = 157.
            return (int) (id ^ (id >>> 32)) * 31 + state;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This order must match createFromParcel exactly.
            dest.writeLong(id);
            dest.writeInt(mediaType);
            dest.writeLong(duration);
            dest.writeInt(state);
            // writeString accepts null, so a missing path comes back as null after the round trip.
            dest.writeString(rawPath);
            dest.writeString(thumbPath);
            dest.writeLong(creationTime);
            dest.writeInt(newLabel);
        }

        public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
            @Override
            public MediaItem createFromParcel(Parcel in) {
                MediaItem item = new MediaItem();
                item.id = in.readLong();
                item.mediaType = in.readInt();
                item.duration = in.readLong();
                item.state = in.readInt();
                item.rawPath = in.readString();
                item.thumbPath = in.readString();
                item.creationTime = in.readLong();
                item.newLabel = in.readInt();
                return item;
            }

            @Override
            public MediaItem[] newArray(int size) {
                return new MediaItem[size];
            }
        };
    }
}
