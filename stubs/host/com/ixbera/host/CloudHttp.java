/*
 * Answers here are made up from the request rather than produced by real services. Speech is one
 * sine pitch per character, and a recognised file reports its byte count and format instead of its
 * words. A summary is the first sentence plus a word count. A translation is the text with the
 * target language put in front. An image is two colours taken from the seed's hash. A task stays
 * "processing" for a fixed number of queries, not for as long as any work takes.
 */
package com.ixbera.host;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The SDK's HTTP routes on the cloud stand-in, each answer computed from the request: the LLM SSE
 * stream (summary, translate, travel-info extraction), HTTP TTS (PCM or MP3), the upload sign
 * and the object store it points at, file ASR / text summary tasks, text to image, feed tags and
 * content, and the audio (16 kHz 16-bit mono PCM) and PNG files those answers link to.
 */
public final class CloudHttp {
    /** Upload host handed out by the sign; the SDK posts to CUSTOM_DOMAIN + "/" + host. */
    public static final String TOS_HOST = "tos-upload";
    /** A task answers "processing" to this many queries before its result. */
    public static final int PROCESSING_QUERIES = 1;

    private static final Gson GSON = new Gson();
    private final CloudStandIn cloud;
    private final AtomicInteger ids = new AtomicInteger();
    /** uploaded objects by key */
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** file and image tasks by id: their result and how often they were queried */
    private final Map<String, Map<String, Object>> tasks = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> queries = new ConcurrentHashMap<>();

    private CloudHttp(CloudStandIn cloud) {
        this.cloud = cloud;
    }

    public static void install(CloudStandIn cloud) {
        CloudHttp http = new CloudHttp(cloud);
        cloud.route("/tis/ai/device/llm/stream", http.authed(http::llm));
        cloud.route("/sdk/ai/tts", http.authed(http::tts));
        cloud.route("/starburst/ai/tos/sign", http.authed(http::tosSign));
        cloud.route("/" + TOS_HOST, http::upload);
        cloud.route("/tis/ai/audio/device/asr/byfile/create", http.authed(http::createFileTask));
        cloud.route("/tis/ai/audio/device/asr/byfile/query", http.authed(http::queryFileTask));
        cloud.route("/starburst/ai/aigc/create/async", http.authed(http::createImageTask));
        cloud.route("/starburst/ai/aigc/task/query", http.authed(http::queryImageTask));
        cloud.route("/tis/ai/interest/tag/get", http.authed(http::tags));
        cloud.route("/tis/ai/interest/content/get", http.authed(http::content));
        cloud.route("/files/audio", r -> new MockResponse().setHeader("Content-Type", "application/octet-stream")
                .setBody(new Buffer().write(tone(r.getRequestUrl().queryParameter("text"), 1f))));
        cloud.route("/files/image", http::image);
    }

    private CloudStandIn.Handler authed(CloudStandIn.Handler handler) {
        return r -> cloud.authorised(r) ? handler.handle(r) : new MockResponse().setResponseCode(401).setBody("unauthorized");
    }

