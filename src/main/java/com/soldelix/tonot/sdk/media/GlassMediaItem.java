/*
 * Row model for the t_medias table that records which fields were set, so that only those columns
 * are written. Each setter ORs one bit into dirtyFlags (bit 0 for id, up to bit 8 for creation
 * time), and toContentValues turns that mask into ContentValues. fromCursor fills every field
 * through the setters, so a loaded item has all nine bits set. getTimestampKey derives a sort key
 * from the remote name and caches it, and the nested comparator orders items by that key.
 */
package com.soldelix.tonot.sdk.media;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.soldelix.tonot.sdk.log.HexUtils;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GlassMediaItem implements Cloneable {

    private interface FileNamePattern {
        /**
         * Three capital letters, an underscore, eight digits, an underscore, six digits, an
         * underscore, then anything; groups 2 and 3 capture the two digit runs.
         */
        public static Pattern pattern = Pattern.compile("([A-Z]{3})_([0-9]{8})_([0-9]{6})_.*");
    }

    private long mId;
    private String remoteName;
    private String thumbPath;
    private String rawPath;
    private int mediaType;
    private int loadState;
    private long mediaDuration;
    private int newLabel;
    private long creationTime;

    /**
     * Bit mask of set fields; it is only ever ORed into, never cleared, so it grows for the life
     * of the object.
     */
    private int dirtyFlags = 0;
    /**
     * Cached result of getTimestampKey; setRemoteName resets it to null so that the next call
     * recomputes it.
     */
    private String timestampKey = null;

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return copyFields();
    }

    public GlassMediaItem fromCursor(Cursor cursor) throws CursorConvertException {
        try {
            // Every column goes through its setter, so each dirty bit ends up set; any exception
            // while reading a column is wrapped in CursorConvertException.
            setId(cursor.getInt(cursor.getColumnIndex("id")));
            setRemoteName(cursor.getString(cursor.getColumnIndex("remote_name")));
            setThumbPath(cursor.getString(cursor.getColumnIndex("thumb_path")));
            setRawPath(cursor.getString(cursor.getColumnIndex("raw_path")));
            setMediaType(cursor.getInt(cursor.getColumnIndex("media_type")));
            setLoadState(cursor.getInt(cursor.getColumnIndex("load_state")));
            setMediaDuration(cursor.getLong(cursor.getColumnIndex("media_duration")));
            setNewLabel(cursor.getInt(cursor.getColumnIndex("media_new_label")));
            setCreationTime(cursor.getLong(cursor.getColumnIndex("media_creation_time")));
            return this;
        } catch (Exception ex) {
            throw new CursorConvertException("CursorConvertException on GlassMediaItem", ex);
        }
    }

    public ContentValues toContentValues() {
        return toContentValuesFor(dirtyFlags);
    }

    /**
     * Adds one column per set bit of whichFields; for example 6 (bits 1 and 2) yields only
     * remote_name and thumb_path, and 0 yields an empty ContentValues.
     */
    public ContentValues toContentValuesFor(int whichFields) {
        ContentValues values = new ContentValues();
        if ((whichFields & (1 << 0)) > 0) {
            values.put("id", getId());
        }
        if ((whichFields & (1 << 1)) > 0) {
            values.put("remote_name", getRemoteName());
        }
        if ((whichFields & (1 << 2)) > 0) {
            values.put("thumb_path", getThumbPath());
        }
        if ((whichFields & (1 << 3)) > 0) {
            values.put("raw_path", getRawPath());
        }
        if ((whichFields & (1 << 4)) > 0) {
            values.put("media_type", getMediaType());
        }
        if ((whichFields & (1 << 5)) > 0) {
            values.put("load_state", getLoadState());
        }
        if ((whichFields & (1 << 6)) > 0) {
            values.put("media_duration", getMediaDuration());
        }
        if ((whichFields & (1 << 7)) > 0) {
            values.put("media_new_label", getNewLabel());
        }
        if ((whichFields & (1 << 8)) > 0) {
            values.put("media_creation_time", getCreationTime());
        }
        return values;
    }

    public long getId() {
        return mId;
    }

    public void setId(long mId) {
        dirtyFlags |= 1 << 0;
        this.mId = mId;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public void setRemoteName(String remoteName) {
        dirtyFlags |= 1 << 1;
        this.remoteName = remoteName;
        this.timestampKey = null;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        dirtyFlags |= 1 << 2;
        this.thumbPath = thumbPath;
    }

    public String getRawPath() {
        return rawPath;
    }

    public void setRawPath(String rawPath) {
        dirtyFlags |= 1 << 3;
        this.rawPath = rawPath;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        dirtyFlags |= 1 << 4;
        this.mediaType = mediaType;
    }

    public int getLoadState() {
        return loadState;
    }

    public void setLoadState(int loadState) {
        dirtyFlags |= 1 << 5;
        this.loadState = loadState;
    }

    public long getMediaDuration() {
        return mediaDuration;
    }

    public void setMediaDuration(long mediaDuration) {
        dirtyFlags |= 1 << 6;
        this.mediaDuration = mediaDuration;
    }

    public int getNewLabel() {
        return newLabel;
    }

    public void setNewLabel(int newLabel) {
        dirtyFlags |= 1 << 7;
        this.newLabel = newLabel;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        dirtyFlags |= 1 << 8;
        this.creationTime = creationTime;
    }

    public int getDirtyFlags() {
        return dirtyFlags;
    }

    public String getTimestampKey() {
        // The cache is filled only by this method and emptied only by setRemoteName.
        if (!TextUtils.isEmpty(timestampKey)) {
            return timestampKey;
        }
        // Remote names look like ABC_<8 digits>_<6 digits>_...; the key joins both digit groups
        Matcher matcher = FileNamePattern.pattern.matcher(HexUtils.nullToEmpty(this.remoteName));
        if (matcher.matches() && matcher.groupCount() == 3) {
            // For a remote name VID_11112222_333444_a the key is 11112222333444; both runs have
            // fixed width, so comparing keys as strings orders them like the numbers.
            timestampKey = matcher.group(2) + matcher.group(3);
        } else {
            // Names that do not match all get the same fixed key, so they compare equal to one
            // another.
            timestampKey = "20130101000000";
        }
        return timestampKey;
    }

    public boolean isVideo() {
        return this.mediaType == 2;
    }

    /**
     * The copy is built field by field; dirtyFlags and timestampKey are not copied, so a clone
     * starts with no dirty bits (toContentValues returns nothing) and recomputes its key on first
     * use.
     */
    protected GlassMediaItem copyFields() throws CloneNotSupportedException {
        super.clone();
        final GlassMediaItem o = new GlassMediaItem();
        o.mId = this.mId;
        o.remoteName = this.remoteName;
        o.thumbPath = this.thumbPath;
        o.rawPath = this.rawPath;
        o.mediaType = this.mediaType;
        o.loadState = this.loadState;
        o.mediaDuration = this.mediaDuration;
        o.newLabel = this.newLabel;
        o.creationTime = this.creationTime;
        return o;
    }

    /**
     * Raw Comparator that orders items by ascending timestamp key; passing anything other than a
     * GlassMediaItem fails the cast with ClassCastException.
     */
    public static class GlassMediaItemComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return compareByTimestamp((GlassMediaItem) o1, (GlassMediaItem) o2);
        }

        public int compareByTimestamp(GlassMediaItem glassMediaItem1, GlassMediaItem glassMediaItem2) {
            return glassMediaItem1.getTimestampKey().compareTo(glassMediaItem2.getTimestampKey());
        }
    }
}
