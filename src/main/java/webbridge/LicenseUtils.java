/*
 * Static helpers for signed license JSON. parseJson builds maps, lists, strings, Longs,
 * JsonNumbers, Booleans and NULL_VALUE from text. verifySignature takes the "payload" map,
 * re-serializes it with toCanonicalJson and checks the Base64 "signature" against Ed25519 public
 * keys. parseTime and isFresh compare payload timestamps with the current time, and getString and
 * getLong read fields with fallbacks. Because the parser keeps fractional and oversized numbers as
 * JsonNumber text, canonical output writes them back exactly as received.
 */
package webbridge;

import common.NullMarker;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

public abstract class LicenseUtils {
    /**
     * Accepts both the standard and the URL-safe Base64 alphabets, with or without padding, so
     * "ab+/==" is decoded as "ab-_". A null input decodes to an empty array; other bad input
     * throws IllegalArgumentException.
     */
    public static byte[] decodeBase64Url(String str) {
        String trimmed = (str != null ? str.trim() : "").replace('+', '-').replace('/', '_');
        while (trimmed.endsWith("=")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return Base64.getUrlDecoder().decode(trimmed);
    }

    public static String toCanonicalJson(Object obj) {
        StringBuilder sb = new StringBuilder();
        writeJsonValue(sb, obj);
        return sb.toString();
    }

    /**
     * Returns true unless now lies more than six hours (21,600,000 ms) before the latest of
     * lastSeen, server_time and issued_at. With no known time at all, the result is true. For
     * example, if the latest time is 12:00, a now of 07:00 passes and 05:00 fails.
     */
    public static boolean isFresh(Map map, long now, long lastSeen) {
        if (lastSeen <= 0) {
            lastSeen = -1;
        }
        if (map != null) {
            // Missing or unparseable times come back as -1 and drop out of the maximum.
            lastSeen = Math.max(Math.max(lastSeen, parseTime(getString(map, "server_time"))), parseTime(getString(map, "issued_at")));
        }
        return lastSeen <= 0 || now >= lastSeen - 21600000;
    }

    public static String deviceId(String str) {
        try {
            // Computes SHA-256 over the UTF-8 bytes of a fixed prefix plus the input and prints it
            // as upper-case hex. The first 12 hex characters (6 bytes) follow "WCD-"; if hashing
            // fails, only "WCD-" is returned.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("wc-device|" + str).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02X", Byte.valueOf(b)));
            }
            return "WCD-" + sb.substring(0, 12);
        } catch (Exception e) {
            return "WCD-";
        }
    }

