package com.ixbera.host;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

/**
 * The cloud's websocket routes: streaming ASR and translation (the feed's ASR too), voice and
 * multimodal chat, voice clone, and the bidirectional TTS with its binary frames. Each socket
 * answers from what it is sent: recognised text counts the audio that arrived, a translation
 * tags the text with the target language, an answer repeats what was heard or asked (or
 * describes the image sent), and speech is a 16-bit tone of 100 ms per character at speed 1.
 */
final class CloudSockets {
    /** The voices the tone synthesiser offers, with their pitch; any other speaker sounds at 440 Hz. */
    static final Map<String, Integer> VOICES = new LinkedHashMap<>();
    static {
        VOICES.put("tone_low", 220);
        VOICES.put("tone_high", 660);
    }
    /** clones a device may keep */
    static final int CLONE_QUOTA = 3;
    /** a streamed sentence becomes definite once it holds this much audio, or at stop */
    static final long SENTENCE_MS = 2000;

    private final CloudStandIn cloud;
    private final Gson gson = new Gson();
    /** device name → its cloned voices */
    private final Map<String, List<Map<String, String>>> clones = new ConcurrentHashMap<>();

    private CloudSockets(CloudStandIn cloud) {
        this.cloud = cloud;
    }

    static void install(CloudStandIn cloud) {
        CloudSockets s = new CloudSockets(cloud);
        cloud.route("/tis/ai/ws/audio/device/asr", r -> s.upgrade(r, s.new Asr(r)));
        cloud.route("/tis/ai/ws/audio/device/chat", r -> s.upgrade(r, s.new Chat(r)));
        cloud.route("/tis/ai/ws/audio/device/voiceclone", r -> s.upgrade(r, s.new Clone(r)));
        cloud.route("/starburst/ai/tts/bidirection", r -> s.upgrade(r, s.new Tts(r)));
    }

    private MockResponse upgrade(RecordedRequest request, WebSocketListener socket) {
        return cloud.authorised(request) ? new MockResponse().withWebSocketUpgrade(socket) : new MockResponse().setResponseCode(401);
    }

