import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

public final class Settings {

    private static final String STORE = "settings";

    /** The music (the answer to the start's question and the "Музыка" rows), sounds, font and volume among values. */
    static final int MUSIC = 3, SOUNDS = 5, FONT = 16, VOLUME = 17;
    /** The value each row of the title's settings (MenuScreen.drawSettingsMenu rows 1-4) shows. */
    static final int[] TITLE_ROWS = {MUSIC, SOUNDS, FONT, VOLUME};

    static int[] values = new int[18];
    static int[] options = values;

    static {
        values[FONT] = 1;
        values[VOLUME] = 1;
    }

    static String userName = "";
    static String password = "";
    static boolean savePassword = true;
    static int serverIndex;
    static int configIndex;
    static int accountId;
    static byte characterCount;
    // the character entered or created last: the character list starts on it, the ranking marks it
    static String lastSelection = "";
    static String sessionName = "";
    static int sessionId;
    static String chatTarget;

    static int sentBytes;
    static int receivedBytes;
    static int totalSentBytes;
    static int totalReceivedBytes;

    static long serverTime;
    static Random random = new Random();

    static void load() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            int count = in.readByte();
            for (int i = 0; i < count && i < values.length; i++) {
                values[i] = in.readByte();
            }
            userName = in.readUTF();
            password = in.readUTF();
            savePassword = in.readBoolean();
            serverIndex = in.readByte();
            accountId = in.readInt();
            characterCount = in.readByte();
            lastSelection = in.readUTF();
            sessionName = in.readUTF();
            sessionId = in.readInt();
            totalSentBytes = in.readInt();
            totalReceivedBytes = in.readInt();
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    static void save() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(values.length);
            for (int i = 0; i < values.length; i++) {
                out.writeByte(values[i]);
            }
            out.writeUTF(userName);
            out.writeUTF(savePassword ? password : "");
            out.writeBoolean(savePassword);
            out.writeByte(serverIndex);
            out.writeInt(accountId);
            out.writeByte(characterCount);
            out.writeUTF(lastSelection);
            out.writeUTF(sessionName);
            out.writeInt(sessionId);
            out.writeInt(totalSentBytes);
            out.writeInt(totalReceivedBytes);
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /** The account to log in with: the one in memory (a registration sets it unsaved), else the stored one. */
    static boolean loadCredentials() {
        if (userName.length() == 0) {
            load();
        }
        return userName.length() > 0 && password.length() > 0;
    }

    /** The font row: the game's bitmap font, or the system's. */
    static void apply() {
        GameCanvas.applyFontSize(values[FONT] != 0);
    }

    static int get(int index) {
        return values[index];
    }

    static int getSetting(int index) {
        return values[index];
    }

    /** The value of a row of the title's settings (0 music, 1 sounds, 2 font, 3 volume). */
    static int getValue(int row) {
        return values[TITLE_ROWS[row]];
    }

    /** Keeps the settings (3802 after the server set one): writes the record when write is set. */
    static void setSetting(int record, boolean write) {
        if (write) {
            save();
        }
    }

    static void setSeed(long seed) {
        random.setSeed(seed);
    }

    static void setServerTime(long time) {
        serverTime = time;
    }

    static void setConnected(boolean connected) {
        if (!connected) {
            sessionName = "";
            sessionId = 0;
        }
    }
}
