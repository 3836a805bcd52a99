/*
 * Keeps every listening party on the server in memory: each jam holds an ordered member set, a
 * track queue, a bounded history and a clock-based playback position, while byPlayer maps each
 * player to at most one jam and jams indexes them by id. Client actions enter through
 * handleAction, commands call the public methods, and each state change ends by pushing a full
 * state payload to every online member through broadcast and sendState. tick is meant to run once
 * per server tick; every 20th call it auto-advances overdue songs, rebroadcasts periodically and
 * recomputes which nearby speaker each online player hears. Invites are stored per invitee, keyed
 * by inviter, and are pruned once their jam no longer exists.
 */
package com.melrilio.musicjam.server;

import com.melrilio.musicjam.MusicJamConfig;
import com.melrilio.musicjam.common.Track;
import com.melrilio.musicjam.network.Action;
import com.melrilio.musicjam.network.C2SActionPayload;
import com.melrilio.musicjam.network.S2CSpeakerPayload;
import com.melrilio.musicjam.network.S2CStatePayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Jams (listening parties) on the server side.
 */
public final class JamManager {

    /** Maximum songs waiting in the queue; avoids filling player packets and memory. */
    private static final int MAX_QUEUE = 200;
    /** Periodic heartbeat (in ticks): full rebroadcast every ~10s to correct drift. */
    private static final int SYNC_INTERVAL_TICKS = 200;

    /**
     * Repeat modes; SET_REPEAT clamps client input to 0..2 and uses the value as an index into its
     * message key array.
     */
    public static final int REPEAT_OFF = 0, REPEAT_ALL = 1, REPEAT_ONE = 2;

    /**
     * Shared generator for the random first track of a shuffled replace and the random pick in a
     * shuffled advance.
     */
    private static final Random RANDOM = new Random();

    private static JamManager instance;

    /**
     * Lazily creates the single manager on first use.
     */
    public static JamManager get() {
        if (instance == null) instance = new JamManager();
        return instance;
    }

    /**
     * Dropping the instance discards all jams, invites and speaker state, so the next get starts
     * empty.
     */
    public static void reset() {
        instance = null;
    }

    /** One jam: a synchronized queue shared by several players. */
    static final class Jam {
        /**
         * Key in jams and stored in each Invite, so an invite whose jam has dissolved can be
         * detected.
         */
        final UUID id = UUID.randomUUID();
        /**
         * Only the host may kick; when the host leaves, the role passes to the earliest-joined
         * remaining member.
         */
        UUID host;
        /**
         * Insertion order gives both the member list order and the host succession order.
         */
        final LinkedHashSet<UUID> members = new LinkedHashSet<>();
        final List<Track> queue = new ArrayList<>();
        /** Last played songs, to go "back" (most recent first). */
        final ArrayDeque<Track> history = new ArrayDeque<>();
        /**
         * Null means nothing is playing; most playback actions do nothing in that state.
         */
        Track current;
        /** Playback sequence: new on every song change and on a repeat-one restart. */
        long seq;
        /** System.currentTimeMillis() at which current was started (adjusted for seeks). */
        long startMs;
        /**
         * While true, position comes from pausedPos and startMs is stale until RESUME rebuilds it.
         */
        boolean paused;
        /** Position in ms when paused. */
        long pausedPos;
        int repeat = REPEAT_OFF;
        boolean shuffle;

        /**
         * Elapsed wall-clock time since startMs, e.g. startMs 1000 and now 6000 gives 5000;
         * clamped so it never goes negative.
         */
        long position() {
            if (current == null) return 0L;
            return paused ? pausedPos : Math.max(0L, System.currentTimeMillis() - startMs);
        }
    }

    /**
     * Keeps the inviter's name for display and name lookup, and the jam id to check the jam still
     * exists.
     */
    private record Invite(UUID inviter, String inviterName, UUID jamId) {
    }

