/*
 * Runs a GLFW loop that polls events, rescans joysticks on request and copies each connected
 * gamepad's state into a cache, all under one static lock. runMainThread() holds that lock for a
 * whole pass and gives it up only inside lock.wait(), so the accessors and request methods called
 * from other threads run only between passes. requestUpdate() and shutdown() wake the loop for
 * another pass or for exit. Connect and disconnect changes, whether from the GLFW callback or from
 * a scan, are queued as event IDs that popEvent() hands out oldest first.
 */
package net.dorneto.inceptus.frontend;

import assets.LaunchConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWGamepadState;

/**
 * Runs the GLFW event loop on the thread that calls runMainThread() and caches joystick/gamepad state there.  Other
 * threads read the cached state and post requests through the static methods of this class.
 */
class GLFWHelper {
    /**
     * This is the only event ID ever queued, and it is nonzero so that popEvent() can use 0 to
     * mean an empty queue.
     */
    public static final int EVENT_GAMEPAD_CHANGE = 1;
    
    /**
     * These are the sixteen joystick slots that scanJoysticks() checks on every scan.
     */
    public static final int JOYSTICKS[] = {GLFW.GLFW_JOYSTICK_1,  GLFW.GLFW_JOYSTICK_2,  GLFW.GLFW_JOYSTICK_3,  GLFW.GLFW_JOYSTICK_4,
                                           GLFW.GLFW_JOYSTICK_5,  GLFW.GLFW_JOYSTICK_6,  GLFW.GLFW_JOYSTICK_7,  GLFW.GLFW_JOYSTICK_8,
                                           GLFW.GLFW_JOYSTICK_9, GLFW.GLFW_JOYSTICK_10, GLFW.GLFW_JOYSTICK_11, GLFW.GLFW_JOYSTICK_12,
                                           GLFW.GLFW_JOYSTICK_13, GLFW.GLFW_JOYSTICK_14, GLFW.GLFW_JOYSTICK_15, GLFW.GLFW_JOYSTICK_16};

    private static Object lock = new Object(); // To protect static members during the following!
    private static boolean enabled;
    private static boolean shuttingDown = false;
    private static boolean scanRequested = false;
    /**
     * Holds the IDs of joysticks accepted as gamepads; an ID is in gamepadStates exactly when it
     * is in this set, since both are added and removed together.
     */
    private static Set<Integer> connectedGamepads = new HashSet<>();
    /**
     * Names stay here after a disconnect, because joystickDisconnected() removes only the set
     * entry and the cached state.
     */
    private static Map<Integer,String> gamepadNames = new HashMap<>();
    private static Map<Integer,GLFWGamepadState> gamepadStates = new HashMap<>();
    /**
     * A FIFO of event IDs, appended by the callback and by scans and taken from the front by
     * popEvent().
     */
    private static List<Integer> events = new ArrayList<>();

    public static void runMainThread() {
        init();
        // When GLFW is turned off or failed to initialize, return at once: no loop runs and
        // terminate() is not called.
        if (!enabled) return;
        
        try {
            synchronized (lock) {
                while (!shuttingDown) {
                    // The joystick callback set in init() fires inside this call, on this thread,
                    // while the lock is held.
                    GLFW.glfwPollEvents();
    
                    if (scanRequested) {
                        scanRequested = false;
                        scanJoysticks();
                    }
    
                    // Refresh the cached state of every connected gamepad
                    for (int id: connectedGamepads)
                        GLFW.glfwGetGamepadState(id, gamepadStates.get(id));
    
                    // Releases the lock until requestUpdate() or shutdown() calls notify(), so
                    // each pass needs one wake-up; shutdown() sets its flag first, so the while
                    // test then ends the loop.
                    lock.wait();
                }
            }
        }
        catch (InterruptedException e) {}
        // Reached both after a normal shutdown and after an interrupt during wait().
        terminate();
    }
    
    public static void requestUpdate() {
        synchronized (lock) {
            // Wakes the loop for one poll pass; if the loop is in the middle of a pass, this
            // blocks until the pass reaches wait().
            lock.notify();
        }
    }
    
