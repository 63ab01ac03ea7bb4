/*
 * Implements a client for a game server's binary protocol over HTTP POST, with one background
 * worker thread doing all network I/O. Callers set fields such as credentials, message filters or
 * payload bytes, then call request, which checks the request type and login state and hands the
 * type to the worker through MUTEX and requestPending. The worker runs sendHeaders, sendBody and
 * sendFooter on a shared DataOutputStream, then getResponse parses the reply into fields and
 * returnData and reports a result code to the listener. Login state is saved to and restored from
 * a record store, and static helpers turn codes into text and check email syntax.
 */
package com.ralvidor.net;

import com.ralvidor.maglet.Maglet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * One request runs at a time: requestPending stays true from request until the worker has
 * finished, and a second call in that span is answered at once with ERR_CONCURRANT_REQUEST instead
 * of being queued.
 */
public final class NetClient implements Runnable {

    private static final int RALVIDOR_BUILD_NUMBER    = 0;
    private static final int RALVIDOR_CHANNEL_ID      = 0;
    private static final int RALVIDOR_PLATFORM_ID     = 0;

    /**
     * Written first in every request header by sendHeaders, as a UTF string.
     */
    public static final String     PROTOCOL_VER = "2.6";
    /**
     * saveState writes this as the first int of the saved record; loadState reads that int back
     * without comparing it.
     */
    public static final int        RMS_VERSION = 1;
    /**
     * Name of the record store holding the saved login state; readFromRMS opens it without
     * creating it, and writeToRMS creates it when absent.
     */
    public static final String     NETCLIENT_DATA = "N";
    private static final String    DEFAULT_LOCALE_STRING = "en_US";

    // sent from the server
    private static final int	RESP_OK = 200;
    // sent from the client
    public static final byte	SUCCESS = 100;

    /**
     * Result codes passed to the listener; the error code the server sends in a PAK_ERROR reply
     * uses the same numbering and is passed through unchanged. ERR_INVALID_REQUEST shares the
     * value 0 with PAK_NONE.
     */
    public static final byte	ERR_INVALID_REQUEST = 0;
    public static final byte    ERR_INVALID_SESSION = 1;
    public static final byte	ERR_INVALID_GAMEID = 2;
    public static final byte    ERR_INVALID_USERNAME = 3;
    public static final byte	ERR_NAME_PSWD = 4;
    public static final byte	ERR_NAME_IN_USE = 5;
    public static final byte	ERR_TRANSPORT = 6;
    public static final byte	ERR_LOGIN = 7;
    public static final byte    ERR_INVALID_EMAIL = 8;
    public static final byte    ERR_SECURITY = 9;
    public static final byte    ERR_CONCURRANT_REQUEST = 10;
    public static final byte    ERR_GUEST_NOT_ALLOWED = 11;
    public static final byte    ERR_NO_AVATAR_FOUND = 12;
    public static final byte    ERR_ANONYMOUS_PROHIBITED = 13;
    public static final byte    ERR_USER_SUSPENDED = 14;

    /**
     * Request types, written as one byte in the header and read back as the first byte of a reply
     * body to choose how it is parsed; request rejects PAK_ERROR and PAK_ANONYMOUS_REQUEST, the
     * latter being written only as a header marker.
     */
    public static final byte	PAK_NONE = 0;
    public static final byte    PAK_CREATE_ACCOUNT = 1;
    public static final byte    PAK_LOGIN = 2;
    public static final byte	PAK_DATA = 3;
    public static final byte    PAK_ERROR = 4;
    public static final byte    PAK_TELL_FRIEND = 5;
    public static final byte    PAK_GET_AVATAR = 6;
    public static final byte    PAK_GET_BUDDYS = 7;
    public static final byte    PAK_ADD_BUDDY = 8;
    public static final byte    PAK_REMOVE_BUDDY = 9;
    public static final byte    PAK_GET_MSG = 10;
    public static final byte    PAK_GET_TOP_MSG = 11;
    public static final byte    PAK_GET_AVAIL_MSGS = 12;
    public static final byte    PAK_GET_MULTIPLE_AVATARS = 13;
    public static final byte    PAK_ANONYMOUS_REQUEST = 127;
    
    
    /**
     * Display locations for server messages; sendBody requires msgLocID to be at least
     * BROADCAST_LOC_WELCOME for message requests.
     */
    public static final byte    BROADCAST_LOC_WELCOME = 1;
    public static final byte    BROADCAST_LOC_NEWS = 2;

    /**
     * Message requests accept only CONTENT_TEXT through CONTENT_IMAGE, so the -1 that logout
     * leaves in msgContentType blocks them until setMsgContentType is called.
     */
    public static final byte    CONTENT_TEXT = 1;
    public static final byte    CONTENT_HTML = 2;
    public static final byte    CONTENT_XML = 3;
    public static final byte    CONTENT_IMAGE = 4;

