package dev.daltavik.android;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps the companion state onto Bifrost LED looks: which look the pads should be wearing, and how the commands are paced. The feed never reads the clock itself - the caller provides the time in milliseconds.
 */
final class BifrostLooks {

    /**
     * Sent as apiVersion on every command; the Command constructor adds it first.
     */
    static final int API_VERSION = 1;
    static final String PACKAGE = "com.moonbench.bifrost";
    static final String RECEIVER = "com.moonbench.bifrost.external.ExternalApiReceiver";
    static final String ACTION_DISPLAY = "com.moonbench.bifrost.api.ACTION_DISPLAY";
    static final String ACTION_PULSE = "com.moonbench.bifrost.api.ACTION_PULSE";
    static final String ACTION_CLEAR = "com.moonbench.bifrost.api.ACTION_CLEAR";

    // Broadcast result codes. Only ACCEPTED means the command was taken.
    static final int RESULT_ACCEPTED = 0;
    /**
     * Refusals are handled in Feed.result(): VALIDATION on the full path falls back to classic,
     * RATE_LIMITED mutes for RATE_MUTE_MS, and any other non-zero code mutes for MUTE_MS.
     */
    static final int RESULT_DISABLED = -1;
    static final int RESULT_VALIDATION = -3;
    static final int RESULT_RATE_LIMITED = -5;
    static final int RESULT_UNHANDLED = 7001;

    private BifrostLooks() { }

    /** The base look. */
    static final Look BASE = new Look("kokiri-emerald", hue(0x2ECC71), 77, false, 60, "BREATH", 0.10F, 150);
    /** Menu open. */
    static final Look OPEN = new Look("pause-subscreen", 0xF0D678, 85, false, 60, "STATIC", 0.50F, 255);
    /** Ocarina page open. */
    static final Look OCARINA = new Look("ocarina-play", hue(0x3B9EFF), 95, false, 70, "BREATH", 0.25F, 200);
    /** Low hearts warning; overrides every other look while it holds. */
    static final Look LOW = new Look("low-hearts", hue(0xFF2A1A), 110, true, 80, "PULSE", 0.80F, 255);

    /**
     * A LED look. {@code color} is given as 0xRRGGBB and stored with full alpha. The classic fields are used on the classic path, which sends no extra attributes.
     */
    static final class Look {
        final String name;
        final int color;
        final int intensity;
        final boolean flicker;
        final int priority;
        final String classicEffect;
        final float classicSpeed;
        final int classicIntensity;

        Look(String name, int color, int intensity, boolean flicker, int priority,
             String classicEffect, float classicSpeed, int classicIntensity) {
            this.name = name;
            // The top byte always ends up 0xFF, whatever was passed in it.
            this.color = 0xFF000000 | color;
            this.intensity = intensity;
            this.flicker = flicker;
            this.priority = priority;
            this.classicEffect = classicEffect;
            this.classicSpeed = classicSpeed;
            this.classicIntensity = classicIntensity;
        }
    }

    /** The color at full brightness: the grey part is removed and the rest scaled up to 255. A pure grey has no hue and becomes white. */
    static int hue(int rgb) {
        // Example: 0x2ECC71 has r=46, g=204, b=113. Removing min 46 gives 0, 158, 67. Scaling by
        // 255/158 gives 0, 255, 108, which is 0x00FF6C.
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        int min = Math.min(r, Math.min(g, b));
        r -= min;
        g -= min;
        b -= min;
        int max = Math.max(r, Math.max(g, b));
        if (max == 0) return 0xFFFFFF;
        return (r * 255 / max << 16) | (g * 255 / max << 8) | (b * 255 / max);
    }

    // Hysteresis for the low state: on at or below a quarter of max (at least 4), off at or above that plus 4, capped at max.
    static int lowOn(int maxLife) {
        // Rounds the quarter up. For maxLife 12 the floor of 4 wins over 3, so it is on at 4 and
        // off at 8. For maxLife 20 it is on at 5 and off at 9. For maxLife 4 it is on and off at
        // 4.
        return Math.max(4, (maxLife + 3) / 4);
    }

    static int lowOff(int maxLife) {
        return Math.min(maxLife, lowOn(maxLife) + 4);
    }

