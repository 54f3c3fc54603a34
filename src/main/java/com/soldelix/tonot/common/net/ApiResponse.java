/*
 * Gson-mapped response envelope: the JSON ret field becomes resultCode and data carries the typed
 * payload.
 */
package com.soldelix.tonot.common.net;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ApiResponse<T> implements Serializable {
    @SerializedName("ret")
    private int resultCode;
    private T data;

    public int getResultCode() {
        return resultCode;
    }

    public T getData() {
        return data;
    }

}
