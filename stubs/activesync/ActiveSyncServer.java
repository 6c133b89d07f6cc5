// Stand-in for an Exchange ActiveSync server, which can't be had here. It serves one user on
// loopback over HTTP (OPTIONS and POST /Microsoft-Server-ActiveSync, Basic authentication), holds
// the user's folders, mail and tasks and out-of-office settings in memory, and answers the
// commands the app sends (FolderSync, Sync both ways, ItemOperations Fetch, Settings Oof,
// SendMail, MoveItems, MeetingResponse, Provision) from what it holds. WBXML tags are numbered by
// the protocol's code pages (MS-ASWBXML). An Exchange account's incoming server setting points
// at it: eas://user:password@127.0.0.1:port.
package activesync;

import activesync.Wbxml.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

public class ActiveSyncServer {
    // AirSync (page 0)
    static final int SYNC = 5, RESPONSES = 6, ADD = 7, CHANGE = 8, DELETE = 9, FETCH = 10,
            SYNC_KEY = 11, CLIENT_ID = 12, SERVER_ID = 13, STATUS = 14, COLLECTION = 15,
            COLLECTION_ID = 18, MORE_AVAILABLE = 20, WINDOW_SIZE = 21, COMMANDS = 22,
            OPTIONS = 23, FILTER_TYPE = 24, COLLECTIONS = 28, APPLICATION_DATA = 29,
            DELETES_AS_MOVES = 30;
    // Email (page 2)
    static final int EMAIL_BODY = 140, DATE_RECEIVED = 143, DISPLAY_TO = 145, IMPORTANCE = 146,
            MESSAGE_CLASS = 147, SUBJECT = 148, READ = 149, TO = 150, CC = 151, FROM = 152,
            REPLY_TO = 153, MEETING_REQUEST = 162, ORGANIZER = 163, START_TIME = 177,
            END_TIME = 158, LOCATION = 161, GLOBAL_OBJ_ID = 180, FLAG = 186, FLAG_STATUS = 187;
    // Move (page 5)
    static final int MOVE_ITEMS = 325, MOVE = 326, SRC_MSG_ID = 327, SRC_FLD_ID = 328,
            DST_FLD_ID = 329, MOVE_RESPONSE = 330, MOVE_STATUS = 331, DST_MSG_ID = 332;
    // FolderHierarchy (page 7)
    static final int F_DISPLAY_NAME = 455, F_SERVER_ID = 456, F_PARENT_ID = 457, F_TYPE = 458,
            F_STATUS = 460, F_CHANGES = 462, F_ADD = 463, F_DELETE = 464, F_SYNC_KEY = 466,
            FOLDER_SYNC = 470, F_COUNT = 471;
    // MeetingResponse (page 8)
    static final int M_CALENDAR_ID = 517, M_COLLECTION_ID = 518, MEETING_RESPONSE = 519,
            M_REQUEST_ID = 520, M_REQUEST = 521, M_RESULT = 522, M_STATUS = 523,
            M_USER_RESPONSE = 524;
    // Tasks (page 9)
    static final int TASK_BODY = 581, TASK_SUBJECT = 608;
    // Provision (page 14)
    static final int PROVISION = 901, POLICIES = 902, POLICY = 903, POLICY_TYPE = 904,
            POLICY_KEY = 905, P_DATA = 906, P_STATUS = 907, PROVISION_DOC = 909,
            DEVICE_PASSWORD_ENABLED = 910, MIN_PASSWORD_LENGTH = 916;
    // AirSyncBase (page 17)
    static final int BODY_PREFERENCE = 1093, B_TYPE = 1094, TRUNCATION_SIZE = 1095, BODY = 1098,
            B_DATA = 1099, ESTIMATED_SIZE = 1100, TRUNCATED = 1101, ATTACHMENTS = 1102,
            ATTACHMENT = 1103, ATT_DISPLAY_NAME = 1104, FILE_REFERENCE = 1105, METHOD = 1106,
            CONTENT_ID = 1107, CONTENT_TYPE = 1111;
    // Settings (page 18)
    static final int SETTINGS = 1157, S_STATUS = 1158, GET = 1159, SET = 1160, OOF = 1161,
            OOF_STATE = 1162, OOF_START = 1163, OOF_END = 1164, OOF_MESSAGE = 1165,
            APPLIES_INTERNAL = 1166, ENABLED = 1169, REPLY_MESSAGE = 1170, BODY_TYPE = 1171;
    // ItemOperations (page 20)
    static final int ITEM_OPERATIONS = 1285, I_FETCH = 1286, I_STORE = 1287, I_OPTIONS = 1288,
            PROPERTIES = 1291, I_DATA = 1292, I_STATUS = 1293, I_RESPONSE = 1294;
    // ComposeMail (page 21)
    static final int SEND_MAIL = 1349, SAVE_IN_SENT = 1352, MIME = 1360, C_STATUS = 1362;

