package net.dorneto.inceptus.scripting;

import net.dorneto.inceptus.view.Spriter;

/**
 * A call of a game script (content outside this program), recorded with its owner and arguments.
 */
public class ScriptHook {
    public final Object owner;
    public final String script;
    public final Object[] args;
    private Spriter icon;

    public ScriptHook(Object owner, String script, Object... args) {
        this.owner = owner;
        this.script = script;
        this.args = args;
    }

    public ScriptHook withIcon(Spriter icon) {
        this.icon = icon;
        return this;
    }
}