    /**
     * Guards the hand-off between request and the worker: curRequest and requestPending are set,
     * and listener is read, under this lock, and notify wakes the worker waiting in run.
     */
    private final Object MUTEX = new Object();
    private NetClientListener listener;
    private String username;
    private String password;
    private String email;
    /**
     * Holds the reply's poll delay, made absolute by adding the current time in milliseconds when
     * positive; zero or negative values are kept as sent.
     */
    private long nextPoll;
    private String sessionID;
    // these are reset on logout

    private int gameID = 10090;
    private String otherAlias;
    private int maxBytes = -1;                  /** By default, don't limit the server-side image size */
    private int avatarHeight = 15;
    private int avatarWidth = 15;
    private int avatarID = 0;
    private int otherUserID = 0;

    private String locale = null;

    /**
     * Count of items in the last multiple-avatar payload built, or in the last avail-msgs or
     * multiple-avatars reply; getResponse zeroes it at the start of every reply.
     */
    private int numElements = 0;

    /**
     * Marks only the next request: sendHeaders then writes PAK_ANONYMOUS_REQUEST and an empty
     * session id, and getResponse clears the flag once a request has been sent.
     */
    private boolean anonymous;
    private long msgID;
    private byte msgContentType;
    private String msgText;
    private String msgTitle;
    private String msgURL;
    private byte msgLocID;
    private int msgImgWidth;
    private int msgImgHeight;
    private boolean friend;
    private boolean buddyResult;
    /**
     * Outgoing payload for PAK_DATA and PAK_GET_MULTIPLE_AVATARS, set through setData or
     * setMultipleAvatarData; getResponse fills a local of the same name, so replies leave this
     * field alone.
     */
    private byte[] data;
    /**
     * Shared by sendHeaders, sendBody and sendFooter within one request: sendHeaders opens it on
     * the connection, sendBody appends to it and sendFooter closes and clears it, so the three
     * must run in that order; setMultipleAvatarData also uses it briefly.
     */
    private DataOutputStream dout;

    /**
     * Set by request under MUTEX and read by the worker for sending, parsing and the listener
     * callback.
     */
    private byte curRequest = 0;
    /**
     * Sequence byte sent in every header and then incremented; being a byte, it goes from 127 to
     * -128 and keeps counting.
     */
    private byte packetID = 0;

    private boolean isLoggedIn;
    private boolean isAGuest;
    /**
     * Volatile because request and setData read it outside the lock on the caller's thread while
     * the worker clears it.
     */
    private volatile boolean requestPending;

    /**
     * Result for the current request: run starts it at PAK_NONE, sendBody and invalidAnonymous set
     * an error code before throwing, and getResponse sets SUCCESS, a server error code or
     * ERR_TRANSPORT.
     */
    private int resp;

    /**
     * Connection for the request in progress; opened in sendHeaders, then closed and cleared at
     * the end of getResponse.
     */
    private HttpConnection http;
    /**
     * Reply bytes handed to the listener, or null when the reply carried none; getResponse clears
     * it before parsing.
     */
    private Object returnData;
    /**
     * Static, so each constructor call replaces the URL used by every instance.
     */
    public static String SERVER;
    /**
     * Counts calls to run so that only the first one enters the request loop.
     */
    private int runCount;

    /**
     * Takes MUTEX so that the worker, which copies listener under the same lock, sees the new
     * value for its next request.
     */
    public void setListener(NetClientListener listener) {
        synchronized (MUTEX) {
            this.listener = listener;
        }
    }


    /**
     * Null becomes an empty string so that writeUTF in sendBody and saveState has a value to
     * write.
     */
    public void setUsername(String username) {
        if (username==null) username = "";
        this.username = username;
    }

    /**
     * Guests get an empty string whatever username holds; getPassword follows the same rule.
     */
    public String getUsername() {
        return isAGuest ? "" : username;
    }

    public void setPassword(String password) {
        if (password==null) password = "";
        this.password = password;
    }

    public String getPassword() {
        return isAGuest ? "" : password;
    }

    public void setEmail(String email) {
        if (email==null) email = "";
        this.email = email;
    }

    /**
     * Guests get the literal Guest in place of the stored address.
     */
    public String getEmail() {
        return isAGuest?"Guest":email;
    }

