/*
 * Starts Steam's controller input once and, when that succeeds, presents Steam controller slots as
 * game gamepads. init must run first: the static controller stays null on any failure,
 * providesGamepadSupport and detectGamepadChanges check it, and getGamepads reads it without a
 * check. Each poll reads the connected handles again and hands handle i to the gamepad at list
 * position i.
 */
package platform;

import com.codedisaster.steamworks.SteamAPI;
import com.codedisaster.steamworks.SteamController;
import com.codedisaster.steamworks.SteamControllerHandle;
import com.codedisaster.steamworks.SteamException;

import java.util.ArrayList;
import java.util.List;

import net.dorneto.inceptus.IGameControls;

/**
 * The platform the game runs on. With Steam running, Steam supplies the gamepads.
 */
public class PlatformAPI {
    /**
     * Steam's controller input; null while Steam is off.
     */
    static SteamController controller;

    public static void init() {
        // LinkageError covers absent native libraries; every failure prints a line and leaves
        // gamepad support off.
        try {
            SteamAPI.loadLibraries();
            if (!SteamAPI.init()) {
                System.out.println("Steam is not running; Steam controllers are off");
                return;
            }
            SteamController steamController = new SteamController();
            if (!steamController.init()) {
                System.out.println("Steam controller input did not start");
                return;
            }
            // Set only once both inits succeed, so a non-null controller means input is ready.
            controller = steamController;
        } catch (SteamException | LinkageError e) {
            System.out.println("Steam is not available: " + e);
        }
    }

    public static boolean providesGamepadSupport() {
        return controller != null;
    }

    /**
     * One gamepad per Steam controller slot, attached to the controller connected there.
     */
    public static List<IGameControls.IGamepad> getGamepads(IGameControls controls) {
        List<IGameControls.IGamepad> gamepads = new ArrayList<>();
        SteamControllerHandle[] handles = connectedControllers();
        // Always fills every slot, empty ones with null handles, so list position stays equal to
        // slot number.
        for (int i = 0; i < SteamController.STEAM_CONTROLLER_MAX_COUNT; i++)
            gamepads.add(new SteamGamepad(controls, controller, i, handles[i]));
        return gamepads;
    }

    /**
     * Attaches each Steam gamepad to the controller now in its slot, or detaches it.
     */
    public static void detectGamepadChanges(List<IGameControls.IGamepad> gamepads) {
        if (controller == null)
            return;
        // runFrame updates Steam's controller state before the connected list is read.
        controller.runFrame();
        SteamControllerHandle[] handles = connectedControllers();
        for (int i = 0; i < gamepads.size(); i++) {
            // Other gamepad types are left alone but still count toward the position that picks
            // the slot.
            if (gamepads.get(i) instanceof SteamGamepad)
                gamepads.get(i).setDevice(handles[i]);
        }
    }

    private static SteamControllerHandle[] connectedControllers() {
        SteamControllerHandle[] handles = new SteamControllerHandle[SteamController.STEAM_CONTROLLER_MAX_COUNT];
        int count = controller.getConnectedControllers(handles);
        // Entries from count on are set to null, marking slots without a controller.
        for (int i = count; i < handles.length; i++)
            handles[i] = null;
        return handles;
    }
}
