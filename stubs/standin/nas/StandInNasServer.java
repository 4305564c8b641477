/*
 * Stand-in for the NAS HTTP API (not to be had here): a small HTTP server on 127.0.0.1 answering the four
 * calls of this program, POST /?controller=explorer&operate=createDownloadLink | createUploadLink |
 * deleteLink | isUNas, as ActivityMain.createLink, ActivityContactsBackupShare and
 * CurrentServerSubject read them: {"code":200,"data":{"result":..,"uuid":..,"down_base_url"|"upload_base_url":..,"info":..}}.
 * username and pwd come RSA-encrypted (base64) with Contracts.getPublicKey(); it decrypts them with
 * stubs/nas/nas_private_key.pem and checks them against the one account it knows. It keeps the links it
 * made (uuid -> type and path) in memory. Bodies are forms, isUNas's JSON. main(port, user, password)
 * runs it alone.
 */
package standin.nas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public class StandInNasServer implements AutoCloseable {
    private final HttpServer server;
    private final PrivateKey key;
    private final String user;
    /** The account's password; a test may change it as if changed on the NAS. */
    public String password;
    /** uuid -> "download:<path>" or "upload:<path>" */
    public final Map<String, String> links = new ConcurrentHashMap<>();

    public StandInNasServer(int port, String user, String password) throws Exception {
        this.user = user;
        this.password = password;
        String pem = new String(Files.readAllBytes(Paths.get("stubs/nas/nas_private_key.pem")), StandardCharsets.US_ASCII);
        pem = pem.substring(pem.indexOf("-----BEGIN PRIVATE KEY-----") + 27, pem.indexOf("-----END"));
        key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new StandInNasServer(Integer.parseInt(args[0]), args[1], args[2]);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String operate = query == null ? "" : query.replaceAll(".*operate=", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> para = new HashMap<>();
        if (body.startsWith("{")) {
            for (Map.Entry<String, Object> e : JSON.parseObject(body).entrySet()) {
                para.put(e.getKey(), String.valueOf(e.getValue()));
            }
        } else {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    para.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        JSONObject data = new JSONObject();
        if (operate.equals("deleteLink")) {
            boolean all = true;
            for (Object o : JSON.parseArray(para.get("uuid"))) {
                all &= links.remove(((JSONObject) o).getString("uuid")) != null;
            }
            data.put("result", all);
        } else if (!account(para)) {
            data.put("result", false);
            data.put("info", "wrong user name or password");
        } else if (operate.equals("isUNas")) {
            data.put("result", true);
        } else if (operate.equals("createDownloadLink") || operate.equals("createUploadLink")) {
            boolean down = operate.equals("createDownloadLink");
            String uuid = UUID.randomUUID().toString().replace("-", "");
            links.put(uuid, (down ? "download:" : "upload:") + para.get("filepath"));
            data.put("result", true);
            data.put("uuid", uuid);
            data.put(down ? "down_base_url" : "upload_base_url", "/?share/" + (down ? "file" : "upload") + "&sid=" + uuid);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        JSONObject res = new JSONObject();
        res.put("code", 200);
        res.put("data", data);
        byte[] out = res.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private boolean account(Map<String, String> para) {
        try {
            return user.equals(decrypt(para.get("username"))) && password.equals(decrypt(para.get("pwd")));
        } catch (Exception e) {
            return false;
        }
    }

    private String decrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
    }
}
