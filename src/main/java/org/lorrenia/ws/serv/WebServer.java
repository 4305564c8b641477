package org.lorrenia.ws.serv;

import org.lorrenia.ws.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A small HTTP server for GET: a folder under the root gives a page listing it, a file gives its
 * bytes. Each connection answers one request and is closed.
 */
public class WebServer implements Runnable {
    /** The port could not be bound (taken by another, or not allowed). */
    public static final int ERR_PORT_IN_USE = 1;

    public interface OnWebServListener {
        void onStarted();

        void onError(int errortype);

        void onStopped();
    }

    private final int port;
    private final File root;
    private final OnWebServListener listener;
    private ServerSocket serverSocket;

    public WebServer(int port, String root, OnWebServListener listener) {
        this.port = port;
        this.root = new File(root);
        this.listener = listener;
    }

    /**
     * The port is bound before this returns, so onError or onStarted has been called by then;
     * requests are then accepted on a thread of their own.
     */
    public void start() {
        try {
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            listener.onError(ERR_PORT_IN_USE);
            return;
        }
        listener.onStarted();
        new Thread(this).start();
    }

    public void close() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                final Socket socket = serverSocket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }).start();
            }
        } catch (IOException e) {
            // close() ends accept() this way
            listener.onStopped();
        }
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String rawPath = in.readLine().split(" ")[1].split("\\?")[0];
            // The headers are read up to the blank line: closing with them unread could reset the
            // connection before the client has read the answer.
            String line;
            do {
                line = in.readLine();
            } while (line != null && !line.isEmpty());
            OutputStream out = socket.getOutputStream();
            try {
                answer(out, rawPath);
            } catch (IOException | URISyntaxException e) {
                // e.g. a page template is missing
                page(out, "503 Service Unavailable", "503.html", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void answer(OutputStream out, String rawPath) throws Exception {
        String path = new URI(rawPath).getPath();
        File file = new File(root, path);
        if (!file.exists()) {
            page(out, "404 Not Found", "404.html", null);
        } else if (!file.canRead() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            page(out, "403 Forbidden", "403.html", null);
        } else if (file.isDirectory()) {
            // Links are absolute, with a "/" after folders, so they hold whether or not the
            // request ended with "/".
            String base = rawPath.endsWith("/") ? rawPath : rawPath + "/";
            File[] children = file.listFiles();
            Arrays.sort(children);
            List<Map<String, Object>> files = new ArrayList<>();
            for (File child : children) {
                String slash = child.isDirectory() ? "/" : "";
                Map<String, Object> item = new HashMap<>();
                item.put("name", child.getName() + slash);
                item.put("href", base + URLEncoder.encode(child.getName(), "UTF-8").replace("+", "%20") + slash);
                files.add(item);
            }
            Map<String, Object> bindings = new HashMap<>();
            bindings.put("path", path);
            bindings.put("files", files);
            page(out, "200 OK", "list.html", bindings);
        } else {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            head(out, "200 OK", type == null ? "application/octet-stream" : type, file.length());
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8 * 1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                in.close();
            }
        }
    }

    /**
     * Renders a template of APP_DIR as the answer.
     */
    private void page(OutputStream out, String status, String temp, Map<String, Object> bindings)
            throws IOException {
        byte[] body = TempCacheFilter.render(new File(Constants.APP_DIR, temp), bindings).getBytes("UTF-8");
        head(out, status, "text/html; charset=utf-8", body.length);
        out.write(body);
    }

    private void head(OutputStream out, String status, String type, long length) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + length
                + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
    }
}
