package com.beltefen.iot_libs.d;

/**
 * A new version found by the update server.
 */
public class h {
    public String versionName;
    /** Download url of the update package. */
    public String eM;
    /** Delta (package) id. */
    public String eo;
    /** MD5 sum of the package. */
    public String eL;
    /** Package size in bytes. */
    public long eK;
}