    /**
     * Player to the jam they belong to; kept in step with each jam's members set by ensureJam,
     * accept and leave.
     */
    private final Map<UUID, Jam> byPlayer = new HashMap<>();
    private final Map<UUID, Jam> jams = new HashMap<>();
    /**
     * Invitee to pending invites keyed by inviter; a repeat invite from the same inviter replaces
     * the entry, and since LinkedHashMap.put keeps an existing key's position it does not move to
     * the end.
     */
    private final Map<UUID, LinkedHashMap<UUID, Invite>> invites = new HashMap<>();
    /**
     * Counts tick calls; modulo checks on it give the one-second, five-second and ten-second
     * cadences.
     */
    private int tickCounter;

    // ---- Speakers: proximity audio. A speaker broadcasts its jam's current song —
    //      same seq/position mechanism clients already use — to nearby players.

    /** Players with speaker broadcast toggled on. Transient: lost on restart. */
    private final Set<UUID> speakers = new HashSet<>();
    /** Last sound broadcast sent to each player, so updates only go out on change. */
    private final Map<UUID, String> lastSpeaker = new HashMap<>();

    // ---- Dispatch ----

    public void handleAction(ServerPlayer p, C2SActionPayload packet) {
        // Unknown action ids are ignored.
        Action action = Action.byId(packet.action());
        if (action == null) return;
        // May be null; each playback case checks it, while the delegated cases handle a jamless
        // player themselves.
        Jam jam = byPlayer.get(p.getUUID());
        switch (action) {
            case PAUSE -> {
                if (jam != null && jam.current != null && !jam.paused) {
                    // Position must be captured before paused is set, because position reads the
                    // clock only while unpaused.
                    jam.pausedPos = jam.position();
                    jam.paused = true;
                    broadcast(jam);
                }
            }
            case RESUME -> {
                if (jam != null && jam.current != null && jam.paused) {
                    // Shifts the start back by the paused offset, e.g. pausedPos 30000 at now
                    // 100000 gives startMs 70000, so playback continues at 30000.
                    jam.startMs = System.currentTimeMillis() - jam.pausedPos;
                    jam.paused = false;
                    broadcast(jam);
                }
            }
            case SKIP -> {
                if (jam != null && jam.current != null) {
                    notifyOthers(jam, p, "skipped", p.getGameProfile().getName());
                    // Counts as a manual advance, so repeat-one does not replay the song.
                    advance(jam);
                }
            }
            case PREVIOUS -> {
                if (jam == null) break;
                // Mid-song (>5s) or nothing to return to: just restart. Else, back.
                if (jam.current != null && (jam.position() > 5000L || jam.history.isEmpty())) {
                    // Restarting keeps seq unchanged, so clients see the same song with its
                    // position back at zero.
                    if (jam.paused) jam.pausedPos = 0L;
                    else jam.startMs = System.currentTimeMillis();
                    broadcast(jam);
                } else if (!jam.history.isEmpty()) {
                    // Reinserting the current song at the queue head means a later skip returns to
                    // it.
                    if (jam.current != null) jam.queue.add(0, jam.current); // ahead so it plays next
                    // History is most-recent-first, so pollFirst yields the song that played just
                    // before.
                    jam.current = jam.history.pollFirst();
                    jam.seq++;
                    jam.startMs = System.currentTimeMillis();
                    jam.paused = false;
                    jam.pausedPos = 0L;
                    notifyOthers(jam, p, "previous", p.getGameProfile().getName());
                    broadcast(jam);
                }
            }
            case SEEK -> {
                if (jam != null && jam.current != null) {
                    // Negative positions are clamped to zero; e.g. 60000 while playing sets
                    // startMs to now minus 60000.
                    long pos = Math.max(0L, packet.num());
                    if (jam.paused) jam.pausedPos = pos;
                    else jam.startMs = System.currentTimeMillis() - pos;
                    broadcast(jam);
                }
            }
            case REMOVE -> {
                // The long is narrowed to an int; the bounds check below rejects anything outside
                // the queue.
                int i = (int) packet.num();
                if (jam != null && i >= 0 && i < jam.queue.size()) {
                    jam.queue.remove(i);
                    broadcast(jam);
                }
            }
            case PLAY_INDEX -> {
                int i = (int) packet.num();
                if (jam != null && i >= 0 && i < jam.queue.size()) {
                    // The chosen song leaves the queue and becomes current; startTrack pushes the
                    // old current into history.
                    startTrack(jam, jam.queue.remove(i));
                    broadcast(jam);
                }
            }
            case MOVE -> {
                // Both indices are packed in one long, from in the high 32 bits and to in the low
                // 32, e.g. (3L << 32) | 1 gives from 3, to 1.
                int from = (int) (packet.num() >> 32);
                int to = (int) (packet.num() & 0xFFFF_FFFFL);
                if (jam != null && from >= 0 && from < jam.queue.size()
                        && to >= 0 && to < jam.queue.size() && from != to) {
                    // Removes first and inserts into the shortened list, e.g. [A,B,C,D] with from
                    // 3, to 1 becomes [A,D,B,C].
                    jam.queue.add(to, jam.queue.remove(from));
                    broadcast(jam);
                }
            }
            case CLEAR -> {
                if (jam != null) {
                    jam.queue.clear();
                    broadcast(jam);
                }
            }
            case ENDED -> {
                // Only advances if this client reports the CURRENT song finished (anti duplicates).
                if (jam != null && jam.current != null && packet.num() == jam.seq && !jam.paused) {
                    advance(jam, true);
                }
            }
            case SET_REPEAT -> {
                if (jam != null) {
                    // Clamped, e.g. 7 becomes REPEAT_ONE and -1 becomes REPEAT_OFF, which keeps
                    // the keys index in range.
                    jam.repeat = (int) Math.max(REPEAT_OFF, Math.min(REPEAT_ONE, packet.num()));
                    String[] keys = {"repeat.off", "repeat.all", "repeat.one"};
                    notifyOthers(jam, p, keys[jam.repeat], p.getGameProfile().getName());
                    broadcast(jam);
                }
            }
            case SET_SHUFFLE -> {
                if (jam != null) {
                    // Any nonzero value turns shuffle on.
                    jam.shuffle = packet.num() != 0L;
                    notifyOthers(jam, p, jam.shuffle ? "shuffle.on" : "shuffle.off",
                            p.getGameProfile().getName());
                    broadcast(jam);
                }
            }
            case SET_SPEAKER -> setSpeaker(p, packet.num() != 0L);
            case INVITE -> invite(p, packet.arg());
            case ACCEPT -> accept(p, packet.arg());
            case DECLINE -> decline(p, packet.arg());
            case LEAVE -> leave(p, true);
            case KICK -> kick(p, packet.arg());
            case REQUEST_STATE -> sendState(p);
        }
    }

