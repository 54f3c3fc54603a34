/*
 * Serializable holder of six string fields, including a data payload and its offset.
 */
package com.soldelix.tonot.share.bean;

import java.io.Serializable;

public class QQUploadDataBean implements Serializable {
    public String appid;
    public String cmd;
    public String data;
    public String offset;
    public String session;
    public String uin;
}
