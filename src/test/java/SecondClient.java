import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * A second client for the tests that need two: MicroEmulator runs one MIDlet per process, so the
 * test starts this in another JVM and drives it by lines on its input ("press -4", "screen 4",
 * "login name password", "dispatch S:13200&0", "fill primaryField some text", "command okCommand",
 * "wait chatPanel.tabs.0 some text", "absent chatPanel.tabs.0 some text", "message some words"),
 * each answered "ok" (or the error) on its output.
 */
public final class SecondClient {

    private final Process process;
    private final PrintWriter toClient;
    private final BufferedReader fromClient;

    /** Starts the second client on the stand-in at the address; it stands at the title when this returns. */
    SecondClient(String address) throws Exception {
        process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "SecondClient", address)
                .redirectError(File.createTempFile("second", ".log")).start();
        toClient = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), "UTF-8"), true);
        fromClient = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        await();
    }

    /** Sends one command line and waits for its "ok"; an error of the client fails the test. */
    void send(String command) throws Exception {
        toClient.println(command);
        await();
    }

    private void await() throws Exception {
        String line;
        while ((line = fromClient.readLine()) != null && !line.equals("ok")) {
            if (line.startsWith("error")) {
                throw new AssertionError("second client: " + line);
            }
        }
    }

    void stop() {
        process.destroy();
    }

    public static void main(String[] args) throws Exception {
        Emulator client = Emulator.startAtTitle("Server-Address: " + args[0]);
        System.out.println("ok");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            String[] a = line.split(" ");
            String rest = a.length > 2 ? line.split(" ", 3)[2] : "";
            try {
                if (a[0].equals("login")) {
                    client.logInWithTheForm(a[1], a[2]);
                    client.waitForScreen(9, 10000);
                } else if (a[0].equals("press")) {
                    client.press(Integer.parseInt(a[1]));
                } else if (a[0].equals("screen")) {
                    client.waitForScreen(Integer.parseInt(a[1]), 15000);
                } else if (a[0].equals("dispatch")) {
                    client.dispatch(a[1], rest);
                } else if (a[0].equals("fill")) {
                    client.fill(a[1], rest);
                } else if (a[0].equals("command")) {
                    client.command(a[1]);
                } else if (a[0].equals("wait")) {
                    client.waitForText(a[1], rest, 15000);
                } else if (a[0].equals("absent") && client.has(a[1], rest)) {
                    throw new AssertionError(a[1] + " has " + rest);
                } else if (a[0].equals("message")) {
                    client.waitForMessage(line.substring(8), 15000);
                }
                System.out.println("ok");
            } catch (Throwable e) {
                System.out.println("error " + e);
            }
        }
        System.exit(0);
    }
}