    static final String VERSIONS = "2.5,12.0,12.1,14.0,14.1";

    /** A folder of the mailbox; type as in FolderSync (2 Inbox, 3 Drafts, 4 Deleted, 5 Sent, 6 Outbox, 7 Tasks, 12 mail). */
    public static class Folder {
        public final String id;
        public final String name;
        public final int type;

        Folder(String id, String name, int type) {
            this.id = id;
            this.name = name;
            this.type = type;
        }
    }

    public static class Attachment {
        public final String name;
        public final String contentType;
        public final byte[] data;
        public final String fileReference;

        Attachment(String name, String contentType, byte[] data, String fileReference) {
            this.name = name;
            this.contentType = contentType;
            this.data = data;
            this.fileReference = fileReference;
        }
    }

    /** A mail or task. Mail keeps its header fields; a task its Tasks fields, by tag. */
    public static class Item {
        public final String serverId;
        public String folderId;
        public final Map<Integer, String> fields = new LinkedHashMap<Integer, String>();
        public String body = "";
        public boolean html;
        public boolean read;
        public boolean flagged;
        public long date;
        public int meetingResponse;
        public final List<Attachment> attachments = new ArrayList<Attachment>();
        int version;

        Item(String serverId, String folderId) {
            this.serverId = serverId;
            this.folderId = folderId;
        }
    }

    /** What one client holds of a folder as of its last sync key. */
    private static class Collection {
        String syncKey;
        final Map<String, Integer> clientView = new HashMap<String, Integer>();
    }

    private final HttpServer mServer;
    private final String mUser;
    private final String mPassword;
    private final String mAddress;
    private final Map<String, Folder> mFolders = new LinkedHashMap<String, Folder>();
    private final Map<String, Item> mItems = new LinkedHashMap<String, Item>();
    private final Map<String, Collection> mCollections = new HashMap<String, Collection>();
    private int mNextId = 1;
    private int mNextKey = 1;
    private String mFolderSyncKey;
    /** Folder ids the client was given with its folder sync key. */
    private final List<String> mClientFolders = new ArrayList<String>();
    /** Out of office: state (0 off, 1 on, 2 timed), times, reply and its body type. */
    public int oofState;
    public String oofStart;
    public String oofEnd;
    public String oofReply;
    public String oofBodyType = "TEXT";
    /** The mails sent through SendMail, as MIME. */
    public final List<MimeMessage> sent = new ArrayList<MimeMessage>();
    /** When set, every command needs the policy key a Provision gave (HTTP 449 otherwise). */
    public boolean requirePolicy;
    /** The minimum device password length the policy asks for. */
    public int policyMinPasswordLength = 4;
    private String mPolicyKey;
    private String mPendingPolicyKey;

