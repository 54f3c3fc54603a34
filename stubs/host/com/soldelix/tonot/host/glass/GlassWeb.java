package com.soldelix.tonot.host.glass;

/*
 * Stand-in for the glass's web server (port 80 on the glass's address) over its media folder:
 *   /listfiles.cgi?photos|videos          <photos><name>..</name>..</photos> (or <videos>)
 *   /deletefiles.cgi?<type>&<name>         <smartglass><result>0</result></smartglass>, 403 while refusing
 *   /GlassData/photos|videos|.thumbnails/<name>   the file, with Content-Length
 *   /readlogs.cgi                          the glass's log text
 *   /uploadfile.cgi?<offset>&<hex>         appends to the ROM file: "errno: 0\n" when taken
 * Requests must carry the glass's bond token in the TOKEN header (403 otherwise). Files go out at
 * the glass's Wi-Fi rate. The listening socket is kept JVM-wide, so a later start (the next test's
 * sandbox) closes the one before.
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class GlassWeb {
    private static final String SOCKET_KEY = "tonot.host.glass.web";

    private final GlassMedia media;
    private final Glass glass;
    private final StringBuilder log = new StringBuilder();
    private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<>());
    private final File rom;
    private ServerSocket server;
    private volatile boolean refuseDeletes;
    private volatile int rate = 200 * 1024;

    public GlassWeb(GlassMedia media, Glass glass) throws IOException {
        this.media = media;
        this.glass = glass;
        rom = File.createTempFile("glass-rom", ".bin");
        rom.deleteOnExit();
    }

    /** Listens on ip:80, closing a server an earlier sandbox of this JVM left open. */
    public synchronized void start(String ip) throws IOException {
        stop();
        Object earlier = System.getProperties().get(SOCKET_KEY);
        if (earlier instanceof ServerSocket) {
            ((ServerSocket) earlier).close();
        }
        server = new ServerSocket();
        server.setReuseAddress(true);
        // A closed socket lets go of its port once its accepting thread has woken up.
        for (int tries = 1; ; tries++) {
            try {
                server.bind(new InetSocketAddress(InetAddress.getByName(ip), 80));
                break;
            } catch (BindException e) {
                if (tries == 20) {
                    throw e;
                }
                sleep(50);
            }
        }
        System.getProperties().put(SOCKET_KEY, server);
        final ServerSocket listening = server;
        Thread thread = new Thread(() -> accept(listening), "glass-web");
        thread.setDaemon(true);
        thread.start();
        log("web server up on " + ip);
    }

    /** Stops listening and drops the open connections, as the glass's Wi-Fi going down would. */
    public synchronized void stop() throws IOException {
        if (server == null) {
            return;
        }
        server.close();
        System.getProperties().remove(SOCKET_KEY, server);
        server = null;
        synchronized (clients) {
            for (Socket client : clients) {
                client.close();
            }
        }
    }

    /** While set, the glass answers a delete with 403 and keeps the file. */
    public void refuseDeletes(boolean refuse) {
        refuseDeletes = refuse;
    }

    /** Bytes a second that a file goes out at. */
    public void setRate(int bytesPerSecond) {
        rate = bytesPerSecond;
    }

    /** The file uploadfile.cgi writes the ROM to. */
    public File romFile() {
        return rom;
    }

    /** Adds a line to the glass's log (readlogs.cgi). */
    public void log(String line) {
        synchronized (log) {
            log.append(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date()))
                    .append(' ').append(line).append('\n');
        }
    }

    private void accept(ServerSocket listening) {
        while (!listening.isClosed()) {
            try {
                Socket client = listening.accept();
                clients.add(client);
                Thread thread = new Thread(() -> serve(client), "glass-web-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ENGLISH), line.substring(colon + 1).trim());
                }
            }
            String[] parts = requestLine.split(" ");
            String target = parts.length > 1 ? parts[1] : "/";
            int mark = target.indexOf('?');
            String path = URLDecoder.decode(mark < 0 ? target : target.substring(0, mark), "UTF-8");
            String[] query = mark < 0 ? new String[0] : target.substring(mark + 1).split("&");
            OutputStream out = socket.getOutputStream();
            if (!glass.token.equals(headers.get("token"))) {
                reply(out, 403, "text/plain", "bad token\n", path);
            } else {
                route(out, path, query);
            }
        } catch (IOException e) {
            // the phone went away, or the server stopped
        } finally {
            clients.remove(client);
        }
    }

    private void route(OutputStream out, String path, String[] query) throws IOException {
        if (path.equals("/listfiles.cgi") && query.length > 0 && (query[0].equals("photos") || query[0].equals("videos"))) {
            List<String> names = query[0].equals("photos") ? media.photos() : media.videos();
            StringBuilder xml = new StringBuilder("<" + query[0] + ">");
            for (String name : names) {
                xml.append("<name>").append(name).append("</name>");
            }
            reply(out, 200, "text/xml", xml.append("</").append(query[0]).append(">").toString(), path);
        } else if (path.equals("/deletefiles.cgi") && query.length > 1) {
            String name = URLDecoder.decode(query[1], "UTF-8");
            if (refuseDeletes) {
                reply(out, 403, "text/plain", "delete refused\n", path + " " + name);
            } else {
                int result = media.delete(query[0], name) ? 0 : -1;
                reply(out, 200, "text/xml", "<smartglass><result>" + result + "</result></smartglass>", path + " " + name);
            }
        } else if (path.startsWith("/GlassData/") && path.indexOf('/', 11) > 0) {
            int slash = path.indexOf('/', 11);
            File file = media.file(path.substring(11, slash), path.substring(slash + 1));
            if (file.isFile() && !path.contains("..")) {
                sendFile(out, file, path);
            } else {
                reply(out, 404, "text/plain", "no such file\n", path);
            }
        } else if (path.equals("/readlogs.cgi")) {
            String text;
            synchronized (log) {
                text = log.toString();
            }
            reply(out, 200, "text/plain", text, path);
        } else if (path.equals("/uploadfile.cgi") && query.length > 1) {
            reply(out, 200, "text/plain", "errno: " + upload(query[0], query[1]) + "\n", path + "?" + query[0]);
        } else {
            reply(out, 404, "text/plain", "not found\n", path);
        }
    }

    /** 0: the slice is written at its offset; 1: the offset is not where the file ends; 2: bad data. */
    private synchronized int upload(String offsetText, String hex) throws IOException {
        long offset;
        try {
            offset = Long.parseLong(offsetText);
        } catch (NumberFormatException e) {
            return 2;
        }
        if (hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*")) {
            return 2;
        }
        if (offset != 0 && offset != rom.length()) {
            return 1;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        try (FileOutputStream file = new FileOutputStream(rom, offset != 0)) {
            file.write(bytes);
        }
        return 0;
    }

    private void reply(OutputStream out, int status, String type, String body, String what) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(head(status, type, bytes.length));
        out.write(bytes);
        out.flush();
        log(status + " " + what);
    }

    private void sendFile(OutputStream out, File file, String what) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        out.write(head(200, file.getName().endsWith(".mp4") ? "video/mp4" : "image/jpeg", bytes.length));
        long start = System.currentTimeMillis();
        for (int sent = 0; sent < bytes.length; ) {
            int size = Math.min(8192, bytes.length - sent);
            out.write(bytes, sent, size);
            out.flush();
            sent += size;
            sleep(start + sent * 1000L / rate - System.currentTimeMillis());
        }
        log("200 " + what + " " + bytes.length + " bytes");
    }

    private static void sleep(long millis) {
        if (millis > 0) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static byte[] head(int status, String type, long length) {
        String reason = status == 200 ? "OK" : status == 403 ? "Forbidden" : "Not Found";
        return ("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    /** A line ended by LF or CRLF (the app's reachability probe sends bare LFs); null at the end. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                return line.size() == 0 ? null : line.toString("UTF-8");
            }
            line.write(c);
        }
        String text = line.toString("UTF-8");
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }
}
