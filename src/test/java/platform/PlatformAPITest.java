package platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.codedisaster.steamworks.SteamController;
import com.codedisaster.steamworks.SteamControllerHandle;
import com.codedisaster.steamworks.SteamControllerStandIn;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import net.dorneto.inceptus.IGameControls;
import net.dorneto.inceptus.frontend.AWTGameControls;
import net.dorneto.inceptus.util.Key;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlatformAPITest {
    @ClassRule
    public static TemporaryFolder gameDir = new TemporaryFolder();

    @BeforeClass
    public static void useGameDir() {
        System.setProperty("inceptus.dir", gameDir.getRoot().getPath());
    }

    @Test
    public void steamControllersBecomeGamepadsOfTheControls() {
        SteamControllerStandIn steam = new SteamControllerStandIn();
        steam.bind("Sword", SteamController.ActionOrigin.XBoxOne_A);
        steam.bind("Item3", SteamController.ActionOrigin.PS4_Circle);
        // The field is static, so the AWTGameControls built below picks up this controller source.
        PlatformAPI.controller = steam;
        assertTrue(PlatformAPI.providesGamepadSupport());

        AWTGameControls controls = new AWTGameControls(new JPanel());
        List<String> events = new ArrayList<>();
        controls.addKeyListener(new IGameControls.GameKeyListener() {
            @Override
            public boolean onKeyDown(Key key, int player) {
                // List.add always returns true, so the listener reports every event as handled.
                return events.add("+" + key + player);
            }

            @Override
            public boolean onKeyUp(Key key, int player) {
                return events.add("-" + key + player);
            }

            @Override
            public void onCheatCode(IGameControls.CheatCode code) {
            }
        });
        List<IGameControls.IGamepad> pads = controls.getGamepads();
        // A slot exists for every possible Steam controller before any is connected.
        assertEquals(SteamController.STEAM_CONTROLLER_MAX_COUNT, pads.size());
        assertFalse(pads.get(0).isAttached());

        steam.connect();
        // Pads fill slots in connection order, so this second controller is player 1.
        SteamControllerHandle second = steam.connect();
        steam.press(second, "Sword", true);
        steam.setStick(second, 0.2f, 0.6f);
        controls.tick();
        assertTrue(pads.get(0).isAttached());
        assertEquals(second, pads.get(1).getDevice());
        assertEquals("GameActions", steam.getActiveActionSet(second));
        // Stick y 0.6 counts as UP while x 0.2 gives no sideways key, and the sword also reports
        // CONFIRM1; "+CONFIRM11" is CONFIRM1 for player 1.
        assertEquals(List.of("+ACTION_SWORD1", "+UP1", "+CONFIRM11"), events);
        assertEquals("A", pads.get(1).getButtonName(Key.CONFIRM1));
        assertEquals("Circle", pads.get(1).getButtonName(Key.CANCEL2));
        assertNull(pads.get(1).getButtonName(Key.MAP));

        events.clear();
        // Dropping y to 0.5 releases UP, so 0.5 no longer counts as up.
        steam.setStick(second, 0.2f, 0.5f);
        controls.tick();
        assertEquals(List.of("-UP1"), events);
        assertFalse(pads.get(1).isControlChanging(Key.ACTION_SWORD)); // held since the last tick
        assertTrue(pads.get(1).isControlChanging(Key.UP));

        // Unplugged with the sword still held: the pad lets go of it.
        steam.disconnect(second);
        controls.tick();
        assertFalse(pads.get(1).isAttached());
        // The list was not cleared after the earlier "-UP1", which stays first.
        assertEquals(List.of("-UP1", "-ACTION_SWORD1", "-CONFIRM11"), events);
        assertFalse(controls.isControlDown(Key.ACTION_SWORD));
        assertNull(pads.get(1).getButtonName(Key.CONFIRM1));
    }
}