    public ActiveSyncServer(String user, String password, String address) throws IOException {
        mUser = user;
        mPassword = password;
        mAddress = address;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/Microsoft-Server-ActiveSync", this::handle);
        addFolder("Inbox", 2);
        addFolder("Drafts", 3);
        addFolder("Deleted Items", 4);
        addFolder("Sent Items", 5);
        addFolder("Outbox", 6);
        addFolder("Tasks", 7);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public synchronized Folder addFolder(String name, int type) {
        Folder folder = new Folder(Integer.toString(mNextId++), name, type);
        mFolders.put(folder.id, folder);
        return folder;
    }

    public synchronized Folder folderOfType(int type) {
        for (Folder f : mFolders.values()) {
            if (f.type == type) {
                return f;
            }
        }
        return null;
    }

    public synchronized Folder folderNamed(String name) {
        for (Folder f : mFolders.values()) {
            if (f.name.equals(name)) {
                return f;
            }
        }
        return null;
    }

    private Item newItem(String folderId) {
        Item item = new Item(folderId + ":" + mNextId++, folderId);
        item.date = System.currentTimeMillis();
        mItems.put(item.serverId, item);
        return item;
    }

    /** A new mail in the folder, from the sender to this user. */
    public synchronized Item addMail(Folder folder, String from, String subject, String body) {
        Item item = newItem(folder.id);
        item.fields.put(FROM, from);
        item.fields.put(TO, mAddress);
        item.fields.put(SUBJECT, subject);
        item.fields.put(MESSAGE_CLASS, "IPM.Note");
        item.body = body;
        return item;
    }

    /** A meeting invitation in the Inbox, from its organizer. */
    public synchronized Item addMeetingRequest(String organizer, String subject, long start,
            long end, String uid) {
        Item item = addMail(folderOfType(2), organizer, subject, subject);
        item.fields.put(MESSAGE_CLASS, "IPM.Schedule.Meeting.Request");
        item.fields.put(ORGANIZER, organizer);
        item.fields.put(START_TIME, utc(start));
        item.fields.put(END_TIME, utc(end));
        item.fields.put(GLOBAL_OBJ_ID, uid);
        return item;
    }

    public synchronized void addAttachment(Item item, String name, String contentType, byte[] data) {
        item.attachments.add(new Attachment(name, contentType, data,
                item.serverId + ":" + item.attachments.size()));
        item.version++;
    }

    /** A new task in the Tasks folder; fields by their Tasks tags. */
    public synchronized Item addTask(String subject, String body, Map<Integer, String> fields) {
        Item item = newItem(folderOfType(7).id);
        item.fields.put(TASK_SUBJECT, subject);
        if (fields != null) {
            item.fields.putAll(fields);
        }
        item.body = body;
        return item;
    }

    public synchronized Item item(String serverId) {
        return mItems.get(serverId);
    }

    public synchronized List<Item> items(Folder folder) {
        List<Item> list = new ArrayList<Item>();
        for (Item item : mItems.values()) {
            if (item.folderId.equals(folder.id)) {
                list.add(item);
            }
        }
        return list;
    }

    /** Marks a change made on the server (by another client), so the next sync carries it. */
    public synchronized void changed(Item item) {
        item.version++;
    }

    public synchronized void delete(Item item) {
        mItems.remove(item.serverId);
    }

    // ---- HTTP

    private void handle(HttpExchange x) throws IOException {
        try {
            if (!authorized(x.getRequestHeaders().getFirst("Authorization"))) {
                x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ActiveSync\"");
                x.sendResponseHeaders(401, -1);
                return;
            }
            if (x.getRequestMethod().equals("OPTIONS")) {
                x.getResponseHeaders().set("MS-ASProtocolVersions", VERSIONS);
                x.getResponseHeaders().set("MS-ASProtocolCommands", "Sync,SendMail,FolderSync,"
                        + "ItemOperations,Settings,MoveItems,MeetingResponse,Provision");
                x.sendResponseHeaders(200, -1);
                return;
            }
            String cmd = query(x.getRequestURI().getRawQuery()).get("Cmd");
            byte[] request = x.getRequestBody().readAllBytes();
            if (!"Provision".equals(cmd) && requirePolicy
                    && (mPolicyKey == null || !mPolicyKey.equals(
                            x.getRequestHeaders().getFirst("X-MS-PolicyKey")))) {
                x.sendResponseHeaders(449, -1);
                return;
            }
            Node answer;
            synchronized (this) {
                Node in = request.length == 0 ? null : Wbxml.parse(request);
                answer = answer(cmd, in);
            }
            if (answer == null) {
                x.sendResponseHeaders(200, -1);
                return;
            }
            byte[] out = Wbxml.write(answer);
            x.getResponseHeaders().set("Content-Type", "application/vnd.ms-sync.wbxml");
            x.sendResponseHeaders(200, out.length);
            OutputStream os = x.getResponseBody();
            os.write(out);
            os.close();
        } catch (RuntimeException e) {
            x.sendResponseHeaders(400, -1);
        } finally {
            x.close();
        }
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                StandardCharsets.UTF_8);
        return pair.equals(mUser + ":" + mPassword);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private Node answer(String cmd, Node in) {
        switch (cmd == null ? "" : cmd) {
            case "FolderSync": return folderSync(in);
            case "Sync": return sync(in);
            case "ItemOperations": return itemOperations(in);
            case "Settings": return settings(in);
            case "SendMail": return sendMail(in);
            case "MoveItems": return moveItems(in);
            case "MeetingResponse": return meetingResponse(in);
            case "Provision": return provision(in);
            default: throw new IllegalArgumentException("Unknown command " + cmd);
        }
    }