    /** Copies the relevant part of a companion state into {@code out}; returns whether a game is running. */
    static boolean fromState(CompanionState state, State out) {
        // Cleared first, so a false return leaves out at the out-of-game defaults.
        out.clear();
        if (state == null || !state.inGame) return false;
        out.inGame = true;
        out.open = state.menuOpen;
        out.ocarina = state.page == 4;
        out.life = state.life;
        out.maxLife = state.maxLife;
        return true;
    }

    /** Turns polled states into paced Bifrost commands. */
    static final class Feed {
        /** Observations a change has to survive before the shown look changes. */
        static final int DEBOUNCE_POLLS = 2;
        /** The shown look is re-sent at least this often. */
        static final long HEARTBEAT_MS = 500L;
        /** Display commands allowed in any one-second window. */
        static final int DISPLAYS_PER_SECOND = 3;
        /** Commands allowed in any one-second window, including the clear. */
        static final int COMMANDS_PER_SECOND = 4;
        /** Minimum spacing between display commands. */
        static final long GAP_MS = 300L;
        /** Minimum spacing between pulses. */
        static final long PULSE_GAP_MS = 200L;
        /** How long to hold back after a rate-limit refusal. */
        static final long RATE_MUTE_MS = 2_000L;
        /** After any other failure: back off rather than retry into it. */
        static final long MUTE_MS = 30_000L;
        /** How long after a game is found before the entry pulse fires. */
        static final long ENTRY_PULSE_DELAY_MS = 600L;
        /** Polling period. */
        static final long POLL_MS = 125L;

        /**
         * Ring of the last send times of counted commands, which are displays and clears only;
         * pulses are never counted.
         */
        private final long[] sent = new long[COMMANDS_PER_SECOND];
        private int sentCount;
        private long epoch = -1L;
        /**
         * Long.MIN_VALUE / 2 keeps now - lastDisplay from overflowing and makes the first
         * heartbeat and pulse due at once.
         */
        private long lastDisplay = Long.MIN_VALUE / 2;
        private long lastPulse = Long.MIN_VALUE / 2;
        /**
         * now < Long.MIN_VALUE never holds, so nothing is held back before the first refusal.
         */
        private long mutedUntil = Long.MIN_VALUE;
        private String muteReason = "";
        private long entryPulseAt = -1L;
        // Overlay state at the last confirmed change, to tell whether a change opened or closed one.
        private boolean wasOpen;
        private boolean wasOcarina;
        // Low-health hysteresis carried across polls.
        private boolean low;
        private Look shown;
        private Look candidate;
        private int candidateCount;
        // True once a display was sent and not yet cleared.
        private boolean active;
        private boolean dirty;
        /** The game was absent since the last shown look, so the next found game is an entry. */
        private boolean sawNoGame;
        /** Time of a hit not yet sent with a display, zero when there is none. */
        private long burstAt;
        // Previous hearts sample; -1 out of game or when unreadable, so the first polls in a game cannot read as a hit.
        private int lastLife = -1;
        private boolean classic;

        /**
         * @param classic start on the classic path
         */
        Feed(boolean classic) {
            this.classic = classic;
        }

        boolean classic() {
            return classic;
        }

        Look shown() {
            return shown;
        }

        /** Why nothing is being sent, or empty when commands are not held back. */
        String muteReason(long now) {
            return now < mutedUntil ? muteReason : "";
        }

        /**
         * The look the current state calls for, null when the pads should be dark.
         */
        Look want(State state) {
            // Leaving the game drops the low latch, so the next game starts from its own hearts.
            if (state == null || !state.inGame) {
                low = false;
                return null;
            }
            // Unreadable hearts, or maxLife under 4, leave low as it was. Between lowOn and lowOff
            // it also holds; this is the hysteresis.
            if (state.life >= 0 && state.maxLife >= 4) {
                if (state.life <= lowOn(state.maxLife)) low = true;
                else if (state.life >= lowOff(state.maxLife)) low = false;
            }
            // Precedence is LOW, then OCARINA, then OPEN, then BASE.
            if (low) return LOW;
            if (state.ocarina) return OCARINA;
            if (state.open) return OPEN;
            return BASE;
        }