    private static JsonObject body(RecordedRequest r) {
        return JsonParser.parseString(r.getBody().readUtf8()).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private Map<String, Object> reply(RecordedRequest r, int code, String msg) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code);
        reply.put("msg", msg);
        reply.put("requestId", "req-" + r.getSequenceNumber());
        return reply;
    }

    // ---- LLM ----

    /** First sentence and the word count: "Summary: <first sentence> (N words)". */
    public static String summary(String text) {
        String first = text.trim().split("(?<=[.!?。！？])\\s*", 2)[0];
        return "Summary: " + first + " (" + text.trim().split("\\s+").length + " words)";
    }

    /** {"from":..,"to":..,"time":..} from "from X", "to Y" and the first hh:mm of the text. */
    public static String travelInfo(String text) {
        Map<String, String> info = new LinkedHashMap<>();
        info.put("from", find("\\bfrom (\\p{L}+)", text));
        info.put("to", find("\\bto (\\p{L}+)", text));
        info.put("time", find("\\b(\\d{1,2}:\\d{2})\\b", text));
        return GSON.toJson(info);
    }

    private static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : "";
    }

    /**
     * SSE: the answer in three data events (deltas), the last with complete=true, sent slowly
     * (64 bytes per 20 ms) so a stream can be cancelled half-way.
     */
    private MockResponse llm(RecordedRequest r) {
        JsonObject body = body(r);
        String text = str(body, "text") == null ? "" : str(body, "text");
        String scene = String.valueOf(str(body, "scene"));
        String answer;
        switch (scene) {
            case "summary":
                answer = summary(text);
                break;
            case "translate":
                answer = "[" + str(body.getAsJsonObject("translateParam"), "targetLanguage") + "] " + text;
                break;
            case "travel_info_extraction":
                answer = travelInfo(text);
                break;
            default:
                return cloud.json(reply(r, 400, "unknown scene " + scene)).setResponseCode(400);
        }
        StringBuilder sse = new StringBuilder();
        int piece = (answer.length() + 2) / 3;
        for (int start = 0; start < answer.length(); start += piece) {
            int end = Math.min(answer.length(), start + piece);
            Map<String, Object> event = reply(r, 200, "success");
            event.put("llmResponse", answer.substring(start, end));
            event.put("complete", end == answer.length());
            event.put("contextId", "ctx-" + r.getSequenceNumber());
            event.put("inputToken", text.length());
            event.put("outputToken", end);
            sse.append("data: ").append(GSON.toJson(event)).append("\n\n");
        }
        return new MockResponse().setHeader("Content-Type", "text/event-stream").setBody(sse.toString())
                .throttleBody(64, 20, TimeUnit.MILLISECONDS);
    }

    // ---- TTS ----

    /** 16 kHz 16-bit mono PCM, 100 ms per character at speed 1, each character its own pitch. */
    public static byte[] tone(String text, float speed) {
        return tone(text, speed, 16000);
    }

    /** The same speech at another sample rate. */
    static byte[] tone(String text, float speed, int rate) {
        text = text == null ? "" : text;
        int perChar = Math.round(rate / 10f / speed);
        byte[] pcm = new byte[text.length() * perChar * 2];
        for (int i = 0; i < text.length() * perChar; i++) {
            double hz = 200 + (text.charAt(i / perChar) % 40) * 20;
            short s = (short) (8000 * Math.sin(2 * Math.PI * hz * i / rate));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** body {"RequestJson": "{user, audio{voice_type, encoding, speed_ratio, rate}, request{reqid, text}}"} */
    private MockResponse tts(RecordedRequest r) {
        JsonObject request = JsonParser.parseString(str(body(r), "RequestJson")).getAsJsonObject();
        JsonObject audio = request.getAsJsonObject("audio");
        JsonObject req = request.getAsJsonObject("request");
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("reqid", str(req, "reqid"));
        String encoding = str(audio, "encoding");
        if (!"pcm".equals(encoding) && !"mp3".equals(encoding)) {
            reply.put("code", 3001);
            reply.put("message", "unsupported encoding " + encoding);
            return cloud.json(reply);
        }
        // pcm at 16 kHz, mp3 at 24 kHz, whatever rate is asked
        int rate = "mp3".equals(encoding) ? 24000 : 16000;
        byte[] pcm = tone(str(req, "text"), audio.get("speed_ratio").getAsFloat(), rate);
        reply.put("code", 3000);
        reply.put("message", "Success");
        reply.put("operation", "query");
        reply.put("sequence", -1);
        reply.put("data", Base64.getEncoder().encodeToString("mp3".equals(encoding) ? mp3(pcm, rate) : pcm));
        reply.put("addition", Map.of("duration", String.valueOf(pcm.length * 500L / rate)));
        return cloud.json(reply);
    }

    /** 16-bit mono PCM as MP3 (layer III, 32 kbit/s CBR, at the PCM's rate), encoded by jump3r. */
    static byte[] mp3(byte[] pcm, int rate) {
        LameEncoder encoder = new LameEncoder(new AudioFormat(rate, 16, 1, true, false), 32,
                LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        // the rate kept: left to itself, LAME takes 32 kbit/s down to 22.05 kHz
        encoder.setTargetFormat(new AudioFormat(LameEncoder.MPEG2L3, rate, AudioSystem.NOT_SPECIFIED, 1,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[encoder.getMP3BufferSize()];
        for (int at = 0; at < pcm.length; at += encoder.getPCMBufferSize()) {
            out.write(buffer, 0, encoder.encodeBuffer(pcm, at, Math.min(encoder.getPCMBufferSize(), pcm.length - at), buffer));
        }
        out.write(buffer, 0, encoder.encodeFinish(buffer));
        encoder.close();
        return out.toByteArray();
    }

    // ---- upload and file tasks ----

    /** GET ?expireMinute: a policy for keys under "audio/<deviceName>/", signed with the product secret. */
    private MockResponse tosSign(RecordedRequest r) {
        String path = "audio/" + r.getHeader("deviceName") + "/";
        long expires = System.currentTimeMillis() + 60_000L * Integer.parseInt(r.getRequestUrl().queryParameter("expireMinute"));
        SimpleDateFormat iso = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String policy = Base64.getEncoder().encodeToString(GSON.toJson(
                Map.of("expiration", expires, "keyPrefix", path)).getBytes(StandardCharsets.UTF_8));
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("path", path);
        bean.put("host", TOS_HOST);
        bean.put("policy", policy);
        bean.put("algorithm", "TOS4-HMAC-SHA256");
        bean.put("credential", r.getHeader("deviceName") + "/" + iso.format(new Date()).substring(0, 8));
        bean.put("date", iso.format(new Date()));
        bean.put("signature", CloudStandIn.hmac("HmacSHA256", cloud.productSecret, policy));
        return cloud.json(bean);
    }

    /** Multipart form: the policy fields, key, and the file; stores the file under key, answers 204. */
    private MockResponse upload(RecordedRequest r) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        byte[] file = null;
        String boundary = MediaType.get(r.getHeader("Content-Type")).parameter("boundary");
        try (MultipartReader reader = new MultipartReader(r.getBody(), boundary)) {
            for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                String disposition = part.headers().get("Content-Disposition");
                if (disposition.contains("filename=")) {
                    file = part.body().readByteArray();
                } else {
                    fields.put(find("name=\"([^\"]+)\"", disposition), part.body().readUtf8());
                }
            }
        }
        String policy = fields.get("policy");
        String key = fields.get("key");
        JsonObject terms = JsonParser.parseString(new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8)).getAsJsonObject();
        if (file == null || key == null || !CloudStandIn.hmac("HmacSHA256", cloud.productSecret, policy).equals(fields.get("x-tos-signature"))
                || !key.startsWith(terms.get("keyPrefix").getAsString()) || terms.get("expiration").getAsLong() < System.currentTimeMillis()) {
            return new MockResponse().setResponseCode(403);
        }
        objects.put(key, file);
        return new MockResponse().setResponseCode(204);
    }

    /**
     * body {fileId | text, format, sampleRate, codec, translate, language, targetLanguage, summary,
     * speakerSplit}. A file is "recognised": its text reports its size and format.
     */
    private MockResponse createFileTask(RecordedRequest r) {
        JsonObject body = body(r);
        String fileId = str(body, "fileId");
        Map<String, Object> result = new LinkedHashMap<>();
        String text;
        List<Object> pieces = new ArrayList<>();
        if (fileId != null) {
            byte[] file = objects.get(fileId);
            if (file == null) {
                return cloud.json(reply(r, 404, "no such file " + fileId));
            }
            text = "recognised " + file.length + " bytes of " + str(body, "format");
            int rate = body.get("sampleRate").getAsInt();
            long ms = "pcm".equals(str(body, "codec")) && rate > 0 ? file.length * 1000L / (rate * 2L) : 0;
            pieces.add(Map.of("text", text, "start_time", 0, "end_time", ms, "additions", Map.of("speaker", 0)));
        } else {
            text = str(body, "text");
        }
        String taskId = "task-" + ids.incrementAndGet();
        result.put("taskId", taskId);
        result.put("text", text);
        result.put("summary", body.get("summary").getAsBoolean() ? summary(text) : "");
        result.put("pieces", pieces);
        tasks.put(taskId, result);
        Map<String, Object> reply = reply(r, 200, "success");
        reply.put("taskId", taskId);
        return cloud.json(reply);
    }

    /** body {taskId}: 2001 "processing" PROCESSING_QUERIES times, then 200 with the result. */
    private MockResponse queryFileTask(RecordedRequest r) {
        String taskId = str(body(r), "taskId");
        Map<String, Object> result = tasks.get(taskId);
        boolean processing = result != null && queries.computeIfAbsent(taskId, k -> new AtomicInteger()).incrementAndGet() <= PROCESSING_QUERIES;
        Map<String, Object> reply = reply(r, result == null ? 404 : processing ? 2001 : 200,
                result == null ? "no such task" : processing ? "processing" : "success");
        reply.put("taskId", taskId);
        if (result != null && !processing) {
            reply.putAll(result);
        }
        return cloud.json(reply);
    }

    // ---- text to image ----

    /** body {scene:"voice_to_picture", prompt, count, userId, width, height} */
    private MockResponse createImageTask(RecordedRequest r) {
        JsonObject body = body(r);
        if (!"voice_to_picture".equals(str(body, "scene")) || str(body, "prompt") == null) {
            return cloud.json(reply(r, 400, "bad request"));
        }
        String taskId = "img-" + ids.incrementAndGet();
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < body.get("count").getAsInt(); i++) {
            urls.add(imageUrl(str(body, "prompt") + "#" + i, body.get("width").getAsInt(), body.get("height").getAsInt()));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("taskId", taskId);
        result.put("statusCode", 200);
        result.put("statusDesc", "success");
        result.put("prompt", str(body, "prompt"));
        result.put("count", urls.size());
        result.put("width", body.get("width").getAsInt());
        result.put("imageList", urls);
        tasks.put(taskId, result);
        Map<String, Object> reply = reply(r, 200, "success");
        reply.put("taskId", taskId);
        return cloud.json(reply);
    }

    /** body {taskId, userId}: no task id while processing (PROCESSING_QUERIES times), then the images. */
    private MockResponse queryImageTask(RecordedRequest r) {
        String taskId = str(body(r), "taskId");
        Map<String, Object> result = tasks.get(taskId);
        if (result == null) {
            return cloud.json(Map.of("taskId", String.valueOf(taskId), "statusCode", 404, "statusDesc", "no such task"));
        }
        if (queries.computeIfAbsent(taskId, k -> new AtomicInteger()).incrementAndGet() <= PROCESSING_QUERIES) {
            return cloud.json(Map.of("statusCode", 2001, "statusDesc", "processing"));
        }
        return cloud.json(result);
    }

    private String imageUrl(String seed, int width, int height) {
        try {
            return cloud.url() + "/files/image?seed=" + URLEncoder.encode(seed, "UTF-8") + "&width=" + width + "&height=" + height;
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A PNG drawn from the seed's hash: its colour and a stripe of the complementary colour. */
    private MockResponse image(RecordedRequest r) throws Exception {
        int w = Math.min(1024, Integer.parseInt(r.getRequestUrl().queryParameter("width")));
        int h = Math.min(1024, Integer.parseInt(r.getRequestUrl().queryParameter("height")));
        int rgb = r.getRequestUrl().queryParameter("seed").hashCode() & 0xFFFFFF;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, Math.abs(x - y) < Math.max(2, w / 8) ? ~rgb & 0xFFFFFF : rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png.toByteArray()));
    }

    // ---- feed ----

    private static final String[] FEED_TYPES = {"news", "joke", "wallpaper"};

    /** Today's date: a tag's content "changes" once a day. */
    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** Three tags per type, "<type>-<i>" holding 10 + 15 * i items. */
    private MockResponse tags(RecordedRequest r) {
        List<Object> groups = new ArrayList<>();
        for (String type : FEED_TYPES) {
            List<Object> tags = new ArrayList<>();
            for (int i = 1; i <= 3; i++) {
                tags.add(Map.of("tagId", type + "-" + i, "tagName", type + " " + i, "count", 10 + 15 * i, "timestamp", today()));
            }
            groups.add(Map.of("type", type, "tags", tags));
        }
        Map<String, Object> reply = reply(r, 200, "success");
        reply.put("results", groups);
        return cloud.json(reply);
    }

    /** body {type, tagId, width, height, pageNum, pageSize}: that page of the tag's items. */
    private MockResponse content(RecordedRequest r) {
        JsonObject body = body(r);
        String type = str(body, "type");
        String tagId = str(body, "tagId");
        Matcher m = Pattern.compile("^(\\w+)-(\\d+)$").matcher(String.valueOf(tagId));
        if (!m.matches() || !m.group(1).equals(type)) {
            return cloud.json(reply(r, 404, "no such tag " + tagId));
        }
        int total = 10 + 15 * Integer.parseInt(m.group(2));
        int pageNum = body.get("pageNum").getAsInt();
        int pageSize = body.get("pageSize").getAsInt();
        List<Object> contents = new ArrayList<>();
        for (int n = (pageNum - 1) * pageSize + 1; n <= Math.min(total, pageNum * pageSize); n++) {
            String id = tagId + "-" + n;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", id);
            item.put("index", n);
            item.put("title", type + " " + m.group(2) + " #" + n);
            item.put("content", "Item " + n + " of " + total + " in " + tagId + ".");
            item.put("audioUrl", cloud.url() + "/files/audio?text=" + id);
            if ("wallpaper".equals(type)) {
                item.put("wallpaperUrl", imageUrl(id, body.get("width").getAsInt(), body.get("height").getAsInt()));
            }
            contents.add(item);
        }
        Map<String, Object> group = new LinkedHashMap<>();
        group.put("tagId", tagId);
        group.put("tagName", type + " " + m.group(2));
        group.put("type", type);
        group.put("date", today());
        group.put("pageNum", pageNum);
        group.put("pageSize", pageSize);
        group.put("total", total);
        group.put("contents", contents);
        Map<String, Object> reply = reply(r, 200, "success");
        reply.put("results", List.of(group));
        return cloud.json(reply);
    }
}