    // ---- FolderSync

    private Node folderSync(Node in) {
        Node out = new Node(FOLDER_SYNC);
        String key = in.value(F_SYNC_KEY);
        if (!"0".equals(key) && !key.equals(mFolderSyncKey)) {
            out.add(F_STATUS, "9");
            return out;
        }
        if ("0".equals(key)) {
            mClientFolders.clear();
        }
        out.add(F_STATUS, "1");
        mFolderSyncKey = Integer.toString(mNextKey++);
        out.add(F_SYNC_KEY, mFolderSyncKey);
        Node changes = out.add(F_CHANGES);
        List<Node> list = new ArrayList<Node>();
        for (Folder f : mFolders.values()) {
            if (!mClientFolders.contains(f.id)) {
                Node add = new Node(F_ADD);
                add.add(F_SERVER_ID, f.id);
                add.add(F_PARENT_ID, "0");
                add.add(F_DISPLAY_NAME, f.name);
                add.add(F_TYPE, Integer.toString(f.type));
                list.add(add);
                mClientFolders.add(f.id);
            }
        }
        for (Iterator<String> i = mClientFolders.iterator(); i.hasNext(); ) {
            String id = i.next();
            if (!mFolders.containsKey(id)) {
                Node delete = new Node(F_DELETE);
                delete.add(F_SERVER_ID, id);
                list.add(delete);
                i.remove();
            }
        }
        changes.add(F_COUNT, Integer.toString(list.size()));
        changes.children.addAll(list);
        return out;
    }

    // ---- Sync

    private Node sync(Node in) {
        Node out = new Node(SYNC);
        Node collections = out.add(COLLECTIONS);
        for (Node c : in.child(COLLECTIONS).all(COLLECTION)) {
            collections.children.add(syncCollection(c));
        }
        return out;
    }

