/*
 * Static helpers: random integers in a range from the shared generator, truncated distance between
 * points, and reading a whole classpath resource into bytes.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class Utils {

    static int random(int min, int max) {
        // Shifting right by one unsigned clears the sign bit, so the remainder stays non-negative;
        // min 2, max 5 gives 2 plus a value 0 to 3.
        return min + (Settings.random.nextInt() >>> 1) % (max - min + 1);
    }

    static int distance(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        // The cast truncates, so (0,0) to (1,1) gives 1.
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Returns null if the resource is missing or reading fails; the stream is closed either way.
     */
    static byte[] loadBytes(String path) {
        InputStream in = Utils.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }
}
