/*
 * Marks the mod's entry class for Forge and prints a load message with the version string when
 * Forge constructs it.
 */
package com.garmera.recruitsepicoverdrive;

import net.minecraftforge.fml.common.Mod;

@Mod(Entry.MOD_ID)
public final class Entry {
    public static final String MOD_ID = "recruits_epic_overdrive";
    public static final String VERSION = "1.0.3";

    public Entry() {
        System.out.println("[Recruits Epic Overdrive] " + VERSION + " loaded - by Sample Author");
    }
}