    private Node syncCollection(Node c) {
        String folderId = c.value(COLLECTION_ID);
        String key = c.value(SYNC_KEY);
        Folder folder = mFolders.get(folderId);
        Node out = new Node(COLLECTION);
        Collection state = mCollections.get(folderId);
        if (folder == null) {
            out.add(SYNC_KEY, key);
            out.add(COLLECTION_ID, folderId);
            out.add(STATUS, "8");
            return out;
        }
        if ("0".equals(key)) {
            state = new Collection();
            mCollections.put(folderId, state);
        } else if (state == null || !key.equals(state.syncKey)) {
            out.add(SYNC_KEY, key);
            out.add(COLLECTION_ID, folderId);
            out.add(STATUS, "3");
            return out;
        }
        state.syncKey = Integer.toString(mNextKey++);
        out.add(SYNC_KEY, state.syncKey);
        out.add(COLLECTION_ID, folderId);
        out.add(STATUS, "1");
        if ("0".equals(key)) {
            return out;
        }
        boolean deletesAsMoves = !"0".equals(c.value(DELETES_AS_MOVES));
        Node responses = new Node(RESPONSES);
        Node commands = c.child(COMMANDS);
        if (commands != null) {
            for (Node cmd : commands.children) {
                clientCommand(folder, state, cmd, deletesAsMoves, responses);
            }
        }
        if (!responses.children.isEmpty()) {
            out.children.add(responses);
        }
        Node options = c.child(OPTIONS);
        String window = c.value(WINDOW_SIZE);
        int windowSize = window == null || window.isEmpty() ? 100 : Integer.parseInt(window);
        long since = since(options == null ? null : options.value(FILTER_TYPE));
        Node serverCommands = new Node(COMMANDS);
        int count = 0;
        boolean more = false;
        for (Item item : mItems.values()) {
            boolean visible = item.folderId.equals(folderId) && (folder.type == 7 || item.date >= since);
            Integer has = state.clientView.get(item.serverId);
            if (!visible || (has != null && has == item.version)) {
                continue;
            }
            if (count == windowSize) {
                more = true;
                break;
            }
            Node command = serverCommands.add(has == null ? ADD : CHANGE);
            command.add(SERVER_ID, item.serverId);
            Node data = command.add(APPLICATION_DATA);
            if (folder.type == 7) {
                writeTask(item, data);
            } else if (has == null) {
                writeMail(item, data, options);
            } else {
                data.add(READ, item.read ? "1" : "0");
                data.add(FLAG).add(FLAG_STATUS, item.flagged ? "2" : "0");
            }
            state.clientView.put(item.serverId, item.version);
            count++;
        }
        for (Iterator<String> i = state.clientView.keySet().iterator(); i.hasNext(); ) {
            String id = i.next();
            Item item = mItems.get(id);
            if (item == null || !item.folderId.equals(folderId)
                    || (folder.type != 7 && item.date < since)) {
                if (count == windowSize) {
                    more = true;
                    break;
                }
                serverCommands.add(DELETE).add(SERVER_ID, id);
                i.remove();
                count++;
            }
        }
        if (more) {
            out.add(MORE_AVAILABLE);
        }
        if (!serverCommands.children.isEmpty()) {
            out.children.add(serverCommands);
        }
        return out;
    }

    /** The oldest date a filter type lets through (1 a day ... 5 a month; 0 or none all). */
    private static long since(String filterType) {
        int[] days = { 0, 1, 3, 7, 14, 31, 92, 183 };
        int type = filterType == null || filterType.isEmpty() ? 0 : Integer.parseInt(filterType);
        return type <= 0 || type >= days.length ? 0
                : System.currentTimeMillis() - days[type] * 24L * 3600 * 1000;
    }

    private void clientCommand(Folder folder, Collection state, Node cmd, boolean deletesAsMoves,
            Node responses) {
        String serverId = cmd.value(SERVER_ID);
        Node data = cmd.child(APPLICATION_DATA);
        if (cmd.tag == ADD) {
            Item item = newItem(folder.id);
            readData(item, data);
            state.clientView.put(item.serverId, item.version);
            Node r = responses.add(ADD);
            r.add(CLIENT_ID, cmd.value(CLIENT_ID));
            r.add(SERVER_ID, item.serverId);
            r.add(STATUS, "1");
        } else if (cmd.tag == CHANGE) {
            Item item = mItems.get(serverId);
            if (item == null || !item.folderId.equals(folder.id)) {
                Node r = responses.add(CHANGE);
                r.add(SERVER_ID, serverId);
                r.add(STATUS, "8");
                return;
            }
            readData(item, data);
            item.version++;
            state.clientView.put(item.serverId, item.version);
        } else if (cmd.tag == DELETE) {
            Item item = mItems.get(serverId);
            state.clientView.remove(serverId);
            if (item == null) {
                return;
            }
            Folder trash = folderOfType(4);
            if (deletesAsMoves && folder.type != 4 && folder.type != 7 && trash != null) {
                item.folderId = trash.id;
            } else {
                mItems.remove(serverId);
            }
        } else if (cmd.tag == FETCH) {
            Item item = mItems.get(serverId);
            Node r = responses.add(FETCH);
            r.add(SERVER_ID, serverId);
            if (item == null) {
                r.add(STATUS, "8");
            } else {
                r.add(STATUS, "1");
                writeMail(item, r.add(APPLICATION_DATA), null);
            }
        }
    }

