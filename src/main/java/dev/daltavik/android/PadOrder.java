package dev.daltavik.android;

import android.view.InputDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The connected gamepads and which of them is player 1: the one the user pinned when it is
 * connected, otherwise the first external pad in the order they were connected, and a pad built
 * into the device only after every external one.
 */
final class PadOrder {

    private PadOrder() {}

    /** One connected gamepad. */
    static final class Pad {
        final int id;
        final String name;
        /** Stable across reconnects and restarts: the device descriptor. */
        final String key;
        /** The SDL-style GUID the host matches mappings with. */
        final String guid;
        final boolean external;

        Pad(int id, String name, String key, String guid, boolean external) {
            this.id = id;
            this.name = name;
            this.key = key;
            this.guid = guid;
            this.external = external;
        }
    }

    /** Whether a device is a gamepad or joystick with buttons (not a virtual one). */
    static boolean isPad(InputDevice d) {
        if (d == null || d.isVirtual()) return false;
        final int s = d.getSources();
        return (s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    static Pad of(InputDevice d) {
        return new Pad(d.getId(), d.getName(), d.getDescriptor(), guid(d), d.isExternal());
    }

    /** The connected gamepads in player order, given the pinned key ("" for automatic). */
    static List<Pad> connected(String pinned) {
        final List<Pad> pads = new ArrayList<>();
        for (int id : InputDevice.getDeviceIds()) {
            final InputDevice d = InputDevice.getDevice(id);
            if (isPad(d)) pads.add(of(d));
        }
        return order(pads, pinned);
    }

    /**
     * Sorts pads into player order: the pinned one first, then external pads, then built-in
     * ones, each group in connection order (device ids grow with each connection).
     */
    static List<Pad> order(List<Pad> pads, String pinned) {
        final List<Pad> out = new ArrayList<>(pads);
        Collections.sort(out, (a, b) -> {
            final int pa = rank(a, pinned), pb = rank(b, pinned);
            return pa != pb ? Integer.compare(pa, pb) : Integer.compare(a.id, b.id);
        });
        return out;
    }

    private static int rank(Pad p, String pinned) {
        if (pinned != null && !pinned.isEmpty() && pinned.equals(p.key)) return 0;
        return p.external ? 1 : 2;
    }

    /** Player 1 of an ordered list, or null without a pad. */
    static Pad first(List<Pad> ordered) {
        return ordered.isEmpty() ? null : ordered.get(0);
    }

    /**
     * The SDL GUID of a device: bus, vendor, product and version as little-endian 16-bit words,
     * each followed by a zero word, in 32 hex digits.
     */
    static String guid(InputDevice d) {
        final int bus = d.isExternal() ? 0x03 : 0x00;
        return le(bus) + "0000" + le(d.getVendorId()) + "0000" + le(d.getProductId()) + "0000"
                + le(0) + "0000";
    }

    private static String le(int v) {
        return String.format("%02x%02x", v & 0xFF, (v >> 8) & 0xFF);
    }
}
