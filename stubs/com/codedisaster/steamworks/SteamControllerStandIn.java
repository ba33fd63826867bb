/*
 * Stand-in for the Steam client's controller input (steamworks4j's SteamController talks to a
 * running Steam client, which cannot run here). It keeps controllers, their pressed actions and
 * stick positions as the run sets them, and publishes them to the game on runFrame(), once a
 * frame, as Steam does. Only the members that PlatformAPI and SteamGamepad call are overridden.
 */
package com.codedisaster.steamworks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SteamControllerStandIn extends SteamController {
    private static class State {
        final Set<String> pressed = new HashSet<>();
        float x, y;

        State copy() {
            State s = new State();
            s.pressed.addAll(pressed);
            s.x = x;
            s.y = y;
            return s;
        }
    }

    private final Map<String, Long> handleIds = new HashMap<>();
    private final List<String> handleNames = new ArrayList<>();
    private final Map<String, ActionOrigin> bindings = new HashMap<>();
    private final Map<SteamControllerHandle, State> pending = new LinkedHashMap<>();
    private Map<SteamControllerHandle, State> published = new LinkedHashMap<>();
    private final Map<SteamControllerHandle, String> activeSets = new HashMap<>();
    private long nextController = 1;

    /** Plugs in a new controller; the game sees it from the next runFrame(). */
    public SteamControllerHandle connect() {
        SteamControllerHandle handle = new SteamControllerHandle(nextController++);
        pending.put(handle, new State());
        return handle;
    }

    public void disconnect(SteamControllerHandle controller) {
        pending.remove(controller);
    }

    public void press(SteamControllerHandle controller, String action, boolean down) {
        if (down)
            pending.get(controller).pressed.add(action);
        else
            pending.get(controller).pressed.remove(action);
    }

    public void setStick(SteamControllerHandle controller, float x, float y) {
        pending.get(controller).x = x;
        pending.get(controller).y = y;
    }

    /** Binds an action to the button that triggers it in the Steam input configuration. */
    public void bind(String action, ActionOrigin origin) {
        bindings.put(action, origin);
    }

    public String getActiveActionSet(SteamControllerHandle controller) {
        return activeSets.get(controller);
    }

    /**
     * Any name gets an id numbered 1, 2, 3 in order of first request, shared by action sets and
     * actions; the real class asks the running Steam client for each handle.
     */
    private long id(String name) {
        Long id = handleIds.get(name);
        if (id == null) {
            handleNames.add(name);
            id = (long) handleNames.size();
            handleIds.put(name, id);
        }
        return id;
    }

    private String name(SteamNativeHandle handle) {
        return handleNames.get((int) handle.handle - 1);
    }

    @Override
    public void runFrame() {
        Map<SteamControllerHandle, State> frame = new LinkedHashMap<>();
        for (Map.Entry<SteamControllerHandle, State> e : pending.entrySet())
            frame.put(e.getKey(), e.getValue().copy());
        published = frame;
    }

    @Override
    public int getConnectedControllers(SteamControllerHandle[] handles) {
        int count = 0;
        for (SteamControllerHandle handle : published.keySet())
            handles[count++] = handle;
        return count;
    }

    @Override
    public SteamControllerActionSetHandle getActionSetHandle(String actionSetName) {
        return new SteamControllerActionSetHandle(id(actionSetName));
    }

    @Override
    public SteamControllerDigitalActionHandle getDigitalActionHandle(String actionName) {
        return new SteamControllerDigitalActionHandle(id(actionName));
    }

    @Override
    public SteamControllerAnalogActionHandle getAnalogActionHandle(String actionName) {
        return new SteamControllerAnalogActionHandle(id(actionName));
    }

    @Override
    public void activateActionSet(SteamControllerHandle controller, SteamControllerActionSetHandle actionSet) {
        activeSets.put(controller, name(actionSet));
    }

    @Override
    public void getDigitalActionData(SteamControllerHandle controller, SteamControllerDigitalActionHandle action,
            SteamControllerDigitalActionData data) {
        State state = published.get(controller);
        data.active = state != null;
        data.state = state != null && state.pressed.contains(name(action));
    }

    @Override
    public void getAnalogActionData(SteamControllerHandle controller, SteamControllerAnalogActionHandle action,
            SteamControllerAnalogActionData data) {
        State state = published.get(controller);
        data.active = state != null;
        data.x = state != null ? state.x : 0;
        data.y = state != null ? state.y : 0;
    }

    @Override
    public int getDigitalActionOrigins(SteamControllerHandle controller, SteamControllerActionSetHandle actionSet,
            SteamControllerDigitalActionHandle action, ActionOrigin[] origins) {
        // Reports at most one origin, the one set by bind(), whatever the controller or action
        // set; the real call asks Steam for the origins in that controller's configuration.
        ActionOrigin origin = bindings.get(name(action));
        if (origin == null)
            return 0;
        origins[0] = origin;
        return 1;
    }
}
