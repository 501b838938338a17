// Stand-in for Minecraft's CompoundTag (plain host stand-in; see README).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** A typed map; no serialization. */
public class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public boolean contains(String key) { return values.containsKey(key); }
    public boolean hasUUID(String key) { return values.get(key) instanceof UUID; }

    public void putBoolean(String k, boolean v) { values.put(k, v); }
    public void putInt(String k, int v) { values.put(k, v); }
    public void putLong(String k, long v) { values.put(k, v); }
    public void putUUID(String k, UUID v) { values.put(k, v); }

    /**
     * A number stored under k reads false here; Minecraft reads any nonzero numeric tag as true.
     */
    public boolean getBoolean(String k) { return values.get(k) instanceof Boolean b && b; }
    public int getInt(String k) { return values.get(k) instanceof Number n ? n.intValue() : 0; }
    public long getLong(String k) { return values.get(k) instanceof Number n ? n.longValue() : 0L; }
    public UUID getUUID(String k) { return (UUID) values.get(k); }
}