    public long getNextPoll() {
        return nextPoll;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setOtherAlias(String alias) {
        otherAlias = alias;
    }

    public String getOtherAlias() {
        return otherAlias;
    }

    public void setMaxBytes(int mbytes) { 
        maxBytes = mbytes; 
    }
    
    public void setAvatarHeight(int h) {
        avatarHeight = h;
    }

    public void setAvatarWidth(int w) {
        avatarWidth = w;
    }

    public int getAvatarID() {
        return avatarID;
    }

    private void setOtherUserID(int id) {
        otherUserID = id;
    }

    /**
     * Falls back to en_US when no locale has been set.
     */
    public String getLocaleString() {
        if (locale == null || locale.length() == 0) {
            return DEFAULT_LOCALE_STRING;
        }

        return locale;
    }

    /**
     * Null or empty input is ignored, so once set the locale can be replaced but not cleared back
     * to the default.
     */
    public void setLocaleString(String newLocale) {
        if (newLocale != null && newLocale.length() > 0) {
            locale = newLocale;
        }
    }

    public int getNumberElments() {
        return numElements;
    }

    /**
     * Builds the request payload for PAK_GET_MULTIPLE_AVATARS from either an int[] of user ids or
     * a String[] of names, storing it through setData for sendBody to send later.
     */
    public void setMultipleAvatarData(Object elements, int imgWidth,
            int imgHeight, int bytes) {
        // clear out previous values
        int[] userIds = null;
        String[] userNames = null;
        boolean idBasedSearch = false;

        // Reset first, so an empty array or an argument of another type leaves numElements at 0,
        // skips building and keeps any earlier data.
        numElements = 0;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            if (elements instanceof int[]) {
                userIds = (int[]) elements;
                if (userIds != null && userIds.length > 0) {
                    numElements = userIds.length;
                }
            } else if (elements instanceof String[]) {
                userNames = (String[]) elements;
                if (userNames != null && userNames.length > 0) {
                    numElements = userNames.length;
                    // The flag written to the payload is true for a name list and false for an id
                    // list.
                    idBasedSearch = true;
                }
            }

            if (numElements > 0) {
                dout = new DataOutputStream(bout);

                // making the decision to reject any incorrect values and
                // not pass in and client-side role
                if (bytes > 0) {
                    setMaxBytes(bytes);
                }

                if (imgWidth > 0) {
                    setAvatarWidth(imgWidth);
                }

                if (imgHeight > 0){
                    setAvatarHeight(imgHeight);
                }

                // Payload layout: max bytes, width, height, count, flag, then each name as UTF or
                // each id as an int; sendBody later writes it after a zero int.
                dout.writeInt(maxBytes);
                dout.writeInt(avatarWidth);
                dout.writeInt(avatarHeight);

                dout.writeInt(numElements);
                dout.writeBoolean(idBasedSearch);
                for (int i = 0; i < numElements; i++) {
                    if (idBasedSearch) {
                        dout.writeUTF(userNames[i]);
                    } else {
                        dout.writeInt(userIds[i]);
                    }
                }

                dout.close();

                // setData throws IllegalStateException while a request is pending, which the catch
                // below turns into data being null.
                setData(bout.toByteArray());

                bout.close();
            }
        } catch (Exception e) {
            data = null;
        } finally {
            // dout is the field shared with the send path, so it is cleared here.
            dout = null;
            bout = null;
        }
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean newVal) {
        this.anonymous = newVal;
    }

    public long getMsgID() {
        return msgID;
    }

    /**
     * The int is widened to the long that sendBody writes with writeLong for PAK_GET_MSG.
     */
    public void setMsgID(int newVal) {
        this.msgID = newVal;
    }

    public byte getMsgContentType() {
        return msgContentType;
    }

    public void setMsgContentType(byte newVal) {
        this.msgContentType = newVal;
    }

    public String getMsgText() {
        return msgText;
    }

    public String getMsgTitle() {
        return msgTitle;
    }

    public String getMsgURL() {
        return msgURL;
    }

    public byte getMsgLocID() {
        return msgLocID;
    }

    public void setMsgLocID(byte newVal) {
        this.msgLocID = newVal;
    }
    public int getMsgImgWidth() {
        return msgImgWidth;
    }

    public void setMsgImgWidth(int newVal) {
        msgImgWidth = newVal;
    }

    public int getMsgImgHeight() {
        return msgImgHeight;
    }

