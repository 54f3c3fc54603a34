/*
 * Serializable request item for a QQ picture upload, with every value held as a string. Nested
 * classes group the token, business-request and environment fields. Every nested object is built
 * in a field initializer, so a caller can set biz_req.stExtendInfo.mapParams.vid without null
 * checks. The nested classes are inner, not static, so each holds a reference to its enclosing
 * object, and Java serialization writes that object along with it.
 */
package com.soldelix.tonot.share.bean;

import java.io.Serializable;

public class QQPicReqItemBean implements Serializable {
    public class Token implements Serializable {
        public String appid;
        public String data;
        public String ext_key;
        public String type;
    }

    public class BizReq implements Serializable {
        public String iAlbumTypeID;
        public String iNeedFeeds;
        public String iUploadTime;
        public String sPicDesc;

        public class ExternalMapExt implements Serializable {
            public String is_client_upload_cover;
            public String is_pic_video_mix_feeds;
        }
        /**
         * Built with BizReq itself, as is stExtendInfo and its mapParams below.
         */
        public ExternalMapExt stExternalMapExt = new ExternalMapExt();

        public class ExtendInfo implements Serializable {
            public class MapParams implements Serializable {
                public String vid;
            }
            public MapParams mapParams = new MapParams();
        }
        public ExtendInfo stExtendInfo = new ExtendInfo();
    }

    public class Env implements Serializable {
        public String refer;
    }

    public String check_type;
    public String checksum;
    public String cmd;
    public String appid;
    public String file_len;
    public String session;
    public String uin;
    public Token token = new Token();
    public BizReq biz_req = new BizReq();
    public Env env = new Env();
}
