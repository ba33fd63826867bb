/*
 * Turns Swing keyboard input and gamepad state into per-tick game controls. Each bound key code
 * gets Swing input and action map entries for every modifier combination, and their actions queue
 * control events and track which codes are held. A plain KeyListener queues raw KeyEvents as well.
 * Gamepads are either platform devices or four GLFW slots filled as joysticks appear. tick() is
 * synchronized with the queueing handlers and drains everything in a fixed order: it polls
 * gamepads, rebuilds the held and previous-tick key sets, merges gamepad state into controlsDown,
 * ticks player controls, then dispatches the queued raw and control events.
 */
package net.dorneto.inceptus.frontend;

import assets.Assets;
import assets.LaunchConfig;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.lang.Character.UnicodeBlock;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import net.dorneto.assets.JSONLoader;
import net.dorneto.inceptus.IGameControls;
import net.dorneto.inceptus.util.CircularBuffer;
import net.dorneto.inceptus.util.Key;
import net.dorneto.json.JSON;

import platform.PlatformAPI;

public class AWTGameControls implements IGameControls {

	/**
	 * One queued press or release of all controls bound to a single input, held until tick
	 * dispatches it; keyboard events always use player index 0.
	 */
	private static class ControlEvent {
		public final List<Key> keys;
		public final boolean down;
		public final int playerIndex;

		public ControlEvent(final List<Key> keys, final boolean down, final int playerIndex) {
			this.keys = keys;
			this.down = down;
			this.playerIndex = playerIndex;
		}
	}

	protected JComponent widget;
	protected KeyListener keyListener;
	/**
	 * Listeners are held weakly, so registering does not keep them alive; cleared references are
	 * purged by cleanListeners before each control dispatch.
	 */
	protected List<WeakReference<GameKeyListener>> listeners;
	/**
	 * True when the four fallback Gamepad slots are in use, the only mode in which
	 * detectNewGamepads does anything.
	 */
	protected boolean glfwGamepads;

	/*
	 * Managing controlled devices
	 */

	@Override
	public List<IGamepad> getGamepads() {
		return gamepads;
	}

	@Override
	public List<IPlayerControls> getPlayerControls() {
		return playerControls;
	}

	@Override
	public boolean isMultiplayerEnabled() {
		return multiplayerEnabled;
	}

	@Override
	public void setMultiplayerEnabled(boolean multiplayerEnabled) {
		this.multiplayerEnabled = multiplayerEnabled;
	}

	/**
	 * Both lists are replaced by initGamepads, and shutdown empties gamepads so later ticks
	 * iterate nothing.
	 */
	protected List<IGamepad> gamepads = new ArrayList<>();
	protected List<IPlayerControls> playerControls = new ArrayList<>();

	protected boolean multiplayerEnabled;

	/**
	 * Runs in tick before getControlState is read, so the merged control set uses this tick's
	 * polled inputs.
	 */
	private void processGamepads() {
		for (IGamepad gamepad : gamepads) {
			gamepad.processInputs();
		}
	}

	/*
	 * Managing keyboard keys
	 */

	protected Set<Integer> pendingKeysDown;
	/**
	 * keysDown and lastKeysDown hold the keyboard controls for this tick and the previous one;
	 * isKeyChanging compares the two.
	 */
	protected Set<Key> keysDown;
	protected Set<Key> lastKeysDown;
	/**
	 * Union of keyboard controls and every gamepad's controls, regardless of player.
	 */
	protected Set<Key> controlsDown;
	protected Set<Key> lastControlsDown;
	/**
	 * Keeps the last 16 released key codes for matching against CHEAT_KONAMI_CODE.
	 */
	protected CircularBuffer<Integer> circularKeyBuf;
	protected EnumMap<Key, Integer> keyboardTranslation;
	/**
	 * Inverse of keyboardTranslation: each key code maps to every control bound to it, sorted by
	 * Key's natural order.
	 */
	protected Map<Integer, List<Key>> reverseTranslation;

