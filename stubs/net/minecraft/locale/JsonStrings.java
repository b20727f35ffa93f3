// Stand-in helper for Minecraft's net.minecraft.locale.Language (lang file reading), written for this project (aicompanion); not Mojang's code.
package net.minecraft.locale;

import java.util.LinkedHashMap;
import java.util.Map;

/** A small JSON reader for lang files: the top-level object's string members (other members are skipped). */
final class JsonStrings {
    private final String text;
    private int pos;

    private JsonStrings(String text) {
        this.text = text;
    }

    static Map<String, String> parseObject(String json) {
        JsonStrings p = new JsonStrings(json);
        Map<String, String> out = new LinkedHashMap<>();
        p.skipWhitespace();
        if (p.pos < p.text.length() && p.text.charAt(p.pos) == '\uFEFF') {
            p.pos++;
            p.skipWhitespace();
        }
        p.expect('{');
        p.skipWhitespace();
        if (p.peek() == '}') {
            p.pos++;
            return out;
        }
        while (true) {
            p.skipWhitespace();
            String key = p.readString();
            p.skipWhitespace();
            p.expect(':');
            p.skipWhitespace();
            Object value = p.readValue();
            // Only string values are kept. Numbers, booleans and null are dropped, and objects or
            // arrays are skipped. Minecraft's lang loader instead keeps any primitive as its text
            // and rejects objects and arrays.
            if (value instanceof String s) {
                out.put(key, s);
            }
            p.skipWhitespace();
            char c = p.next();
            if (c == '}') {
                return out;
            }
            if (c != ',') {
                throw p.error("',' or '}' expected");
            }
        }
    }

    private Object readValue() {
        char c = peek();
        if (c == '"') {
            return readString();
        }
        if (c == '{' || c == '[') {
            skipNested();
            return null;
        }
        int start = pos;
        while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) {
            pos++;
        }
        if (start == pos) {
            throw error("value expected");
        }
        return text.substring(start, pos);
    }

    private void skipNested() {
        int depth = 0;
        do {
            char c = peek();
            if (c == '"') {
                readString();
                continue;
            }
            pos++;
            if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            }
        } while (depth > 0);
    }

    private String readString() {
        expect('"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = next();
            if (c == '"') {
                return sb.toString();
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char e = next();
            switch (e) {
                case '"', '\\', '/' -> sb.append(e);
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'n' -> sb.append('\n');
                case 'r' -> sb.append('\r');
                case 't' -> sb.append('\t');
                case 'u' -> {
                    if (pos + 4 > text.length()) {
                        throw error("bad \\u escape");
                    }
                    sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    pos += 4;
                }
                default -> throw error("bad escape \\" + e);
            }
        }
    }

    private void skipWhitespace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private char peek() {
        if (pos >= text.length()) {
            throw error("unexpected end");
        }
        return text.charAt(pos);
    }

    private char next() {
        char c = peek();
        pos++;
        return c;
    }

    private void expect(char c) {
        if (next() != c) {
            throw error("'" + c + "' expected");
        }
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("Bad lang JSON at " + pos + ": " + message);
    }
}