    /** Takes what the client changed: read and flag of a mail, the fields and body of a task. */
    private static void readData(Item item, Node data) {
        if (data == null) {
            return;
        }
        for (Node n : data.children) {
            if (n.tag == READ) {
                item.read = "1".equals(n.text);
            } else if (n.tag == FLAG) {
                item.flagged = "2".equals(n.value(FLAG_STATUS));
            } else if (n.tag == BODY) {
                item.body = n.value(B_DATA) == null ? "" : n.value(B_DATA);
            } else if (n.tag == TASK_BODY) {
                item.body = n.text == null ? "" : n.text;
            } else if (n.tag >> 6 == 9) {
                if (n.text == null && n.children.isEmpty()) {
                    item.fields.remove(n.tag);
                } else {
                    item.fields.put(n.tag, n.text == null ? "" : n.text);
                }
            }
        }
    }

    private void writeMail(Item item, Node data, Node options) {
        for (int tag : new int[] { TO, CC, FROM, REPLY_TO, SUBJECT }) {
            if (item.fields.containsKey(tag)) {
                data.add(tag, item.fields.get(tag));
            }
        }
        data.add(DATE_RECEIVED, utc(item.date));
        data.add(DISPLAY_TO, item.fields.get(TO));
        data.add(IMPORTANCE, "1");
        data.add(READ, item.read ? "1" : "0");
        data.add(MESSAGE_CLASS, item.fields.get(MESSAGE_CLASS));
        String organizer = item.fields.get(ORGANIZER);
        if (organizer != null) {
            Node meeting = data.add(MEETING_REQUEST);
            meeting.add(START_TIME, item.fields.get(START_TIME));
            meeting.add(END_TIME, item.fields.get(END_TIME));
            meeting.add(ORGANIZER, organizer);
            meeting.add(GLOBAL_OBJ_ID, item.fields.get(GLOBAL_OBJ_ID));
        }
        int truncation = -1;
        Node preference = options == null ? null : options.child(BODY_PREFERENCE);
        if (preference != null && preference.value(TRUNCATION_SIZE) != null) {
            truncation = Integer.parseInt(preference.value(TRUNCATION_SIZE));
        }
        writeBody(item, data, truncation);
        if (!item.attachments.isEmpty()) {
            Node atts = data.add(ATTACHMENTS);
            for (Attachment a : item.attachments) {
                Node att = atts.add(ATTACHMENT);
                att.add(ATT_DISPLAY_NAME, a.name);
                att.add(FILE_REFERENCE, a.fileReference);
                att.add(METHOD, "1");
                att.add(ESTIMATED_SIZE, Integer.toString(a.data.length));
            }
        }
        data.add(FLAG).add(FLAG_STATUS, item.flagged ? "2" : "0");
    }

    private static void writeBody(Item item, Node data, int truncation) {
        Node body = data.add(BODY);
        body.add(B_TYPE, item.html ? "2" : "1");
        body.add(ESTIMATED_SIZE, Integer.toString(item.body.length()));
        if (truncation >= 0 && item.body.length() > truncation) {
            body.add(TRUNCATED, "1");
            body.add(B_DATA, item.body.substring(0, truncation));
        } else {
            body.add(B_DATA, item.body);
        }
    }

    private static void writeTask(Item item, Node data) {
        for (Map.Entry<Integer, String> field : item.fields.entrySet()) {
            data.add(field.getKey(), field.getValue());
        }
        if (item.body.length() > 0) {
            writeBody(item, data, -1);
        }
    }

