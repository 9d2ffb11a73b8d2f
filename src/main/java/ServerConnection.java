/*
 * Keeps the client's link to a game server. A background worker thread loops: on each pass it
 * batches every queued request into one framed message and sends it over a socket or an HTTP POST,
 * chosen by mode and directMode. It appends the reply to receivedPackets and then calls the
 * subclass's handleResponse. The send methods build each request with beginPacket and the
 * big-endian write helpers, then pass it to queuePacket; the shared pendingPackets vector is
 * drained by buildPacket on the worker thread. parseServerAddress and resetConnection reconfigure
 * the link and restart the worker. The first exchange after sendInit is marked by
 * GameCanvas.cacheCleared, which changes how send failures are reported.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.TextField;

/**
 * Subclasses supply handleResponse, which the worker calls once per pass whether or not a reply
 * arrived.
 */
public abstract class ServerConnection implements AppResources, Runnable, LoadCallback {

    /**
     * Set by stopWorker and cleared by restartWorker; while true the worker loop only sleeps in
     * one-second steps instead of sending.
     */
    private boolean stopped;
    /**
     * True once openSocket has opened both socket streams; closeStreams clears it.
     */
    boolean isOpen;
    /**
     * 为true且mode为2时通过HTTP发送，否则通过socket发送
     */
    boolean directMode;
    /**
     * Holds one of the codes 1, 3 or 5 that getStateIndex turns into 0, 1 or 2; the same codes
     * getModeValue returns.
     */
    byte state = 1;
    /**
     * run keeps looping only while the running thread is the one stored here, so replacing or
     * nulling it ends the old loop after its current pass.
     */
    private Thread worker;
    SocketConnection socket;
    private DataInputStream input;
    private DataOutputStream output;
    /**
     * Four-byte marker written before every outgoing body by buildPacket and required at the start
     * of every reply by isDataHeader.
     */
    private static final byte[] dataHeader = new byte[]{83, 68, 65, 84};
    /**
     * Written after clientId and version at the start of socket-framed messages: modes 1 and 3,
     * and mode 2 when directMode is false.
     */
    private static final byte[] sockHeader = new byte[]{83, 79, 67, 75};
    /**
     * First byte of every socket-framed message.
     */
    private int clientId;
    /**
     * Second byte of socket-framed messages; parseServerAddress replaces it with the number after
     * the "~" in the address.
     */
    private int version = GameCanvas.protocolVersion;
    /**
     * Picks the transport in run and the framing in buildPacket; resetMode sets it to 1.
     */
    protected byte mode = 1;
    /**
     * Set true right after a request is written, cleared when a reply arrives and again at the end
     * of every worker pass.
     */
    boolean awaitingResponse = false;
    /**
     * Minimum time in milliseconds from the start of one worker pass to the start of the next; set
     * by resetMode.
     */
    private int pollInterval;
    protected int accountId;
    /**
     * Time the last message was built; once nonzero, buildPacket queues a keep-alive packet after
     * 30 seconds with nothing else queued.
     */
    private long lastSendTime;
    /**
     * Lets postOverHttp post the same data once more after an empty or unreadable reply; cleared
     * again after that second try.
     */
    private boolean retried;
    protected GameCanvas game;
    /**
     * Queued requests as byte arrays, each starting with its two-byte packet id; filled from game
     * code by queuePacket and emptied by buildPacket on the worker thread.
     */
    protected Vector pendingPackets = new Vector();
    /**
     * Replies added by run, one byte array per exchange, for handleResponse to consume.
     */
    protected Vector receivedPackets = new Vector();
    /**
     * Empty means no session: buildPacket then skips the in-world and keep-alive packets. The
     * value is written as UTF into every outgoing message.
     */
    protected String sessionToken = "";
    /**
     * Filled from the comma-separated numbers between "^" and "~" in a server address; the first
     * three are parsed.
     */
    private byte[] keyBytes;
    protected String host;

    /**
     * parseServerAddress runs before clientId and game are set and may already start the worker
     * thread when the address has a version; resetMode then puts the link in mode 1 with a 1000 ms
     * poll.
     */
    public ServerConnection(String address, int clientId) {
        this.directMode = true;
        parseServerAddress(address);
        resetMode();
        this.clientId = clientId;
        this.game = GameCanvas.instance;
    }

    /**
     * Queues a packet that holds only the id 4824, and sets cacheCleared so the next exchange
     * reports its outcome on screen (see postOverHttp and sendOverSocket).
     */
    public final void sendInit() {
        resetMode();
        queuePacket(beginPacket(4824));
        GameCanvas.cacheCleared = true;
    }

    /**
     * Closes output, then input, then the socket, ignoring close errors; socket and isOpen are
     * cleared even when closing fails or there was no socket.
     */
    private void closeStreams() {
        if (this.socket != null) {
            try {
                if (this.output != null) {
                    this.output.close();
                    this.output = null;
                }
                if (this.input != null) {
                    this.input.close();
                    this.input = null;
                }
                this.socket.close();
            } catch (IOException e) {
            }
        }
        this.socket = null;
        this.isOpen = false;
    }

    /**
     * Maps the state codes 1, 3 and 5 to 0, 1 and 2; any other value also gives 0.
     */
    public final int getStateIndex() {
        switch (this.state) {
            case 1:
                return 0;
            case 3:
                return 1;
            case 5:
                return 2;
        }
        return 0;
    }

    public final byte getMode() {
        return this.mode;
    }

