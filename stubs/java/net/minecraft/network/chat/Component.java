// Stand-in for Minecraft's Component (plain host stand-in; see README).
package net.minecraft.network.chat;

import java.util.Arrays;

/** Literal text or a translation key with arguments; nothing is translated. */
public final class Component {
    private final String key;
    private final Object[] args;
    private final boolean literal;

    private Component(String key, Object[] args, boolean literal) { this.key = key; this.args = args; this.literal = literal; }

    public static Component literal(String text) { return new Component(text, new Object[0], true); }
    public static Component translatable(String key, Object... args) { return new Component(key, args, false); }

    /** The literal text, or the key followed by its arguments (no language files are read). */
    public String getString() { return literal || args.length == 0 ? key : key + Arrays.toString(args); }
    @Override public String toString() { return getString(); }
}