    /**
     * Numbers are truncated through longValue. Anything else is parsed from its trimmed string
     * form, so " 42 " gives 42, while null or a JsonNumber such as 1.5 gives fallback.
     */
    public static long getLong(Map map, String key, long fallback) {
        Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Parses one complete document. Surrounding whitespace is allowed, but anything after the
     * value, as in "{} x", throws.
     */
    public static Object parseJson(String str) {
        JsonParser jsonParser = new JsonParser(str);
        jsonParser.skipWhitespace();
        Object value = jsonParser.readValue();
        jsonParser.skipWhitespace();
        if (jsonParser.pos != jsonParser.source.length()) {
            throw new IllegalArgumentException("trailing JSON data");
        }
        return value;
    }

    /**
     * Returns epoch millis, or -1 for empty or unparseable text; str must not be null, which
     * getString ensures. A trailing Z becomes +00:00, a bare yyyy-MM-dd means UTC midnight, and
     * yyyy-MM-ddTHH:mm:ss with no offset is taken as UTC.
     */
    public static long parseTime(String str) {
        String trimmed = str.trim();
        if (trimmed.isEmpty()) {
            return -1L;
        }
        try {
            if (trimmed.endsWith("Z")) {
                trimmed = trimmed.substring(0, trimmed.length() - 1) + "+00:00";
            }
            if (trimmed.length() == 10) {
                return LocalDate.parse(trimmed).atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli();
            }
            // The date part contains '-', so only the text after the seconds is searched for an
            // offset sign.
            if (trimmed.length() >= 19 && !trimmed.substring(19).contains("+") && !trimmed.substring(19).contains("-")) {
                trimmed = trimmed.concat("+00:00");
            }
            return OffsetDateTime.parse(trimmed).toInstant().toEpochMilli();
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * Returns the "payload" object of a top-level map, or null when either one is missing or is
     * not a map.
     */
    public static Map payloadOf(Object obj) {
        if (!(obj instanceof Map)) {
            return null;
        }
        Object payload = ((Map) obj).get("payload");
        if (payload instanceof Map) {
            return (Map) payload;
        }
        return null;
    }

    public static void writeJsonString(String str, StringBuilder sb) {
        sb.append('\"');
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch != '\f') {
                if (ch != '\r') {
                    if (ch == '\"') {
                        sb.append("\\\"");
                    } else if (ch == '\\') {
                        sb.append("\\\\");
                    } else if (ch != '\b') {
                        if (ch == '\t') {
                            sb.append("\\t");
                        } else if (ch == '\n') {
                            sb.append("\\n");
                        } else if (ch < ' ') {
                            sb.append(String.format("\\u%04x", Integer.valueOf(ch)));
                        } else {
                            sb.append(ch);
                        }
                    } else {
                        sb.append("\\b");
                    }
                } else {
                    sb.append("\\r");
                }
            } else {
                sb.append("\\f");
            }
        }
        sb.append('\"');
    }

    /**
     * Returns true only when obj is a map holding a "payload" map and a "signature" that decodes
     * to exactly 64 bytes. That signature must verify as Ed25519 over the payload's canonical
     * UTF-8 bytes under some 32-byte key. Keys are tried in order and the first match wins.
     * trustAnchors only needs to be non-null, and any exception yields false.
     */
    public static boolean verifySignature(Object obj, ArrayList publicKeys, TrustAnchors trustAnchors) {
        try {
            Map payload = payloadOf(obj);
            if (payload == null) {
                return false;
            }
            Object signatureValue = ((Map) obj).get("signature");
            if (signatureValue instanceof String) {
                byte[] signature = decodeBase64Url((String) signatureValue);
                if (signature.length != 64) {
                    return false;
                }
                // The payload is re-serialized, so key order and whitespace in the received text
                // do not change the bytes that are checked.
                byte[] bytes = toCanonicalJson(payload).getBytes(StandardCharsets.UTF_8);
                Iterator it = publicKeys.iterator();
                while (it.hasNext()) {
                    byte[] key = (byte[]) it.next();
                    if (key != null && key.length == 32 && trustAnchors != null) {
                        try {
                            Ed25519Signer ed25519Signer = new Ed25519Signer();
                            ed25519Signer.init(false, new Ed25519PublicKeyParameters(key, 0));
                            ed25519Signer.update(bytes, 0, bytes.length);
                            if (ed25519Signer.verifySignature(signature)) {
                                return true;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null map, a missing key and a JSON null all read as "".
     */
    public static String getString(Map map, String key) {
        if (map == null) {
            return "";
        }
        Object value = map.get(key);
        return (value == null || value == NULL_VALUE) ? "" : String.valueOf(value);
    }

    /**
     * Maps are written with keys sorted by CodePointComparator and with no whitespace, so equal
     * maps give identical text. Keys must be Strings, or the cast throws ClassCastException.
     */
    public static void writeJsonValue(StringBuilder sb, Object obj) {
        if (obj == null || obj == NULL_VALUE) {
            sb.append("null");
            return;
        }
        if (obj instanceof Boolean) {
            sb.append(((Boolean) obj).booleanValue() ? "true" : "false");
            return;
        }
        // Whole-number boxes print as plain integers. Other Number types use toString, so a Double
        // 1.0 prints as "1.0".
        if ((obj instanceof Long) || (obj instanceof Integer) || (obj instanceof Short)) {
            sb.append(String.valueOf(((Number) obj).longValue()));
            return;
        }
        if (obj instanceof JsonNumber) {
            sb.append(((JsonNumber) obj).text);
            return;
        }
        if (obj instanceof Number) {
            sb.append(obj.toString());
            return;
        }
        if (obj instanceof String) {
            writeJsonString((String) obj, sb);
            return;
        }
        if (obj instanceof Map) {
            Map map = (Map) obj;
            ArrayList keys = new ArrayList(map.keySet());
            Collections.sort(keys, new CodePointComparator());
            sb.append('{');
            boolean first = true;
            Iterator it = keys.iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                if (!first) {
                    sb.append(',');
                }
                writeJsonString(key, sb);
                sb.append(':');
                writeJsonValue(sb, map.get(key));
                first = false;
            }
            sb.append('}');
            return;
        }
        if (obj instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object item : (List) obj) {
                if (!first) {
                    sb.append(',');
                }
                writeJsonValue(sb, item);
                first = false;
            }
            sb.append(']');
            return;
        }
        // Any other object is written as the JSON string of its toString.
        writeJsonString(String.valueOf(obj), sb);
    }

    /**
     * Marks JSON null inside parsed maps, so under map.get a key present with null differs from an
     * absent key. getString and writeJsonValue treat both cases alike.
     */
    public static final NullMarker NULL_VALUE = new NullMarker(4);
}
