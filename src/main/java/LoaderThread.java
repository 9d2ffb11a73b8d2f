final class LoaderThread extends Thread {

    public final void run() {
        try {
            if (!ServerLoader.statusText.equals(GameStrings.stringArray06[13])) {
                ServerLoader.statusText = GameStrings.stringArray06[3];
            }
            ServerLoader.step();
        } catch (Exception exception) {

            ServerLoader.statusText = exception.getMessage();

            ServerLoader.percent = 100;
        }
    }
}
