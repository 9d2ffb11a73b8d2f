/*
 * Fetches a page over HTTP on its own thread. It goes through the proxy URL from GameCanvas
 * settings and names the real host in the X-Online-Host header. The body is read byte by byte into
 * the shared GameCanvas.textBuffer, decoded as UTF-8 and queued with the session id in a packet of
 * type 4512. Failures are dropped, and the connection is closed in every case.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class HttpFetchThread extends Thread {
    private final String path;
    private final String host;

    HttpFetchThread(String path, String host) {
        this.path = path;
        this.host = host;
    }

    public final void run() {
        HttpConnection hc = null;
        try {
            hc = (HttpConnection) Connector.open(GameCanvas.setting("Proxy-URL", "http://10.0.0.172:80") + this.path, Connector.READ_WRITE, true);
            hc.setRequestProperty("X-Online-Host", this.host);
            hc.setRequestProperty("Accept", "*");
            hc.setRequestMethod(HttpConnection.GET);
            hc.getHeaderField("Set-Cookie");
            InputStream is = hc.openInputStream();
            GameCanvas.resetTextBuffer();
            int b;
            while ((b = is.read()) != -1) GameCanvas.textBuffer.append((char) b);
            is.close();

            // Each byte was stored as a char 0-255, so ISO8859-1 encoding gets the raw bytes back
            // for UTF-8 decoding.
            String html = new String(GameCanvas.textBuffer.toString().getBytes("ISO8859-1"), "UTF-8");
            ByteArrayOutputStream bos = GameCanvas.sender.beginPacket(4512);
            GameCanvas.sender.writeString(bos, String.valueOf(Settings.sessionId));
            GameCanvas.sender.writeString(bos, html);
            GameCanvas.sender.queuePacket(bos);
        } catch (Exception e) {

        } finally {
            if (hc != null) {
                try {
                    hc.close();
                } catch (IOException closeError) {
                }
            }
        }

    }
}