        /**
         * One polling cycle: the changeover debounce, hit detection, the heartbeat, the command budget and the pulses.
         */
        List<Command> poll(long now, State state) {
            List<Command> out = new ArrayList<>(2);
            // Origin for phaseSeconds, set on the first poll only.
            if (epoch < 0) epoch = now;

            Look want = want(state);
            if (want == null) sawNoGame = true;
            // A look is shown once DEBOUNCE_POLLS consecutive polls want it; at POLL_MS 125 that
            // is 250 ms. Going dark (null) is debounced the same way. The count stops at
            // DEBOUNCE_POLLS.
            if (want != candidate) {
                candidate = want;
                candidateCount = 1;
            } else if (candidateCount < DEBOUNCE_POLLS) {
                candidateCount++;
            }

            boolean pulse = false;
            if (candidate != shown && candidateCount >= DEBOUNCE_POLLS) {
                // It is an entry only if a no-game poll was seen since the last shown look. A feed
                // whose first polls are already in a game, or one just stopped, gets no entry
                // pulse.
                boolean entry = shown == null && sawNoGame;
                shown = candidate;
                dirty = true;
                if (shown != null) {
                    if (entry) {
                        entryPulseAt = now + ENTRY_PULSE_DELAY_MS;
                    } else if (state.open != wasOpen || state.ocarina != wasOcarina) {
                        pulse = true;
                    }
                    wasOpen = state.open;
                    wasOcarina = state.ocarina;
                    sawNoGame = false;
                }
            }

            // A drop in hearts is a hit; it goes out with the next display.
            int life = state == null || !state.inGame ? -1 : state.life;
            // Hits are tracked off the classic path only, since only that path sends burstWallMs.
            // A drop across dark polls is ignored because lastLife is -1 then.
            if (!classic && shown != null && life >= 0 && lastLife >= 0 && life < lastLife) {
                burstAt = now;
                dirty = true;
            }
            lastLife = life;

            // Returning after the state updates keeps the debounce, hysteresis and hit tracking
            // running, so the look goes out once the mute ends.
            if (now < mutedUntil) return out;
            if (shown == null) {
                // Only a feed that sent something has anything to clear.
                if (active && room(now, COMMANDS_PER_SECOND)) out.add(clear(now));
                return out;
            }

            boolean heartbeat = now - lastDisplay >= HEARTBEAT_MS;
            // lastSent() includes clears, and room(now, DISPLAYS_PER_SECOND) counts every counted command, not
            // displays only. Example: displays at 0, 300 and 600 ms make the next one wait until
            // past 1000 ms.
            if ((dirty || heartbeat) && now - lastSent() >= GAP_MS && room(now, DISPLAYS_PER_SECOND)) {
                out.add(display(now));
            }

            // No pulses on the classic path.
            if (!classic && active) {
                if (entryPulseAt >= 0 && now >= entryPulseAt) {
                    // Reset before pulse(), so an entry pulse refused by PULSE_GAP_MS is not
                    // retried.
                    entryPulseAt = -1;
                    pulse(now, "STATIC", out);
                } else if (pulse) {
                    pulse(now, "PULSE", out);
                }
            }
            return out;
        }

        /**
         * Ends a session: resets the state and clears whatever this feed showed, if the budget allows.
         */
        List<Command> stop(long now) {
            List<Command> out = new ArrayList<>(1);
            // classic, the mute, epoch and the send ring are kept, so the budget and the fallback
            // carry into the next session.
            shown = null;
            candidate = null;
            candidateCount = 0;
            low = false;
            wasOpen = false;
            wasOcarina = false;
            lastLife = -1;
            sawNoGame = false;
            dirty = false;
            burstAt = 0;
            entryPulseAt = -1;
            // Without room no clear goes out, and active still drops, so later polls will not send
            // one either.
            if (active && room(now, COMMANDS_PER_SECOND)) out.add(clear(now));
            active = false;
            return out;
        }

        /**
         * Feeds back the result code of a sent command.
         */
        void result(long now, int code) {
            if (code == RESULT_ACCEPTED) return;
            if (code == RESULT_VALIDATION && !classic) {
                // The extra attributes were rejected: fall back to the classic rendering once instead of muting.
                classic = true;
                dirty = true;
                return;
            }
            // Dropping active stops pulses; dirty makes the look go out again once the mute ends.
            active = false;
            dirty = true;
            if (code == RESULT_RATE_LIMITED) {
                mutedUntil = now + RATE_MUTE_MS;
                muteReason = "Bifrost is rate limiting";
            } else {
                mutedUntil = now + MUTE_MS;
                muteReason = code == RESULT_DISABLED
                        ? "\"Allow third-party LED control\" is off in Bifrost"
                        : code == RESULT_UNHANDLED
                        ? "Bifrost did not take the command"
                        : "Bifrost refused the command (" + code + ")";
            }
        }

