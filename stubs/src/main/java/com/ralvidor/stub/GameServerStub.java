package com.ralvidor.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN, not the product's game server: a plain loopback HTTP server that answers
 * com.ralvidor.net.NetClient's POST requests in the binary form the client writes and reads
 * (big-endian, writeUTF strings). It keeps accounts, sessions, uploaded data, buddy lists and
 * news messages in memory and computes every answer from the request; a wrong password, an
 * unknown session or a bad e-mail get the PAK_ERROR reply with the client's ERR_* code.
 * Run alone: java -cp stubs/target/classes com.ralvidor.stub.GameServerStub [port]
 */
public final class GameServerStub {

    // request/reply types and error codes, as NetClient numbers them
    static final int CREATE = 1, LOGIN = 2, DATA = 3, ERROR = 4, TELL = 5, AVATAR = 6, BUDDYS = 7,
            ADD = 8, REMOVE = 9, MSG = 10, TOP_MSG = 11, AVAIL_MSGS = 12, AVATARS = 13, ANONYMOUS = 127;
    static final int ERR_INVALID_REQUEST = 0, ERR_INVALID_SESSION = 1, ERR_INVALID_USERNAME = 3,
            ERR_NAME_PSWD = 4, ERR_NAME_IN_USE = 5, ERR_INVALID_EMAIL = 8, ERR_NO_AVATAR_FOUND = 12;
    /** What the server asks: poll again in this many ms (0 after an error). */
    static final int POLL_MS = 60000;

    static final class Account {
        int id;
        String name, password, email;
        byte[] data;
        final Set<String> buddies = new LinkedHashSet<String>(), friends = new LinkedHashSet<String>();
        final List<String> invited = new ArrayList<String>();
    }

    static final class Message {
        long id;
        int location;
        String title, text;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Account> sessions = new HashMap<String, Account>();
    private final List<Message> messages = new ArrayList<Message>();
    private final HttpServer http;

    /** Listens on 127.0.0.1 at the port (0: any free port). */
    public GameServerStub(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        post(1, "Welcome", "Welcome to the stand-in server");
    }

