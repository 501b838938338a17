// Stand-in for Sable's SubLevel (plain host stand-in; see README).
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

/** A body living in its own plot: the common base of server and client sub-levels. */
public abstract class SubLevel {
    private final UUID uniqueId = UUID.randomUUID();

    public UUID getUniqueId() {
        return uniqueId;
    }
}