        private long lastSent() {
            // Time of the most recent counted send. Before any send it is Long.MIN_VALUE / 2, so
            // the gap check passes.
            return sentCount == 0 ? Long.MIN_VALUE / 2 : sent[(sentCount - 1) % sent.length];
        }

        /** Whether another command fits: true when fewer than {@code after} commands were sent within the last second. */
        private boolean room(long now, int after) {
            if (sentCount < after) return true;
            // This slot holds the after-th most recent send, so after must not exceed the ring
            // length of 4.
            return now - sent[(sentCount - after) % sent.length] > 1_000;
        }

        private void count(long now) {
            // Once sentCount reaches the ring length it stays between 4 and 7, so room() never
            // indexes below zero.
            sent[sentCount++ % sent.length] = now;
            // Keep the counter bounded; subtracting the ring length keeps the same slots.
            if (sentCount >= sent.length * 2) sentCount -= sent.length;
        }

        private Command display(long now) {
            Look look = shown;
            // Only displays ask for a result code, so result() is fed display outcomes.
            Command command = new Command(ACTION_DISPLAY, true);
            command.extras.put("effect", classic ? look.classicEffect : "PIPBOY");
            command.extras.put("color", look.color);
            command.extras.put("colorRight", look.color);
            command.extras.put("intensity", classic ? look.classicIntensity : look.intensity);
            command.extras.put("intensityScale", 255);
            command.extras.put("speed", classic ? look.classicSpeed : 0.5f);
            command.extras.put("priority", look.priority);
            command.extras.put("until", "EXPLICIT_CLEAR");
            // Classic sends only the shared fields. phaseSeconds is at least 0.001, even on the
            // first display, when now equals epoch.
            if (!classic) {
                // Animation phase since the feed started, so re-sending a look does not restart its cycle.
                command.extras.put("phaseSeconds", Math.max(0.001f, (now - epoch) / 1000f));
                command.extras.put("flickering", look.flicker);
                // burstAt of 0 means no hit. A hit goes out once with the next display and is then
                // consumed.
                if (burstAt > 0) {
                    command.extras.put("burstWallMs", burstAt);
                    burstAt = 0;
                }
            }
            // requestId carries the look's name.
            command.extras.put("requestId", look.name);
            count(now);
            lastDisplay = now;
            dirty = false;
            active = true;
            return command;
        }

        private Command clear(long now) {
            Command command = new Command(ACTION_CLEAR, false);
            command.extras.put("requestId", "clear");
            count(now);
            active = false;
            dirty = false;
            return command;
        }

        private void pulse(long now, String kind, List<Command> out) {
            // Too soon after the last pulse, the pulse is dropped without being recorded.
            if (now - lastPulse < PULSE_GAP_MS) return;
            Command command = new Command(ACTION_PULSE, false);
            command.extras.put("pulseKind", kind);
            lastPulse = now;
            out.add(command);
        }
    }

    /** One broadcast to send: an action plus its extras. */
    static final class Command {
        final String action;
        /** Whether the broadcast should report a result code. */
        final boolean wantsResult;
        final Map<String, Object> extras = new LinkedHashMap<>();

        Command(String action, boolean wantsResult) {
            this.action = action;
            this.wantsResult = wantsResult;
            extras.put("apiVersion", API_VERSION);
        }

        @Override
        public String toString() {
            // For example "ACTION_CLEAR{apiVersion=1, requestId=clear}". LinkedHashMap keeps
            // insertion order, so apiVersion comes first.
            return action.substring(action.lastIndexOf('.') + 1) + extras;
        }
    }

    /** The part of a polled state the feed looks at; the hearts fields are -1 when unreadable. */
    static final class State {
        boolean inGame, open, ocarina;
        int life = -1, maxLife = -1;

        void clear() {
            inGame = false;
            open = false;
            ocarina = false;
            life = -1;
            maxLife = -1;
        }
    }

}
