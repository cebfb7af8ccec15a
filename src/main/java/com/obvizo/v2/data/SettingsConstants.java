package com.obvizo.v2.data;

public final class SettingsConstants {

    private SettingsConstants() {
    }

    /**
     * A section's "type" in the settings file.
     */
    public enum ModuleType {
        SOUND,
        LIVE
    }
}
