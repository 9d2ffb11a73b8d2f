import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * A second client for the tests that need two: MicroEmulator runs one MIDlet per process, so the
 * test starts this in another JVM and drives it by lines on its input ("press -4", "screen 4",
 * "login name password"), each answered "ok" (or the error) on its output.
 */
public final class SecondClient {

    public static void main(String[] args) throws Exception {
        Emulator client = Emulator.startAtTitle("Server-Address: " + args[0]);
        System.out.println("ok");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            String[] a = line.split(" ");
            try {
                if (a[0].equals("login")) {
                    client.logInWithTheForm(a[1], a[2]);
                    client.waitForScreen(9, 10000);
                } else if (a[0].equals("press")) {
                    client.press(Integer.parseInt(a[1]));
                } else if (a[0].equals("screen")) {
                    client.waitForScreen(Integer.parseInt(a[1]), 15000);
                }
                System.out.println("ok");
            } catch (Throwable e) {
                System.out.println("error " + e);
            }
        }
        System.exit(0);
    }
}
