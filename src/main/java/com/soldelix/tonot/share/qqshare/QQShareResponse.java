/*
 * Gson model of each upload-service reply: flag picks the helper's next step, slice_size and
 * offset start slicing, session goes into slice requests, and biz.sVid links the cover.
 */
package com.soldelix.tonot.share.qqshare;

import com.google.gson.annotations.SerializedName;
import com.soldelix.tonot.common.net.ApiResponse;

public class QQShareResponse extends ApiResponse<QQShareResponse.ResponseData> {

    public class ResponseData {
        @SerializedName("flag")
        public int flag;
        @SerializedName("slice_size")
        public int sliceSize;
        @SerializedName("biz")
        public BizInfo biz;
        @SerializedName("offset")
        public int offset;
        @SerializedName("session")
        public String session;

        public class BizInfo {
            @SerializedName("sVid")
            public String sVid;
        }
    }
}
