// Stand-in for Epic Knights' ModItems: the mod's item registry singleton.
package com.magistuarmory.item;

public class ModItems {
    public static final ModItems INSTANCE = new ModItems();
}
