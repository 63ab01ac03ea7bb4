package com.ralvidor.stub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralvidor.maglet.Maglet;
import com.ralvidor.net.NetClient;
import com.ralvidor.test.Emulator;

/** Each kind of NetClient request against the stand-in server, with the heist MIDlet as its host. */
public class NetClientTest {

    private static final BlockingQueue<Object[]> replies = new ArrayBlockingQueue<Object[]>(1);
    private static NetClient net; // logged in as ann; bob exists
    private static Object data;

    @BeforeClass
    public static void start() throws Exception {
        GameServerStub server = new GameServerStub(0);
        Emulator.start("com.ralvidor.pykegame.PykeGame", Collections.singletonMap("Ralvidor-GameServer", server.url()));
        Emulator.await("the MIDlet", 10000, () -> Maglet.getInstance() != null);
        net = account("bob", "pass");
        net = account("ann", "secret");
    }

    private static NetClient client(String user, String password) {
        NetClient c = new NetClient((type, resp, d) -> replies.add(new Object[] {resp, d}));
        c.setUsername(user);
        c.setPassword(password);
        c.setEmail(user + "@example.org");
        return c;
    }

    private static NetClient account(String user, String password) throws Exception {
        NetClient c = client(user, password);
        assertEquals(NetClient.SUCCESS, call(c, NetClient.PAK_CREATE_ACCOUNT));
        return c;
    }

    private static int call(NetClient c, byte type) throws Exception {
        c.request(type);
        Object[] r = replies.poll(10, TimeUnit.SECONDS);
        data = r[1];
        return (Integer) r[0];
    }

    private static byte[] bytes(Object... items) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (Object o : items) {
            if (o instanceof String) {
                d.writeUTF((String) o);
            } else if (o instanceof byte[]) {
                d.write((byte[]) o);
            } else if (o instanceof Long) {
                d.writeLong((Long) o);
            } else {
                d.writeInt((Integer) o);
            }
        }
        return b.toByteArray();
    }

    @Test
    public void createAccount() throws Exception {
        NetClient c = account("cid", "pw");
        assertTrue(c.isLoggedIn());
        assertTrue(c.getSessionID().startsWith("cid-"));
    }

    @Test
    public void login() throws Exception {
        NetClient c = client("ann", "secret");
        assertEquals(NetClient.SUCCESS, call(c, NetClient.PAK_LOGIN));
        assertTrue(c.isLoggedIn());
        assertEquals("Welcome to the stand-in server, ann", c.getMsgText());
    }

    @Test
    public void refusedLogin() throws Exception {
        NetClient c = client("ann", "wrong");
        assertEquals(NetClient.ERR_NAME_PSWD, call(c, NetClient.PAK_LOGIN));
        assertFalse(c.isLoggedIn());
    }

    @Test
    public void data() throws Exception {
        net.setData(new byte[] {7, 8});
        assertEquals(NetClient.SUCCESS, call(net, NetClient.PAK_DATA));
        assertArrayEquals(bytes(1, "ann", 2, new byte[] {7, 8}), (byte[]) data);
    }

    @Test
    public void tellFriend() throws Exception {
        net.setEmail("dan@example.org");
        assertEquals(NetClient.SUCCESS, call(net, NetClient.PAK_TELL_FRIEND));
    }

    @Test
    public void avatar() throws Exception {
        net.setOtherAlias("bob");
        net.setAvatarWidth(3);
        net.setAvatarHeight(2);
        assertEquals(NetClient.SUCCESS, call(net, NetClient.PAK_GET_AVATAR));
        assertEquals(1, net.getAvatarID());
        assertEquals(6, ((byte[]) data).length);
    }

    @Test
    public void buddies() throws Exception {
        net.setFriend(true);
        net.setOtherAlias("bob");
        call(net, NetClient.PAK_ADD_BUDDY);
        assertEquals(NetClient.SUCCESS, call(net, NetClient.PAK_GET_BUDDYS));
        assertArrayEquals(bytes(1, "bob"), (byte[]) data);
    }

    @Test
    public void addBuddy() throws Exception {
        net.setFriend(false);
        net.setOtherAlias("bob");
        assertEquals(NetClient.SUCCESS, call(net, NetClient.PAK_ADD_BUDDY));
        assertTrue(net.isbuddyResult());
    }

    @Test
    public void removeBuddy() throws Exception {
        net.setFriend(false);
        net.setOtherAlias("bob");
        call(net, NetClient.PAK_ADD_BUDDY);
        assertEquals(NetClient.SUCCESS, call(net, NetClient.PAK_REMOVE_BUDDY));
        assertTrue(net.isbuddyResult());
    }

    @Test
    public void message() throws Exception {
        net.setMsgLocID(NetClient.BROADCAST_LOC_NEWS);
        net.setMsgContentType(NetClient.CONTENT_IMAGE);
        net.setMsgImgWidth(4);
        net.setMsgImgHeight(4);
        net.setMsgID(2);
        assertEquals(NetClient.SUCCESS, call(net, NetClient.PAK_GET_MSG));
        assertEquals("bob joined", net.getMsgText());
        assertEquals(16, ((byte[]) data).length);
    }

    @Test
    public void topMessage() throws Exception {
        net.setMsgLocID(NetClient.BROADCAST_LOC_WELCOME);
        net.setMsgContentType(NetClient.CONTENT_TEXT);
        assertEquals(NetClient.SUCCESS, call(net, NetClient.PAK_GET_TOP_MSG));
        assertEquals(1, net.getMsgID());
        assertEquals("Welcome", net.getMsgTitle());
    }

    @Test
    public void availableMessages() throws Exception {
        net.setMsgLocID(NetClient.BROADCAST_LOC_WELCOME);
        net.setMsgContentType(NetClient.CONTENT_TEXT);
        assertEquals(NetClient.SUCCESS, call(net, NetClient.PAK_GET_AVAIL_MSGS));
        assertEquals(1, net.getNumberElments());
        assertArrayEquals(bytes(1L), (byte[]) data);
    }

    @Test
    public void multipleAvatars() throws Exception {
        net.setMultipleAvatarData(new String[] {"bob", "nobody", "ann"}, 2, 2, 0);
        assertEquals(NetClient.SUCCESS, call(net, NetClient.PAK_GET_MULTIPLE_AVATARS));
        assertEquals(2, net.getNumberElments());
    }

    /** The client's own check: asking for avatars with no player named is refused before sending. */
    @Test
    public void noAvatarsAsked() throws Exception {
        net.setData(null);
        assertEquals(NetClient.ERR_NO_AVATAR_FOUND, call(net, NetClient.PAK_GET_MULTIPLE_AVATARS));
    }
}