	/**
	 * Starts from the defaults and overrides each control that has a stored "keyboard" value, so
	 * controls missing from the config keep their default. setKeyboardTranslation then rebuilds
	 * the reverse map and the widget bindings.
	 */
	protected void loadKeyboardTranslation() {
		EnumMap<Key, Integer> translation = getDefaultKeyboardTranslation();
		FrontendConfig config = FrontendConfig.getConfig();
		for (Key key : Key.values()) {
			Integer code = config.getInputValue("keyboard", key);
			if (code != null) {
				translation.put(key, code);
			}
		}
		setKeyboardTranslation(translation);
	}

	@Override
	public EnumMap<Key, Integer> getDefaultKeyboardTranslation() {
		// Several controls share one key: ENTER drives CONFIRM2, PAUSE1 and TEXT_CONFIRM, and
		// ESCAPE drives CANCEL2, PAUSE2 and TEXT_CANCEL, so a single press reports all of them.
		EnumMap<Key, Integer> translation = new EnumMap<>(Key.class);
		// Gameplay
		translation.put(Key.UP, KeyEvent.VK_W);
		translation.put(Key.RIGHT, KeyEvent.VK_D);
		translation.put(Key.DOWN, KeyEvent.VK_S);
		translation.put(Key.LEFT, KeyEvent.VK_A);
		translation.put(Key.MENU_UP, KeyEvent.VK_UP);
		translation.put(Key.MENU_RIGHT, KeyEvent.VK_RIGHT);
		translation.put(Key.MENU_DOWN, KeyEvent.VK_DOWN);
		translation.put(Key.MENU_LEFT, KeyEvent.VK_LEFT);
		translation.put(Key.TAB_LEFT, KeyEvent.VK_PAGE_UP);
		translation.put(Key.TAB_RIGHT, KeyEvent.VK_PAGE_DOWN);
		translation.put(Key.ACTION_SWORD, KeyEvent.VK_O);
		translation.put(Key.ACTION_X, KeyEvent.VK_P);
		translation.put(Key.ACTION_Y, KeyEvent.VK_OPEN_BRACKET);
		translation.put(Key.ACTION_B, KeyEvent.VK_CLOSE_BRACKET);
		translation.put(Key.ACTION_SHIELD, KeyEvent.VK_SPACE);
		translation.put(Key.STRAFE, KeyEvent.VK_SHIFT);
		// Menus
		translation.put(Key.CONFIRM1, KeyEvent.VK_E);
		translation.put(Key.CONFIRM2, KeyEvent.VK_ENTER);
		translation.put(Key.CANCEL1, KeyEvent.VK_TAB);
		translation.put(Key.CANCEL2, KeyEvent.VK_ESCAPE);
		translation.put(Key.MAP, KeyEvent.VK_M);
		translation.put(Key.PAUSE1, KeyEvent.VK_ENTER);
		translation.put(Key.PAUSE2, KeyEvent.VK_ESCAPE);
		translation.put(Key.PAUSE3, KeyEvent.VK_TAB);
		// Typing
		translation.put(Key.TEXT_CANCEL, KeyEvent.VK_ESCAPE);
		translation.put(Key.TEXT_CONFIRM, KeyEvent.VK_ENTER);
		// Program
		translation.put(Key.HELP, KeyEvent.VK_F1);
		translation.put(Key.CHEAT, KeyEvent.VK_F2);
		translation.put(Key.DEBUG, KeyEvent.VK_F3);
		return translation;
	}

	@Override
	public void saveKeyboardTranslation() {
		// Writes each non-null binding. Controls absent from the map get no call, so their stored
		// value is left as it was.
		FrontendConfig config = FrontendConfig.getConfig();
		for (Key key : keyboardTranslation.keySet()) {
			Integer code = keyboardTranslation.get(key);
			if (code != null) {
				config.setInputValue("keyboard", key, code);
			}
		}
	}

	/*
	 * Initializing gamepads
	 */

	protected void initGamepads() {
		// Uses platform gamepads when the platform provides them and GLFW is not preferred.
		// Otherwise it makes four slots, indices 0 to 3, whose devices are assigned later by
		// detectNewGamepads. Two PlayerControls are always created.
		gamepads = new ArrayList<>();

		if (PlatformAPI.providesGamepadSupport() && !LaunchConfig.preferGLFWGamepad()) {
			gamepads.addAll(PlatformAPI.getGamepads(this));
			glfwGamepads = false;
		} else {
			gamepads.add(new Gamepad(this, 0));
			gamepads.add(new Gamepad(this, 1));
			gamepads.add(new Gamepad(this, 2));
			gamepads.add(new Gamepad(this, 3));
			glfwGamepads = true;
		}

		playerControls = new ArrayList<>();
		playerControls.add(new PlayerControls(this, 0));
		playerControls.add(new PlayerControls(this, 1));

		GLFWHelper.requestJoystickScan();
	}