    /** The URL to give NetClient in the Ralvidor-GameServer property. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/gameserver/gateway";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new GameServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
    }

    private void handle(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            answer(new DataInputStream(ex.getRequestBody()), new DataOutputStream(bout));
        } catch (Failure f) {
            bout.reset();
            DataOutputStream out = new DataOutputStream(bout);
            out.writeInt(0);
            out.writeByte(ERROR);
            out.writeInt(f.code);
            out.writeByte(0);
        }
        byte[] body = bout.toByteArray();
        ex.sendResponseHeaders(200, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private synchronized void answer(DataInputStream in, DataOutputStream out) throws IOException {
        in.readUTF(); // protocol version
        in.readUTF(); // locale
        in.readByte();
        int type = in.readByte();
        boolean anonymous = type == ANONYMOUS;
        if (anonymous) {
            type = in.readByte();
        }
        in.readByte(); // packet id
        Account me = null;
        if (type != CREATE && type != LOGIN) {
            String session = in.readUTF();
            in.readInt(); // game id
            me = sessions.get(session);
            if (me == null && !anonymous) {
                throw new Failure(ERR_INVALID_SESSION);
            }
            in.readInt(); // body header
        }
        out.writeInt(POLL_MS);
        out.writeByte(type);
        switch (type) {
            case CREATE:
            case LOGIN: {
                in.readInt();
                in.readInt();
                in.readInt();
                in.readInt();
                Account a;
                if (type == CREATE) {
                    boolean guest = in.readByte() == 1;
                    a = new Account();
                    a.name = guest ? "guest" + (accounts.size() + 1) : in.readUTF();
                    a.password = guest ? "" : in.readUTF();
                    a.email = guest ? "" : in.readUTF();
                    if (accounts.containsKey(a.name)) {
                        throw new Failure(ERR_NAME_IN_USE);
                    }
                    if (!guest && !validEmail(a.email)) {
                        throw new Failure(ERR_INVALID_EMAIL);
                    }
                    a.id = accounts.size() + 1;
                    accounts.put(a.name, a);
                    post(2, "New player", a.name + " joined");
                } else {
                    a = accounts.get(in.readUTF());
                    if (a == null) {
                        throw new Failure(ERR_INVALID_USERNAME);
                    }
                    if (!a.password.equals(in.readUTF())) {
                        throw new Failure(ERR_NAME_PSWD);
                    }
                }
                String session = a.name + "-" + (sessions.size() + 1);
                sessions.put(session, a);
                out.writeUTF(session);
                Message top = top(1);
                out.writeByte(type == LOGIN ? 10 : 0);
                if (type == LOGIN) {
                    out.writeByte(1);
                    out.writeLong(top.id);
                    out.writeUTF(top.title);
                    out.writeUTF(top.text + ", " + a.name);
                }
                break;
            }
            case DATA: {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (me != null) {
                    me.data = data;
                    post(2, "Upload", me.name + " sent " + data.length + " bytes");
                }
                // reply: every player's stored data: n, then n x (UTF name, int len, bytes)
                ByteArrayOutputStream table = new ByteArrayOutputStream();
                DataOutputStream t = new DataOutputStream(table);
                int n = 0;
                for (Account a : accounts.values()) {
                    n += a.data != null ? 1 : 0;
                }
                t.writeInt(n);
                for (Account a : accounts.values()) {
                    if (a.data != null) {
                        t.writeUTF(a.name);
                        t.writeInt(a.data.length);
                        t.write(a.data);
                    }
                }
                out.writeInt(table.size());
                out.write(table.toByteArray());
                break;
            }
            case TELL: {
                String email = in.readUTF();
                if (!validEmail(email)) {
                    throw new Failure(ERR_INVALID_EMAIL);
                }
                me.invited.add(email);
                break;
            }
            case AVATAR: {
                Account a = in.readBoolean() ? accounts.get(in.readUTF()) : byId(in.readInt());
                if (a == null) {
                    throw new Failure(ERR_NO_AVATAR_FOUND);
                }
                byte[] img = avatar(a, in.readInt(), in.readInt(), in.readInt());
                out.writeInt(a.id);
                out.writeInt(img.length);
                out.write(img);
                break;
            }
            case BUDDYS: {
                // reply: n, then n names
                Set<String> list = in.readBoolean() ? me.friends : me.buddies;
                ByteArrayOutputStream names = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(names);
                d.writeInt(list.size());
                for (String s : list) {
                    d.writeUTF(s);
                }
                out.writeInt(names.size());
                out.write(names.toByteArray());
                break;
            }
            case ADD:
            case REMOVE: {
                Set<String> list = in.readBoolean() ? me.friends : me.buddies;
                String alias = in.readUTF();
                boolean done = type == ADD ? accounts.containsKey(alias) && !alias.equals(me.name) && list.add(alias)
                        : list.remove(alias);
                out.writeInt(list.size());
                out.writeBoolean(done);
                break;
            }
            case MSG: {
                int ctype = in.readByte();
                long id = in.readLong();
                Message m = null;
                for (Message x : messages) {
                    m = x.id == id ? x : m;
                }
                writeMessage(out, ctype, m, in.readInt(), in.readInt());
                break;
            }
            case TOP_MSG: {
                int location = in.readByte();
                int ctype = in.readByte();
                writeMessage(out, ctype, top(location), in.readInt(), in.readInt());
                break;
            }
            case AVAIL_MSGS: {
                // reply: length (count included), count, then the message ids
                int location = in.readByte();
                List<Message> found = new ArrayList<Message>();
                for (Message m : messages) {
                    if (m.location == location) {
                        found.add(m);
                    }
                }
                out.writeInt(4 + 8 * found.size());
                out.writeInt(found.size());
                for (Message m : found) {
                    out.writeLong(m.id);
                }
                break;
            }
            case AVATARS: {
                // reply: found count, length, then per player found: int id, int len, bytes
                int max = in.readInt(), w = in.readInt(), h = in.readInt(), n = in.readInt();
                boolean byName = in.readBoolean();
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(all);
                int found = 0;
                for (int i = 0; i < n; i++) {
                    Account a = byName ? accounts.get(in.readUTF()) : byId(in.readInt());
                    if (a != null) {
                        byte[] img = avatar(a, max, w, h);
                        d.writeInt(a.id);
                        d.writeInt(img.length);
                        d.write(img);
                        found++;
                    }
                }
                out.writeInt(found);
                out.writeInt(all.size());
                out.write(all.toByteArray());
                break;
            }
            default:
                throw new Failure(ERR_INVALID_REQUEST);
        }
    }

    private void post(int location, String title, String text) {
        Message m = new Message();
        m.id = messages.size() + 1;
        m.location = location;
        m.title = title;
        m.text = text;
        messages.add(m);
    }

    private Message top(int location) {
        Message top = null;
        for (Message m : messages) {
            top = m.location == location ? m : top;
        }
        return top;
    }

    private static void writeMessage(DataOutputStream out, int ctype, Message m, int w, int h) throws IOException {
        out.writeByte(ctype);
        out.writeLong(m == null ? 0 : m.id);
        if (m != null) {
            byte[] img = ctype == 4 ? new byte[Math.max(0, w * h)] : new byte[0];
            out.writeUTF(m.title);
            out.writeUTF(m.text);
            out.writeUTF("");
            out.writeInt(w);
            out.writeInt(h);
            out.writeInt(img.length);
            out.write(img);
        }
    }

    private Account byId(int id) {
        for (Account a : accounts.values()) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    /** A w x h grey image, one byte a pixel, shade from the player's id, cut to max bytes if max > 0. */
    private static byte[] avatar(Account a, int max, int w, int h) {
        byte[] img = new byte[max > 0 ? Math.min(max, w * h) : w * h];
        java.util.Arrays.fill(img, (byte) (a.id * 40));
        return img;
    }

    private static boolean validEmail(String s) {
        int at = s.indexOf('@');
        return at > 0 && s.indexOf('.', at) > at + 1 && !s.endsWith(".") && s.indexOf(' ') < 0;
    }

    private static final class Failure extends IOException {
        final int code;

        Failure(int code) {
            this.code = code;
        }
    }
}