    /** 16-bit little-endian mono sine at the voice's pitch, 100 ms per character at speed 1, in whole 10 ms */
    static byte[] tone(int chars, double speed, int sampleRate, String speaker) {
        int samples = (int) Math.round(chars * 10 / (speed > 0 ? speed : 1)) * (sampleRate / 100);
        int pitch = VOICES.getOrDefault(speaker, 440);
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            pcm.putShort((short) (6000 * Math.sin(2 * Math.PI * pitch * i / sampleRate)));
        }
        return pcm.array();
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static double num(JsonObject o, String key, double otherwise) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || e.getAsDouble() <= 0 ? otherwise : e.getAsDouble();
    }

    /** What the image is: format, size in pixels (from the PNG header or the JPEG frame) and bytes. */
    static String describe(byte[] img) {
        ByteBuffer b = ByteBuffer.wrap(img);
        if (img.length >= 24 && (img[0] & 0xFF) == 0x89 && img[1] == 'P' && img[2] == 'N' && img[3] == 'G') {
            return "a png image of " + b.getInt(16) + "x" + b.getInt(20) + " pixels, " + img.length + " bytes";
        }
        boolean jpeg = img.length > 3 && (img[0] & 0xFF) == 0xFF && (img[1] & 0xFF) == 0xD8;
        for (int i = 2; jpeg && i + 9 < img.length && (img[i] & 0xFF) == 0xFF; i += 2 + (b.getShort(i + 2) & 0xFFFF)) {
            int marker = img[i + 1] & 0xFF;
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                return "a jpeg image of " + (b.getShort(i + 7) & 0xFFFF) + "x" + (b.getShort(i + 5) & 0xFFFF) + " pixels, " + img.length + " bytes";
            }
        }
        return "an image of unknown format, " + img.length + " bytes";
    }

    private abstract class Socket extends WebSocketListener {
        final String device;
        final String requestId;
        WebSocket ws;

        Socket(RecordedRequest upgrade) {
            device = upgrade.getHeader("deviceName");
            requestId = "req-" + upgrade.getSequenceNumber();
        }

        @Override
        public void onOpen(WebSocket webSocket, okhttp3.Response response) {
            ws = webSocket;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            on(JsonParser.parseString(text).getAsJsonObject());
        }

        abstract void on(JsonObject message);

        void send(Object json) {
            ws.send(gson.toJson(json));
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, null);
        }
    }

    /** WsAsrReq start / data (base64 audio) / stop → AsrRes */
    private final class Asr extends Socket {
        JsonObject start;
        int packets, sequence, definiteIndex;
        long bytes, sentenceBytes, sentenceStart;

        Asr(RecordedRequest upgrade) {
            super(upgrade);
        }

        @Override
        void on(JsonObject m) {
            String type = str(m, "type");
            if ("start".equals(type)) {
                start = m;
                packets = 0;
                bytes = sentenceBytes = sentenceStart = 0;
            } else if (start == null) {
                send(map("code", 400, "msg", type + " before start", "requestId", requestId));
            } else if ("data".equals(type)) {
                byte[] audio = Base64.getDecoder().decode(str(m, "data"));
                packets++;
                bytes += audio.length;
                sentenceBytes += audio.length;
                boolean definite = ms(sentenceBytes) >= SENTENCE_MS;
                sentence(definite);
            } else if ("stop".equals(type)) {
                if (sentenceBytes > 0) {
                    sentence(true);
                }
                Map<String, Object> last = map("code", 200, "requestId", requestId, "sequence", ++sequence);
                last.put("isLastPackage", true);
                send(last);
                ws.close(1000, "stopped");
            }
        }

        /** milliseconds of audio in that many bytes: 16 kHz 16-bit mono, or opus packets of known size */
        long ms(long n) {
            JsonObject extra = start.getAsJsonObject("extraInfo");
            if ("opus".equals(str(start, "codec")) && extra != null) {
                return n * (long) num(extra, "opusOutputPackageSize", 320) / ((long) num(extra, "opusInputPackageSize", 40) * 16);
            }
            return n / 32;
        }

        void sentence(boolean definite) {
            String text = "heard " + packets + " packets / " + bytes + " bytes (" + ms(bytes) + " ms)";
            String target = str(start, "targetLanguage");
            boolean translate = start.get("translate").getAsBoolean();
            String translated = "[" + target + "] " + text;
            Map<String, Object> res = map("code", 200, "requestId", requestId, "sequence", ++sequence, "definite", definite,
                    "definiteIndex", definiteIndex, "language", str(start, "language"), "textResult", text);
            if (translate) {
                res.put("translateResult", map("definite", definite, "definiteIndex", definiteIndex, "text", translated));
            }
            if (definite && start.get("speakerSeparate").getAsBoolean()) {
                res.put("speakerResult", List.of(map("speakerId", "speaker_1", "definiteIndex", definiteIndex,
                        "startTime", ms(sentenceStart), "endTime", ms(bytes), "text", text)));
            }
            send(res);
            if (definite && start.get("tts").getAsBoolean()) {
                int rate = (int) num(start, "ttsSampleRate", 16000);
                if (definiteIndex == 0) {
                    send(map("code", 600001, "requestId", requestId, "playAudioSampleRate", rate, "playAudioBit", "16bit"));
                }
                String spoken = translate ? translated : text;
                String voice = str(start, "ttsSpeakerId") != null ? str(start, "ttsSpeakerId") : str(start, "ttsSpeaker");
                byte[] pcm = tone(spoken.length(), num(start, "ttsSpeed", 1), rate, voice);
                for (int i = 0, piece = 0; i < pcm.length; i += rate * 2, piece++) {
                    byte[] part = Arrays.copyOfRange(pcm, i, Math.min(pcm.length, i + rate * 2));
                    send(map("code", 200, "requestId", requestId, "sequence", ++sequence, "ttsResult",
                            map("index", piece, "translateIndex", definiteIndex, "streamPiece", Base64.getEncoder().encodeToString(part))));
                }
            }
            if (definite) {
                definiteIndex++;
                sentenceBytes = 0;
                sentenceStart = bytes;
            }
        }
    }

    /**
     * Voice chat (VcRequest start, binary audio, stop; TextRequest "chat"; speakerList; interrupt)
     * and multimodal chat (multi_start, binary "TEXT" / "IMAGE" frames or audio, stop).
     */
    private final class Chat extends Socket {
        /** the last start of this socket: its settings (speed, sample rate) hold for later text turns */
        JsonObject start;
        boolean open;
        int dialogId, packets;
        long bytes;
        String prompt;
        byte[] image;
        volatile int interrupted = -1;

        Chat(RecordedRequest upgrade) {
            super(upgrade);
        }

        @Override
        void on(JsonObject m) {
            String type = str(m, "type");
            if (m.has("dialogId") && m.get("dialogId").getAsInt() > 0) {
                dialogId = m.get("dialogId").getAsInt();
            }
            if ("speakerList".equals(type)) {
                List<Map<String, String>> speakers = new ArrayList<>();
                VOICES.forEach((id, pitch) -> speakers.add(Map.of("id", id, "name", "Tone " + pitch + " Hz", "type", "preset", "role", "assistant")));
                speakers.addAll(clones.getOrDefault(device, List.of()));
                send(map("code", 200, "requestId", requestId, "speakerList", speakers));
            } else if ("start".equals(type) || "multi_start".equals(type)) {
                start = m;
                open = true;
                packets = 0;
                bytes = 0;
                prompt = null;
                image = null;
            } else if ("interrupt".equals(type)) {
                interrupted = dialogId;
            } else if ("chat".equals(type)) {
                answer("You said: " + str(m, "text"), m.get("tts").getAsBoolean(), str(m, "ttsSpeakerId"));
            } else if ("stop".equals(type) && open) {
                open = false;
                String heard = "heard " + packets + " packets / " + bytes + " bytes";
                if (packets > 0) {
                    send(map("code", 200, "requestId", requestId, "dialogId", dialogId, "definite", true, "definiteIndex", 0, "textResult", heard));
                }
                String question = prompt != null ? prompt : packets > 0 || image == null ? heard : null;
                String answer = image == null ? "You said: " + question : "I see " + describe(image) + (question == null ? "" : "; you asked: " + question);
                answer(answer, start.get("tts").getAsBoolean(), str(start, "ttsSpeakerId"));
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString frame) {
            boolean multi = open && "multi_start".equals(str(start, "type"));
            if (multi && frame.startsWith(ByteString.encodeUtf8("TEXT"))) {
                prompt = frame.substring(8).utf8();
            } else if (multi && frame.startsWith(ByteString.encodeUtf8("IMAGE")) && frame.endsWith(ByteString.encodeUtf8("IMAGEEND"))) {
                image = frame.substring(8, frame.size() - 8).toByteArray();
            } else if (open) {
                packets++;
                bytes += frame.size();
                send(map("code", 200, "requestId", requestId, "dialogId", dialogId, "definite", false,
                        "textResult", "heard " + packets + " packets / " + bytes + " bytes"));
            }
        }

        /** the answer's text in two growing pieces, then its speech: 600001, frames of 100 ms, a header-only tail */
        void answer(String text, boolean tts, String speaker) {
            send(map("code", 200, "requestId", requestId, "dialogId", dialogId, "conversationFinish", false,
                    "responseText", text.substring(0, text.length() / 2)));
            send(map("code", 200, "requestId", requestId, "dialogId", dialogId, "conversationFinish", true, "responseText", text));
            if (!tts) {
                return;
            }
            int rate = (int) num(start, "ttsSampleRate", 16000);
            send(map("code", 600001, "requestId", requestId, "dialogId", dialogId, "playAudioSampleRate", rate));
            byte[] pcm = tone(text.length(), num(start, "ttsSpeed", 1), rate, speaker);
            int index = 0;
            for (int i = 0; i < pcm.length && interrupted != dialogId; i += rate / 5, index++) {
                ws.send(frame(index, Arrays.copyOfRange(pcm, i, Math.min(pcm.length, i + rate / 5))));
            }
            ws.send(frame(index, new byte[0]));
        }

        ByteString frame(int index, byte[] audio) {
            return ByteString.of(ByteBuffer.allocate(16 + audio.length).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(dialogId).putInt(index).putLong(0).put(audio).array());
        }
    }

    /** start, binary PCM, finish (acknowledged), then query polls: processing once, then the cloned voice */
    private final class Clone extends Socket {
        long bytes;
        int polls;
        String speakerId;

        Clone(RecordedRequest upgrade) {
            super(upgrade);
        }

        @Override
        void on(JsonObject m) {
            String type = str(m, "type");
            if ("start".equals(type)) {
                bytes = 0;
                polls = 0;
                speakerId = null;
            } else if ("finish".equals(type)) {
                send(map("code", 200, "requestId", requestId));
            } else if ("query".equals(type)) {
                List<Map<String, String>> mine = clones.computeIfAbsent(device, d -> new CopyOnWriteArrayList<>());
                String sample = str(m, "sampleText");
                int status = bytes == 0 || sample == null ? 3 : speakerId == null && mine.size() >= CLONE_QUOTA ? 5 : polls++ == 0 ? 1 : 2;
                if (status == 2 && speakerId == null) {
                    speakerId = "clone-" + device + "-" + (mine.size() + 1);
                    mine.add(Map.of("id", speakerId, "name", "clone of " + bytes + " bytes reading " + sample.length() + " characters", "type", "clone", "role", "assistant"));
                }
                Map<String, Object> reply = map("code", 200, "requestId", requestId, "statusCode", status);
                if (status == 2) {
                    reply.put("speakerId", speakerId);
                }
                send(reply);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString audio) {
            bytes += audio.size();
        }
    }

    /**
     * Binary frames in: StartConnection (13 20 00 00), full client requests with 3 header words
     * (13 10 10 00, size, ext, JSON) or 2 (12 10 10 00, size, JSON). Out: text events, and the
     * speech of each task as binary PCM at the session's sample rate.
     */
    private final class Tts extends Socket {
        String reqId, speaker;
        int rate;
        double speed;

        Tts(RecordedRequest upgrade) {
            super(upgrade);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString frame) {
            int words = frame.getByte(0) & 0x0F;
            int type = (frame.getByte(1) & 0xF0) >> 4;
            if (type == 2) {
                send(map("event", "CONNECTION_STARTED", "code", 0));
            } else if (type == 1 && (frame.getByte(2) & 0xF0) == 0x10) {
                int size = ByteBuffer.wrap(frame.toByteArray()).getInt(4);
                on(JsonParser.parseString(frame.substring(words * 4, words * 4 + size).utf8()).getAsJsonObject());
            }
        }

        @Override
        void on(JsonObject m) {
            String event = str(m, "event");
            JsonObject params = m.getAsJsonObject("req_params");
            if ("START_SESSION".equals(event)) {
                reqId = str(params, "req_id");
                speaker = str(params, "speaker");
                speed = num(params, "speed_ratio", 1);
                JsonObject audio = params.getAsJsonObject("audio_params");
                rate = (int) num(audio, "sample_rate", 24000);
                String format = str(audio, "format");
                send("pcm".equals(format) ? map("event", "SESSION_STARTED", "code", 0, "req_id", reqId)
                        : map("event", "SESSION_FAILED", "code", 45000001, "message", "unsupported audio format " + format, "req_id", reqId));
            } else if ("TASK_REQUEST".equals(event)) {
                byte[] pcm = tone(str(params, "text").length(), speed, rate, speaker);
                for (int i = 0; i < pcm.length; i += rate * 2) {
                    ws.send(ByteString.of(pcm, i, Math.min(pcm.length - i, rate * 2)));
                }
                send(map("event", "TASK_RESULT", "code", 0, "req_id", reqId, "task_id", str(params, "task_id")));
            } else if ("FINISH_SESSION".equals(event)) {
                send(map("event", "SESSION_FINISHED", "code", 0, "req_id", reqId));
            }
        }
    }
}
