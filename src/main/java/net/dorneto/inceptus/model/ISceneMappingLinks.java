package net.dorneto.inceptus.model;

public interface ISceneMappingLinks {
    /**
     * Where a warp into a scene goes: the redirect scene and whether the warp is usable.
     */
    class WarpInfo {
        public final String sceneId;
        public final boolean enabled;

        public WarpInfo(String sceneId, boolean enabled) {
            this.sceneId = sceneId;
            this.enabled = enabled;
        }
    }
}
