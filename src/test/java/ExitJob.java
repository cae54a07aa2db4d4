/*
 * Drives the main menu's exit entry through Phone: the confirmation opens with "no" selected
 * (menuIndex 1) and leads back to menu 201, while UP then a held FIRE must end the MIDlet and
 * freeze MatchCanvas.frameCounter.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Exit: this one ends the MIDlet, so RealFootballTest runs it last. */
public class ExitJob {
    @Test
    public void exitAsksThenNoReturnsAndYesEndsTheMidlet() throws Exception {
        Phone.mainMenu();
        Phone.open(6);
        assertEquals(216, Phone.menu());
        assertEquals("no is offered first", 1, MatchCanvas.menuIndex);
        Phone.press(Phone.FIRE);
        assertEquals(201, Phone.menu());
        assertNotNull(RealFootball.instance);

        Phone.open(6);
        Phone.press(Phone.UP);
        Phone.hold(Phone.FIRE);
        // The instance may be cleared after hold returns, so the test polls for up to three
        // seconds before asserting.
        long end = System.currentTimeMillis() + 3000;
        while (RealFootball.instance != null && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertNull("destroyApp ran", RealFootball.instance);
        long frame = MatchCanvas.frameCounter;
        Thread.sleep(400);
        assertEquals("the frame loop stopped", frame, MatchCanvas.frameCounter);
    }
}
