/*
 * One index entry locates a cached image: its key, the suffix of the data file holding it, the
 * byte offset where it starts and its byte length. The annotations fix the JSON field names, so
 * the saved begPos maps back to beginPos.
 */
package com.soldelix.tonot.gallery.model;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class CacheIndexNode {
    @SerializedName("key")
    public int key;
    @SerializedName("begPos")//文件的起始位置
    public long beginPos;
    @SerializedName("fileSuffix")//对应文件的suffix
    public int fileSuffix;
    @SerializedName("length")//数据的长度
    public int length;

    @NonNull
    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "key: %d, pos: %d, index: %d, len: %d", key, beginPos, fileSuffix, length);
    }
}
