/*
 * Reads JSON text with a single cursor, pos, and a nesting counter, depth. readValue looks at the
 * next character and returns an object (LinkedHashMap, insertion order kept), an array
 * (ArrayList), a string, a Boolean, the NULL_VALUE sentinel for null, or a number (a Long, or a
 * JsonNumber holding the text). It never skips leading whitespace itself, so a caller such as
 * LicenseUtils.parseJson skips it, reads one value and checks that pos reached the end. Errors are
 * thrown as IllegalArgumentException with the position.
 */
package webbridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class JsonParser {
    public final String source;
    /**
     * Index of the next unread character, shared by all read methods.
     */
    public int pos = 0;
    /**
     * Number of objects and arrays currently open; readValue rejects a 33rd level.
     */
    public int depth = 0;

    public JsonParser(String str) {
        // A null source becomes empty, so readValue then fails with "unexpected end of JSON".
        this.source = str != null ? str : "";
    }

    /**
     * Consumes exactly one expected character; at the end of input, peek throws first.
     */
    public final void expect(char c) {
        if (peek() == c) {
            this.pos++;
            return;
        }
        throw new IllegalArgumentException("expected " + c + " at " + this.pos);
    }

    public final char peek() {
        if (this.pos < this.source.length()) {
            return this.source.charAt(this.pos);
        }
        // Any read past the end of input ends here, including truncated strings and unclosed
        // containers.
        throw new IllegalArgumentException("unexpected end of JSON");
    }

    /**
     * Expects pos on the opening quote and leaves it just past the closing one. Raw control
     * characters are kept as they are. For example, the input "a\"b" (with its quotes) yields a"b.
     */
    public final String readString() {
        expect('\"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            char ch = peek();
            this.pos++;
            if (ch == '\"') {
                return sb.toString();
            }
            if (ch == '\\') {
                char escape = peek();
                this.pos++;
                if (escape != '\"') {
                    if (escape != '/') {
                        if (escape != '\\') {
                            switch (escape) {
                                case 'b':
                                    sb.append('\b');
                                    break;
                                case 'f':
                                    sb.append('\f');
                                    break;
                                case 'n':
                                    sb.append('\n');
                                    break;
                                case 'r':
                                    sb.append('\r');
                                    break;
                                case 't':
                                    sb.append('\t');
                                    break;
                                case 'u':
                                    // Four hex digits become one UTF-16 unit, so a surrogate pair
                                    // arrives as two escapes appended in turn. Fewer than four
                                    // remaining characters throw here; non-hex digits throw
                                    // NumberFormatException, which is an IllegalArgumentException.
                                    int end = this.pos + 4;
                                    String str = this.source;
                                    if (end > str.length()) {
                                        throw new IllegalArgumentException("bad \\u escape");
                                    }
                                    int hexStart = this.pos;
                                    sb.append((char) Integer.parseInt(str.substring(hexStart, hexStart + 4), 16));
                                    this.pos += 4;
                                    break;
                                default:
                                    throw new IllegalArgumentException("bad escape \\" + escape);
                            }
                        } else {
                            sb.append('\\');
                        }
                    } else {
                        sb.append('/');
                    }
                } else {
                    sb.append('\"');
                }
            } else {
                sb.append(ch);
            }
        }
    }

    public final Object readValue() {
        char ch = peek();
        if (ch == '{') {
            // Depth rises before the brace is consumed, so 32 nested containers parse and the 33rd
            // throws.
            int level = this.depth + 1;
            this.depth = level;
            if (level > 32) {
                throw new IllegalArgumentException("JSON too deep");
            }
            expect('{');
            LinkedHashMap map = new LinkedHashMap();
            skipWhitespace();
            // An empty object is handled before the loop because the loop always reads a key. A
            // trailing comma, as in {"a":1,}, therefore fails inside readString.
            if (peek() == '}') {
                this.pos++;
                this.depth--;
                return map;
            }
            while (true) {
                skipWhitespace();
                String key = readString();
                skipWhitespace();
                expect(':');
                skipWhitespace();
                // A repeated key replaces the earlier value but keeps the first key's position in
                // the LinkedHashMap.
                map.put(key, readValue());
                skipWhitespace();
                char next = peek();
                // The separator is consumed before it is tested, which is why the error reports
                // pos - 1.
                this.pos++;
                if (next == '}') {
                    this.depth--;
                    return map;
                }
                if (next != ',') {
                    throw new IllegalArgumentException("expected , or } at " + (this.pos - 1));
                }
            }
        } else if (ch == '[') {
            int level = this.depth + 1;
            this.depth = level;
            if (level > 32) {
                throw new IllegalArgumentException("JSON too deep");
            }
            expect('[');
            ArrayList list = new ArrayList();
            skipWhitespace();
            // As with objects, [1,] fails, because readValue on the closing bracket finds no
            // number.
            if (peek() == ']') {
                this.pos++;
                this.depth--;
                return list;
            }
            while (true) {
                skipWhitespace();
                list.add(readValue());
                skipWhitespace();
                char next = peek();
                this.pos++;
                if (next == ']') {
                    this.depth--;
                    return list;
                }
                if (next != ',') {
                    throw new IllegalArgumentException("expected , or ] at " + (this.pos - 1));
                }
            }
        } else {
            if (ch == '\"') {
                return readString();
            }
            // Literals match by prefix only. In "trueX" the X is left for the caller, where the
            // enclosing structure or parseJson's trailing check rejects it.
            if (this.source.startsWith("true", this.pos)) {
                this.pos += 4;
                return Boolean.TRUE;
            }
            if (this.source.startsWith("false", this.pos)) {
                this.pos += 5;
                return Boolean.FALSE;
            }
            if (this.source.startsWith("null", this.pos)) {
                this.pos += 4;
                // JSON null maps to the NULL_VALUE sentinel, never to Java null.
                return LicenseUtils.NULL_VALUE;
            }
            int start = this.pos;
            if (start < this.source.length()) {
                // Numbers are scanned loosely, with no grammar check: one optional sign, then
                // digits and any mix of . e E - +. Any of those non-digit characters marks the
                // value as fractional.
                if (this.source.charAt(this.pos) == '-' || this.source.charAt(this.pos) == '+') {
                    this.pos++;
                }
            }
            boolean fractional = false;
            String text = this.source;
            while (this.pos < text.length()) {
                char c = text.charAt(this.pos);
                if (c >= '0' && c <= '9') {
                    this.pos++;
                    continue;
                }
                if (c != '.' && c != 'e' && c != 'E' && c != '-' && c != '+') {
                    break;
                }
                this.pos++;
                fractional = true;
            }
            String number = text.substring(start, this.pos);
            // Nothing numeric was found at pos, for example a letter or a closing bracket.
            if (number.isEmpty()) {
                throw new IllegalArgumentException("bad JSON value at " + start);
            }
            // For example, "-12" becomes Long -12 and "1.5e3" stays as JsonNumber text. A 20-digit
            // integer overflows parseLong and also stays as a JsonNumber.
            if (fractional) {
                return new JsonNumber(number);
            }
            try {
                return Long.parseLong(number);
            } catch (NumberFormatException e) {
                return new JsonNumber(number);
            }
        }
    }

    public final void skipWhitespace() {
        // Only space, tab, CR and LF count as whitespace; reaching the end is not an error.
        while (this.pos < this.source.length() && " \t\r\n".indexOf(this.source.charAt(this.pos)) >= 0) {
            this.pos++;
        }
    }
}
