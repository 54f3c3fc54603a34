/*
 * Holds one glass network record (id, SSID, password, IP address) as it moves between a database
 * Cursor and ContentValues. fromCursor fills the object through the four setters, and each setter
 * records its column. toContentValues then passes the recorded bits to toContentValuesFor, which
 * builds the values column by column. clone and copy carry the field values into a fresh object
 * whose flags start at zero.
 */
package com.soldelix.tonot.sdk.media;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Setters record which columns changed in dirtyFlags, and toContentValues writes only those
 * columns.
 */
public class GlassNetworkInfo implements Cloneable{

    private long mId;
    private String ssid;
    private String password;
    private String ipAddress;

    /**
     * Bits are only ever added here, never cleared, so a column stays in every later
     * toContentValues once its setter has run.
     */
    private int dirtyFlags = 0;

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Delegates to copy, so a clone has the same field values but no dirty bits.
        return copy();
    }

    /**
     * Calls every setter, so an object read from a cursor has all four flags set and writes every
     * column.
     */
    public GlassNetworkInfo fromCursor(Cursor cursor) throws CursorConvertException {
        // Any exception from the cursor reads is wrapped in CursorConvertException. Fields and
        // flags set before the failing read remain on this object.
        try {
            setId(cursor.getInt(cursor.getColumnIndex("id")));
            setSsid(cursor.getString(cursor.getColumnIndex("ssid")));
            setPassword(cursor.getString(cursor.getColumnIndex("password")));
            setIpAddress(cursor.getString(cursor.getColumnIndex("ip_address")));
        } catch (Exception e) {
            throw new CursorConvertException("CursorConvertException on GlassNetworkInfo", e);
        }
        return this;
    }

    public ContentValues toContentValues() {
        // After setId and setIpAddress the flags are 0x0009, so the values hold only id and
        // ip_address.
        return toContentValuesFor(dirtyFlags);
    }

    /**
     * Bits are 0x0001 id, 0x0002 ssid, 0x0004 password, 0x0008 ip_address. For example, 0x0006
     * writes only ssid and password, and 0 gives empty values.
     */
    public ContentValues toContentValuesFor(int dirtyFlags) {
        ContentValues values = new ContentValues();
        if ((dirtyFlags & 0x0001) > 0) {
            values.put("id", getId());
        }
        if ((dirtyFlags & 0x0002) > 0) {
            values.put("ssid", getSsid());
        }
        if ((dirtyFlags & 0x0004) > 0) {
            values.put("password", getPassword());
        }
        if ((dirtyFlags & 0x0008) > 0) {
            values.put("ip_address", getIpAddress());
        }
        return values;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.dirtyFlags |= 0x0001;
        this.mId = id;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.dirtyFlags |= 0x0002;
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.dirtyFlags |= 0x0004;
        this.password = password;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.dirtyFlags |= 0x0008;
        this.ipAddress = ipAddress;
    }

    /**
     * Returns the accumulated bits in the same layout that toContentValuesFor reads.
     */
    public int getDirtyFlags() {
        return dirtyFlags;
    }

    /**
     * The copy starts with dirtyFlags 0, so toContentValues on it is empty until a setter is
     * called.
     */
    protected GlassNetworkInfo copy() throws CloneNotSupportedException {
        super.clone();
        GlassNetworkInfo clone = new GlassNetworkInfo();
        clone.mId = this.mId;
        clone.ssid = this.ssid;
        clone.password = this.password;
        clone.ipAddress = this.ipAddress;
        return clone;
    }
}
