/*
 * Stand-in for the app's backend (the server at BuildConfig.SERVER_URL): a small HTTP server on
 * 127.0.0.1 with the endpoints the app calls, over its own users, params and bundle files (data
 * files in resources/backend/). Each endpoint is one handler, registered by its path in routes.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import okio.Buffer;
import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

public class BackendServer {

    private static final String RES = "backend/";
    private static final String BUNDLES = RES + "bundles/";
    private static final String JSON_TYPE = "application/json;charset=UTF-8";

    /** Shell error code for a request without a valid session (ErrorUtils.ERROR_LOGIN_AGAIN). */
    private static final String EC_LOGIN_AGAIN = "19405";
    /** Shell error code for a wrong check code sc (ErrorUtils.ERROR_SECURITY_CODE). */
    private static final String EC_SECURITY_CODE = "19206";
    /** Shell error code for a missing parameter (ErrorUtils.ERROR_PARAMETER_ERR). */
    private static final String EC_PARAMETER = "19205";
    /** The afterDoClass of an ID-card picture upload (OkReq.AFTER_UPLOAD_ID_CARD). */
    private static final String ID_CARD_PLUGIN = "com.dfp.plugin.ywt.orc.AfterUploadIdCard";

    private interface Handler {
        void handle(HttpExchange exchange, Map<String, String> params) throws IOException;
    }

    private static class User {
        final String loginCode;
        final String password;
        final String uid;
        final boolean admin;

        User(String loginCode, String password, String uid, boolean admin) {
            this.loginCode = loginCode;
            this.password = password;
            this.uid = uid;
            this.admin = admin;
        }
    }

    /** Request parameters, with the file parts of a multipart body by part name. */
    private static class Params extends HashMap<String, String> {
        final Map<String, byte[]> files = new HashMap<>();
    }

    /** An uploaded file with the fields it came with (the file's part holds its file name). */
    public static final class Upload {
        public final Map<String, String> fields;
        public final byte[] file;

        Upload(Map<String, String> fields, byte[] file) {
            this.fields = fields;
            this.file = file;
        }
    }

    private static class BadRequest extends Exception {
        BadRequest(String message) {
            super(message);
        }
    }

    private final HttpServer server;
    private final String contextPath;
    /** POST endpoints by path under the context path. */
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    /** Bundle files by path under the context path, e.g. "/weex/ywt/dist/login.js". */
    private final Map<String, byte[]> bundles = new TreeMap<>();
    private String printSize;

    private BackendServer(String contextPath, int port) throws IOException {
        this.contextPath = contextPath;
        routes.put("/app/ywt/sys/getAppParam.do", this::getAppParam);
        routes.put("/app/ywt/sys/getFilesMD5.do", this::getFilesMD5);
        routes.put("/framework/login_ajax.do", this::login);
        routes.put("/app/ywt/common/getUserIsAdmin.do", this::getUserIsAdmin);
        routes.put("/byg/print/getImage.do", this::getPrintImage);
        routes.put("/attach/upload.do", this::upload);

        loadUsers();
        loadParams();
        loadBundles();

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(contextPath.isEmpty() ? "/" : contextPath, this::dispatch);
        server.start();
    }

    /**
     * Starts the server on 127.0.0.1 at the port of serverUrl (e.g. "http://127.0.0.1:18080/ywt"),
     * serving everything under its path.
     */
    public static BackendServer start(String serverUrl) throws IOException {
        URL url = new URL(serverUrl);
        int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
        String path = url.getPath();
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return new BackendServer(path, port);
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addUser(String loginCode, String password, String uid, boolean admin) {
        users.put(loginCode, new User(loginCode, password, uid, admin));
    }

    public synchronized void setParam(String name, String value) {
        params.put(name, value);
    }

    /** The PRINT_SIZE header sent as it is; null sends the picture's own size. */
    public synchronized void setPrintSize(String header) {
        printSize = header;
    }

    /** Replaces or adds a bundle file; path is under the server path, e.g. "/weex/ywt/dist/home.js". */
    public synchronized void setBundle(String path, String text) {
        bundles.put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The login code of the session's user, or null when there is no such session. */
    public synchronized String getSessionUser(String sessionKey) {
        User user = sessions.get(sessionKey);
        return user == null ? null : user.loginCode;
    }

    /** The file stored under attachId with its fields, or null. */
    public synchronized Upload getUpload(String attachId) {
        return uploads.get(attachId);
    }

    // ---- endpoints ----

    /** {"isOk":true,"data":"<params as JSON text>"} */
    private synchronized void getAppParam(HttpExchange exchange, Map<String, String> p) throws IOException {
        JSONObject res = new JSONObject(true);
        res.put("isOk", true);
        res.put("data", JSON.toJSONString(params));
        sendJson(exchange, 200, res);
    }

    /** {"isOk":true,"data":"{\"md5\":{<file key>:<md5>}}"}, keyed as the app keys a bundle URL. */
    private synchronized void getFilesMD5(HttpExchange exchange, Map<String, String> p) throws IOException {
        JSONObject md5 = new JSONObject(true);
        for (Map.Entry<String, byte[]> e : bundles.entrySet()) {
            String key = fileKey(contextPath + e.getKey());
            if (!key.isEmpty()) md5.put(key, md5Hex(e.getValue()));
        }
        JSONObject data = new JSONObject();
        data.put("md5", md5);
        JSONObject res = new JSONObject(true);
        res.put("isOk", true);
        res.put("data", data.toJSONString());
        sendJson(exchange, 200, res);
    }

    /**
     * username = Base64(login code) with password = Base64(password), or uid = Base64(uid) with
     * password = Base64(MD5 hex of uid). {"success":true,"msg":<session key>} or
     * {"success":false,"msg":<reason>}.
     */
    private synchronized void login(HttpExchange exchange, Map<String, String> p) throws IOException {
        String username = p.get("username");
        String uid = p.get("uid");
        String password = p.get("password");
        if ((username == null && uid == null) || password == null) {
            sendError(exchange, 400, "username or uid, and password are required");
            return;
        }
        String code;
        String pwd;
        try {
            code = decode64(username != null ? username : uid);
            pwd = decode64(password);
        } catch (IllegalArgumentException e) {
            sendError(exchange, 400, "username, uid and password must be Base64");
            return;
        }
        User user = null;
        if (username != null) {
            user = users.get(code);
        } else {
            for (User u : users.values()) {
                if (code.equals(u.uid)) user = u;
            }
        }
        JSONObject res = new JSONObject(true);
        if (user == null) {
            res.put("success", false);
            res.put("msg", "账号不存在");
        } else if (!pwd.equals(username != null ? user.password : md5Hex(code.getBytes(StandardCharsets.UTF_8)))) {
            res.put("success", false);
            res.put("msg", "用户名或密码错误");
        } else {
            String sessionKey = UUID.randomUUID().toString().replace("-", "");
            sessions.put(sessionKey, user);
            res.put("success", true);
            res.put("msg", sessionKey);
        }
        sendJson(exchange, 200, res);
    }

    /** Shell response with data {"isAdmin":<flag of the _sk session's user>}. */
    private synchronized void getUserIsAdmin(HttpExchange exchange, Map<String, String> p) throws IOException {
        User user = sessions.get(p.get("_sk"));
        if (user == null) {
            sendJson(exchange, 200, shellError(EC_LOGIN_AGAIN, "未获取到登录信息，请重新登陆"));
            return;
        }
        JSONObject data = new JSONObject();
        data.put("isAdmin", user.admin);
        sendJson(exchange, 200, shell(data.toJSONString()));
    }

    /**
     * The receipt picture of the request's data (one "name: value" line each, black on white, PNG)
     * at the printers' 203 dpi, with headers PRINT_SIZE (JSON: ratio, length, horizontal and
     * vertical in inches) and PRINT_INFO (URL-encoded JSON of printers.json, name to address).
     */
    private synchronized void getPrintImage(HttpExchange exchange, Map<String, String> p) throws IOException {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (!"_sk".equals(e.getKey())) lines.add(e.getKey() + ": " + e.getValue());
        }
        int width = 384;
        int height = 16 + 28 * lines.size();
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
        for (int i = 0; i < lines.size(); i++) {
            g.drawString(lines.get(i), 8, 30 + 28 * i);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);

        JSONObject size = new JSONObject(true);
        size.put("ratio", 1);
        size.put("length", (height + 40) / 203.0);
        size.put("horizontal", 0.1);
        size.put("vertical", 0.1);
        exchange.getResponseHeaders().set("PRINT_SIZE", printSize != null ? printSize : size.toJSONString());
        exchange.getResponseHeaders().set("PRINT_INFO",
                URLEncoder.encode(JSON.parseObject(resourceText("printers.json")).toJSONString(), "UTF-8"));
        send(exchange, 200, "image/png", png.toByteArray());
    }

    /**
     * Multipart upload (OkJs/OkReq postFile) by the _sk session's user: the "upload" file part is
     * stored with the other fields under a new attach id. Shell data {"attach_id":...}; an ID-card
     * upload (afterDoClass) adds "ocr_success" and the card's fields read from the QR code on the
     * picture.
     */
    private synchronized void upload(HttpExchange exchange, Map<String, String> p) throws IOException {
        if (sessions.get(p.get("_sk")) == null) {
            sendJson(exchange, 200, shellError(EC_LOGIN_AGAIN, "未获取到登录信息，请重新登陆"));
            return;
        }
        byte[] file = ((Params) p).files.get("upload");
        if (file == null) {
            sendJson(exchange, 200, shellError(EC_PARAMETER, "参数错误"));
            return;
        }
        String attachId = UUID.randomUUID().toString().replace("-", "");
        uploads.put(attachId, new Upload(new HashMap<>(p), file));
        JSONObject data = new JSONObject(true);
        if (ID_CARD_PLUGIN.equals(p.get("afterDoClass"))) {
            JSONObject card = readCardCode(file);
            if (card != null) data.putAll(card);
            data.put("ocr_success", card != null);
        }
        data.put("attach_id", attachId);
        sendJson(exchange, 200, shell(data.toJSONString()));
    }

    /** GET of a bundle file or an image. */
    private synchronized void getBundle(HttpExchange exchange, String path) throws IOException {
        byte[] file = bundles.get(path);
        if (file == null) {
            sendError(exchange, 404, "no such file: " + path);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(path);
        send(exchange, 200, type != null && type.startsWith("image/") ? type : "application/javascript;charset=UTF-8", file);
    }

    // ---- request handling ----

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(contextPath.length());
            String method = exchange.getRequestMethod();
            Handler handler = routes.get(path);
            if (handler != null) {
                if (!"POST".equals(method)) {
                    exchange.getResponseHeaders().set("Allow", "POST");
                    sendError(exchange, 405, "use POST");
                    return;
                }
                Map<String, String> p;
                try {
                    p = requestParams(exchange);
                } catch (BadRequest e) {
                    sendError(exchange, 400, e.getMessage());
                    return;
                }
                if (checkCodeFails(p)) {
                    sendJson(exchange, 200, shellError(EC_SECURITY_CODE, "防伪码错误"));
                    return;
                }
                handler.handle(exchange, p);
            } else if ("GET".equals(method)) {
                getBundle(exchange, path);
            } else {
                sendError(exchange, 404, "no such endpoint: " + path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendError(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /**
     * Query parameters merged with the body's: a form body (application/x-www-form-urlencoded), a
     * multipart body (OkJs/OkReq postFile) or a JSON object body (OkJs.post(Map) sends JSON text as
     * text/plain).
     */
    private static Map<String, String> requestParams(HttpExchange exchange) throws IOException, BadRequest {
        Params p = new Params();
        parseForm(exchange.getRequestURI().getRawQuery(), p);
        byte[] raw = readAll(exchange.getRequestBody());
        String body = new String(raw, StandardCharsets.UTF_8).trim();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            parseMultipart(raw, type, p);
        } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(body, p);
        } else if (body.startsWith("{")) {
            JSONObject json;
            try {
                json = JSON.parseObject(body);
            } catch (RuntimeException e) {
                throw new BadRequest("body is not a JSON object");
            }
            for (String key : json.keySet()) {
                p.put(key, json.getString(key));
            }
        }
        return p;
    }

    /**
     * A request carrying the check code sc (WXHttpAdapter adds it for a data parameter) is
     * refused unless sc is the MD5 hex of its data, as UtilEncode.getCheckCode computes it.
     */
    private static boolean checkCodeFails(Map<String, String> p) {
        String sc = p.get("sc");
        String data = p.get("data");
        return sc != null && !sc.equals(data == null ? "" : md5Hex(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static void parseForm(String form, Map<String, String> p) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            String value = i < 0 ? "" : pair.substring(i + 1);
            p.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    /** Text parts into p; a file part (one with a filename) into p.files, its file name into p. */
    private static void parseMultipart(byte[] body, String type, Params p) throws BadRequest {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!boundary.find()) throw new BadRequest("multipart body without boundary");
        ByteString delimiter = ByteString.encodeUtf8("\r\n--" + boundary.group(1));
        Buffer in = new Buffer().writeUtf8("\r\n").write(body);
        try {
            long at = in.indexOf(delimiter);
            while (at >= 0) {
                in.skip(at + delimiter.size());
                String after = in.readUtf8LineStrict();
                if (after.startsWith("--")) return;
                String name = null;
                String fileName = null;
                for (String line = in.readUtf8LineStrict(); !line.isEmpty(); line = in.readUtf8LineStrict()) {
                    if (line.toLowerCase().startsWith("content-disposition:")) {
                        name = dispositionParam(line, "name");
                        fileName = dispositionParam(line, "filename");
                    }
                }
                at = in.indexOf(delimiter);
                if (name == null || at < 0) break;
                byte[] content = in.readByteArray(at);
                at = 0;
                if (fileName == null) {
                    p.put(name, new String(content, StandardCharsets.UTF_8));
                } else {
                    p.put(name, fileName);
                    p.files.put(name, content);
                }
            }
        } catch (IOException e) {
            // a part cut short
        }
        throw new BadRequest("broken multipart body");
    }

    private static String dispositionParam(String header, String key) {
        Matcher m = Pattern.compile(";\\s*" + key + "=(\"([^\"]*)\"|[^;]*)").matcher(header);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2) : m.group(1).trim();
    }

    /**
     * Stands in for the ID-card recognition service: the card's fields as the JSON object in the
     * QR code on the picture, or null when the picture has none. A photo that zxing can't read at
     * full size is tried again at half size, as photo readers do.
     */
    private static JSONObject readCardCode(byte[] picture) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
            if (image == null) return null;
            int w = image.getWidth();
            int h = image.getHeight();
            int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
            for (int step = 1; step <= 2; step++) {
                int sw = w / step;
                int sh = h / step;
                int[] sampled = new int[sw * sh];
                for (int y = 0; y < sh; y++) {
                    for (int x = 0; x < sw; x++) sampled[y * sw + x] = pixels[y * step * w + x * step];
                }
                try {
                    return JSON.parseObject(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                            new RGBLuminanceSource(sw, sh, sampled))), hints).getText());
                } catch (ReaderException e) {
                    // not found at this size
                }
            }
        } catch (IOException | RuntimeException e) {
            // not a picture, or not the card's fields
        }
        return null;
    }

    // ---- responses ----

    /** The shell response the app checks (OkReq): data, _ec "0" and _sc = MD5 hex of data. */
    private static JSONObject shell(String data) {
        JSONObject res = new JSONObject(true);
        res.put("data", data);
        res.put("_ec", "0");
        res.put("_sc", md5Hex(data.getBytes(StandardCharsets.UTF_8)));
        return res;
    }

    private static JSONObject shellError(String ec, String et) {
        JSONObject res = new JSONObject(true);
        res.put("data", "{}");
        res.put("_ec", ec);
        res.put("_et", et);
        return res;
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, JSON_TYPE, json.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** An error body without "success" or "isOk", which the app takes as a server error. */
    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        JSONObject res = new JSONObject();
        res.put("error", message);
        sendJson(exchange, status, res);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- data files ----

    private void loadUsers() throws IOException {
        JSONArray list = JSON.parseArray(resourceText("users.json"));
        for (int i = 0; i < list.size(); i++) {
            JSONObject u = list.getJSONObject(i);
            addUser(u.getString("login_code"), u.getString("password"), u.getString("uid"),
                    u.getBooleanValue("admin"));
        }
    }

    private void loadParams() throws IOException {
        JSONObject json = JSON.parseObject(resourceText("params.json"), Feature.OrderedField);
        for (String key : json.keySet()) {
            setParam(key, json.getString(key));
        }
    }

    /** Every file under resources/backend/bundles/, whether the resources are a folder or a jar. */
    private void loadBundles() throws IOException {
        ClassLoader loader = BackendServer.class.getClassLoader();
        URL root = loader.getResource(BUNDLES);
        if (root == null) return;
        List<String> names = new ArrayList<>();
        Path dir;
        try {
            dir = Paths.get(root.toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(Files::isRegularFile)
                    .forEach(f -> names.add(dir.relativize(f).toString()));
        }
        for (String name : names) {
            try (InputStream in = loader.getResourceAsStream(BUNDLES + name)) {
                bundles.put("/" + name, readAll(in));
            }
        }
    }

    private static String resourceText(String name) throws IOException {
        try (InputStream in = BackendServer.class.getClassLoader().getResourceAsStream(RES + name)) {
            if (in == null) throw new IOException("missing resource " + RES + name);
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    // ---- encodings shared with the app (UtilEncode, JJWXSDKInstance) ----

    /**
     * The app's cache key of a bundle URL path (JJWXSDKInstance.markFileKey): its segments after
     * the first joined by "_"; "" when there are fewer than two segments.
     */
    private static String fileKey(String urlPath) {
        List<String> segments = new ArrayList<>();
        for (String s : urlPath.split("/")) {
            if (!s.isEmpty()) segments.add(s);
        }
        if (segments.size() < 2) return "";
        return String.join("_", segments.subList(1, segments.size()));
    }

    private static String decode64(String s) {
        return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }

    /** Lower-case hex MD5. */
    private static String md5Hex(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (BufferedSource source = Okio.buffer(Okio.source(in))) {
            return source.readByteArray();
        }
    }
}