    public void setMsgImgHeight(int newVal) {
        msgImgHeight = newVal;
    }

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean isFriend) {
        friend = isFriend;
    }

    public boolean isbuddyResult() {
        return buddyResult;
    }

    /**
     * Refused with IllegalStateException while a request is pending, because the worker reads data
     * as it writes the request body.
     */
    public void setData(byte[] data) {
        if (requestPending) {
            throw new IllegalStateException();
        } else {
            this.data = data;
        }
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    public boolean isAGuest() {
        return isAGuest;
    }

    public void setIsAGuest(boolean isAGuest) {
        this.isAGuest = isAGuest;
    }
    public boolean isRequestPending() {
        return requestPending;
    }

    /**
     * Reads the server URL from the application property Ralvidor-GameServer through Maglet,
     * falling back to a built-in URL, and restores any saved login before starting the worker
     * thread, so the first request sees the saved session.
     */
    public NetClient(NetClientListener listener) {
        this.listener = listener;

        SERVER = Maglet.getInstance().getAppProperty("Ralvidor-GameServer");
        if(SERVER == null) {
            SERVER = "http://gameserver.example/gameserver/gateway";
        }
        readFromRMS();

        new Thread(this).start();
    }

    /**
     * Same steps as the other constructor, but uses the given URL, with null giving the built-in
     * one.
     */
    public NetClient(NetClientListener listener, String server) {
        this.listener = listener;

        // TEST CODE
        SERVER = server;

        if(SERVER == null) {
            SERVER = "http://gameserver.example/gameserver/gateway";
        }
        readFromRMS();

        new Thread(this).start();
    }

    /**
     * Answers invalid or overlapping requests at once through the listener on the caller's thread;
     * valid ones are queued for the worker, and their result arrives later on the worker thread.
     */
    public void request(byte issue) {
        if (requestPending) {
            listener.netClientEvent(issue, ERR_CONCURRANT_REQUEST, null);
            return;
        } else {
            switch (issue) {
                case PAK_CREATE_ACCOUNT:
                case PAK_LOGIN:
                    break;
                case PAK_DATA:
                case PAK_ADD_BUDDY:
                case PAK_REMOVE_BUDDY:
                case PAK_TELL_FRIEND:
                case PAK_GET_BUDDYS:
                case PAK_GET_MSG:
                case PAK_GET_TOP_MSG:
                case PAK_GET_AVAIL_MSGS:
                case PAK_GET_AVATAR:
                case PAK_GET_MULTIPLE_AVATARS:
                    // These need a session: either a completed login, or the anonymous flag set
                    // for this one request.
                    if (!(isLoggedIn || isAnonymous())) {
                        listener.netClientEvent(issue, ERR_LOGIN, null);
                        return;
                    }
                    break;
                default:
                    listener.netClientEvent(issue, ERR_INVALID_REQUEST, null);
                    return;
            }

            // curRequest is published before requestPending under the lock, then notify wakes the
            // worker waiting in run.
            synchronized (MUTEX) {
                curRequest = issue;
                requestPending = true;
                MUTEX.notify();
            }
        }
    }

    /**
     * Restores saved login state from the first record of the store; returns false when the store
     * is missing (openRecordStore with false throws), empty, or any read fails.
     */
    public final boolean readFromRMS() {
        try {
            RecordStore rs = RecordStore.openRecordStore(NETCLIENT_DATA, false);
            if (rs.getNumRecords() != 0) {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                ByteArrayInputStream bais = new ByteArrayInputStream(re.
                        nextRecord());
                DataInputStream din = new DataInputStream(bais);
                loadState(din);
                din.close();
                din = null;
                bais.close();
                bais = null;
                rs.closeRecordStore();
                return true;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }

        return false;
    }

    /**
     *
     * @param din DataInputStream
     */
    private void loadState(DataInputStream din) throws IOException {
        // Skips the stored format version without checking it.
        din.readInt();
        isLoggedIn = din.readBoolean();
        if (isLoggedIn) {
            username = din.readUTF();
            password = din.readUTF();
            sessionID = din.readUTF();
            isAGuest = din.readBoolean();
        }
        // Reads the trailing game id int that saveState writes and does not keep it.
        readInt(din);
    }

    /**
     * Serialises saveState into a byte array and stores it as the only record: the record is added
     * when the store is empty, otherwise the first enumerated record is overwritten, so this
     * method never grows the store past one record. Returns false on any exception.
     */
    public final boolean writeToRMS() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            saveState(dout);

            RecordStore rs = RecordStore.openRecordStore(NETCLIENT_DATA, true);
            if (rs.getNumRecords() == 0) {
                byte[] data = bout.toByteArray();
                rs.addRecord(data, 0, data.length);
            } else {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                int id = re.nextRecordId();
                byte[] data = bout.toByteArray();
                rs.setRecord(id, data, 0, data.length);
            }
            rs.closeRecordStore();
            bout.close();
            bout = null;
            dout.close();
            dout = null;
            return true;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     *
     * @param dout DataOutputStream
     */
    private void saveState(DataOutputStream dout) throws IOException {
        // Record layout: version int, logged-in flag, then, only when logged in, username,
        // password, session id and guest flag, then the game id int.
        dout.writeInt(RMS_VERSION);
        dout.writeBoolean(isLoggedIn);
        if (isLoggedIn) {
            dout.writeUTF(username);
            dout.writeUTF(password);
            dout.writeUTF(sessionID);
            dout.writeBoolean(isAGuest);
        }
        dout.writeInt(gameID);
    }

    /**
     * Worker loop: waits for a request, sends it, parses the reply and reports the result; it
     * never exits once started.
     */
    public void run() {
        // Only the first call enters the loop; a second start of this Runnable returns at once.
        if (runCount++ > 0) {
            // more than one thread running: halt worker thread
            return;
        }

        boolean stillAlive = true;
        while (stillAlive) {
            NetClientListener l = null;
            try {
                synchronized (MUTEX) {
                    // Looping on requestPending keeps a wakeup with no request set from running
                    // one.
                    while (!requestPending) {
                        MUTEX.wait();
                    }
                    // The listener is copied under the lock, so a setListener call during the
                    // request does not change who receives this result.
                    l = listener;
                }
            } catch (InterruptedException e2) {
                // An interrupt goes back to waiting without running a request.
                continue;
            }

            try {
                // update state
                resp = PAK_NONE;
                // resp starts at PAK_NONE so that a failure which sets no code can be told apart
                // from one that does.
                sendRequest(curRequest);
                getResponse(curRequest);
            } catch (IOException e) {
                // Codes set before throwing, such as ERR_LOGIN or ERR_ANONYMOUS_PROHIBITED, are
                // kept; a result still at PAK_NONE, SUCCESS or the HTTP 200 value becomes
                // ERR_TRANSPORT. E.g. an invalid message content type throws in sendBody with resp
                // still PAK_NONE, so the listener gets ERR_TRANSPORT.
                if (resp == SUCCESS || resp == PAK_NONE || resp == RESP_OK) {
                    // search resp vs SERVER.getResponseCode, if !=RESP_OK in getResponce return ERR_TRANSPORT
                    resp = ERR_TRANSPORT;
                }
            } catch (SecurityException e) {
                resp = ERR_SECURITY;
            } catch (Throwable th) {
                // Any other failure, such as a runtime exception while writing, is reported as
                // ERR_TRANSPORT.
                resp = ERR_TRANSPORT;
            }

            // Cleared before the callback so that the listener can call request again from inside
            // netClientEvent.
            requestPending = false;

            try {
                // Exceptions from the listener are swallowed so that the worker thread keeps
                // running.
                l.netClientEvent(curRequest, resp, returnData);
            } catch (Throwable e1) {
                // failed event
            }

        }
    }

    /**
     *
     * @param rqst byte
     * @throws Exception
     */
    private void sendRequest(byte rqst) throws Exception {
        // The three steps share dout and must run in this order; any exception skips getResponse
        // in run.
        sendHeaders(rqst);
        sendBody(rqst);
        sendFooter(rqst);
    }

    /**
     *
     * @param rqst byte
     * @throws Exception
     */
    private void sendHeaders(byte rqst) throws Exception {
        // Opens the POST connection with timeouts requested and the output stream that sendBody
        // and sendFooter continue writing.
        http = (HttpConnection) Connector.open(SERVER, Connector.READ_WRITE, true);
        http.setRequestMethod(HttpConnection.POST);
        dout = ((OutputConnection) http).openDataOutputStream();

        // Header: protocol version, locale, the byte 1, the optional anonymous marker, request
        // type and sequence byte, then, for session requests, the session id and game id.
        dout.writeUTF(PROTOCOL_VER);
        dout.writeUTF(getLocaleString());
        dout.write(1);

        if (isAnonymous()) {
            dout.write(PAK_ANONYMOUS_REQUEST);
        }

        dout.write(rqst);
        dout.write(packetID++);
        switch (rqst) {
            case PAK_CREATE_ACCOUNT:
            case PAK_LOGIN:
                // Login and account creation carry no session; they fail with
                // ERR_ANONYMOUS_PROHIBITED if the anonymous flag is set.
                invalidAnonymous();
                break;
            case PAK_GET_BUDDYS:
            case PAK_ADD_BUDDY:
            case PAK_REMOVE_BUDDY:
            case PAK_TELL_FRIEND:
            case PAK_GET_MSG:
            case PAK_GET_TOP_MSG:
            case PAK_GET_AVAIL_MSGS:
                // if you want to retrieve a msg, must be non-anonymous...
                invalidAnonymous();
                // fall through: these also carry the session header
            case PAK_DATA:
            case PAK_GET_AVATAR:
            case PAK_GET_MULTIPLE_AVATARS:
                // Anonymous requests send an empty session id in its place.
                dout.writeUTF(isAnonymous()?"":sessionID);
                dout.writeInt(gameID);
                break;
        }
    }

    /**
     *
     * @param rqst byte
     * @throws Exception
     */
    private void sendBody(byte rqst) throws Exception {

        // Each body starts with a zero int, except account creation and login, which send four
        // ints with the game id third; the rest of each layout depends on the request type.
        switch (rqst) {
            case PAK_CREATE_ACCOUNT:
                dout.writeInt(0);
                dout.writeInt(0);
                dout.writeInt(gameID);
                dout.writeInt(0);
                // Guests send only the flag byte 1; others add username, password and email, a
                // null email being sent as empty.
                dout.writeByte(isAGuest ? 1 : 0);
                if (!isAGuest) {
                    dout.writeUTF(username);
                    dout.writeUTF(password);
                    dout.writeUTF(email == null ? "" : email);
                }
                break;
            case PAK_DATA:
                // Checked again against the login state at send time; resp is set first so run
                // keeps ERR_LOGIN rather than ERR_TRANSPORT.
                if (!(isLoggedIn || isAnonymous())) {
                    resp = ERR_LOGIN;
                    throw new java.io.IOException("Must be logged in to send data");
                }
                dout.writeInt(0);
                dout.writeInt(data.length);
                if (data.length > 0) {
                    dout.write(data, 0, data.length);
                }
                break;
            case PAK_LOGIN:
                dout.writeInt(0);
                dout.writeInt(0);
                dout.writeInt(gameID);
                dout.writeInt(0);
                dout.writeUTF(username);
                dout.writeUTF(password);
                break;
            case PAK_TELL_FRIEND:
                dout.writeInt(0);
                dout.writeUTF(email == null ? "" : email);
                break;
            case PAK_GET_AVATAR:
                dout.writeInt(0);
                // A non-zero otherUserID selects lookup by id with flag false; otherwise lookup is
                // by alias with flag true, a null alias being sent as empty.
                if (otherUserID != 0) {
                    dout.writeBoolean(false);
                    dout.writeInt(otherUserID);
                } else {
                    dout.writeBoolean(true);
                    dout.writeUTF(otherAlias == null ? "" : otherAlias);
                }
                dout.writeInt(maxBytes);
                dout.writeInt(avatarWidth);
                dout.writeInt(avatarHeight);
                break;
            case PAK_GET_BUDDYS:
                dout.writeInt(0);
                dout.writeBoolean(friend);
                break;
            case PAK_ADD_BUDDY:
            case PAK_REMOVE_BUDDY:
                dout.writeInt(0);
                dout.writeBoolean(friend);
                dout.writeUTF(otherAlias == null ? "" : otherAlias);
                break;
            case PAK_GET_MSG:
                // Requires a content type of 1 to 4 and a location of at least 1; this throws
                // without setting resp, so run reports ERR_TRANSPORT.
                if (getMsgContentType() < CONTENT_TEXT || getMsgContentType() > CONTENT_IMAGE || getMsgLocID() < BROADCAST_LOC_WELCOME) {
                    throw new java.io.IOException("Must provide message display location and content type");
                }
                dout.writeInt(0);
                dout.writeByte(getMsgContentType());
                dout.writeLong(getMsgID());
                dout.writeInt(getMsgImgWidth());
                dout.writeInt(getMsgImgHeight());
                break;
            case PAK_GET_TOP_MSG:
            case PAK_GET_AVAIL_MSGS:
                // Same check as PAK_GET_MSG; these send the location before the content type, and
                // no message id.
                if (getMsgContentType() < CONTENT_TEXT || getMsgContentType() > CONTENT_IMAGE || getMsgLocID() < BROADCAST_LOC_WELCOME) {
                    throw new java.io.IOException("Invalid message display location / content type");
                }
                dout.writeInt(0);
                dout.writeByte(getMsgLocID());
                dout.writeByte(getMsgContentType());
                dout.writeInt(getMsgImgWidth());
                dout.writeInt(getMsgImgHeight());
                break;
            case PAK_GET_MULTIPLE_AVATARS:
                // Fails with ERR_NO_AVATAR_FOUND when no payload is set, so an empty list is never
                // sent.
                if (data == null || data.length <= 0) {
                    resp = ERR_NO_AVATAR_FOUND;
                    throw new java.io.IOException("No users passed in to retrieve avatars for");
                }
                dout.writeInt(0);
                // Written without its own length prefix, exactly as built by
                // setMultipleAvatarData.
                dout.write(data, 0, data.length);
                break;

        }
    }

    /**
     *
     * @param rqst byte
     * @throws Exception
     */
    private void sendFooter(byte rqst) throws Exception {
        // Closing the stream ends the request body; getResponseCode in getResponse then waits for
        // the reply.
        dout.close();
        dout = null;
    }

    /**
     * Reads the HTTP status and, on 200, the poll delay, a reply-type byte and that type's fields,
     * storing them in fields and returnData; the connection is closed before returning.
     */
    private void getResponse(byte rqst) throws Exception {
        int respCode = -1;
        returnData = null;
        numElements = 0;
        // The anonymous flag covers only the request just sent.
        setAnonymous(false);
        try {
            // Failures reading the status become local codes, which are never 200, so the else
            // branch below reports ERR_TRANSPORT.
            respCode = http.getResponseCode();
        } catch (IOException io) {
            respCode = ERR_TRANSPORT;
        } catch (SecurityException e) {
            respCode = ERR_SECURITY;
        }
        if (respCode == RESP_OK) {
            resp = SUCCESS;
            DataInputStream din = ((InputConnection) http).openDataInputStream();
            // E.g. a delay of 30000 becomes now plus 30 seconds; zero or negative means no poll
            // time and is stored as sent.
            nextPoll = readInt(din);
            if (nextPoll > 0) {
                nextPoll += System.currentTimeMillis();
            }
            // The first body byte names the reply type; an unknown type leaves resp at SUCCESS
            // with no data.
            switch (din.read()) {
                case PAK_ERROR:
                    // The server's error code becomes the result, and the session is dropped,
                    // including the saved record.
                    resp = readInt(din);
                    din.readByte(); // body
                    logout();
                    break;
                case PAK_DATA:
                case PAK_GET_BUDDYS:
                    int len = din.readInt();
                    // This local stays in scope for the later cases of the switch, so those cases
                    // assign it rather than the outgoing payload field.
                    byte[] data = readBytes(din, len);
                    returnData = data;
                    data = null;
                    break;
                case PAK_CREATE_ACCOUNT:
                case PAK_LOGIN:
                    sessionID = din.readUTF();
                    // A marker byte equal to 10 means a message follows the session id; any other
                    // value means none. Either way the login is marked and saved.
                    if (din.readByte() == 10) {
                        msgContentType = din.readByte();
                        msgID = din.readLong();
                        msgTitle = din.readUTF();
                        msgText = din.readUTF();
                    }
                    isLoggedIn = true;
                    writeToRMS();
                    break;
                case PAK_ADD_BUDDY:
                case PAK_REMOVE_BUDDY:
                    din.readInt(); // body
                    buddyResult = din.readBoolean();
                    break;
                case PAK_GET_AVATAR:
                    avatarID = din.readInt();
                    int dataLen = din.readInt();
                    data = readBytes(din, dataLen);
                    returnData = data;
                    data = null;
                    break;
                case PAK_GET_AVAIL_MSGS:
                    int availLen = din.readInt();
                    numElements = din.readInt();
                    // The stated length includes the 4-byte count just read, so e.g. length 24
                    // with 3 elements reads 20 more bytes; a count of 0 or a length of 4 or less
                    // leaves returnData null.
                    if (numElements > 0 && availLen > 4) {
                        // the length includes the element count
                        availLen -= 4;
                        data = readBytes(din, availLen);
                        returnData = data;
                        data = null;
                    }
                    break;
                case PAK_GET_MULTIPLE_AVATARS:
                    // The count comes before the byte length here, unlike in the avail-msgs reply.
                    numElements = din.readInt();

                    int size = din.readInt();
                    data = readBytes(din, size);
                    returnData = data;
                    data = null;

                    break;
                case PAK_GET_MSG:
                case PAK_GET_TOP_MSG:
                    msgContentType = din.readByte();
                    msgID = din.readLong();
                    // A message id of 0 or less means no message, and nothing after it is read;
                    // image bytes are read only when their length is positive.
                    if (msgID > 0) {

                        msgTitle = din.readUTF();
                        msgText = din.readUTF();
                        msgURL = din.readUTF();
                        msgImgWidth = din.readInt();
                        msgImgHeight = din.readInt();
                        dataLen = din.readInt();
                        if (dataLen > 0) {
                            data = readBytes(din, dataLen);
                            returnData = data;
                            data = null;
                        }
                    }
                    break;
            }
            try {
                din.close();
            } catch (IllegalStateException e1) {
            }
            din = null;
        } else {
            // A status other than 200, or a failure reading it, reports ERR_TRANSPORT.
            resp = NetClient.ERR_TRANSPORT;
        }
        try {
            ((Connection) http).close();
        } catch (IOException ex) {
        } catch (IllegalStateException e1) {
        }
        // Cleared so that the next request opens a new connection in sendHeaders.
        http = null;

    }

    /**
     * Reads a big-endian 32-bit int one byte at a time, the same byte order that
     * DataInputStream.readInt uses; e.g. bytes 00 00 75 30 give 30000.
     */
    private int readInt(InputStream in) throws IOException {
        return (in.read() & 0xFF) << 24 | (in.read() & 0xFF) << 16 |
                (in.read() & 0xFF) << 8 | (in.read() & 0xFF);
    }

    /**
     * Reads exactly len bytes, looping because one read may return fewer; the buffer holds at most
     * 4096 bytes, so len 10000 takes at least three reads. A negative length throws, 0 returns an
     * empty array, and end of stream before len bytes throws EOFException.
     */
    private static byte[] readBytes(DataInputStream din, int len) throws IOException {
        if (len < 0) {
            throw new IOException("Invalid length");
        }
        int chunk = Math.min(len, 4096);
        ByteArrayOutputStream bout = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        int remaining = len;
        while (remaining > 0) {
            int n = din.read(buf, 0, Math.min(remaining, buf.length));
            if (n < 0) {
                throw new java.io.EOFException();
            }
            bout.write(buf, 0, n);
            remaining -= n;
        }
        return bout.toByteArray();
    }

    /**
     * Clears credentials, session and per-request settings back to their defaults, and sets the
     * message fields to -1 so that message requests fail their checks until reset. It then saves
     * the logged-out state, so readFromRMS will not restore the old session. gameID, locale,
     * listener and data are left as they are.
     */
    public void logout() {
        username = null;
        password = null;
        email = null;
        isLoggedIn = false;
        isAGuest = false;
        sessionID = null;
        avatarHeight = 15;
        avatarWidth = 15;
        otherUserID = 0;
        avatarID = 0;
        maxBytes = -1;
        otherAlias = null;
        msgID = -1;
        msgContentType = -1;
        msgLocID = -1;

        writeToRMS();
    }

    /**
     * Maps result codes to user text; since PAK_NONE and ERR_INVALID_REQUEST are both 0, a 0 reads
     * as Invalid Request, and codes outside the list give the unknown-error text.
     */
    public static String respToString(int resp) {
        switch (resp) {
            case NetClient.ERR_INVALID_REQUEST:
                return "Invalid Request";
            case NetClient.ERR_INVALID_SESSION:
                return "Invalid Session";
            case NetClient.ERR_INVALID_GAMEID:
                return "Invalid Game";
            case NetClient.ERR_INVALID_USERNAME:
                return "Username does not exist";
            case NetClient.ERR_NAME_PSWD:
                return "Invalid Username/Password";
            case NetClient.ERR_NAME_IN_USE:
                return "Username currently in use";
            case NetClient.ERR_TRANSPORT:
                return "Network Transmission Error, Please try again";
            case NetClient.ERR_LOGIN:
                return "User not logged in";
            case NetClient.ERR_INVALID_EMAIL:
                return "Invalid email entered";
            case NetClient.ERR_SECURITY:
                return "Security Error";
            case NetClient.ERR_CONCURRANT_REQUEST:
                return "Too many concurrent requests";
            case NetClient.ERR_GUEST_NOT_ALLOWED:
                return "This action prohibited for guests";
            case NetClient.ERR_NO_AVATAR_FOUND:
                return "No avatar found";
            case NetClient.ERR_ANONYMOUS_PROHIBITED:
                return "You must be logged in";
            case NetClient.ERR_USER_SUSPENDED:
                return "User is suspended";
            case NetClient.SUCCESS:
                return "Operation Completed";
        }
        return "Unknown Error Occured";
    }

    /**
     * Maps a request type to its constant name; the parameter holds a type, not a result.
     */
    public static String typeToString(int resp) {
        switch (resp) {
            case NetClient.PAK_NONE:
                return "PAK_NONE";
            case NetClient.PAK_CREATE_ACCOUNT:
                return "PAK_CREATE_ACCOUNT";
            case NetClient.PAK_LOGIN:
                return "PAK_LOGIN";
            case NetClient.PAK_DATA:
                return "PAK_DATA";
            case NetClient.PAK_ERROR:
                return "PAK_ERROR";
            case NetClient.PAK_TELL_FRIEND:
                return "PAK_TELL_FRIEND";
            case NetClient.PAK_GET_AVATAR:
                return "PAK_GET_AVATAR";
            case NetClient.PAK_GET_BUDDYS:
                return "PAK_GET_BUDDYS";
            case NetClient.PAK_ADD_BUDDY:
                return "PAK_ADD_BUDDY";
            case NetClient.PAK_REMOVE_BUDDY:
                return "PAK_REMOVE_BUDDY";
            case NetClient.PAK_GET_MSG:
                return "PAK_GET_MSG";
            case NetClient.PAK_GET_TOP_MSG:
                return "PAK_GET_TOP_MSG";
            case NetClient.PAK_GET_MULTIPLE_AVATARS:
                return "PAK_GET_MULTIPLE_AVATARS";
            case NetClient.PAK_GET_AVAIL_MSGS:
                return "PAK_GET_AVAIL_MSGS";
            case NetClient.PAK_ANONYMOUS_REQUEST:
                return "PAK_ANONYMOUS_REQUEST";
        }
        return "unknown type";
    }

    /**
     * Sets resp before throwing so that run reports ERR_ANONYMOUS_PROHIBITED instead of
     * ERR_TRANSPORT.
     */
    private void invalidAnonymous() throws IOException {
        if (isAnonymous()) {
            resp = NetClient.ERR_ANONYMOUS_PROHIBITED;
            throw new IOException(respToString(NetClient.ERR_ANONYMOUS_PROHIBITED));
        }
    }


    /**
     * Syntax check of an address: a local part of printable ASCII or quoted segments, an @, then a
     * domain with no empty labels and at least one dot; it does no lookup.
     */
    public static boolean isEmailValid(char[] addr) {
        String specials = "()<>@,;:\\\"[]";
        int i = 0;
        int periodCount = 0;

        for(i = 0; i < addr.length; i++) {
            // A quoted segment may start the address or follow a dot or a closing quote.
            if(addr[i]=='"' && (i==0 || addr[i-1]=='.' || addr[i-1]=='"')) {
                i++;
                // take care of double quote case
                while (i < addr.length && addr[i]!='"') {
                    // A backslash escapes the next char; a trailing backslash fails, and an
                    // escaped space is allowed.
                    if (addr[i]=='\\') {
                        i++;
                        if (i >= addr.length)
                            return false;
                        if (addr[i]==' ') {
                            i++;
                            continue;
                        }
                    }
                    // Inside quotes only printable ASCII 33 to 126 is allowed, a space only when
                    // escaped.
                    if (addr[i]<=' ' || addr[i]>=127)
                        return false;
                    i++;
                }
                // After the closing quote the next char must be @ or a dot; running out of input
                // fails.
                if (++i >= addr.length)
                    return false;
                if (addr[i]=='@')
                    break;
                else if (addr[i]!='.')
                    return false;
            }
            // Unquoted local chars must be printable ASCII and not in specials; the first @ ends
            // the local part.
            if(addr[i]=='@') {
                break;
            } else if (addr[i]<=' ' || addr[i]>=127) return false;
            else if (specials.indexOf(addr[i]) > -1) return false;
        }
        // Fails on an empty local part or one ending in a dot; with no @, as in abc, i equals the
        // length here and the next check fails.
        if (i == 0 || addr[i-1]=='.')
            return false;

        // look for domain pieces
        if(++i > addr.length)
            return false;

        // lastLocation marks the first domain char, so a dot there or two dots in a row is
        // rejected; a second @ fails as a special.
        int lastLocation = i;
        while(i < addr.length){
            if (addr[i] == '.'){
                if (i == lastLocation || addr[i-1] == '.')
                    return false;
                periodCount++;
            }
            if (addr[i]<=' ' || addr[i]>=127) return false;
            else if (specials.indexOf(addr[i]) > -1) return false;
            i++;
        }
        return periodCount >= 1;
    }

}
