package com.android.exchange.adapter;

import com.android.exchange.ExchangeService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

/**
 * Reads a WBXML document of Exchange ActiveSync as a stream of tags. A tag is its code page
 * times 64 plus its token (so Settings, token 5 of page 18, is 1157). nextTag(endTag) gives the
 * next start tag within endTag, or END once endTag (for 0, the document; for a tag not open, the
 * innermost open tag) closes; getValue and getValueInt read the text of the current tag, skipTag
 * passes over it.
 */
public abstract class Parser {
    public static final int START_DOCUMENT = 0;
    public static final int END_DOCUMENT = 1;
    public static final int START = 2;
    public static final int END = 3;

    /**
     * A document that doesn't have what its parser needs. While tags are read, a document that
     * breaks off, can't be read or doesn't follow WBXML gives an IllegalStateException with this
     * as its cause.
     */
    public static class EasParserException extends IOException {
        public EasParserException(Parser parser) {
            super("WBXML document ends or breaks off at tag " + parser.tag);
        }

        public EasParserException(String message) {
            super(message);
        }

        public EasParserException(IOException cause) {
            super(cause);
        }

        IllegalStateException unchecked() {
            return new IllegalStateException(getMessage(), this);
        }
    }

    private static final int SWITCH_PAGE = 0x00;
    private static final int END_TOKEN = 0x01;
    private static final int STR_I = 0x03;
    private static final int OPAQUE = 0xC3;

    private final InputStream in;
    private final ArrayDeque<Integer> openTags = new ArrayDeque<Integer>();
    private String logTag = "EasParser";
    private boolean headerRead;
    private int page;
    /** A start tag without content: its end comes without a token. */
    private boolean emptyTag;
    /** The current tag. */
    public int tag;

    public Parser(InputStream in) {
        this.in = in;
    }

    public abstract boolean parse() throws IOException;

    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    void log(String message) {
        ExchangeService.log(logTag, message);
    }

    void log(String first, String second) {
        log(first + second);
    }

    public int nextTag(int endTag) {
        // The tag whose end ends this call: endTag while it is open, otherwise the innermost tag
        // open now (a tag just started without content is already over)
        boolean byTag = endTag != 0 && openTags.contains(endTag);
        int depth = openTags.size() - (emptyTag ? 1 : 0);
        while (true) {
            int type = next();
            if (type == START) {
                return tag;
            }
            if (endTag == 0 ? openTags.isEmpty() : byTag ? tag == endTag : openTags.size() < depth) {
                return END;
            }
        }
    }

    /** Passes over the rest of the current tag. */
    public void skipTag() {
        skipTag(tag);
    }

    /** Passes over the rest of the open tag given. */
    public void skipTag(int endTag) {
        while (nextTag(endTag) != END) {
            skipTag();
        }
    }

    /** Passes over the rest of the enclosing tag of the current tag, from inside it. */
    public void skip() {
        skipTag();
    }

    public String getValue() {
        if (emptyTag) {
            next();
            return "";
        }
        StringBuilder text = new StringBuilder();
        int valueTag = tag;
        while (true) {
            int b = read();
            if (b == STR_I) {
                text.append(readInlineString());
            } else if (b == OPAQUE) {
                byte[] data = new byte[readInt()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) read();
                }
                text.append(new String(data, StandardCharsets.UTF_8));
            } else if (b == END_TOKEN) {
                openTags.pop();
                tag = valueTag;
                return text.toString();
            } else if (b == SWITCH_PAGE) {
                page = read();
            } else {
                throw new EasParserException("A tag inside the value of tag " + valueTag).unchecked();
            }
        }
    }

    public int getValueInt() {
        String value = getValue();
        try {
            return value.length() == 0 ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new EasParserException("Not a number: " + value).unchecked();
        }
    }

    /** START or END, with tag set to the tag it starts or ends. */
    private int next() {
        if (!headerRead) {
            // Version, public id, charset (UTF-8 is the one in use) and string table length
            read();
            readInt();
            readInt();
            if (readInt() != 0) {
                throw new EasParserException("A string table is not supported").unchecked();
            }
            headerRead = true;
        }
        if (emptyTag) {
            emptyTag = false;
            tag = openTags.pop();
            return END;
        }
        while (true) {
            int b = read();
            if (b == SWITCH_PAGE) {
                page = read();
            } else if (b == END_TOKEN) {
                if (openTags.isEmpty()) {
                    throw new EasParserException(this).unchecked();
                }
                tag = openTags.pop();
                return END;
            } else if (b == STR_I) {
                // Text where a tag was expected: not read by this caller
                readInlineString();
            } else if (b == OPAQUE) {
                for (int i = readInt(); i > 0; i--) {
                    read();
                }
            } else {
                tag = (page << 6) | (b & 0x3F);
                openTags.push(tag);
                emptyTag = (b & 0x40) == 0;
                return START;
            }
        }
    }

    private String readInlineString() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = read()) != 0) {
            bytes.write(b);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private int readInt() {
        int result = 0;
        int b;
        do {
            b = read();
            result = (result << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return result;
    }

    private int read() {
        int b;
        try {
            b = in.read();
        } catch (IOException e) {
            throw new EasParserException(e).unchecked();
        }
        if (b == -1) {
            throw new EasParserException(this).unchecked();
        }
        return b;
    }
}
