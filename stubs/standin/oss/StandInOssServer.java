/*
 * Stand-in for the Aliyun OSS service (not to be had here): a small server on 127.0.0.1 speaking the
 * part of the OSS REST API the oss-android-sdk calls in this program (list buckets, list objects,
 * put, get, delete, copy, head). It checks each request's V1 signature ("OSS id:signature", or a
 * presigned URL) with the one access key pair it knows and stores objects as files in a directory.
 *
 * The SDK's fixed endpoint (https://oss.aliyuncs.com) and the buckets' region (reported as
 * oss-cn-hangzhou.aliyuncs.com) are reached through it as an HTTPS proxy: useForThisJvm() sets the
 * JVM's https.proxyHost/https.proxyPort and a trust store holding the stand-in's certificate. The
 * certificate is made with the JDK's keytool. main(dir, id, secret, bucket...) runs it alone.
 */
package standin.oss;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class StandInOssServer implements AutoCloseable {
    public static final String REGION = "oss-cn-hangzhou";
    public static final String ENDPOINT = REGION + ".aliyuncs.com";
    private static final char[] PASSWORD = "standin".toCharArray();

    private final File dir;
    private final String accessKeyId;
    private final String accessKeySecret;
    private final ServerSocket serverSocket;
    private final SSLContext sslContext;
    private final File trustStore;
    private final Map<String, String> savedProperties = new TreeMap<>();

    /**
     * Buckets are the sub-directories of dir; the named ones are made if missing.
     */
    public StandInOssServer(File dir, String accessKeyId, String accessKeySecret, String... buckets) throws Exception {
        this.dir = dir;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        for (String bucket : buckets) {
            new File(dir, bucket).mkdirs();
        }
        File keyStore = new File(dir, ".standin-key.p12");
        trustStore = new File(dir, ".standin-trust.p12");
        if (!keyStore.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "oss", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=oss.aliyuncs.com",
                    "-ext", "SAN=dns:oss.aliyuncs.com,dns:" + ENDPOINT + ",dns:*." + ENDPOINT,
                    "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD))
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD);
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("oss", keys.getCertificate("oss"));
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trust.store(out, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "standin-oss");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Points this JVM's HTTPS at the stand-in (proxy and trust store); close() restores them.
     */
    public void useForThisJvm() {
        setProperty("https.proxyHost", "127.0.0.1");
        setProperty("https.proxyPort", String.valueOf(getPort()));
        setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private void setProperty(String key, String value) {
        savedProperties.put(key, System.getProperty(key));
        System.setProperty(key, value);
    }

    @Override
    public void close() throws IOException {
        for (Map.Entry<String, String> entry : savedProperties.entrySet()) {
            if (entry.getValue() == null) {
                System.clearProperty(entry.getKey());
            } else {
                System.setProperty(entry.getKey(), entry.getValue());
            }
        }
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serveProxy(socket), "standin-oss-conn");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * The client's proxy connection: "CONNECT host:443", then TLS and OSS requests in the tunnel.
     */
    private void serveProxy(Socket socket) {
        try (Socket plain = socket) {
            InputStream in = new BufferedInputStream(plain.getInputStream());
            String[] connect = readLine(in).split(" ");
            while (readLine(in).length() > 0) {
                // proxy headers
            }
            if (!"CONNECT".equals(connect[0])) {
                plain.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            String host = connect[1].substring(0, connect[1].lastIndexOf(':'));
            SSLSocket tls = (SSLSocket) sslContext.getSocketFactory().createSocket(plain, host, 443, true);
            tls.setUseClientMode(false);
            InputStream tlsIn = new BufferedInputStream(tls.getInputStream());
            OutputStream tlsOut = tls.getOutputStream();
            while (serveRequest(tlsIn, tlsOut)) {
                tlsOut.flush();
            }
        } catch (Exception e) {
            // connection closed by the client
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                throw new IOException("closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    private static String decode(String s) throws IOException {
        return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
    }

    private boolean serveRequest(InputStream in, OutputStream out) throws Exception {
        String[] requestLine = readLine(in).split(" ");
        String method = requestLine[0];
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        byte[] body = new byte[headers.containsKey("Content-Length") ? Integer.parseInt(headers.get("Content-Length")) : 0];
        for (int read = 0; read < body.length; ) {
            int n = in.read(body, read, body.length - read);
            if (n < 0) {
                throw new IOException("closed");
            }
            read += n;
        }
        String target = requestLine[1];
        String rawPath = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        Map<String, String> query = new TreeMap<>();
        if (target.contains("?")) {
            for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        String host = headers.get("Host").replaceAll(":\\d+$", "");
        String bucket = host.endsWith("." + ENDPOINT) ? host.substring(0, host.length() - ENDPOINT.length() - 1) : null;
        String key = decode(rawPath.substring(1));

        if (!signatureMatches(method, headers, query, bucket == null ? "/" : "/" + bucket + "/" + key)) {
            return error(out, 403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
        }
        if (bucket == null) {
            return listBuckets(out);
        }
        File bucketDir = new File(dir, bucket);
        if (!bucketDir.isDirectory() || bucket.startsWith(".")) {
            return error(out, 404, "NoSuchBucket", "The specified bucket does not exist.");
        }
        if (key.isEmpty()) {
            return listObjects(out, bucket, bucketDir, query);
        }
        File file = new File(bucketDir, URLEncoder.encode(key, "UTF-8"));
        switch (method) {
            case "PUT":
                String copySource = headers.get("x-oss-copy-source");
                if (copySource != null) {
                    String[] source = decode(copySource.substring(1)).split("/", 2);
                    File sourceFile = new File(new File(dir, source[0]), URLEncoder.encode(source[1], "UTF-8"));
                    if (!sourceFile.isFile()) {
                        return error(out, 404, "NoSuchKey", "The specified key does not exist.");
                    }
                    Files.write(file.toPath(), Files.readAllBytes(sourceFile.toPath()));
                    return respond(out, 200, "application/xml", xml("<CopyObjectResult><ETag>" + etag(file)
                            + "</ETag><LastModified>" + iso(file.lastModified()) + "</LastModified></CopyObjectResult>"), null);
                }
                Files.write(file.toPath(), body);
                return respond(out, 200, null, new byte[0], "ETag: " + etag(file) + "\r\n");
            case "DELETE":
                file.delete();
                return respond(out, 204, null, new byte[0], null);
            case "GET":
            case "HEAD":
                if (!file.isFile()) {
                    return "HEAD".equals(method) ? respond(out, 404, null, new byte[0], null)
                            : error(out, 404, "NoSuchKey", "The specified key does not exist.");
                }
                byte[] content = Files.readAllBytes(file.toPath());
                String extra = "ETag: " + etag(file) + "\r\nLast-Modified: " + rfc1123(file.lastModified()) + "\r\n";
                String range = headers.get("Range");
                int status = 200;
                if (range != null && range.startsWith("bytes=")) {
                    String[] bounds = range.substring(6).split("-", -1);
                    int start = Integer.parseInt(bounds[0]);
                    int end = bounds[1].isEmpty() ? content.length - 1 : Math.min(Integer.parseInt(bounds[1]), content.length - 1);
                    extra += "Content-Range: bytes " + start + "-" + end + "/" + content.length + "\r\n";
                    content = java.util.Arrays.copyOfRange(content, start, end + 1);
                    status = 206;
                }
                if ("HEAD".equals(method)) {
                    out.write(("HTTP/1.1 " + status + " OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                            + content.length + "\r\nx-oss-request-id: standin\r\n" + extra + "\r\n").getBytes(StandardCharsets.UTF_8));
                    return true;
                }
                return respond(out, status, "application/octet-stream", content, extra);
            default:
                return error(out, 405, "MethodNotAllowed", "The specified method is not allowed.");
        }
    }

    /**
     * V1: base64(hmac-sha1(secret, VERB\nContent-MD5\nContent-Type\nDate\n[x-oss- headers]resource)),
     * from the Authorization header, or from a presigned URL's Expires and Signature.
     */
    private boolean signatureMatches(String method, Map<String, String> headers, Map<String, String> query, String resource) throws Exception {
        String id;
        String signature;
        String date;
        if (query.containsKey("Signature")) {
            id = query.get("OSSAccessKeyId");
            signature = query.get("Signature");
            date = query.get("Expires");
        } else {
            String authorization = headers.get("Authorization");
            if (authorization == null || !authorization.startsWith("OSS ") || !authorization.contains(":")) {
                return false;
            }
            id = authorization.substring(4, authorization.lastIndexOf(':'));
            signature = authorization.substring(authorization.lastIndexOf(':') + 1);
            date = headers.getOrDefault("Date", "");
        }
        StringBuilder toSign = new StringBuilder(method).append('\n')
                .append(headers.getOrDefault("Content-MD5", "")).append('\n')
                .append(headers.getOrDefault("Content-Type", "")).append('\n')
                .append(date).append('\n');
        Map<String, String> ossHeaders = new TreeMap<>();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey().toLowerCase(Locale.ROOT).startsWith("x-oss-")) {
                ossHeaders.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue());
            }
        }
        for (Map.Entry<String, String> header : ossHeaders.entrySet()) {
            toSign.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        toSign.append(resource);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(accessKeySecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
        return accessKeyId.equals(id) && expected.equals(signature);
    }

    private boolean listBuckets(OutputStream out) throws IOException {
        StringBuilder xml = new StringBuilder("<ListAllMyBucketsResult><Owner><ID>standin</ID><DisplayName>standin</DisplayName></Owner><Buckets>");
        for (String name : new TreeSet<>(java.util.Arrays.asList(dir.list()))) {
            if (!name.startsWith(".") && new File(dir, name).isDirectory()) {
                xml.append("<Bucket><CreationDate>").append(iso(new File(dir, name).lastModified()))
                        .append("</CreationDate><ExtranetEndpoint>").append(ENDPOINT)
                        .append("</ExtranetEndpoint><IntranetEndpoint>").append(REGION).append("-internal.aliyuncs.com")
                        .append("</IntranetEndpoint><Location>").append(REGION).append("</Location><Name>").append(name)
                        .append("</Name><StorageClass>Standard</StorageClass></Bucket>");
            }
        }
        return respond(out, 200, "application/xml", xml(xml.append("</Buckets></ListAllMyBucketsResult>").toString()), null);
    }

    private boolean listObjects(OutputStream out, String bucket, File bucketDir, Map<String, String> query) throws IOException {
        String prefix = query.getOrDefault("prefix", "");
        String delimiter = query.getOrDefault("delimiter", "");
        String marker = query.getOrDefault("marker", "");
        int maxKeys = query.containsKey("max-keys") ? Integer.parseInt(query.get("max-keys")) : 100;
        TreeSet<String> keys = new TreeSet<>();
        for (String name : bucketDir.list()) {
            keys.add(URLDecoder.decode(name, "UTF-8"));
        }
        StringBuilder contents = new StringBuilder();
        List<String> prefixes = new ArrayList<>();
        int count = 0;
        String last = null;
        boolean truncated = false;
        for (String key : keys) {
            if (!key.startsWith(prefix) || key.compareTo(marker) <= 0) {
                continue;
            }
            int cut = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
            String commonPrefix = cut < 0 ? null : key.substring(0, cut + delimiter.length());
            if (commonPrefix != null && prefixes.contains(commonPrefix)) {
                continue;
            }
            if (count == maxKeys) {
                truncated = true;
                break;
            }
            count++;
            if (commonPrefix != null) {
                prefixes.add(commonPrefix);
                last = commonPrefix;
                continue;
            }
            File file = new File(bucketDir, URLEncoder.encode(key, "UTF-8"));
            contents.append("<Contents><Key>").append(escape(key)).append("</Key><LastModified>").append(iso(file.lastModified()))
                    .append("</LastModified><ETag>").append(etag(file)).append("</ETag><Type>Normal</Type><Size>").append(file.length())
                    .append("</Size><StorageClass>Standard</StorageClass><Owner><ID>standin</ID><DisplayName>standin</DisplayName></Owner></Contents>");
            last = key;
        }
        StringBuilder xml = new StringBuilder("<ListBucketResult><Name>").append(bucket).append("</Name><Prefix>").append(escape(prefix))
                .append("</Prefix><Marker>").append(escape(marker)).append("</Marker><MaxKeys>").append(maxKeys)
                .append("</MaxKeys><Delimiter>").append(escape(delimiter)).append("</Delimiter><IsTruncated>").append(truncated)
                .append("</IsTruncated>");
        if (truncated) {
            xml.append("<NextMarker>").append(escape(last)).append("</NextMarker>");
        }
        xml.append(contents);
        for (String commonPrefix : prefixes) {
            xml.append("<CommonPrefixes><Prefix>").append(escape(commonPrefix)).append("</Prefix></CommonPrefixes>");
        }
        return respond(out, 200, "application/xml", xml(xml.append("</ListBucketResult>").toString()), null);
    }

    private boolean error(OutputStream out, int status, String code, String message) throws IOException {
        return respond(out, status, "application/xml", xml("<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>standin</RequestId><HostId>" + ENDPOINT + "</HostId></Error>"), null);
    }

    private static boolean respond(OutputStream out, int status, String contentType, byte[] body, String extraHeaders) throws IOException {
        String head = "HTTP/1.1 " + status + " Standin\r\nContent-Length: " + body.length + "\r\nx-oss-request-id: standin\r\n"
                + "Date: " + rfc1123(System.currentTimeMillis()) + "\r\n"
                + (contentType == null ? "" : "Content-Type: " + contentType + "\r\n") + (extraHeaders == null ? "" : extraHeaders) + "\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(body);
        return true;
    }

    private static byte[] xml(String s) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + s).getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String etag(File file) {
        return "\"" + Long.toHexString(file.length() * 31 + file.lastModified()).toUpperCase(Locale.ROOT) + "\"";
    }

    private static String iso(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static String rfc1123(long time) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    public static void main(String[] args) throws Exception {
        StandInOssServer server = new StandInOssServer(new File(args[0]), args[1], args[2],
                java.util.Arrays.copyOfRange(args, 3, args.length));
        System.out.println("OSS stand-in: https proxy 127.0.0.1:" + server.getPort() + ", trust store " + server.trustStore);
        Thread.currentThread().join();
    }
}
