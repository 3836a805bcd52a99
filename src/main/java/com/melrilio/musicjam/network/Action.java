package com.melrilio.musicjam.network;

/**
 * What the client/host can ask the server to do. The {@link C2SActionPayload}
 * carries this plus a String/long argument.
 */
public enum Action {
    /**
     * Ordinals are sent as the wire id, so new constants go at the end; reordering changes what
     * existing ids mean.
     */
    PAUSE, RESUME, SKIP, SEEK, REMOVE, PLAY_INDEX, CLEAR, ENDED,
    INVITE, ACCEPT, DECLINE, LEAVE, KICK, REQUEST_STATE,
    PREVIOUS, SET_REPEAT, SET_SHUFFLE, SET_SPEAKER, MOVE;

    private static final Action[] VALUES = values();

    /** Returns the action with the given ordinal, or null if out of range. */
    public static Action byId(int id) {
        // Unknown ids come back as null, so callers must handle null.
        return id >= 0 && id < VALUES.length ? VALUES[id] : null;
    }
}