    // ---- Public operations (also used by the commands) ----

    public void addTrack(ServerPlayer p, Track track) {
        // Appends a single track without replacing the queue.
        addTracks(p, List.of(track), false);
    }

    /** Sanitizes, attributes, and links the batch to the jam. {@code replace} empties the
     *  queue and starts the batch at its beginning (and, with shuffle on, at a random track). */
    public void addTracks(ServerPlayer p, List<Track> tracks, boolean replace) {
        // The sender's name is recorded on each accepted track as addedBy.
        String name = p.getGameProfile().getName();
        List<Track> valid = new ArrayList<>();
        for (Track t : tracks) {
            // A null URL becomes empty and so fails the scheme check below.
            String url = t.url() == null ? "" : t.url().trim();
            // Links come from the client: only http(s) URLs of bounded length are accepted.
            if ((url.startsWith("https://") || url.startsWith("http://")) && url.length() <= Track.MAX_URL) {
                valid.add(new Track(url, t.title(), t.author(), t.durationMs(), name).withAddedBy(name));
            }
        }
        if (valid.isEmpty()) {
            msgT(p, ChatFormatting.RED, "invalid_link");
            return;
        }
        // A player not yet in a jam gets a new one with themselves as host.
        Jam jam = ensureJam(p);
        if (replace) {
            jam.queue.clear();
            // With shuffle on, the starting track is random; removing it leaves valid holding only
            // the tracks still to queue, and the previous current goes to history.
            int first = jam.shuffle ? RANDOM.nextInt(valid.size()) : 0;
            startTrack(jam, valid.remove(first));
        }
        int dropped = 0;
        for (Track t : valid) {
            // Without replace and with nothing playing, the first valid track starts and the rest
            // are queued.
            if (jam.current == null) {
                startTrack(jam, t); // plays immediately
            } else if (jam.queue.size() < MAX_QUEUE) {
                jam.queue.add(t);
            } else {
                dropped++;
            }
        }
        if (dropped > 0) msgT(p, ChatFormatting.RED, "queue_full", MAX_QUEUE, dropped);
        // Only the tracks started or queued count: invalid links and dropped tracks are left out.
        int total = valid.size() + (replace ? 1 : 0) - dropped;
        // Drops only ever hit the tail of the batch because the queue only grows inside the loop,
        // so valid.get(0) is the single track that was added.
        if (total == 1) notifyOthers(jam, p, "added_one", name, (replace ? jam.current : valid.get(0)).title());
        else notifyOthers(jam, p, replace ? "played_list" : "added_n", name, total);
        broadcast(jam);
    }

