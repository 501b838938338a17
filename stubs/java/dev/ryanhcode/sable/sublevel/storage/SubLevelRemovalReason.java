// Stand-in for Sable's SubLevelRemovalReason (plain host stand-in; see README).
package dev.ryanhcode.sable.sublevel.storage;

public enum SubLevelRemovalReason {
    REMOVED
}
