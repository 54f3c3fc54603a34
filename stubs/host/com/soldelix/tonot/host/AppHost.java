/*
 * Blank steps are skipped; once the app's last activity closes, the remaining steps are not
 * played.
 */
package com.soldelix.tonot.host;

/*
 * The README start command's host: runs the app in Robolectric as Android would (through Phone)
 * and plays the user's steps given in -Dsteps, separated by ';': tap:<view id name or text>,
 * type:<view id name>=<text>, back, wait:<seconds>, grant, deny. After the start and after
 * each step it prints the visible screen and writes a screenshot to target/screens/.
 */

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppProcessRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void run() throws Exception {
        Phone phone = Phone.launch();
        phone.show("start");
        for (String step : System.getProperty("steps", "").split(";")) {
            if (phone.isClosed()) {
                System.out.println("== the app has closed");
                return;
            }
            if (!step.trim().isEmpty()) {
                phone.play(step.trim());
                if (!phone.isClosed()) {
                    phone.show(step.trim());
                }
            }
        }
    }
}
