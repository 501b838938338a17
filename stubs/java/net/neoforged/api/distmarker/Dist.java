// Stand-in for NeoForge's Dist (plain host stand-in; see README).
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
