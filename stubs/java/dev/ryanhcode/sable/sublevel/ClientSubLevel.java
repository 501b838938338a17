// Stand-in for Sable's ClientSubLevel (plain host stand-in; see README).
package dev.ryanhcode.sable.sublevel;

/** The client's copy of a sub-level (made by {@code ClientSubLevelContainer.addSubLevel}). */
public class ClientSubLevel extends SubLevel {
}
