// Stand-in for Sable's PacketReceiveMode (plain host stand-in; see README).
package dev.ryanhcode.sable.network.packets;

/** The channel a dual packet arrived on. */
public enum PacketReceiveMode {
    TCP, UDP
}