    public static boolean isGamepadPresent(int id) {
        synchronized (lock) {
            return connectedGamepads.contains(id);
        }
    }

    public static String getGamepadName(int id) {
        synchronized (lock) {
            if (gamepadNames.containsKey(id)) return gamepadNames.get(id);
            // An unknown ID gets the placeholder string rather than null.
            return "???";
        }
    }
    
    public static void getGamepadState(int id, GLFWGamepadState gamepadState) {
        synchronized (lock) {
            // Copies the cached state into the caller's buffer; for an untracked ID the buffer is
            // left unchanged.
            if (gamepadStates.containsKey(id)) gamepadState.set(gamepadStates.get(id));
        }
    }
    
    public static void requestJoystickScan() {
        synchronized (lock) {
            // Do actual scanning the next time the main loop is evaluated
            scanRequested = true;
        }
    }
    
    public static int popEvent() {
        // Remove and return the earliest event ID.  Zero is returned if there are no events left
        synchronized (lock) {
            // A return of 0 means the queue is empty; since EVENT_GAMEPAD_CHANGE is 1, no real
            // event reads as empty.
            if (events.size() == 0) return 0;
            else return events.remove(0);
        }
    }
    
    public static void shutdown() {
        synchronized (lock) {
            shuttingDown = true;
            lock.notify();
        }
    }
    
    private static void init() {
        enabled = LaunchConfig.useGLFW();

        if (enabled) {
            System.out.println("Initializing GLFW");
            if (!GLFW.glfwInit()) {
                System.err.println("Unable to initialize GLFW");
                enabled = false;
            }
            else System.out.println("GLFW initialized");
        }

        if (enabled) {
            // Every connect or disconnect queues EVENT_GAMEPAD_CHANGE, even for a joystick that
            // joystickConnected() rejects as not a gamepad.
            GLFW.glfwSetJoystickCallback((id, event) -> {
                if (event == GLFW.GLFW_CONNECTED) joystickConnected(id);
                else if (event == GLFW.GLFW_DISCONNECTED) joystickDisconnected(id);
                events.add(EVENT_GAMEPAD_CHANGE);
            });

            // This first scan fills the cache with controllers that were already present before
            // the callback was set.
            scanJoysticks();
        }
    }
    
    /**
     * Presence is compared with connectedGamepads. A present joystick that is not a gamepad is
     * never added, so each scan passes it to joystickConnected() again, but queues no event.
     */
    private static void scanJoysticks() {
        // Update the presence of all joysticks
        boolean changed = false;
        for (int id : JOYSTICKS) {
            boolean state = GLFW.glfwJoystickPresent(id);
            if (state && !connectedGamepads.contains(id)) {
                joystickConnected(id);
                // Counts as a change only if joystickConnected() actually accepted the joystick;
                // for example, a present non-gamepad leaves changed false.
                changed |= connectedGamepads.contains(id);
            }
            else if (!state && connectedGamepads.contains(id)) {
                joystickDisconnected(id);
                changed = true;
            }
        }
        // At most one event is queued per scan, however many joysticks changed.
        if (changed) events.add(EVENT_GAMEPAD_CHANGE);
    }
    
    private static void joystickConnected(int id) {
        // A joystick that is not a gamepad is logged and left untracked.
        if (!GLFW.glfwJoystickIsGamepad(id)) {
            System.out.println("Unrecognized joystick detected: " + GLFW.glfwGetJoystickGUID(id) + " " + GLFW.glfwGetJoystickName(id));
            return;
        }

        String name = GLFW.glfwGetGamepadName(id);
        System.out.println("Joystick " + name + " connected");
        gamepadNames.put(id, name);
        gamepadStates.put(id, GLFWGamepadState.create());
        connectedGamepads.add(id);
    }

    private static void joystickDisconnected(int id) {
        System.out.println("Joystick " + gamepadNames.get(id) + " disconnected");
        connectedGamepads.remove(id);
        gamepadStates.remove(id);
    }

    private static void terminate() {
        System.out.println("Terminating GLFW");
        GLFW.glfwTerminate();
    }
}
