// Stand-in for the OpenVPN engine's connection levels (not the engine itself).
package de.blinkt.openvpn.core;

/**
 * Fewer levels than the engine's own enum.
 */
public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_CONNECTING,
    LEVEL_WAITING_FOR_USER_INPUT,
    LEVEL_NOTCONNECTED
}