	/**
	 * In GLFW mode a device is an Integer joystick id. The method collects the ids already bound,
	 * then walks GLFWHelper.JOYSTICKS in order and gives each present, unbound joystick to the
	 * first unassigned slot. Example: slot 0 holds joystick 0, slots 1 to 3 are empty, and
	 * joysticks 0 and 2 are present; slot 1 gets joystick 2.
	 */
	public void detectNewGamepads() {
		if (!glfwGamepads) {
			return;
		}

		List<Integer> targetJoysticks = new ArrayList<>();
		List<IGamepad> unassignedGamepads = new ArrayList<>();

		for (IGamepad gamepad : gamepads) {
			Object device = gamepad.getDevice();
			if (device != null) {
				targetJoysticks.add((Integer) device);
			} else {
				unassignedGamepads.add(gamepad);
			}
		}

		for (int joystick : GLFWHelper.JOYSTICKS) {
			// Stops scanning once every slot has a device.
			if (unassignedGamepads.size() < 1) {
				break;
			}
			if (GLFWHelper.isGamepadPresent(joystick) && !targetJoysticks.contains(joystick)) {
				// assign unassigned gamepads to connected gamepads
				unassignedGamepads.get(0).setDevice(joystick);
				unassignedGamepads.remove(0);
			}
		}
	}

	/*
	 * Managing key listeners
	 */

	@Override
	public void addKeyListener(GameKeyListener l) {
		// Duplicates are not checked, so one listener added twice is notified twice.
		listeners.add(new WeakReference<>(l));
	}

