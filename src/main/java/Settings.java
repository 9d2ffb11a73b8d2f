import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class Settings {
    static int[] values;

    static String password;

    static String userName;

    static String lastSelection;

    static String login;

    static int[] options;

    static boolean rememberPassword;

    static boolean savePassword;

    static int serverIndex;

    static boolean accepted;

    static Object lastCharacter;

    static int sessionId;

    static String account;

    static int accountId;

    static byte characterCount;

    static String chatTarget;

    static int configIndex;

    static Object playerName;

    static int receivedBytes;

    static boolean rememberFlag;

    static int sentBytes;

    static String sessionName;

    static String storedKey;

    static String storedName;

    static int totalReceivedBytes;

    static int totalSentBytes;

    static void save() {
    }

    static int getSetting(int a0) {
        return 0;
    }

    static boolean loadCredentials() {
        return false;
    }

    static void setSeed(long a0) {
    }

    static void apply() {
    }

    static int get(int a0) {
        return 0;
    }

    static int getValue(int a0) {
        return 0;
    }

    static void load() {
    }

    static void setConnected(boolean a0) {
    }

    static void setServerTime(long a0) {
    }

    static void setSetting(int a0, boolean a1) {
    }
}
