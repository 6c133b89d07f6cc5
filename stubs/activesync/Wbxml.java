// Part of the stand-in for an Exchange ActiveSync server (see ActiveSyncServer): reads and writes
// WBXML 1.3 documents as element trees. A tag is its code page times 64 plus its token, as in
// Microsoft's MS-ASWBXML code pages.
package activesync;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Wbxml {
    /** One element: its tag, its text (or null) and its child elements. */
    public static class Node {
        public final int tag;
        public String text;
        public final List<Node> children = new ArrayList<Node>();

        public Node(int tag) {
            this.tag = tag;
        }

        public Node add(int tag) {
            Node child = new Node(tag);
            children.add(child);
            return child;
        }

        public Node add(int tag, String text) {
            Node child = add(tag);
            child.text = text;
            return child;
        }

        public Node child(int tag) {
            for (Node n : children) {
                if (n.tag == tag) {
                    return n;
                }
            }
            return null;
        }

        public List<Node> all(int tag) {
            List<Node> found = new ArrayList<Node>();
            for (Node n : children) {
                if (n.tag == tag) {
                    found.add(n);
                }
            }
            return found;
        }

        /** The text of the child with the tag: "" for an empty one, null when there is none. */
        public String value(int tag) {
            Node n = child(tag);
            return n == null ? null : n.text == null ? "" : n.text;
        }
    }

    public static Node parse(byte[] data) {
        int[] pos = new int[] { 0 };
        pos[0]++;                   // version
        readInt(data, pos);         // public id
        readInt(data, pos);         // charset
        int tableLength = readInt(data, pos);
        pos[0] += tableLength;
        int[] page = new int[] { 0 };
        List<Node> top = new ArrayList<Node>();
        readContent(data, pos, page, top, null);
        if (top.isEmpty()) {
            throw new IllegalArgumentException("Empty WBXML document");
        }
        return top.get(0);
    }

    /**
     * Only the SWITCH_PAGE (0x00), END (0x01), STR_I (0x03) and OPAQUE (0xC3) tokens are read as
     * such, and any other byte is taken as a tag with its attribute bit ignored. A full WBXML 1.3
     * reader also handles string-table references, entities, literals, extension tokens and
     * attribute lists. parse steps over the string table without keeping it.
     */
    private static void readContent(byte[] data, int[] pos, int[] page, List<Node> into, Node parent) {
        StringBuilder text = null;
        while (pos[0] < data.length) {
            int b = data[pos[0]++] & 0xFF;
            if (b == 0x00) {
                page[0] = data[pos[0]++] & 0xFF;
            } else if (b == 0x01) {
                break;
            } else if (b == 0x03) {
                int start = pos[0];
                while (data[pos[0]] != 0) {
                    pos[0]++;
                }
                if (text == null) {
                    text = new StringBuilder();
                }
                text.append(new String(data, start, pos[0] - start, StandardCharsets.UTF_8));
                pos[0]++;
            } else if (b == 0xC3) {
                int length = readInt(data, pos);
                if (text == null) {
                    text = new StringBuilder();
                }
                text.append(new String(data, pos[0], length, StandardCharsets.UTF_8));
                pos[0] += length;
            } else {
                Node node = new Node((page[0] << 6) | (b & 0x3F));
                into.add(node);
                if ((b & 0x40) != 0) {
                    readContent(data, pos, page, node.children, node);
                }
            }
        }
        if (parent != null && text != null) {
            parent.text = text.toString();
        }
    }

    private static int readInt(byte[] data, int[] pos) {
        int result = 0;
        int b;
        do {
            b = data[pos[0]++] & 0xFF;
            result = (result << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return result;
    }

    public static byte[] write(Node root) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x03);
        out.write(0x01);
        out.write(0x6A);
        out.write(0x00);
        int[] page = new int[] { 0 };
        write(out, root, page);
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, Node node, int[] page) {
        if (node.tag >> 6 != page[0]) {
            page[0] = node.tag >> 6;
            out.write(0x00);
            out.write(page[0]);
        }
        boolean content = node.text != null || !node.children.isEmpty();
        out.write((node.tag & 0x3F) | (content ? 0x40 : 0));
        if (!content) {
            return;
        }
        if (node.text != null) {
            out.write(0x03);
            byte[] bytes = node.text.getBytes(StandardCharsets.UTF_8);
            out.write(bytes, 0, bytes.length);
            out.write(0x00);
        }
        for (Node child : node.children) {
            write(out, child, page);
        }
        out.write(0x01);
    }
}