	/**
	 * Compares by identity. Passing null therefore finds the first reference whose target has been
	 * cleared, which cleanListeners relies on.
	 */
	protected final int findListener(final GameKeyListener l) {
		for (int i = 0; i < listeners.size(); i++) {
			if (listeners.get(i).get() == l) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void removeKeyListener(final GameKeyListener l) {
		final int index = findListener(l);
		if (index != -1) {
			listeners.remove(index);
		}
	}

	/**
	 * Removes cleared references one at a time until findListener(null) finds none.
	 */
	protected void cleanListeners() {
		int i;
		while ((i = findListener(null)) != -1) {
			listeners.remove(i);
		}
	}

	/*
	 * Constructor
	 */

	public AWTGameControls(final JComponent widget) {
		// Every collection is created before loadKeyboardTranslation and initGamepads run, because
		// setKeyboardTranslation fills reverseTranslation and the widget maps, and tick relies on
		// the listener lists.
		this.keysDown = EnumSet.noneOf(Key.class);
		this.lastKeysDown = EnumSet.noneOf(Key.class);
		this.pendingKeysDown = new HashSet<>();
		this.controlsDown = EnumSet.noneOf(Key.class);
		this.lastControlsDown = EnumSet.noneOf(Key.class);
		this.circularKeyBuf = new CircularBuffer<>(16);
		this.listeners = new ArrayList<>(1);
		this.widget = widget;
		// The listener only queues events for tick. keyTyped is ignored because typing listeners
		// take their character from release events.
		this.keyListener = new KeyListener() {
			@Override
			public void keyTyped(final KeyEvent e) {
			}

			@Override
			public void keyPressed(final KeyEvent e) {
				handleKeyPress(e);
			}

			@Override
			public void keyReleased(final KeyEvent e) {
				handleKeyRelease(e);
			}
		};
		widget.addKeyListener(this.keyListener);
		this.rawKeyListeners = new ArrayList<>();
		this.deadRawKeyListeners = new ArrayList<>();
		this.typingListeners = new ArrayList<>();
		this.deadTypingListeners = new ArrayList<>();
		this.keyboardTranslation = new EnumMap<>(Key.class);
		this.reverseTranslation = new HashMap<>();
		this.loadKeyboardTranslation();
		this.initGamepads();
	}

	/*
	 * Keyboard handling
	 */

	public boolean isKeyDown(final Key key) {
		return this.keysDown.contains(key);
	}

	@Override
	public boolean isControlDown(final Key key) {
		return this.controlsDown.contains(key);
	}

	/**
	 * Rejects ISO control characters, CHAR_UNDEFINED, code points with no Unicode block, and the
	 * Specials block.
	 */
	protected boolean isPrintable(final char c) {
		final UnicodeBlock block = UnicodeBlock.of(c);
		return (!Character.isISOControl(c) && c != KeyEvent.CHAR_UNDEFINED && block != null
				&& block != UnicodeBlock.SPECIALS);
	}

	protected List<RawKeyListener> rawKeyListeners;
	protected List<RawKeyListener> deadRawKeyListeners;
	protected List<TypingListener> typingListeners;
	protected List<TypingListener> deadTypingListeners;

	/**
	 * Synchronized with tick, so the event thread's append never interleaves with tick draining
	 * and clearing the list.
	 */
	protected synchronized void handleKeyPress(final KeyEvent e) {
		// queued until the next tick
		pendingRawKeyEvents.add(e);
	}

	protected void handleRawKeyPress(final KeyEvent e) {
		if (!this.rawKeyListeners.isEmpty()) {
			for (final RawKeyListener l : this.rawKeyListeners) {
				l.onRawKeyDown(e.getKeyCode());
			}
		}
	}

	protected synchronized void handleKeyRelease(final KeyEvent e) {
		// queued until the next tick
		pendingRawKeyEvents.add(e);
	}

	/**
	 * While no raw listener is registered, release codes feed the cheat buffer, and every
	 * GameKeyListener is told once the last ten releases match the Konami sequence. While raw
	 * listeners exist, the buffer is not fed. Typing listeners always get the character, replaced
	 * by '\0' when not printable; for example, releasing Shift yields CHAR_UNDEFINED and so '\0'.
	 */
	protected void handleRawKeyRelease(final KeyEvent e) {
		// call raw listeners
		if (this.rawKeyListeners.isEmpty()) {
			// check for cheat codes
			this.circularKeyBuf.add(e.getKeyCode());
			if (this.circularKeyBuf.endsWith(AWTGameControls.CHEAT_KONAMI_CODE)) {
				for (int i = 0; i < this.listeners.size(); i++) {
					final GameKeyListener l = this.listeners.get(i).get();
					if (l != null) {
						l.onCheatCode(CheatCode.KONAMI);
					}
				}
			}
		} else {
			for (final RawKeyListener l : this.rawKeyListeners) {
				l.onRawKeyUp(e.getKeyCode());
			}
		}
	
		// call typing listeners
		char keyChar = e.getKeyChar();
		if (!isPrintable(keyChar)) {
			keyChar = '\0';
		}
		for (final TypingListener l : this.typingListeners) {
			l.onType(keyChar, e.getKeyCode());
		}
	}

	/**
	 * Called by the Swing press action. Codes with no bound control are dropped. pendingKeysDown
	 * is a set, so repeated presses of a held key collapse into one entry.
	 */
	synchronized void handleKeyPress(Integer code) {
		List<Key> keys = this.reverseTranslation.get(code);
		if (keys == null || keys.size() == 0) {
			return;
		}
		pendingKeysDown.add(code);
		pendingControlEvents.add(new ControlEvent(keys, true, 0));
	}

	/**
	 * Removing the code means the next tick no longer reports its controls as held.
	 */
	synchronized void handleKeyRelease(Integer code) {
		List<Key> keys = this.reverseTranslation.get(code);
		if (keys == null || keys.size() == 0) {
			return;
		}
		pendingKeysDown.remove(code);
		pendingControlEvents.add(new ControlEvent(keys, false, 0));
	}

	@Override
	public void handleGamepadPress(Key key, int playerIndex) {
		if (key == null) {
			return;
		}
		// A gamepad press becomes a one-element list, so it takes the same dispatch path as a
		// keyboard event.
		pendingControlEvents.add(new ControlEvent(Arrays.asList(key), true, playerIndex));
	}

	@Override
	public void handleGamepadRelease(Key key, int playerIndex) {
		if (key == null) {
			return;
		}
		pendingControlEvents.add(new ControlEvent(Arrays.asList(key), false, playerIndex));
	}

	/**
	 * Each listener is offered the event's controls in list order. Once it returns true, it gets
	 * no more controls from this event, but later listeners are still offered all of them.
	 */
	private void notifyListenersControlPress(List<Key> keys, int playerIndex) {
		cleanListeners();
		for (WeakReference<GameKeyListener> ref : listeners) {
			for (Key key : keys) {
				if (ref.get().onKeyDown(key, playerIndex)) {
					// listener has eaten the key
					break;
				}
			}
		}
	}

	private void notifyListenersControlRelease(List<Key> keys, int playerIndex) {
		cleanListeners();
		for (WeakReference<GameKeyListener> ref : listeners) {
			for (Key key : keys) {
				if (ref.get().onKeyUp(key, playerIndex)) {
					// listener has eaten the key
					break;
				}
			}
		}
	}

	/**
	 * Matched against released key codes as Integer objects through circularKeyBuf.endsWith.
	 */
	private static final Integer[] CHEAT_KONAMI_CODE = { KeyEvent.VK_UP, KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT,
			KeyEvent.VK_RIGHT, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_B, KeyEvent.VK_A };

	/**
	 * Returns true if the keyboard key has changed since the last tick.
	 */
	public boolean isKeyChanging(final Key key) {
		return this.keysDown.contains(key) != this.lastKeysDown.contains(key);
	}

	/**
	 * Returns true if the control has changed since the last tick.
	 */
	@Override
	public boolean isControlChanging(final Key key) {
		return this.controlsDown.contains(key) != this.lastControlsDown.contains(key);
	}

	@Override
	public void shutdown() {
		gamepads = new ArrayList<>();
		this.widget.removeKeyListener(this.keyListener);
		GLFWHelper.shutdown();
	}

	/**
	 * Filled by the handlers between ticks, then dispatched in arrival order and cleared at the
	 * end of tick.
	 */
	private List<ControlEvent> pendingControlEvents = new ArrayList<>();
	private List<KeyEvent> pendingRawKeyEvents = new ArrayList<>();

	/*
	 * Ticking, events etc
	 */

	@Override
	public synchronized void tick() {
		// Step order matters. Gamepad changes are found and polled first, the keyboard and control
		// snapshots are rebuilt next, and only then are queued events dispatched, so listeners see
		// the state for this tick.
		PlatformAPI.detectGamepadChanges(gamepads);

		int glfwEvent;
		// A return of 0 ends the queue. Only EVENT_GAMEPAD_CHANGE is acted on, by rescanning; other
		// events are drained and dropped.
		while ((glfwEvent = GLFWHelper.popEvent()) != 0) {
			switch (glfwEvent) {
			case GLFWHelper.EVENT_GAMEPAD_CHANGE:
				detectNewGamepads();
				break;
			}
		}

		processGamepads();

		// keysDown is rebuilt from the codes still held, so a key pressed and released between two
		// ticks never shows as down, though both of its control events are still dispatched.
		this.lastKeysDown.clear();
		this.lastKeysDown.addAll(this.keysDown);
		this.keysDown.clear();
	
		for (Integer code : pendingKeysDown) {
			if (reverseTranslation.containsKey(code)) {
				for (Key key : reverseTranslation.get(code)) {
					this.keysDown.add(key);
				}
			}
		}
	
		this.lastControlsDown.clear();
		this.lastControlsDown.addAll(this.controlsDown);
		this.controlsDown.clear();
		this.controlsDown.addAll(this.keysDown);
		for (IGamepad gamepad : gamepads) {
			this.controlsDown.addAll(gamepad.getControlState());
		}

		// The cast holds because initGamepads only adds PlayerControls.
		for (IPlayerControls pc : playerControls) {
			((PlayerControls) pc).tick();
		}
	
		// remove dead listeners
		for (final TypingListener l : this.deadTypingListeners) {
			this.typingListeners.remove(l);
		}
		this.deadTypingListeners.clear();
		for (final RawKeyListener l : this.deadRawKeyListeners) {
			this.rawKeyListeners.remove(l);
		}
		this.deadRawKeyListeners.clear();

		// send keyboard events
		for (final KeyEvent e : pendingRawKeyEvents) {
			if (e.getID() == KeyEvent.KEY_PRESSED) {
				handleRawKeyPress(e);
			} else if (e.getID() == KeyEvent.KEY_RELEASED) {
				handleRawKeyRelease(e);
			}
		}
		pendingRawKeyEvents.clear();

		// send control events
		for (final ControlEvent event : pendingControlEvents) {
			if (event.down) {
				notifyListenersControlPress(event.keys, event.playerIndex);
			} else {
				notifyListenersControlRelease(event.keys, event.playerIndex);
			}
		}
		pendingControlEvents.clear();

		GLFWHelper.requestUpdate();
	}

	@Override
	public void keyChangeHandled(final Key key) {
		if (this.keysDown.contains(key)) {
			this.lastKeysDown.add(key);
		} else {
			this.lastKeysDown.remove(key);
		}
	}

	// Provide input action for every possible combination of these.
	private static final int[] MODIFIERS = new int[] { InputEvent.ALT_DOWN_MASK, InputEvent.ALT_GRAPH_DOWN_MASK, InputEvent.CTRL_DOWN_MASK,
			InputEvent.META_DOWN_MASK, InputEvent.SHIFT_DOWN_MASK };

	/**
	 * The five masks give 1 << 5 = 32 sets, where bit j of i selects MODIFIERS[j]. For example, i
	 * = 5 (binary 00101) gives ALT_DOWN_MASK | CTRL_DOWN_MASK, and i = 0 gives no modifiers. This
	 * lets a bound key fire whatever modifiers are held.
	 */
	private static final Set<Integer> MODIFIER_COMBOS = new HashSet<Integer>() {
		{
			int combinations = 1 << MODIFIERS.length;
			for (int i = 0; i < combinations; i++) {
				int modifiers = 0;
				for (int j = 0; j < MODIFIERS.length; j++) {
					if ((i & (1 << j)) != 0) {
						modifiers |= MODIFIERS[j];
					}
				}
				this.add(modifiers);
			}
		}
	};

	/**
	 * Joins control names with "/", so [A, B] gives "A/B" and an empty list gives "". The result
	 * names the action map entries.
	 */
	private String getBindingName(List<Key> keys) {
		String str = "";
		boolean first = true;
		for (Key key : keys) {
			if (!first) {
				str += "/";
			}
			str += key.name();
			first = false;
		}
		return str;
	}

	/**
	 * The press action ignores repeats while isDown is set, so a held key queues a single press. A
	 * release always resets isDown and queues the release.
	 */
	private class InputActionPair {
		private int keyCode;
		private String name;

		private boolean isDown;

		public final Action pressAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!isDown) {
					isDown = true;
					handleKeyPress(keyCode);
				}
			}
		};

