package net.dorneto.inceptus.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IGameControls;

public class GameDialog {
    private static final Pattern KEY_NAME = Pattern.compile("\\{([A-Z0-9_]+)\\}");

    /**
     * Replaces each {KEYNAME}, where KEYNAME is a Key, with that control's label on the device
     * last used: a gamepad in use gives its button name, else the keyboard gives its key's name.
     */
    public static String substituteText(GameEngine engine, String text) {
        if (engine == null || text == null)
            return text;
        IGameControls controls = engine.getControls();
        IGameControls.IGamepad gamepad = null;
        for (IGameControls.IGamepad g : controls.getGamepads()) {
            if (g.isAttached() && !g.isInactive()) {
                gamepad = g;
                break;
            }
        }
        Matcher m = KEY_NAME.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String label = m.group();
            try {
                Key key = Key.valueOf(m.group(1));
                String name = gamepad != null ? gamepad.getButtonName(key) : null;
                Integer code = controls.getKeyboardTranslation().get(key);
                if (name == null && code != null)
                    name = controls.getRawKeyName(code);
                if (name != null)
                    label = name;
            } catch (IllegalArgumentException e) {
                // not a control: left as written
            }
            m.appendReplacement(out, Matcher.quoteReplacement(label));
        }
        m.appendTail(out);
        return out.toString();
    }
}
