/*
 * A single test that launches the main screen, waits until a server is chosen, and prints the
 * server URL, the chosen country and the connect button text; it asserts nothing beyond waitFor's
 * timeout.
 */
package vpn.master;

import org.junit.Test;

/**
 * The start command's launcher (README): Robolectric is the app's host here. It starts MainActivity
 * against the API stand-in and prints what the main screen shows.
 */
public class Launcher extends AppTestCase {

    @Test
    public void start() throws Exception {
        System.out.println("API stand-in: " + server.url());
        MainActivity activity = launch(MainActivity.class, null);
        waitFor(() -> activity.selectedServer != null);
        System.out.println("Selected server: " + activity.countryText.getText());
        System.out.println("Connect button: " + activity.connectButton.getText());
    }
}