		public final Action releaseAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				isDown = false;
				handleKeyRelease(keyCode);
			}
		};

		public InputActionPair(int keyCode, String name) {
			this.keyCode = keyCode;
			this.name = name;
		}

		/**
		 * Lets the next press after a state clear queue an event again.
		 */
		public void clearState() {
			isDown = false;
		}
	}

	/**
	 * Kept so clearState can reset every action's isDown flag.
	 */
	private List<InputActionPair> inputActions = new ArrayList<>();

	@Override
	public void setKeyboardTranslation(final EnumMap<Key, Integer> keyboardTranslation) {
		// The map is kept as passed, not copied. Both widget maps are then cleared, which removes
		// any other bindings on them.
		this.keyboardTranslation = keyboardTranslation;
		// WHEN_IN_FOCUSED_WINDOW makes the bindings fire whenever the widget's window has focus,
		// even if the widget itself does not.
		InputMap inmap = widget.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		inmap.clear();
		ActionMap actmap = widget.getActionMap();
		actmap.clear();

		reverseTranslation.clear();
		inputActions.clear();
		for (Entry<Key, Integer> entry : keyboardTranslation.entrySet()) {
			if (!reverseTranslation.containsKey(entry.getValue())) {
				reverseTranslation.put(entry.getValue(), new ArrayList<Key>());
			}
			reverseTranslation.get(entry.getValue()).add(entry.getKey());
		}

		Map<Integer, String> bindingNames = new HashMap<>();
		for (Entry<Integer, List<Key>> revEntry : reverseTranslation.entrySet()) {
			// Sorting makes the binding name stable and fixes the order in which listeners are
			// offered a shared key's controls.
			Collections.sort(revEntry.getValue());
			bindingNames.put(revEntry.getKey(), getBindingName(revEntry.getValue()));
		}

		for (int keyCode : reverseTranslation.keySet()) {
			String name = bindingNames.get(keyCode);
			InputActionPair inPair = new InputActionPair(keyCode, name);
			inputActions.add(inPair);

			actmap.put(name + " pressed", inPair.pressAction);
			actmap.put(name + " released", inPair.releaseAction);

			for (int modifiers : MODIFIER_COMBOS) {
				// The third argument picks press (false) or release (true), giving 64 keystrokes
				// per bound key code.
				inmap.put(KeyStroke.getKeyStroke(keyCode, modifiers, false), name + " pressed");
				inmap.put(KeyStroke.getKeyStroke(keyCode, modifiers, true), name + " released");
			}
		}
	}

	@Override
	public void addRawKeyListener(final RawKeyListener l) {
		this.rawKeyListeners.add(l);
	}

	@Override
	public void removeRawKeyListener(final RawKeyListener l) {
		// Removal is deferred until the next tick, when the listener is dropped before dispatch.
		this.deadRawKeyListeners.add(l);
	}

	@Override
	public void addTypingListener(final TypingListener l) {
		this.typingListeners.add(l);
	}

	@Override
	public void removeTypingListener(final TypingListener l) {
		this.deadTypingListeners.add(l);
	}

	@Override
	public EnumMap<Key, Integer> getKeyboardTranslation() {
		// A copy is returned, so changes to it only take effect through setKeyboardTranslation.
		return new EnumMap<>(this.keyboardTranslation);
	}

	@Override
	public String getRawKeyName(int vk) {
		// try to load keyname from our keynames.json if possible first.
		JSON keynames = Assets.getInstance().getLoader(JSONLoader.class).get("/data/keynames.json");
		String fieldName = findVKFieldName(vk);
		if (fieldName != null && keynames.has(fieldName)) {
			return keynames.get(fieldName).asString();
		}
		String keyName = KeyEvent.getKeyText(vk);
		if (keynames.has(keyName)) {
			return keynames.get(keyName).asString();
		}
		return KeyEvent.getKeyText(vk);
	}

	/**
	 * Scans KeyEvent's static VK_ fields by reflection and returns the first whose value equals
	 * vk. It returns null when none match or when reflection throws.
	 */
	private String findVKFieldName(int vk) {
		try {
			for (Field f : KeyEvent.class.getDeclaredFields()) {
				if (f.getName().startsWith("VK_")) {
					if ((f.getModifiers() & Modifier.STATIC) != 0) {
						if (f.getInt(null) == vk) {
							return f.getName();
						}
					}
				}
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Writes keynames.json to the working directory, mapping each VK_ field name to AWT's key
	 * text, the same shape that getRawKeyName reads.
	 */
	private void generateKeyNames() {
		try {
			Map<String, JSON> keyNames = new HashMap<>();
			for (Field f : KeyEvent.class.getDeclaredFields()) {
				if (f.getName().startsWith("VK_")) {
					if ((f.getModifiers() & Modifier.STATIC) != 0) {
						int vk = f.getInt(null);
						keyNames.put(f.getName(), new JSON(KeyEvent.getKeyText(vk)));
					}
				}
			}

			JSON.object(keyNames).dump(new File("keynames.json"), 2);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public synchronized void clearState() {
		keysDown.clear();
		lastKeysDown.clear();
		controlsDown.clear();
		lastControlsDown.clear();
		pendingControlEvents.clear();
		pendingRawKeyEvents.clear();
		pendingKeysDown.clear();
		for (InputActionPair iap : inputActions) {
			iap.clearState();
		}
		for (IGamepad gamepad : gamepads) {
			gamepad.clearState();
		}
		for (IPlayerControls controls : playerControls) {
			controls.clearState();
		}
	}
}
