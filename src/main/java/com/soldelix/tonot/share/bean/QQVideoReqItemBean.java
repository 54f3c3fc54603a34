/*
 * Serializable request item for a QQ video upload. It is shaped like the picture item but adds
 * asy_upload and an int iIsNew, and its biz_req has no nested maps. Nested objects are built
 * eagerly and are inner classes that hold a reference to their enclosing item.
 */
package com.soldelix.tonot.share.bean;

import java.io.Serializable;

public class QQVideoReqItemBean implements Serializable {
    public class Token implements Serializable {
        public String appid;
        public String data;
        public String ext_key;
        public String type;
    }

    public class BizReq implements Serializable {
        public String iAlbumTypeID;
        public int iIsNew;
        public String iUploadTime;
        public String sPicDesc;
    }

    public class Env implements Serializable {
        public String refer;
    }

    public String appid;
    public String asy_upload;
    public String check_type;
    public String checksum;
    public String cmd;
    public String file_len;
    public String session;
    public String uin;
    public Token token = new Token();
    public BizReq biz_req = new BizReq();
    public Env env = new Env();
}
