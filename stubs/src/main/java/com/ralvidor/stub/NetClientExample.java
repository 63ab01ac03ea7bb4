package com.ralvidor.stub;

import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import com.ralvidor.maglet.Maglet;
import com.ralvidor.net.NetClient;
import com.ralvidor.test.Emulator;

/**
 * Example: starts the stand-in game server on this machine and the heist MIDlet headless (NetClient reads
 * the server address from the MIDlet's Ralvidor-GameServer property), then makes a NetClient, creates an
 * account, logs in, sends each other kind of request and prints what comes back.
 */
public final class NetClientExample {

    private static final BlockingQueue<Object[]> replies = new ArrayBlockingQueue<Object[]>(1);

    public static void main(String[] args) throws Exception {
        GameServerStub server = new GameServerStub(0);
        Emulator.start("com.ralvidor.pykegame.PykeGame", Collections.singletonMap("Ralvidor-GameServer", server.url()));
        Emulator.await("the MIDlet", 10000, () -> Maglet.getInstance() != null);
        System.out.println("server: " + server.url());

        NetClient net = new NetClient((type, resp, data) -> replies.add(new Object[] {type, resp, data}));
        net.setUsername("ann");
        net.setPassword("secret");
        net.setEmail("ann@example.org");
        send(net, NetClient.PAK_CREATE_ACCOUNT);
        net.setPassword("wrong");
        send(net, NetClient.PAK_LOGIN);
        net.setUsername("bob");
        net.setPassword("pass");
        net.setEmail("bob@example.org");
        send(net, NetClient.PAK_CREATE_ACCOUNT);
        net.setUsername("ann");
        net.setPassword("secret");
        send(net, NetClient.PAK_LOGIN);
        System.out.println("  session " + net.getSessionID() + ", message " + net.getMsgID() + ": " + net.getMsgText());
        net.setData(new byte[] {1, 2, 3});
        send(net, NetClient.PAK_DATA);
        net.setEmail("carol@example.org");
        send(net, NetClient.PAK_TELL_FRIEND);
        net.setOtherAlias("bob");
        send(net, NetClient.PAK_GET_AVATAR);
        System.out.println("  avatar id " + net.getAvatarID());
        send(net, NetClient.PAK_ADD_BUDDY);
        System.out.println("  added: " + net.isbuddyResult());
        send(net, NetClient.PAK_GET_BUDDYS);
        send(net, NetClient.PAK_REMOVE_BUDDY);
        System.out.println("  removed: " + net.isbuddyResult());
        net.setMsgLocID(NetClient.BROADCAST_LOC_NEWS);
        net.setMsgContentType(NetClient.CONTENT_TEXT);
        send(net, NetClient.PAK_GET_AVAIL_MSGS);
        System.out.println("  " + net.getNumberElments() + " news messages");
        send(net, NetClient.PAK_GET_TOP_MSG);
        System.out.println("  top news " + net.getMsgID() + ": " + net.getMsgTitle() + " / " + net.getMsgText());
        net.setMsgID(1);
        send(net, NetClient.PAK_GET_MSG);
        System.out.println("  message 1: " + net.getMsgTitle() + " / " + net.getMsgText());
        net.setMultipleAvatarData(new String[] {"ann", "bob", "nobody"}, 4, 4, 0);
        send(net, NetClient.PAK_GET_MULTIPLE_AVATARS);
        System.out.println("  avatars found: " + net.getNumberElments());
        server.stop();
        System.exit(0);
    }

    private static void send(NetClient net, byte type) throws InterruptedException {
        net.request(type);
        Object[] r = replies.poll(10, TimeUnit.SECONDS);
        if (r == null) {
            throw new IllegalStateException("no reply to " + NetClient.typeToString(type));
        }
        byte[] data = r[2] instanceof byte[] ? (byte[]) r[2] : null;
        System.out.println(NetClient.typeToString(type) + " (" + type + "): " + NetClient.respToString((Integer) r[1])
                + (data != null ? ", " + data.length + " bytes " + hex(data) : ""));
    }

    private static String hex(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < data.length && i < 24; i++) {
            s.append(String.format("%02x", data[i] & 0xff));
        }
        return s.append(data.length > 24 ? "..." : "").toString();
    }
}
