/**
 * Runs ServerLoader.step on its own thread; any exception puts its message in the status and sets
 * percent to 100.
 */
final class LoaderThread extends Thread {

    public final void run() {
        try {
            if (!ServerLoader.statusText.equals(Texts.statusTexts[13])) {
                ServerLoader.statusText = Texts.statusTexts[3];
            }
            ServerLoader.step();
        } catch (Exception exception) {

            ServerLoader.statusText = exception.getMessage();

            ServerLoader.percent = 100;
        }
    }
}