    static String utc(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    // ---- ItemOperations

    private Node itemOperations(Node in) {
        Node out = new Node(ITEM_OPERATIONS);
        out.add(I_STATUS, "1");
        Node response = out.add(I_RESPONSE);
        for (Node fetch : in.all(I_FETCH)) {
            Node r = response.add(I_FETCH);
            String fileReference = fetch.value(FILE_REFERENCE);
            if (fileReference != null) {
                Attachment found = null;
                for (Item item : mItems.values()) {
                    for (Attachment a : item.attachments) {
                        if (a.fileReference.equals(fileReference)) {
                            found = a;
                        }
                    }
                }
                r.add(I_STATUS, found == null ? "15" : "1");
                r.add(FILE_REFERENCE, fileReference);
                if (found != null) {
                    Node props = r.add(PROPERTIES);
                    props.add(CONTENT_TYPE, found.contentType);
                    props.add(I_DATA, Base64.getEncoder().encodeToString(found.data));
                }
                continue;
            }
            String serverId = fetch.value(SERVER_ID);
            Item item = mItems.get(serverId);
            if (item == null || !item.folderId.equals(fetch.value(COLLECTION_ID))) {
                r.add(I_STATUS, "6");
                r.add(SERVER_ID, serverId);
                continue;
            }
            r.add(I_STATUS, "1");
            r.add(COLLECTION_ID, item.folderId);
            r.add(SERVER_ID, serverId);
            Node props = r.add(PROPERTIES);
            int truncation = -1;
            Node options = fetch.child(I_OPTIONS);
            Node preference = options == null ? null : options.child(BODY_PREFERENCE);
            if (preference != null && preference.value(TRUNCATION_SIZE) != null) {
                truncation = Integer.parseInt(preference.value(TRUNCATION_SIZE));
            }
            writeBody(item, props, truncation);
        }
        return out;
    }

    // ---- Settings (out of office)

    private Node settings(Node in) {
        Node out = new Node(SETTINGS);
        out.add(S_STATUS, "1");
        Node oof = in.child(OOF);
        if (oof == null) {
            return out;
        }
        Node answer = out.add(OOF);
        answer.add(S_STATUS, "1");
        if (oof.child(GET) != null) {
            Node get = answer.add(GET);
            get.add(OOF_STATE, Integer.toString(oofState));
            if (oofState == 2) {
                get.add(OOF_START, oofStart);
                get.add(OOF_END, oofEnd);
            }
            Node message = get.add(OOF_MESSAGE);
            message.add(APPLIES_INTERNAL);
            message.add(ENABLED, oofState == 0 ? "0" : "1");
            message.add(REPLY_MESSAGE, oofReply == null ? "" : oofReply);
            message.add(BODY_TYPE, oofBodyType);
        } else if (oof.child(SET) != null) {
            Node set = oof.child(SET);
            oofState = Integer.parseInt(set.value(OOF_STATE));
            if (set.value(OOF_START) != null) {
                oofStart = set.value(OOF_START);
                oofEnd = set.value(OOF_END);
            }
            Node message = set.child(OOF_MESSAGE);
            if (message != null && message.value(REPLY_MESSAGE) != null) {
                oofReply = message.value(REPLY_MESSAGE);
                if (message.value(BODY_TYPE) != null) {
                    oofBodyType = message.value(BODY_TYPE);
                }
            }
        }
        return out;
    }

    // ---- SendMail

    private Node sendMail(Node in) {
        try {
            MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()),
                    new ByteArrayInputStream(in.value(MIME).getBytes(StandardCharsets.UTF_8)));
            sent.add(mime);
            Address[] from = mime.getFrom();
            String sender = from == null || from.length == 0 ? mAddress : from[0].toString();
            String subject = mime.getSubject() == null ? "" : mime.getSubject();
            Object content = mime.getContent();
            String text = content instanceof String ? (String) content : "";
            if (in.child(SAVE_IN_SENT) != null) {
                Item copy = addMail(folderOfType(5), sender, subject, text);
                copy.read = true;
                copy.fields.put(TO, join(mime.getRecipients(Message.RecipientType.TO)));
            }
            Address[] to = mime.getAllRecipients();
            for (int i = 0; to != null && i < to.length; i++) {
                if (to[i].toString().toLowerCase().contains(mAddress.toLowerCase())) {
                    addMail(folderOfType(2), sender, subject, text);
                    break;
                }
            }
            return null;
        } catch (Exception e) {
            Node out = new Node(SEND_MAIL);
            out.add(C_STATUS, "107");
            return out;
        }
    }

    private static String join(Address[] addresses) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; addresses != null && i < addresses.length; i++) {
            sb.append(i > 0 ? ", " : "").append(addresses[i].toString());
        }
        return sb.toString();
    }

    // ---- MoveItems

    private Node moveItems(Node in) {
        Node out = new Node(MOVE_ITEMS);
        for (Node move : in.all(MOVE)) {
            String id = move.value(SRC_MSG_ID);
            Node r = out.add(MOVE_RESPONSE);
            r.add(SRC_MSG_ID, id);
            Item item = mItems.get(id);
            Folder destination = mFolders.get(move.value(DST_FLD_ID));
            if (item == null || !item.folderId.equals(move.value(SRC_FLD_ID))) {
                r.add(MOVE_STATUS, "1");
            } else if (destination == null) {
                r.add(MOVE_STATUS, "2");
            } else {
                // The item gets an id in its new folder
                mItems.remove(id);
                Item moved = newItem(destination.id);
                moved.fields.putAll(item.fields);
                moved.body = item.body;
                moved.html = item.html;
                moved.read = item.read;
                moved.flagged = item.flagged;
                moved.date = item.date;
                moved.attachments.addAll(item.attachments);
                Collection state = mCollections.get(destination.id);
                if (state != null) {
                    state.clientView.put(moved.serverId, moved.version);
                }
                state = mCollections.get(item.folderId);
                if (state != null) {
                    state.clientView.remove(id);
                }
                r.add(MOVE_STATUS, "3");
                r.add(DST_MSG_ID, moved.serverId);
            }
        }
        return out;
    }

    // ---- MeetingResponse

    private Node meetingResponse(Node in) {
        Node out = new Node(MEETING_RESPONSE);
        for (Node request : in.all(M_REQUEST)) {
            String id = request.value(M_REQUEST_ID);
            Item item = mItems.get(id);
            Node r = out.add(M_RESULT);
            r.add(M_REQUEST_ID, id);
            if (item == null || item.fields.get(ORGANIZER) == null
                    || !item.folderId.equals(request.value(M_COLLECTION_ID))) {
                r.add(M_STATUS, "2");
                continue;
            }
            item.meetingResponse = Integer.parseInt(request.value(M_USER_RESPONSE));
            r.add(M_STATUS, "1");
            if (item.meetingResponse != 2) {
                r.add(M_CALENDAR_ID, "cal:" + item.fields.get(GLOBAL_OBJ_ID));
            }
        }
        return out;
    }

    // ---- Provision

    private Node provision(Node in) {
        Node out = new Node(PROVISION);
        out.add(P_STATUS, "1");
        Node policy = in.child(POLICIES).child(POLICY);
        String key = policy.value(POLICY_KEY);
        Node answer = out.add(POLICIES).add(POLICY);
        answer.add(POLICY_TYPE, policy.value(POLICY_TYPE));
        if (key == null) {
            // First step: the policy, with a key to acknowledge it by
            mPendingPolicyKey = Integer.toString(1000 + mNextKey++);
            answer.add(P_STATUS, "1");
            answer.add(POLICY_KEY, mPendingPolicyKey);
            Node doc = answer.add(P_DATA).add(PROVISION_DOC);
            doc.add(DEVICE_PASSWORD_ENABLED, "1");
            doc.add(MIN_PASSWORD_LENGTH, Integer.toString(policyMinPasswordLength));
        } else if (key.equals(mPendingPolicyKey) && "1".equals(policy.value(P_STATUS))) {
            // The device applied it: the final key
            mPolicyKey = Integer.toString(2000 + mNextKey++);
            answer.add(P_STATUS, "1");
            answer.add(POLICY_KEY, mPolicyKey);
        } else {
            answer.add(P_STATUS, "3");
        }
        return out;
    }
}
