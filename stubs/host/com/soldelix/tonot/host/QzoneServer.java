package com.soldelix.tonot.host;

/*
 * Stand-in for the Qzone slice upload service (sliceUpload on h5.qzone.qq.com), which can't be
 * had. It takes the requests that share.qqshare.QQShareHelper sends: a control request per file
 * (POST FileBatchControl/<checksum>, body {"control_req":[item]}), answered with a session, the
 * slice size and the offset to send from, then the slices (POST FileUpload/<index> or
 * FileUploadVideo/<index>, body {session, offset, data in base64}), each joined at its offset.
 * When the file is whole it checks it against the control's checksum (md5 for check_type 0, sha1
 * for 1) and answers flag 1, with the video's vid (biz.sVid) after a video; until then flag 0.
 * A file left unfinished is resumed: its next control request gets the offset reached so far.
 * A slice at another offset, of an unknown session, or a file that fails its checksum gets a
 * non-zero ret. It listens on a loopback port; the socket is kept JVM-wide, so a second start
 * (a new sandbox in the same JVM) closes the earlier one first.
 */

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * control and slice share the sessions map under the class lock. When a file reaches file_len it
 * leaves sessions whether or not its checksum matches, so a file that fails cannot be resumed and
 * a new control starts it again from offset 0. Only files that pass are added to received. Any
 * unreadable body or missing field becomes ret -1, answered as JSON like every other reply.
 */
public final class QzoneServer {
    public static final int SLICE_SIZE = 16 * 1024;

    private static final String HOLDER = "tonot.host.QzoneServer";
    private static final Map<String, Upload> sessions = new HashMap<>();
    private static final List<Upload> received = new ArrayList<>();

    private QzoneServer() {
    }

    /** One file: its control item and the bytes joined so far. */
    public static final class Upload {
        public final JSONObject control;
        public final String session = UUID.randomUUID().toString();
        public final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Upload(JSONObject control) {
            this.control = control;
        }
    }

    /** Starts listening and returns the server's address, in place of https://h5.qzone.qq.com. */
    public static String start() throws IOException {
        return LoopbackServer.start(HOLDER, "/webapp/json/sliceUpload/", QzoneServer::handle);
    }

    /** The files received whole, in order. */
    public static synchronized List<Upload> received() {
        return new ArrayList<>(received);
    }

    /** The file of this checksum that is not finished yet, or null. */
    public static synchronized Upload unfinished(String checksum) {
        for (Upload upload : sessions.values()) {
            if (upload.control.optString("checksum").equalsIgnoreCase(checksum)) {
                return upload;
            }
        }
        return null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // /webapp/json/sliceUpload/<command>/<checksum or slice index>
        String command = exchange.getRequestURI().getPath().split("/")[4];
        JSONObject reply;
        try {
            JSONObject body = new JSONObject(read(exchange.getRequestBody()));
            reply = command.equals("FileBatchControl")
                    ? control(body.getJSONArray("control_req").getJSONObject(0))
                    : slice(body);
        } catch (Exception e) {
            reply = failure(-1, e.toString());
        }
        LoopbackServer.sendJson(exchange, reply);
    }

    private static synchronized JSONObject control(JSONObject item) throws Exception {
        Upload upload = unfinished(item.getString("checksum"));
        if (upload == null) {
            upload = new Upload(item);
            sessions.put(upload.session, upload);
        }
        return reply(upload, 0);
    }

    private static synchronized JSONObject slice(JSONObject body) throws Exception {
        Upload upload = sessions.get(body.optString("session"));
        if (upload == null) {
            return failure(-2, "unknown session");
        }
        long offset = Long.parseLong(body.getString("offset"));
        if (offset != upload.data.size()) {
            return failure(-3, "slice at " + offset + ", expected " + upload.data.size());
        }
        upload.data.write(Base64.getDecoder().decode(body.getString("data")));
        if (upload.data.size() < upload.control.getLong("file_len")) {
            return reply(upload, 0);
        }
        sessions.remove(upload.session);
        String algorithm = "1".equals(upload.control.optString("check_type")) ? "SHA-1" : "MD5";
        byte[] digest = MessageDigest.getInstance(algorithm).digest(upload.data.toByteArray());
        if (!String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest))
                .equalsIgnoreCase(upload.control.getString("checksum"))) {
            return failure(-4, "checksum mismatch");
        }
        received.add(upload);
        JSONObject reply = reply(upload, 1);
        if ("FileUploadVideo".equals(upload.control.optString("cmd"))) {
            reply.getJSONObject("data").put("biz", new JSONObject().put("sVid", "vid_" + upload.session));
        }
        return reply;
    }

    private static JSONObject reply(Upload upload, int flag) throws Exception {
        JSONObject data = new JSONObject()
                .put("flag", flag)
                .put("slice_size", SLICE_SIZE)
                .put("offset", upload.data.size())
                .put("session", upload.session);
        return new JSONObject().put("ret", 0).put("msg", "").put("data", data);
    }

    private static JSONObject failure(int ret, String msg) {
        try {
            return new JSONObject().put("ret", ret).put("msg", msg);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