    /**
     * The bytes are counted into the sent-byte totals when queued, not when sent; a null stream is
     * ignored and any error drops the packet silently.
     */
    public final void queuePacket(ByteArrayOutputStream out) {
        try {
            if (out != null) {
                out.flush();
                byte[] data;
                if ((data = out.toByteArray()) != null) {
                    this.pendingPackets.addElement(data);
                    Settings.sentBytes += data.length;
                    Settings.totalSentBytes += data.length;
                }
                out.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Every request starts with its id as two big-endian bytes, for example 4824 becomes 0x12
     * 0xD8; the id and a running count are also recorded in GameCanvas.
     */
    public final ByteArrayOutputStream beginPacket(int packetId) {
        ByteArrayOutputStream out;
        writeShort(out = new ByteArrayOutputStream(), packetId);
        GameCanvas.lastSentId = packetId;
        GameCanvas.sentCount++;
        return out;
    }

    /**
     * Fetches a fresh server address with an HTTP GET on the configured server-list URL, and
     * returns true only on an HTTP 200 answer.
     */
    private boolean fetchServerList() {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            (connection = (HttpConnection) Connector.open(GameCanvas.setting("Server-List-URL", "http://203.0.113.10:81/wjremote.bin"))).setRequestMethod("GET");
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                String contentType;
                if ((contentType = connection.getHeaderField("Content-Type")) != null) {
                    // A WAP page in place of the data closes the connection and repeats the whole
                    // request until another content type comes back.
                    if ((contentType.startsWith("text/vnd.wap.wml")) || (contentType.startsWith("application/vnd.wap.wmlc"))) {
                        // 收到WAP页面时重新请求
                        connection.close();
                        connection = null;
                        return fetchServerList();
                    }
                }
                DataInputStream dataIn;
                in = connection.openInputStream();
                Object address = null;
                if (in != null) {
                    dataIn = new DataInputStream(in);
                    // The body is read as one length-prefixed UTF string holding the address in
                    // the form parseServerAddress expects.
                    address = dataIn.readUTF();
                }
                parseServerAddress((String) address);
                // resetConnection clears pendingPackets, so the login packet from sendConnectInfo
                // must be queued after it, not before.
                resetConnection();
                sendConnectInfo();
                return true;
            }
            return false;
        } catch (IOException e) {
            // An I/O failure is printed and the method returns false; the finally block closes the
            // stream and the connection on every exit.
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Ends a loading phase with a server message: the text opens as screen kind 0 only when
     * needClear is set, and the command is stored for the game to act on.
     */
    protected final void applyServerMessage(String text, String command, boolean needClear) {
        if (needClear) this.game.openScreen(text, (byte) 0);
        this.game.pendingCommand = command;
        GameCanvas.onIdle();
        ServerLoader.loading = false;
        // Progress is reported as 100 only when screen 1 is current, and reset to 0 otherwise.
        if (1 == GameCanvas.currentScreen) ServerLoader.percent = 100;
        else ServerLoader.percent = 0;
    }

    /**
     * Called by run after each exchange; any exception it throws resets the connection and shows
     * the exception's message through applyServerMessage.
     */
    public abstract void handleResponse() throws IOException;

    /**
     * Compares the first four bytes of header with dataHeader; a null header gives false, and the
     * array must hold at least four bytes.
     */
    private static boolean isDataHeader(byte[] header) {
        if (header == null) {
            return false;
        }
        for (int i = 0; i < dataHeader.length; i++) {
            if (dataHeader[i] != header[i]) {
                return false;
            }
        }
        return true;
    }

    private byte[] postOverHttp(byte[] data) {
        if (this.host == null) {
            return null;
        }
        int i = -1;
        HttpConnection connection = null;
        try {
            boolean useProxy = this.mode == 2;
            String url = useProxy ? GameCanvas.setting("Proxy-URL", "http://10.0.0.172:80") : new StringBuffer().append("http://").append(this.host).toString();
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", System.getProperty("microedition.platform"));
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            if (useProxy) {
                connection.setRequestProperty("X-Online-Host", this.host);
            }
            OutputStream out = null;
            try {
                out = connection.openOutputStream();
            } catch (Exception e) {
                // When the output stream cannot be opened on screen 112 and the current host ends
                // with the host part of GameCanvas.serverAddress, a new address is fetched from
                // the server list and nothing is sent.
                if (GameCanvas.currentScreen == 112) {
                    String address = extractHost(GameCanvas.serverAddress);
                    if (GameCanvas.sender.host.endsWith(address)) {
                        fetchServerList();
                        return null;
                    }
                }
            }
            if (data != null) {
                out.write(data);
            }
            out.flush();
            if (out != null) {
                out.close();
            }
            // Reading the response code makes the connection send the request before the reply
            // stream is opened.
            connection.getResponseCode();
            this.awaitingResponse = true;
            byte[] response;
            if ((response = readResponse(connection.openDataInputStream())) != null) {
                return response;
            }
            // An empty or unreadable reply waits one second and posts the same data once more; the
            // second failure clears retried and returns null.
            Thread.sleep(1000L);
            if (!this.retried) {
                this.retried = true;
                return postOverHttp(data);
            }
            this.retried = false;
        } catch (Exception e) {
            // i becomes 1 only when an exception occurs during the first exchange after sendInit;
            // the finally block uses it to choose the message.
            if (GameCanvas.cacheCleared) {
                i = 1;
            }
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }
            // The finally block runs on every exit, successful returns included. While
            // cacheCleared is set it clears it, then either shows the network-setup text, resets a
            // mode-0 link and the connection (no exception), or opens the fixed error text as
            // screen kind 7 (exception).
            if (GameCanvas.cacheCleared) {
                GameCanvas.cacheCleared = false;
                if (i == -1) {
                    this.game.openScreen(new StringBuffer().append(GameStrings.networkSetupTexts[0]).append(GameStrings.agentLabels[this.mode]).append(GameStrings.networkSetupTexts[1]).toString(), (byte) 0);
                    if (this.mode == 0) resetMode();
                    Settings.setConnected(false);
                    resetConnection();
                } else {
                    this.game.openScreen("\u0422\u0435\u0445\u043d\u0438\u0447\u0435\u0441\u043a\u043e\u0435 \u043e\u0431\u0441\u043b\u0443\u0436\u0438\u0432\u0430\u043d\u0438\u0435 \u0441\u0435\u0440\u0432\u0435\u0440\u0430, \u043e\u0448\u0438\u0431\u043a\u0430 \u0438\u043b\u0438 \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u043a \u0442\u043e\u0447\u043a\u0435, \u0432\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u0432\u043e\u0439\u0442\u0438 \u0432 \u0441\u0435\u0442\u044c, \u0432\u044b\u0431\u0440\u0430\u0432 Help \u0438\u043d\u0441\u0442\u0440\u0443\u043a\u0446\u0438\u0438, \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\u0435\u0442\u044c \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b \u0432\u0430\u0448\u0435\u0433\u043e \u0431\u0440\u0435\u043d\u0434\u0430, \u043d\u0435 \u043f\u043e\u0437\u0432\u043e\u043b\u0438\u043b\u0438 \u0440\u0435\u0448\u0438\u0442\u044c \u043f\u0440\u043e\u0431\u043b\u0435\u043c\u044b \u0432 \u0441\u0435\u0442\u0438.", (byte) 7);
                }
            }
        }
        return null;
    }

    /**
     * Sends one framed message over the socket, opening it first if needed, and returns the reply
     * from readResponse; the socket stays open between passes.
     */
    private byte[] sendOverSocket(byte[] data) {
        int i = -1;
        try {
            openSocket();
            if (data != null && this.output != null) {
                this.output.write(data);
                this.awaitingResponse = true;
                this.output.flush();
            }
            return readResponse(this.input);
        } catch (Exception e) {
            // On failure the connection is reset, which empties pendingPackets. During the first
            // exchange in mode 1 the mode is reset and packet 4824 is queued again, so the next
            // pass retries it.
            resetConnection();
            i = 1;
            if ((GameCanvas.cacheCleared) && (mode == 1)) {
                resetMode();
                queuePacket(beginPacket(4824));
            }
        } finally {
            // Without an exception (i still -1), the first exchange after sendInit always ends by
            // showing the network-setup text, clearing cacheCleared and resetting the connection.
            if ((i == -1) && (GameCanvas.cacheCleared)) {
                this.game.openScreen(new StringBuffer().append(GameStrings.networkSetupTexts[0]).append(GameStrings.agentLabels[this.mode]).append(GameStrings.networkSetupTexts[1]).toString(), (byte) 0);
                if(mode == 0) resetMode();
                GameCanvas.cacheCleared = false;
                resetConnection();
            }
        }

        return null;
    }

    /**
     * Writes the low eight bits of value; for example 300 is written as 44.
     */
    public static void writeByte(ByteArrayOutputStream out, int value) {
        try {
            out.write(value & 0xFF);
        } catch (Exception e) {
        }
    }

    /**
     * Writes four bytes, most significant first: 0x01020304 becomes 01 02 03 04; errors are
     * ignored.
     */
    public static void writeInt(ByteArrayOutputStream out, int value) {
        try {
            for (int i = 3; i >= 0; i--) {
                out.write(value >> (i << 3) & 0xFF);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes eight bytes, most significant first, the same big-endian order as writeInt.
     */
    public static void writeLong(ByteArrayOutputStream out, long value) {
        try {
            for (int i = 7; i >= 0; i--) {
                out.write((int) (value >> (i << 3)) & 0xFF);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes the low 16 bits, high byte first; larger values lose their top bits, for example
     * 70000 is written as 0x11 0x70 and reads back as 4464.
     */
    public static void writeShort(ByteArrayOutputStream out, int value) {
        try {
            for (int i = 1; i >= 0; i--) {
                out.write(value >> (i << 3) & 0xFF);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes a two-byte length followed by the TextCodec-encoded bytes; when encoding gives null,
     * nothing at all is written for this field.
     */
    public final void writeString(ByteArrayOutputStream out, String text) {
        try {
            byte[] data;
            if ((data = TextCodec.encode(text)) != null) {
                writeShort(out, data.length);
                out.write(data);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads one reply: the four-byte marker, a flag byte, a four-byte length and that many body
     * bytes. A flag of 0 means the body is passed through PacketCodec.decode; any other flag
     * returns it as read.
     */
    private byte[] readResponse(DataInputStream in) throws IOException {
        byte[] data = new byte[4];
        // During the first exchange after sendInit a failed header read propagates to the caller.
        // Otherwise it is absorbed here: the server list may be refetched on screen 112, input is
        // unlocked and null is returned.
        if (GameCanvas.cacheCleared) {
            in.read(data);
        } else {
            try {
                in.read(data);
            } catch (Exception e) {
                if (GameCanvas.currentScreen == 112) {
                    String address = extractHost(GameCanvas.serverAddress);
                    if (GameCanvas.sender.host.endsWith(address)) {
                        fetchServerList();
                    }
                }
                GameCanvas.inputLocked = false;
                return null;
            }
        }
        // A reply that does not start with the marker yields null and its remaining bytes are left
        // unread.
        if (!isDataHeader(data)) {
            return null;
        }
        byte[] result = null;
        boolean encoded;
        int length;
        if (isDataHeader(data)) {
            encoded = in.read() == 0;
            // Example: after the marker, bytes 00 00 00 00 05 and five body bytes give a five-byte
            // body that is decoded, because the flag is 0. The received-byte counters use the
            // length before decoding.
            data = new byte[length = in.readInt()];
            in.readFully(data);
            Settings.receivedBytes += data.length;
            Settings.totalReceivedBytes += data.length;
            if(encoded == true) result = PacketCodec.decode(data);
            else result = data;
        }
        return result;
    }

    /**
     * Order matters: streams are closed and the worker is detached (worker set to null), input is
     * unlocked, both queues are emptied, and restartWorker then creates and starts a new thread.
     * When called from the worker itself, the old loop ends after its current pass.
     */
    public final void resetConnection() {
        try {
            closeStreams();
            stopWorker();
            GameCanvas.inputLocked = false;
            this.pendingPackets.removeAllElements();
            this.receivedPackets.removeAllElements();
        } catch (Exception e) {
        }
        restartWorker();
    }

    /**
     * Opens the socket only when none is open and a host is known, and gives it keep-alive off,
     * delay, linger and buffer options. It returns true even when nothing had to be opened; it
     * returns false only when opening throws.
     */
    private boolean openSocket() {
        try {
            if ((this.socket == null) && (this.host != null)) {
                if (!this.host.startsWith("socket://")) {
                    this.host = new StringBuffer().append("socket://").append(this.host).toString();
                }
                this.socket = ((SocketConnection) Connector.open(this.host, Connector.READ_WRITE, true));
                if (this.socket != null) {
                    this.socket.setSocketOption(SocketConnection.KEEPALIVE, 0);
                    this.socket.setSocketOption(SocketConnection.DELAY, 10);
                    this.socket.setSocketOption(SocketConnection.LINGER, 5);
                    this.socket.setSocketOption(SocketConnection.RCVBUF, 4064);
                    this.socket.setSocketOption(SocketConnection.SNDBUF, 4064);
                    this.output = this.socket.openDataOutputStream();
                    this.input = this.socket.openDataInputStream();
                    this.isOpen = true;
                    int i = this.mode;
                }
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Splits an address such as "hostpart^1,2,3~9" into host "hostpart", keyBytes {1, 2, 3} and
     * version 9. Without "^" the host is everything before "~", for example "hostpart~9". A
     * successful parse restarts the worker on the new host.
     */
    public final boolean parseServerAddress(String address) {
        int i = address.indexOf("^");
        int j = address.indexOf("~");
        if (i != -1) {
            String[] parts = PathFinder.splitText(address.substring(i + 1, j), ",");
            this.keyBytes = new byte[parts.length];
            this.keyBytes[0] = Byte.parseByte(parts[0]);
            this.keyBytes[1] = Byte.parseByte(parts[1]);
            this.keyBytes[2] = Byte.parseByte(parts[2]);
            this.host = address.substring(0, i);
        } else {
            this.host = address.substring(0, j);
        }
        if (j == -1) {
            return false;
        }
        this.version = Integer.parseInt(address.substring(j + 1, address.length()));
        restartWorker();
        return true;
    }

    /**
     * Parses the address the same way as parseServerAddress but only returns the host part,
     * without touching host, version or the worker; it does overwrite keyBytes when "^" is
     * present.
     */
    private String extractHost(String address) {
        String result = null;
        int i = address.indexOf("^");
        int j = address.indexOf("~");
        if (i != -1) {
            String[] parts = PathFinder.splitText(address.substring(i + 1, j), ",");
            this.keyBytes = new byte[parts.length];
            this.keyBytes[0] = Byte.parseByte(parts[0]);
            this.keyBytes[1] = Byte.parseByte(parts[1]);
            this.keyBytes[2] = Byte.parseByte(parts[2]);
            result = address.substring(0, i);
        } else {
            result = address.substring(0, j);
        }
        if (j == -1) {
            return result;
        }
        return result;
    }

    /**
     * Maps 0, 1 and 2 to the state codes 1, 3 and 5; any other value gives 0.
     */
    public static int getModeValue(byte value) {
        switch (value) {
            case 0:
                return 1;
            case 1:
                return 3;
            case 2:
                return 5;
        }
        return 0;
    }

    /**
     * Each pass builds one message, exchanges it, hands the result to handleResponse and then
     * waits out the rest of the poll interval.
     */
    public void run() {
        while (Thread.currentThread() == this.worker) {

            // buildPacket runs before the stopped check, so while stopped each pass still empties
            // pendingPackets and the built message is dropped.
            byte[] request = buildPacket();
            byte[] response = null;
            long l1 = System.currentTimeMillis();
            if (this.stopped) {
                sleepQuietly(1000L);
            } else {
                try {
                    // Mode 0 always posts over HTTP; modes 1 and 3 use the socket; mode 2 posts
                    // over HTTP when directMode is set and uses the socket otherwise; any other
                    // mode sends nothing.
                    switch (this.mode) {
                        case 0:
                            if (request != null) {
                                response = postOverHttp(request);
                            }
                            break;
                        case 1:
                        case 2:
                        case 3:
                            if (request != null) {
                                if ((this.directMode) && (this.mode == 2)) response = postOverHttp(request);
                                else response = sendOverSocket(request);
                            }
                            break;
                    }
                    if (response != null) {
                        this.awaitingResponse = false;
                        this.receivedPackets.addElement(response);
                    }
                    try {
                        handleResponse();
                    } catch (Exception e) {
                        resetConnection();
                        applyServerMessage(e.getMessage(), "", false);
                    }
                    synchronized (this) {
                        // Waits only what remains of the interval: with 1000 ms and a pass of 300
                        // ms it waits 700 ms; a pass of 1200 ms just yields. A notify on this
                        // object would end the wait early.
                        long l2 = this.pollInterval - (System.currentTimeMillis() - l1);
                        if (l2 > 0L) {
                            wait(l2);
                        } else {
                            Thread.yield();
                        }
                    }
                } catch (Exception e) {
                    // Any other failure in the pass resets the connection, which replaces this
                    // thread as worker, so this loop exits after the finally block.
                    resetConnection();
                } finally {
                    this.awaitingResponse = false;
                }
            }
        }
    }

    /**
     * Sleeps for the given time; an interruption just ends the sleep early.
     */
    public static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Packet 2501: a byte, an int and a byte, in that order.
     */
    public final void sendAttackAction(int first, int second, int third) {
        ByteArrayOutputStream out;
        writeByte(out = beginPacket(2501), first);
        writeInt(out, second);
        writeByte(out, third);
        queuePacket(out);
        String str = new StringBuffer().append("攻击动作: ----------------------  ").append(first).append(", ").append(second).append(",").append(third).toString();
        GameCanvas.onIdle();
    }

    /**
     * Packet 3480 carries one string; the game state is reset right after queueing.
     */
    public final void sendAnswer(String text) {
        ByteArrayOutputStream out = beginPacket(3480);
        writeString(out, text);
        queuePacket(out);
        this.game.resetState();
    }

    /**
     * Packet 3490 carries one string, then the game state is reset like in sendAnswer.
     */
    public final void sendName(String text) {
        ByteArrayOutputStream out = beginPacket(3490);
        writeString(out, text);
        queuePacket(out);
        this.game.resetState();
    }

    /**
     * Packet 3452 locks input until a reply unlocks it. Its first byte packs cursorPos times 8
     * plus pageCount, for example 2 and 3 give 19, so pageCount stays in the low three bits only
     * when below 8.
     */
    final void sendShortcut(int value) {
        GameCanvas.inputLocked = true;
        byte b1 = (byte) ((this.game.cursorPos << 3) + this.game.pageCount);
        ByteArrayOutputStream out;
        writeByte(out = beginPacket(3452), b1);
        // pickKind is sent as its decimal text, not as a number.
        writeString(out, String.valueOf(this.game.pickKind));
        writeInt(out, value);
        queuePacket(out);
    }

    /**
     * Like the other text commands, this goes out as packet 2206; handleServerCommand reads 3005
     * as the command number, so nothing else happens.
     */
    public final void sendTextCommand(String text) {
        handleServerCommand(this, new StringBuffer().append("S:13005&0&").append(text).toString());
    }

    public final void sendTextCommandWithFlag(String text) {
        handleServerCommand(this, new StringBuffer().append("S:13016&3&").append(text).toString());
    }

    public final void sendTextCommandPlain(String text) {
        handleServerCommand(this, new StringBuffer().append("S:13015&").append(text).toString());
    }

    /**
     * Does nothing when the slot holds no item. Otherwise every slot with the same icon and type
     * as this one has its cooldown raised to this slot's maximum, then packet 3453 is queued with
     * the slot, a zero byte and a zero int.
     */
    final void reportCooldown(byte slot, int first, int second) {
        if(game.keyItemIds[slot] <= 0) return;
        for (int i = 0; i < this.game.keyCooldowns.length; i++) {
            if ((this.game.keyIcons[i] == this.game.keyIcons[slot]) && (this.game.keyTypes[i] == this.game.keyTypes[slot]) && (this.game.keyCooldowns[i] < this.game.keyMaxValues[slot])) {
                this.game.keyCooldowns[i] = this.game.keyMaxValues[slot];
            }
        }
        String str = new StringBuffer().append("Раздел").append(slot).append("Ответ: время охлаждения: ").append(this.game.keyCooldowns[slot]).append(",范围: ").append(this.game.keyExtras[slot]).append(",目标类型: ").append(this.game.keyFlags[slot]).toString();
        GameCanvas.onIdle();
        ByteArrayOutputStream out;
        writeByte(out = beginPacket(3453), slot);
        writeByte(out, 0);
        writeInt(out, 0);
        queuePacket(out);
    }

    /**
     * Packet 4823: the int 1 followed by the text.
     */
    public final void sendNameChange(String text) {
        ByteArrayOutputStream out;
        writeInt(out = beginPacket(4823), 1);
        writeString(out, text);
        queuePacket(out);
    }

    /**
     * Packet 3200 locks input and sends seven strings: "0", three labels, then three counts and
     * ids as decimal text.
     */
    final void sendMail() {
        GameCanvas.inputLocked = true;
        ByteArrayOutputStream out = beginPacket(3200);
        writeString(out, "0");
        writeString(out, this.game.labels[0]);
        writeString(out, this.game.labels[1]);
        writeString(out, this.game.labels[2]);
        writeString(out, new StringBuffer().append("").append(this.game.resourceCounts[0]).toString());
        writeString(out, new StringBuffer().append("").append(this.game.offerIds[0]).toString());
        writeString(out, new StringBuffer().append("").append(this.game.mailItemCount[0]).toString());
        queuePacket(out);
    }

    /**
     * Packet 3512 with one two-byte value.
     */
    public final void sendGather(short value) {
        ByteArrayOutputStream out;
        writeShort(out = beginPacket(3512), value);
        queuePacket(out);
    }

    /**
     * Packet 2104: session token, name, account byte and flag byte. The name is also kept in
     * Settings.lastSelection, which sendHello resends when shopOpen is set.
     */
    final void sendEnterWorld(String text, boolean flag) {
        ByteArrayOutputStream out = beginPacket(2104);
        writeString(out, this.sessionToken);
        writeString(out, text);
        Settings.lastSelection = text;
        writeByte(out, this.accountId);
        writeByte(out, flag ? 1 : 0);
        String str = new StringBuffer().append("++++++++++>>>>").append(this.sessionToken).append(",  ").append(text).append(", ").append(this.accountId).toString();
        GameCanvas.onIdle();
        queuePacket(out);
    }

    /**
     * Packet 2101: token, last message, the two texts from the character screen, a zero byte, then
     * the account byte; the account byte comes last here, unlike in 2104.
     */
    final void sendCreateCharacter() {
        ByteArrayOutputStream out = beginPacket(2101);
        writeString(out, this.sessionToken);
        writeString(out, this.game.lastMessage);
        writeString(out, this.game.characterScreen.firstText);
        writeString(out, this.game.characterScreen.secondText);
        writeByte(out, 0);
        Settings.lastSelection = this.game.lastMessage;
        writeByte(out, this.accountId);
        queuePacket(out);
    }

    /**
     * Packet 2102 locks input and carries the text and the account byte.
     */
    final void sendDeleteCharacter(String text) {
        GameCanvas.inputLocked = true;
        ByteArrayOutputStream out = beginPacket(2102);
        writeString(out, text);
        writeByte(out, this.accountId);
        queuePacket(out);
    }

    /**
     * Same layout as sendDeleteCharacter but with id 2112.
     */
    final void sendUnlockCharacter(String text) {
        GameCanvas.inputLocked = true;
        ByteArrayOutputStream out = beginPacket(2112);
        writeString(out, text);
        writeByte(out, this.accountId);
        queuePacket(out);
    }

    /**
     * Packet 2105 reports the screen width and canvas height as two-byte values between two fixed
     * strings.
     */
    public final void sendAccountStatus() {
        ByteArrayOutputStream out = beginPacket(2105);
        writeString(out, "S");
        writeShort(out, GameCanvas.screenWidth);
        writeShort(out, GameCanvas.canvasHeight);
        writeString(out, "NK");
        queuePacket(out);
    }

    /**
     * Packet 2110 sends the action screen's fields in a fixed order. Integer.parseInt throws on a
     * non-numeric secondary field; nothing here catches it, so the caller gets the exception and
     * nothing is queued.
     */
    public final void sendProfileForm() {
        ByteArrayOutputStream out;
        writeByte(out = beginPacket(2110), this.game.actionScreen.primaryChoice.getSelectedIndex());
        writeString(out, this.game.actionScreen.primaryField.getString().trim());
        writeByte(out, this.game.actionScreen.secondaryChoice.getSelectedIndex());
        writeInt(out, Integer.parseInt(this.game.actionScreen.secondaryField.getString().trim()));
        writeByte(out, this.game.actionScreen.thirdChoice.getSelectedIndex());
        writeByte(out, this.game.actionScreen.fourthChoice.getSelectedIndex());
        writeByte(out, this.game.actionScreen.fifthChoice.getSelectedIndex());
        writeString(out, ((TextField) null).getString().trim());
        writeString(out, this.game.actionScreen.extraField.getString().trim());
        writeString(out, this.game.actionScreen.tertiaryField.getString().trim());
        queuePacket(out);
    }

    /**
     * Resets the loader progress to 0, then queues packet 2115 with the session token.
     */
    public final void sendLogout() {
        ServerLoader.setProgress(0);
        ByteArrayOutputStream out = beginPacket(2115);
        writeString(out, this.sessionToken);
        queuePacket(out);
    }

    /**
     * The command number read by handleServerCommand is 2113. The loader then starts with its
     * first argument true only when value is 0.
     */
    final void sendSpecialCommand(int value) {
        handleServerCommand(this, new StringBuffer().append("S:12113&0&").append(value).toString());
        ServerLoader.start2(value == 0, ServerLoader.menuAction, true, true, null);
    }

    /**
     * Locks input and queues packet 2206 on target carrying the whole command text. The text after
     * the first three characters is split on "&" and its first part read as a number, so
     * "S:13005&0&hi" gives {"3005", "0", "hi"}; the "S:1" marker is expected at the start.
     */
    public final void handleServerCommand(ServerConnection target, String command) {
        GameCanvas.inputLocked = true;
        String str = new StringBuffer().append("通用request = ").append(command).toString();
        GameCanvas.onIdle();
        int i;
        if ((i = command.indexOf("S:1")) >= 0) {
            String body;
            String[] parts;
            if ((parts = PathFinder.splitText(body = command.substring(3, command.length()), "&")) != null) {
                int j;
                // A non-numeric first part throws NumberFormatException out of this method before
                // anything is queued.
                switch (j = Integer.parseInt(parts[0])) {
                    // Number 2100 switches servers: "S:12100&" followed by an address turns off
                    // directMode on this connection, closes its socket, stops its worker, then
                    // parses the address on target, which restarts target's worker. Packet 2206 is
                    // still queued afterwards.
                    case 2100:
                        if (parts.length >= 2) {
                            this.directMode = false;
                            try {
                                if (this.socket != null) {
                                    closeStreams();
                                }
                                stopWorker();
                            } catch (Exception e) {
                            }
                            if (!target.parseServerAddress(parts[1])) {
                                GameCanvas.inputLocked = false;
                            }
                        }
                        break;
                }
            }
        }
        str = new StringBuffer().append("GM сделал:  ").append(command).toString();
        GameCanvas.onIdle();
        ByteArrayOutputStream out = target.beginPacket(2206);
        target.writeString(out, command);
        target.queuePacket(out);
    }

    /**
     * Packet 2201: the given byte and the current floor as an int.
     */
    public final void requestWorldData(byte value) {
        ByteArrayOutputStream out;
        writeByte(out = beginPacket(2201), value);
        writeInt(out, GameCanvas.currentFloor);
        queuePacket(out);
    }

    /**
     * Packet 2209 with a single zero byte.
     */
    public final void requestMenus() {
        ByteArrayOutputStream out;
        writeByte(out = beginPacket(2209), 0);
        queuePacket(out);
    }

    /**
     * Packet 2208 locks input and sends the current floor, the NPC's spriteImage as a short and
     * its facing as a byte.
     */
    public final void sendTalk(Npc npc) {
        GameCanvas.inputLocked = true;
        ByteArrayOutputStream out;
        writeInt(out = beginPacket(2208), GameCanvas.currentFloor);
        writeShort(out, npc.spriteImage);
        writeByte(out, npc.facing);
        queuePacket(out);
    }

    /**
     * Packet 3801 with first byte 0 and an eight-byte value; this variant also locks input.
     */
    public final void sendBuyRequest(long value) {
        GameCanvas.inputLocked = true;
        ByteArrayOutputStream out;
        writeByte(out = beginPacket(3801), 0);
        writeLong(out, value);
        queuePacket(out);
    }

    /**
     * Same packet id as sendBuyRequest, told apart by first byte 1, and this variant leaves input
     * unlocked.
     */
    public final void sendSellRequest(long value) {
        ByteArrayOutputStream out;
        writeByte(out = beginPacket(3801), 1);
        writeLong(out, value);
        queuePacket(out);
    }

    /**
     * Packet 2200 sends the floor and slot; the hero's selection is cleared right after queueing.
     */
    public final void sendExit(byte slot) {
        ByteArrayOutputStream out;
        writeInt(out = beginPacket(2200), GameCanvas.currentFloor);
        writeByte(out, slot);
        queuePacket(out);
        Hero.resetSelection();
        GameCanvas.animationPlayer.refreshSelection();
    }

    /**
     * Packet 5000: the string "S", a byte and an int.
     */
    final void sendPair(int first, int second) {
        ByteArrayOutputStream out;
        writeString(out = beginPacket(5000), "S");
        writeByte(out, first);
        writeInt(out, second);
        queuePacket(out);
    }

    /**
     * Packet 2213 has no payload and locks input.
     */
    public final void requestOptions() {
        GameCanvas.inputLocked = true;
        queuePacket(beginPacket(2213));
    }

    /**
     * Position is sent in sixteenths of a map unit: worldX 48 with unitSize 24 gives 48*16/24 =
     * 32; the division truncates, and each value is kept to 16 bits.
     */
    final void sendStats() {
        ByteArrayOutputStream out;
        writeShort(out = beginPacket(2224), (GameCanvas.animationPlayer.worldX << 4) / TileMap.unitSize);
        writeShort(out, (GameCanvas.animationPlayer.worldY << 4) / TileMap.unitSize);
        queuePacket(out);
    }

    /**
     * Packet 4506 locks input and sends priceList[5] first, then entries 1 to 4; entry 0 is not
     * sent.
     */
    final void sendSpiritPoints() {
        GameCanvas.inputLocked = true;
        ByteArrayOutputStream out;
        writeInt(out = beginPacket(4506), this.game.priceList[5]);
        for (int i = 1; i < 5; i++) {
            writeInt(out, this.game.priceList[i]);
        }
        queuePacket(out);
    }

    /**
     * Goes out through GameCanvas.sender rather than this connection, with command number 4300
     * followed by fixed zero fields and both version values.
     */
    public final void sendVersionInfo() {
        handleServerCommand(GameCanvas.sender, new StringBuffer().append("S:14300&0&0&0&0&0&0&0& &").append(GameCanvas.serverVersion).append("&").append(GameCanvas.version).toString());
    }

    /**
     * Packet 1000 sends the session token, fixed client strings, the server version and the
     * current mode.
     */
    public final void sendHello() {
        ByteArrayOutputStream out = beginPacket(1000);
        writeString(out, this.sessionToken);
        writeString(out, "7.01");
        writeInt(out, GameCanvas.serverVersion);
        writeString(out, "Nokia/N73");
        writeByte(out, this.mode);
        writeByte(out, GameCanvas.shopOpen ? 1 : 0);
        // Only when shopOpen is set are the saved session name, id and last selection appended;
        // the flag is then cleared, so they go out once.
        if (GameCanvas.shopOpen) {
            writeString(out, Settings.sessionName);
            writeInt(out, Settings.sessionId);
            writeString(out, Settings.lastSelection);
        }
        queuePacket(out);
        GameCanvas.shopOpen = false;
    }

    /**
     * Ignores item ids of zero or below. Every slot of type 4 holding this item has its cooldown
     * set to its maximum before packet 3525 is queued.
     */
    final void sendUseItem(int itemId, int second, int third) {
        if (itemId <= 0) return;
        for (int i = 0; i < this.game.keyCooldowns.length; i++) {
            if ((this.game.keyItemIds[i] == itemId) && (this.game.keyTypes[i] == 4)) {
                this.game.keyCooldowns[i] = this.game.keyMaxValues[i];
            }
        }
        ByteArrayOutputStream out = beginPacket(3525);
        writeInt(out, itemId);
        writeByte(out, (byte) second);
        writeInt(out, third);
        queuePacket(out);
    }

    /**
     * Packet 3102 starts with the chat channel. With flag set it sends two resource counts and six
     * offer ids, each id followed by an amount byte only when the id is positive, so its length
     * varies. Without the flag it sends seven zero ints.
     */
    final void sendTradeOffer(boolean flag) {
        ByteArrayOutputStream out;
        writeByte(out = beginPacket(3102), this.game.chatChannel);
        int i;
        if (flag) {
            writeInt(out, this.game.resourceCounts[0]);
            writeInt(out, this.game.resourceCounts[2]);
            for (i = 0; i < 6; i++) {
                writeInt(out, this.game.offerIds[i]);
                if (this.game.offerIds[i] > 0) {
                    writeByte(out, this.game.offerAmounts[i]);
                }
            }
        } else {
            writeInt(out, 0);
            for (i = 0; i < 6; i++) {
                writeInt(out, 0);
            }
        }
        queuePacket(out);
    }

    /**
     * Packet 3103 with one byte.
     */
    final void sendTradeFlag(byte value) {
        ByteArrayOutputStream out;
        writeByte(out = beginPacket(3103), value);
        queuePacket(out);
    }

    /**
     * Packet 2001 sends the user name and password, then the config byte at Settings.configIndex,
     * or 0 when the table is missing or the index is past its end; directMode is switched back on
     * first.
     */
    final void sendConnectInfo() {
        this.directMode = true;
        ByteArrayOutputStream out = beginPacket(2001);
        writeString(out, Settings.userName);
        writeString(out, Settings.password);
        writeByte(out, (GameCanvas.configBytes != null) && (Settings.configIndex < GameCanvas.configBytes.length) ? GameCanvas.configBytes[Settings.configIndex] : 0);
        queuePacket(out);
    }

    /** Sends the code of the second-password check (form mode 27). */
    final void submitCode(String code) {
        // handleServerCommand reads 4822 as the command number, so this only queues packet 2206
        // with the code.
        handleServerCommand(this, new StringBuffer().append("S:14822&3&").append(code).toString());
    }

    /** A map that is not in the jar (kind 2): the loading stops with a message. */
    public final void onEvent(int kind, int id) {
        // Other kinds of event are ignored.
        if (kind == 2) {
            ServerLoader.loading = false;
            GameCanvas.showLoading(true);
            this.game.openScreen(new StringBuffer().append("Карта ").append(id).append(" не найдена.").toString(), (byte) 0);
        }
    }

    /**
     * Packet 2002 with the session token only.
     */
    public final void sendLogoutNotice() {
        ByteArrayOutputStream out = beginPacket(2002);
        writeString(out, this.sessionToken);
        queuePacket(out);
    }

    /**
     * Packet 2004 sends the three trimmed text fields of the action screen in order.
     */
    public final void sendPasswordChange() {
        ByteArrayOutputStream out = beginPacket(2004);
        writeString(out, this.game.actionScreen.primaryField.getString().trim());
        writeString(out, this.game.actionScreen.secondaryField.getString().trim());
        writeString(out, this.game.actionScreen.tertiaryField.getString().trim());
        queuePacket(out);
    }

    /**
     * Packet 2000 sends the two trimmed fields, a fixed client string, the game version and an
     * empty string.
     */
    public final void sendRegistration() {
        ByteArrayOutputStream out = beginPacket(2000);
        writeString(out, this.game.actionScreen.primaryField.getString().trim());
        writeString(out, this.game.actionScreen.secondaryField.getString().trim());
        writeString(out, "Nokia/N73");
        writeString(out, GameCanvas.version);
        writeString(out, "");
        queuePacket(out);
    }

    /**
     * mode is always 1 after this call, so the switch sets a 1000 ms poll interval.
     */
    public final void resetMode() {
        this.mode = (byte) 1;
        switch (this.mode) {
            case 0:
                this.pollInterval = 2000;
                break;
            case 1:
            case 2:
            case 3:
                this.pollInterval = 1000;
                break;
        }
    }

    /**
     * Clears stopped and starts a thread only when none is running; a worker that is still alive
     * is kept and simply resumes sending. Errors, such as starting a thread that has already
     * ended, are ignored.
     */
    private void restartWorker() {
        try {
            closeStreams();
            this.stopped = false;
            if (this.worker == null) {
                this.worker = new Thread(this);
            }
            if (!this.worker.isAlive()) {
                this.worker.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does not interrupt or wait for the thread: with worker null, its loop ends at the next
     * check, after finishing any exchange in progress.
     */
    public final void stopWorker() {
        if (this.worker != null) {
            Thread.yield();
            this.stopped = true;
            this.worker = null;
        }
    }

    /**
     * Builds one outgoing message from everything queued, or returns null when nothing is queued.
     * Layout: an optional socket prefix, the data marker, a checksum int of the body, the body
     * length as a short, the session token as UTF, then the body.
     */
    private byte[] buildPacket() {
        ByteArrayOutputStream out = null;
        DataOutputStream dataOut = null;
        try {
            this.awaitingResponse = false;
            // While in the world with a session, each pass adds a movement packet 2204 when the
            // position changed and nothing is loading or locked, then packet 2205 and, through
            // GameCanvas.sender, packet 9104.
            if ((this.game != null) && (this.sessionToken != null) && (!this.sessionToken.equals("")) && (GameCanvas.inWorld)) {
                if ((!ServerLoader.connected) && (!ServerLoader.loading) && (!GameCanvas.inputLocked) && (GameCanvas.inWorld) && (GameCanvas.animationPlayer.positionChanged)) {
                    ByteArrayOutputStream move = beginPacket(2204);
                    writeShort(move, (GameCanvas.animationPlayer.worldX << 4) / TileMap.unitSize);
                    writeShort(move, (GameCanvas.animationPlayer.worldY << 4) / TileMap.unitSize);
                    writeByte(move, GameCanvas.animationPlayer.sentDirection);
                    writeByte(move, GameCanvas.animationPlayer.moving ? 1 : 0);
                    writeByte(move, GameCanvas.frameDelay);
                    queuePacket(move);
                    GameCanvas.animationPlayer.positionChanged = false;
                }
                queuePacket(beginPacket(2205));
                ByteArrayOutputStream packet = GameCanvas.sender.beginPacket(9104);
                writeByte(packet, 0);
                GameCanvas.sender.queuePacket(packet);
            }
            long l1;
            long l2;
            // With nothing queued, a session and at least 30 seconds since the last message, a
            // payload-free packet 9204 keeps the link alive.
            if ((this.pendingPackets.isEmpty()) && (this.lastSendTime > 0L) && (this.sessionToken != null) && (!this.sessionToken.equals("")) && ((l2 = (l1 = System.currentTimeMillis()) - this.lastSendTime) >= 30000L)) {
                queuePacket(beginPacket(9204));
            }
            if (this.pendingPackets.isEmpty()) {
                return null;
            }
            out = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(out);
            // The socket prefix is the client id byte, the version byte and sockHeader; a direct
            // HTTP post in mode 2, and any mode-0 message, gets no prefix.
            switch (this.mode) {
                case 1:
                case 3:
                    dataOut.writeByte(this.clientId);
                    dataOut.writeByte(this.version);
                    dataOut.write(sockHeader);
                    break;
                case 2:
                    if (!this.directMode) {
                        dataOut.writeByte(this.clientId);
                        dataOut.writeByte(this.version);
                        dataOut.write(sockHeader);
                    }
                    break;
            }
            byte[] body = null;
            ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
            // a packet queued meanwhile (queuePacket, on another thread) waits until these are written and taken off
            synchronized (this.pendingPackets) {
                try {
                    // Body: a two-byte packet count, then for each packet its payload length
                    // (total minus the two id bytes) and the packet itself. Two packets of 2 and 6
                    // bytes give 2 + (2+2) + (2+6) = 14 bytes.
                    writeShort(bodyStream, this.pendingPackets.size());
                    for (int i = 0; i < this.pendingPackets.size(); i++) {
                        byte[] packetData = (byte[]) this.pendingPackets.elementAt(i);
                        writeShort(bodyStream, packetData.length - 2);
                        bodyStream.write(packetData);
                    }
                    body = bodyStream.toByteArray();
                    bodyStream.flush();
                } catch (Exception e) {
                } finally {
                    try {
                        bodyStream.close();
                    } catch (Exception e) {
                    }
                }
                this.pendingPackets.removeAllElements();
            }
            dataOut.write(dataHeader);
            dataOut.writeInt(TextCodec.checksum(body, 0, body.length));
            // The body length is written as a short, so a body over 65535 bytes would not fit its
            // field.
            dataOut.writeShort(body.length);
            dataOut.writeUTF(this.sessionToken);
            dataOut.write(body);
            dataOut.flush();
            out.flush();
            byte[] result = out.toByteArray();
            // Recorded only when a message is actually built, which restarts the 30-second
            // keep-alive count.
            this.lastSendTime = System.currentTimeMillis();
            return result;
        } catch (Exception e) {
        } finally {
            try {
                if (dataOut != null) {
                    dataOut.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }
        }
        return null;
    }
}
