// Stand-in for Minecraft's SoundSource (plain host stand-in; see README).
package net.minecraft.sounds;

public enum SoundSource { BLOCKS }