    /**
     * The target is looked up among online players by exact name.
     */
    public void invite(ServerPlayer p, String targetName) {
        ServerPlayer target = p.server.getPlayerList().getPlayerByName(targetName);
        if (target == null) {
            msgT(p, ChatFormatting.RED, "not_online", targetName);
            return;
        }
        // Reference comparison: a player cannot invite themselves.
        if (target == p) {
            msgT(p, ChatFormatting.RED, "invite_self");
            return;
        }
        // Inviting from outside a jam creates one with the inviter as host.
        Jam jam = ensureJam(p);
        if (jam.members.contains(target.getUUID())) {
            msgT(p, ChatFormatting.YELLOW, "already_in", targetName);
            return;
        }
        String from = p.getGameProfile().getName();
        invites.computeIfAbsent(target.getUUID(), k -> new LinkedHashMap<>())
                .put(p.getUUID(), new Invite(p.getUUID(), from, jam.id));
        // The buttons run /jam accept or /jam decline with the inviter's name, which findInvite
        // then matches case-insensitively.
        MutableComponent accept = Component.translatable("chat.musicjam.accept")
                .withStyle(s -> s.withColor(ChatFormatting.GREEN).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/jam accept " + from))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.translatable("chat.musicjam.accept.tip", from))));
        MutableComponent decline = Component.translatable("chat.musicjam.decline")
                .withStyle(s -> s.withColor(ChatFormatting.RED)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/jam decline " + from)));
        target.sendSystemMessage(prefix()
                .append(Component.translatable("chat.musicjam.invited_you", from)
                        .withStyle(ChatFormatting.WHITE))
                .append(accept).append(" ").append(decline));
        msgT(p, ChatFormatting.GREEN, "invite_sent", target.getGameProfile().getName());
        // Sends the inviter's jam state to its members, which also delivers a jam just created by
        // ensureJam.
        broadcast(jam);
        // Lets the target's client show the pending invite names collected in sendState.
        sendState(target); // pending-incoming
    }

    public void accept(ServerPlayer p, String inviterName) {
        // May be null; findInvite treats a null map as having no invites.
        LinkedHashMap<UUID, Invite> mine = invites.get(p.getUUID());
        Invite inv = findInvite(mine, inviterName);
        if (inv == null) {
            // An empty name means the player asked for their latest invite and has none.
            if (inviterName.isEmpty()) msgT(p, ChatFormatting.RED, "no_invites");
            else msgT(p, ChatFormatting.RED, "no_invites_from", inviterName);
            return;
        }
        // The invite is consumed before the jam check, so a stale invite is removed either way.
        mine.remove(inv.inviter());
        Jam jam = jams.get(inv.jamId());
        if (jam == null) {
            msgT(p, ChatFormatting.RED, "jam_gone");
            sendState(p);
            return;
        }
        if (jam.members.contains(p.getUUID())) {
            sendState(p);
            return;
        }
        // Leaving first keeps byPlayer pointing at one jam; with announce false only the
        // "you_left" line is skipped, and the old jam's members still get member_left.
        leave(p, false); // leave the current jam without announcing
        jam.members.add(p.getUUID());
        byPlayer.put(p.getUUID(), jam);
        String name = p.getGameProfile().getName();
        msgT(p, ChatFormatting.GREEN, "joined", inv.inviterName());
        notifyOthers(jam, p, "member_joined", name);
        broadcast(jam);
    }

    public void decline(ServerPlayer p, String inviterName) {
        LinkedHashMap<UUID, Invite> mine = invites.get(p.getUUID());
        // Nothing pending: no message and no state update.
        if (mine == null || mine.isEmpty()) return;
        // An empty name declines every pending invite.
        if (inviterName.isEmpty()) {
            mine.clear();
        } else {
            Invite inv = findInvite(mine, inviterName);
            if (inv != null) mine.remove(inv.inviter());
        }
        msgT(p, ChatFormatting.GRAY, "declined");
        sendState(p);
    }

    public void leave(ServerPlayer p, boolean announce) {
        UUID id = p.getUUID();
        // A player in no jam gets no message and no state update.
        Jam jam = byPlayer.remove(id);
        if (jam == null) return;
        jam.members.remove(id);
        // The last member leaving dissolves the jam; invites pointing to it are then pruned by
        // sendState or rejected by accept as jam_gone.
        if (jam.members.isEmpty()) {
            jams.remove(jam.id);
        } else {
            // Host passes to the earliest-joined remaining member.
            if (id.equals(jam.host)) jam.host = jam.members.iterator().next();
            notifyAll(jam, "member_left", p.getGameProfile().getName());
            broadcast(jam);
        }
        if (announce) msgT(p, ChatFormatting.GRAY, "you_left");
        // Sends the player their jamless state.
        sendState(p);
    }

    public void kick(ServerPlayer p, String targetName) {
        Jam jam = byPlayer.get(p.getUUID());
        if (jam == null || !p.getUUID().equals(jam.host)) {
            msgT(p, ChatFormatting.RED, "only_host");
            return;
        }
        ServerPlayer target = p.server.getPlayerList().getPlayerByName(targetName);
        // Silently ignored when the target is offline, is the host, or belongs to another jam.
        if (target == null || target == p || byPlayer.get(target.getUUID()) != jam) return;
        // Remaining members receive member_left from leave before the target gets the kicked
        // message.
        leave(target, false);
        msgT(target, ChatFormatting.RED, "kicked");
    }

    /**
     * Clears the player's membership, received invites and speaker tracking.
     */
    public void onLogout(ServerPlayer p) {
        leave(p, false);
        invites.remove(p.getUUID());
        speakers.remove(p.getUUID());
        lastSpeaker.remove(p.getUUID());
    }

    // ---- Tick: auto-advance + drift-correcting heartbeat ----

    public void tick(MinecraftServer server) {
        // Work runs once every 20 calls, one second at the standard 20 ticks per second.
        if (++tickCounter % 20 != 0) return;
        updateSpeakers(server); // every second; resends on change or on its own heartbeat
        // Every 200 ticks, i.e. every tenth run of the body.
        boolean resync = tickCounter % SYNC_INTERVAL_TICKS == 0;
        // Iterates a copy so any change to jams during the loop cannot disturb the iteration.
        for (Jam jam : new ArrayList<>(jams.values())) {
            if (jam.current == null || jam.paused) continue;
            long dur = jam.current.durationMs();
            // Auto-advance requires a known (positive) duration, plus a 15s grace period.
            if (dur > 0 && jam.position() > dur + 15_000) {
                advance(jam, true);
            } else if (resync) {
                broadcast(jam);
            }
        }
    }

    // ---- State out ----

    public void sendState(ServerPlayer p) {
        List<String> inv = new ArrayList<>();
        LinkedHashMap<UUID, Invite> mine = invites.get(p.getUUID());
        if (mine != null) {
            Iterator<Invite> it = mine.values().iterator();
            while (it.hasNext()) {
                Invite i = it.next();
                // Drops invites whose jam dissolved while collecting the remaining inviter names
                // in order.
                if (!jams.containsKey(i.jamId())) it.remove(); // expired invite
                else inv.add(i.inviterName());
            }
        }
        Jam jam = byPlayer.get(p.getUUID());
        boolean speaker = speakers.contains(p.getUUID());
        // Radius is sent as 0 when speakers are disabled in the config.
        int radius = MusicJamConfig.SPEAKERS_ENABLED.get() ? MusicJamConfig.SPEAKER_RADIUS.get() : 0;
        S2CStatePayload payload;
        if (jam == null) {
            payload = S2CStatePayload.empty(inv, speaker, radius);
        } else {
            // Position is computed at send time; seq lets clients tell a new song or restart from
            // a plain update, and the queue is sent as a copy.
            payload = new S2CStatePayload(true, nameOf(jam.host), memberNames(jam),
                    jam.current, jam.seq, jam.position(), jam.paused,
                    List.copyOf(jam.queue), inv, jam.repeat, jam.shuffle, speaker, radius);
        }
        PacketDistributor.sendToPlayer(p, payload);
    }

    // ---- Speakers: proximity audio ----

    /** Toggles speaker broadcast for the player. Works even outside a jam: updateSpeakers()
     *  ignores the player until they join one (and resumes as soon as they do). */
    private void setSpeaker(ServerPlayer p, boolean on) {
        // Only a request to turn on is refused when disabled; turning off always proceeds.
        if (on && !MusicJamConfig.SPEAKERS_ENABLED.get()) {
            msgT(p, ChatFormatting.RED, "speakers_disabled");
            on = false;
        }
        if (on) speakers.add(p.getUUID());
        else speakers.remove(p.getUUID());
        MutableComponent msg = on
                ? Component.translatable("chat.musicjam.speaker_on", MusicJamConfig.SPEAKER_RADIUS.get())
                : Component.translatable("chat.musicjam.speaker_off");
        // The true flag shows the message in the action bar instead of chat.
        p.displayClientMessage(msg.withStyle(ChatFormatting.LIGHT_PURPLE), true);
        sendState(p); // syncs the toggle in the UI
    }

    /**
     * Per second: for every online player, decides which speaker (if any) they hear and
     * sends S2CSpeakerPayload only on change (or on the periodic heartbeat).
     *
     * Rules:
     *  - A player of the SPEAKER's jam never hears the speaker (they already have the party
     *    stream). Only outsiders within radius hear it.
     *  - Distance is to the speaker's current position, in the same dimension; the nearest wins.
     *  - The "" key → no speaker (none nearby, jam off, speaker stopped, different dimension).
     */
    private void updateSpeakers(MinecraftServer server) {
        boolean enabled = MusicJamConfig.SPEAKERS_ENABLED.get();
        int radius = MusicJamConfig.SPEAKER_RADIUS.get();
        List<ServerPlayer> online = server.getPlayerList().getPlayers();

        // Active sources. Explicit toggle + jam with something playing + not spectating.
        List<ServerPlayer> sources = new ArrayList<>();
        // With speakers disabled no sources exist, so every listener resolves to the empty key.
        if (enabled) {
            for (ServerPlayer sp : online) {
                Jam j = byPlayer.get(sp.getUUID());
                if (speakers.contains(sp.getUUID()) && j != null && j.current != null
                        && !sp.isSpectator()) {
                    sources.add(sp);
                }
            }
        }

        // The body only runs on multiples of 20, so this is true every fifth run.
        boolean resync = tickCounter % 100 == 0; // safety heartbeat (5s): self-heals a lost packet
        // Four blocks of margin beyond the configured radius, compared as squared distances to
        // avoid square roots.
        double maxDist = radius + 4.0;
        double maxDistSq = maxDist * maxDist;

        for (ServerPlayer listener : online) {
            Jam own = byPlayer.get(listener.getUUID());
            ServerPlayer best = null;
            // Starting at the limit means only sources within range qualify; with <=, an
            // equal-distance later source replaces an earlier one.
            double bestDistSq = maxDistSq;
            for (ServerPlayer s : sources) {
                // Same level object means same dimension.
                if (s == listener || s.level() != listener.level()) continue;
                // A listener in no jam can hear any source; one in a jam skips sources from that
                // same jam.
                if (own != null && own == byPlayer.get(s.getUUID())) continue; // their own party
                double d = s.distanceToSqr(listener);
                if (d <= bestDistSq) {
                    bestDistSq = d;
                    best = s;
                }
            }

            String key;
            S2CSpeakerPayload payload;
            if (best == null) {
                key = "";
                payload = S2CSpeakerPayload.NONE;
            } else {
                Jam j = byPlayer.get(best.getUUID());
                // The key changes on a different speaker, a new seq or a pause toggle; seeks leave
                // it unchanged, so they reach listeners only through the heartbeat resend.
                key = best.getUUID() + "|" + j.seq + "|" + j.paused;
                payload = new S2CSpeakerPayload(true, best.getId(), best.getGameProfile().getName(),
                        j.current, j.seq, j.position(), j.paused, radius);
            }

            String last = lastSpeaker.get(listener.getUUID());
            // Unchanged state is skipped; the empty key is never resent, while an active speaker
            // is resent every five seconds, and a first check with no stored key always sends.
            if (key.equals(last) && (best == null || !resync)) continue;
            lastSpeaker.put(listener.getUUID(), key);
            PacketDistributor.sendToPlayer(listener, payload);
        }
    }

    // ---- Internals ----

    private Jam ensureJam(ServerPlayer p) {
        // Returns the player's jam, creating one with them as sole member and host if needed.
        Jam jam = byPlayer.get(p.getUUID());
        if (jam == null) {
            jam = new Jam();
            jam.host = p.getUUID();
            jam.members.add(p.getUUID());
            jams.put(jam.id, jam);
            byPlayer.put(p.getUUID(), jam);
        }
        return jam;
    }

    /** Sets a song as current, pushing the previous one to history (max 50). */
    private void startTrack(Jam jam, Track t) {
        if (jam.current != null) {
            // History holds at most 50 songs, dropping the oldest.
            jam.history.addFirst(jam.current);
            while (jam.history.size() > 50) jam.history.pollLast();
        }
        jam.current = t;
        // Each new song gets a new seq, which invalidates ENDED reports for the previous one.
        jam.seq++;
        jam.startMs = System.currentTimeMillis();
        jam.paused = false;
        jam.pausedPos = 0L;
    }

    private void advance(Jam jam) {
        advance(jam, false);
    }

    /** @param natural true = the song ended (reported by a client or by the tick timeout);
     *  false = manual skip. Repeat-one only applies to a song ending on its own. */
    private void advance(Jam jam, boolean natural) {
        // A natural end under repeat-one restarts the same song with a new seq and adds nothing to
        // history.
        if (natural && jam.repeat == REPEAT_ONE && jam.current != null) {
            jam.seq++;
            jam.startMs = System.currentTimeMillis();
            jam.paused = false;
            jam.pausedPos = 0L;
            broadcast(jam);
            return;
        }
        // With repeat on, the current song goes back to the end of the queue.
        if (jam.repeat != REPEAT_OFF && jam.current != null) jam.queue.add(jam.current);
        if (jam.queue.isEmpty()) {
            // An empty queue here means repeat is off or nothing was playing; playback stops, and
            // the seq bump makes late ENDED reports for the old song mismatch.
            if (jam.current != null) jam.history.addFirst(jam.current);
            while (jam.history.size() > 50) jam.history.pollLast();
            jam.current = null;
            jam.seq++;
            jam.paused = false;
        } else {
            int idx = 0;
            if (jam.shuffle && jam.queue.size() > 1) {
                // The re-appended current song sits at the last index, so it is excluded from the
                // random pick; with two or more entries another index always exists.
                int last = (jam.repeat != REPEAT_OFF && jam.current != null) ? jam.queue.size() - 1 : -1;
                do {
                    idx = RANDOM.nextInt(jam.queue.size());
                } while (idx == last); // avoids repeating the current one
            }
            // Takes the chosen song out of the queue and starts it.
            startTrack(jam, jam.queue.remove(idx));
        }
        broadcast(jam);
    }

    /**
     * Members who are offline are skipped.
     */
    private void broadcast(Jam jam) {
        for (UUID id : jam.members) {
            ServerPlayer p = player(id);
            if (p != null) sendState(p);
        }
    }

    /**
     * With a name, returns the first case-insensitive match; with an empty name, the last entry in
     * insertion order.
     */
    private static Invite findInvite(LinkedHashMap<UUID, Invite> mine, String inviterName) {
        if (mine == null || mine.isEmpty()) return null;
        Invite last = null;
        for (Invite i : mine.values()) {
            if (inviterName.isEmpty()) last = i; // no name: the most recent one
            else if (i.inviterName().equalsIgnoreCase(inviterName)) return i;
        }
        return last;
    }

    private List<String> memberNames(Jam jam) {
        List<String> names = new ArrayList<>();
        for (UUID id : jam.members) names.add(nameOf(id));
        return names;
    }

    /**
     * Null when no server is running or the player is offline.
     */
    private static ServerPlayer player(UUID id) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.getPlayerList().getPlayer(id);
    }

    /**
     * Offline players appear as "?".
     */
    private static String nameOf(UUID id) {
        ServerPlayer p = player(id);
        return p == null ? "?" : p.getGameProfile().getName();
    }

    /** Short notice in the action bar for all members except the actor. */
    private void notifyOthers(Jam jam, ServerPlayer except, String key, Object... args) {
        for (UUID id : jam.members) {
            if (id.equals(except.getUUID())) continue;
            ServerPlayer p = player(id);
            if (p != null) p.displayClientMessage(aviso(key, args), true);
        }
    }

    /**
     * Same action-bar notice, sent to every online member including the actor.
     */
    private void notifyAll(Jam jam, String key, Object... args) {
        for (UUID id : jam.members) {
            ServerPlayer p = player(id);
            if (p != null) p.displayClientMessage(aviso(key, args), true);
        }
    }

    /**
     * Builds the note-prefixed, light-purple action-bar text.
     */
    private static Component aviso(String key, Object... args) {
        return Component.literal("♪ ").append(Component.translatable("chat.musicjam." + key, args))
                .withStyle(ChatFormatting.LIGHT_PURPLE);
    }

    /**
     * Empty when the player has no jam or nothing is playing, even if songs are queued; entries
     * are numbered from 1 for display.
     */
    public List<String> describeQueue(ServerPlayer p) {
        List<String> out = new ArrayList<>();
        Jam jam = byPlayer.get(p.getUUID());
        if (jam == null || jam.current == null) return out;
        out.add("▶ " + jam.current.title() + " [" + Track.formatTime(jam.position()) + "]");
        int i = 1;
        for (Track t : jam.queue) out.add(i++ + ". " + t.title() + " (" + t.addedBy() + ")");
        return out;
    }

    static MutableComponent prefix() {
        return Component.literal("[Jam] ").withStyle(ChatFormatting.LIGHT_PURPLE);
    }

    /**
     * Sends untranslated text under the jam prefix.
     */
    static void msg(ServerPlayer p, String text, ChatFormatting color) {
        p.sendSystemMessage(prefix().append(Component.literal(text).withStyle(color)));
    }

    /**
     * Sends a translated message under the jam prefix, with args filling the translation.
     */
    static void msgT(ServerPlayer p, ChatFormatting color, String key, Object... args) {
        p.sendSystemMessage(prefix().append(
                Component.translatable("chat.musicjam." + key, args).withStyle(color)));
    }
}
