/*
 * Plain holder that checkVersion fills from the reply's data object and hands to onNewVersion.
 */
package com.beltefen.iot_libs.bean;

/**
 * A new version found by the update server.
 */
public class NewVersionInfo {
    /**
     * Taken from data.versionName; "" when the reply lacks it.
     */
    public String versionName;
    /** Download url of the update package. */
    public String deltaUrl;
    /** Delta (package) id. */
    public String deltaId;
    /** MD5 sum of the package. */
    public String md5sum;
    /** Package size in bytes. */
    public long fileSize;
}
