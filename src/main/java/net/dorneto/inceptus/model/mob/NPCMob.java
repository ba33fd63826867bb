/*
 * Adds a script hook, set after construction, to the plain mob state built from its id.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.inceptus.scripting.ScriptHook;

/**
 * A mob run by a script.
 */
public class NPCMob extends Mob {
    private ScriptHook script;

    public NPCMob(String id) {
        super(id);
    }

    public void setScript(ScriptHook script) {
        this.script = script;
    }
}
