/*
 * Draws and drives the Music Jam window, a three-tab screen (music, playlists, jam) that shows
 * what ClientJamState and ClientPlaylists hold and turns clicks into packets sent to the server.
 * init builds every widget once, and setTab shows only the current tab's group. tick refreshes
 * button labels and enabled states from the shared client state. render draws the custom rows, and
 * each click handler recomputes the same row geometry to map a mouse position to a list index, so
 * layout numbers must change in both places together. Static fields keep the tab, last query,
 * search results, status line and selected playlist across reopenings.
 */
package com.melrilio.musicjam.client;

import com.melrilio.musicjam.client.ClientPlaylists.Playlist;
import com.melrilio.musicjam.common.Track;
import com.melrilio.musicjam.network.Action;
import com.melrilio.musicjam.network.C2SActionPayload;
import com.melrilio.musicjam.network.C2SAddTrackPayload;
import com.melrilio.musicjam.server.JamManager;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

public class JamScreen extends Screen {
    /**
     * Panel size and row metrics in GUI pixels; every row in every column is ROW pixels tall, and
     * both columns are COL_W wide, leaving a gap between them in the W-wide panel.
     */
    private static final int W = 360, H = 232, ROW = 12, COL_W = 168;
    /**
     * Values stored in the static tab field and compared in setTab, render, mouseClicked and
     * mouseScrolled; any value other than the first two falls into the jam branch.
     */
    private static final int TAB_MUSIC = 0, TAB_LISTS = 1, TAB_JAM = 2;

    // Paleta
    private static final int C_PANEL   = 0xF0141821;
    private static final int C_BORDER  = 0xFF7B5CD6;
    /**
     * Colours are ARGB ints; the high byte is alpha, so C_BOX and C_HOVER are translucent overlays
     * drawn over the panel fill.
     */
    private static final int C_BOX     = 0x80000000;
    private static final int C_HOVER   = 0x40FFFFFF;
    private static final int C_SELECTED = 0x607B5CD6;
    private static final int C_ACCENT  = 0xFFB69CFF;
    private static final int C_TEXT    = 0xFFFFFFFF;
    private static final int C_DIM     = 0xFFA0A0A0;
    private static final int C_GREEN   = 0xFF6EE07A;
    private static final int C_RED     = 0xFFFF6B6B;
    private static final int C_GOLD    = 0xFFFFD86B;

    /**
     * Static, so reopening the screen returns to the last tab, query, search results and status
     * message for as long as the class stays loaded.
     */
    private static int tab = TAB_MUSIC;
    private static String lastQuery = "";
    private static List<Track> results = new ArrayList<>();
    private static String status = "";
    private static int statusColor = C_DIM;

    /**
     * Index into ClientPlaylists.all(); it may go stale when lists are deleted, so selected()
     * clamps it before each use.
     */
    private static int selectedList = 0;

    /**
     * Top-left corner of the centred panel, recomputed in init whenever the screen is resized; all
     * drawing and hit-testing is relative to it.
     */
    private int left, top;
    /**
     * Per-column scroll offsets in rows. They can drift out of range from mouseScrolled and are
     * only brought back in range by clampScroll during the next render.
     */
    private int queueScroll, resultScroll, memberScroll, playerScroll, listsScroll, listTracksScroll;
    // drag para reordenar la cola: índice de origen y si cruzó el umbral
    private int dragFrom = -1, dragStartY;
    private boolean dragging;
    // barra de progreso (usada también para buscar al hacer clic)
    private int barX, barY, barW;
    private long barDuration;
    /**
     * Wall-clock millisecond deadline for the second delete click; zero or any past time means no
     * confirmation is pending.
     */
    private long deleteConfirmUntil;

    private EditBox search, newListName;
    private Button tabMusic, tabLists, tabJam;
    private Button prev, playPause, skip, shuffleBtn, repeatBtn, muteMc, searchBtn, clearQueue, saveCurrent, speakerBtn;
    private Button playList, queueList, deleteList, addCurrentToList, addQueueToList, leaveBtn;

    /**
     * Per-tab widget groups; widgets are also registered with the screen, and setTab toggles their
     * visibility rather than adding or removing them.
     */
    private final List<AbstractWidget> musicWidgets = new ArrayList<>();
    private final List<AbstractWidget> listWidgets = new ArrayList<>();
    private final List<AbstractWidget> jamWidgets = new ArrayList<>();

    /**
     * The title component is what the base Screen uses for narration; the visible heading is drawn
     * separately in renderBackground.
     */
    public JamScreen() { super(Component.literal("Music Jam")); }

    @Override
    protected void init() {
        // Centres the fixed-size panel; on a window smaller than W by H the offsets go negative
        // and the panel overflows the edges.
        left = (width - W) / 2;
        top = (height - H) / 2;
        // init runs again on resize, and Screen clears its own widget list then, so the group
        // lists are cleared too to avoid holding stale widgets.
        musicWidgets.clear();
        listWidgets.clear();
        jamWidgets.clear();

        // --- pestañas (siempre visibles) ---
        tabMusic = addRenderableWidget(Button.builder(ct("tab.music"), b -> setTab(TAB_MUSIC))
                .bounds(left + W - 200, top + 4, 62, 16).build());
        tabLists = addRenderableWidget(Button.builder(ct("tab.lists"), b -> setTab(TAB_LISTS))
                .bounds(left + W - 136, top + 4, 62, 16).build());
        tabJam = addRenderableWidget(Button.builder(Component.literal("Jam"), b -> setTab(TAB_JAM))
                .bounds(left + W - 72, top + 4, 64, 16).build());

        // --- pestaña Música ---
        saveCurrent = music(Button.builder(ct("save"), b -> {
            // Saves to the selected playlist, or to a newly created favourites list when none
            // exists, through targetList.
            if (ClientJamState.current != null) saveToList(ClientJamState.current);
        }).bounds(left + W - 70, top + 24, 58, 12).tooltip(Tooltip.create(ct("save.tip"))).build());

        // Label and tooltip start empty and are filled by tick; the click sends the opposite of
        // the current speaker flag as 0 or 1.
        speakerBtn = music(Button.builder(Component.empty(), b ->
                        sendNum(Action.SET_SPEAKER, ClientJamState.speaker ? 0 : 1))
                .bounds(left + W - 136, top + 24, 64, 12).build());

        // Shared y for the transport row, placed just below the 44-pixel now-playing box that
        // starts at top + 22.
        int by = top + 70;
        prev = music(Button.builder(Component.literal("⏮"), b -> send(Action.PREVIOUS))
                .bounds(left + 8, by, 24, 16).tooltip(Tooltip.create(ct("previous.tip"))).build());
        playPause = music(Button.builder(ct("pause"), b ->
                        send(ClientJamState.paused ? Action.RESUME : Action.PAUSE))
                .bounds(left + 34, by, 54, 16).build());
        skip = music(Button.builder(Component.literal("⏭"), b -> send(Action.SKIP))
                .bounds(left + 90, by, 24, 16).tooltip(Tooltip.create(ct("next.tip"))).build());
        shuffleBtn = music(Button.builder(Component.literal("⇄"), b ->
                        sendNum(Action.SET_SHUFFLE, ClientJamState.shuffle ? 0 : 1))
                .bounds(left + 116, by, 22, 16).build());
        // (repeat + 1) % 3 cycles through the three repeat modes, so from the highest value the
        // next click wraps back to 0.
        repeatBtn = music(Button.builder(Component.literal("↻"), b ->
                        sendNum(Action.SET_REPEAT, (ClientJamState.repeat + 1) % 3))
                .bounds(left + 140, by, 22, 16).build());
        // The slider writes ClientConfig.volume while dragged; the value is persisted when the
        // screen closes in removed().
        music(new VolumeSlider(left + 164, by, 96, 16));
        // Flips and saves the game-music mute at once; the button text is refreshed on the next
        // tick.
        muteMc = music(Button.builder(Component.empty(), b -> {
                    ClientConfig.muteGameMusic = !ClientConfig.muteGameMusic;
                    ClientConfig.save();
                }).bounds(left + 262, by, 90, 16)
                .tooltip(Tooltip.create(ct("mute_mc.tip"))).build());

        // The query field accepts up to 512 characters so pasted links fit, and it is restored
        // from lastQuery so a reopened screen shows the previous search.
        search = new EditBox(font, left + 9, top + 93, 278, 14, ct("search"));
        search.setMaxLength(512);
        search.setHint(ct("search.hint").withStyle(ChatFormatting.DARK_GRAY));
        search.setValue(lastQuery);
        music(search);
        searchBtn = music(Button.builder(ct("search"), b -> doSearch())
                .bounds(left + W - 68, top + 92, 60, 16).build());
        clearQueue = music(Button.builder(ct("clear"), b -> send(Action.CLEAR))
                .bounds(left + 8 + COL_W - 40, top + 112, 40, 12).build());

        // --- pestaña Listas ---
        int px = left + W - 8 - COL_W;
        // Text field for a new playlist name, length-capped to ClientPlaylists.MAX_NAME; Enter or
        // the create button calls createList.
        newListName = new EditBox(font, left + 9, top + H - 23, 112, 14, ct("list_name"));
        newListName.setMaxLength(ClientPlaylists.MAX_NAME);
        newListName.setHint(ct("list_name.hint").withStyle(ChatFormatting.DARK_GRAY));
        list(newListName);
        list(Button.builder(ct("create"), b -> createList())
                .bounds(left + 124, top + H - 24, 52, 16).build());

        // Play replaces the server queue with the list and Queue appends it; both go through
        // playSelected with a different replace flag.
        playList = list(Button.builder(ct("list.play"), b -> playSelected(true))
                .bounds(px, top + 38, 66, 14).tooltip(Tooltip.create(ct("list.play.tip"))).build());
        queueList = list(Button.builder(ct("list.queue"), b -> playSelected(false))
                .bounds(px + 68, top + 38, 48, 14).tooltip(Tooltip.create(ct("list.queue.tip"))).build());
        // Delete needs two clicks within three seconds; tick relabels this button while the
        // confirmation window is open.
        deleteList = list(Button.builder(ct("delete"), b -> deleteSelected())
                .bounds(px + 118, top + 38, 50, 14).build());
        // derecha, abajo:
        addCurrentToList = list(Button.builder(ct("list.add_current"), b -> {
            if (ClientJamState.current != null) saveToList(ClientJamState.current);
        }).bounds(px, top + H - 24, 83, 16).build());
        addQueueToList = list(Button.builder(ct("list.add_queue"), b -> saveQueueToList())
                .bounds(px + 85, top + H - 24, 83, 16)
                .tooltip(Tooltip.create(ct("list.add_queue.tip"))).build());

        // --- pestaña Jam ---
        leaveBtn = jam(Button.builder(ct("jam.leave"), b -> send(Action.LEAVE))
                .bounds(left + W - 108, top + H - 22, 100, 16).build());

        // Must run last, after all groups are filled, so the restored tab hides the other groups'
        // widgets and sets focus.
        setTab(tab);
    }

    /**
     * Each helper records the widget in its tab group and registers it for rendering and input,
     * returning it typed so callers can keep a field reference.
     */
    private <T extends AbstractWidget> T music(T w) { musicWidgets.add(w); return addRenderableWidget(w); }
    private <T extends AbstractWidget> T list(T w) { listWidgets.add(w); return addRenderableWidget(w); }
    private <T extends AbstractWidget> T jam(T w) { jamWidgets.add(w); return addRenderableWidget(w); }

    /**
     * The current tab's button is disabled so it reads as selected; focus goes to the search box
     * only on the music tab and is otherwise cleared so no hidden field keeps keystrokes.
     */
    private void setTab(int t) {
        tab = t;
        musicWidgets.forEach(w -> w.visible = t == TAB_MUSIC);
        listWidgets.forEach(w -> w.visible = t == TAB_LISTS);
        jamWidgets.forEach(w -> w.visible = t == TAB_JAM);
        tabMusic.active = t != TAB_MUSIC;
        tabLists.active = t != TAB_LISTS;
        tabJam.active = t != TAB_JAM;
        if (t == TAB_MUSIC) setInitialFocus(search);
        else setFocused(null);
    }

    // --- textos de idioma ---
    static String tr(String key, Object... args) { return I18n.get("gui.musicjam." + key, args); }
    /**
     * Both helpers prefix keys with gui.musicjam.; tr resolves to a String now for width measuring
     * and concatenation, while ct yields a component that resolves when drawn.
     */
    static MutableComponent ct(String key, Object... args) { return Component.translatable("gui.musicjam." + key, args); }

    @Override
    public void tick() {
        // Runs once per client tick to mirror ClientJamState into widget labels, tooltips and
        // enabled states, so render never has to touch widgets.
        Track cur = ClientJamState.current;
        playPause.setMessage(ct(ClientJamState.paused ? "play" : "pause"));
        playPause.active = cur != null;
        skip.active = cur != null;
        prev.active = cur != null;
        saveCurrent.visible = tab == TAB_MUSIC && cur != null;
        clearQueue.visible = tab == TAB_MUSIC && !ClientJamState.queue.isEmpty();
        muteMc.setMessage(ct("mute_mc", ClientConfig.muteGameMusic ? "Off" : "On"));
        // Altavoces: solo aparecen si el servidor los permite (radio mayor que cero)
        boolean speakersAllowed = ClientJamState.speakerRadius > 0;
        // The speaker toggle is shown only on the music tab and only when the server reports a
        // positive speaker radius.
        speakerBtn.visible = tab == TAB_MUSIC && speakersAllowed;
        speakerBtn.setMessage(ct("speaker").withStyle(ClientJamState.speaker ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        speakerBtn.setTooltip(Tooltip.create(ClientJamState.speaker
                ? ct("speaker.on.tip", ClientJamState.speakerRadius) : ct("speaker.off.tip")));
        shuffleBtn.setMessage(Component.literal("⇄").withStyle(ClientJamState.shuffle ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        shuffleBtn.setTooltip(Tooltip.create(ct(ClientJamState.shuffle ? "shuffle.on" : "shuffle.off")));
        // Repeat off is drawn grey, and any other mode green; repeat-one also adds a 1 to the
        // icon.
        int rep = ClientJamState.repeat;
        repeatBtn.setMessage(Component.literal(rep == JamManager.REPEAT_ONE ? "↻1" : "↻")
                .withStyle(rep == JamManager.REPEAT_OFF ? ChatFormatting.GRAY : ChatFormatting.GREEN));
        repeatBtn.setTooltip(Tooltip.create(ct(rep == JamManager.REPEAT_OFF ? "repeat.off"
                : rep == JamManager.REPEAT_ALL ? "repeat.all" : "repeat.one")));

        // Playlist buttons follow the clamped selection: play and queue need at least one track,
        // and delete needs only a selected list.
        Playlist sel = selected();
        boolean hasTracks = sel != null && !sel.tracks.isEmpty();
        playList.active = hasTracks;
        queueList.active = hasTracks;
        deleteList.active = sel != null;
        addCurrentToList.active = cur != null;
        addQueueToList.active = cur != null || !ClientJamState.queue.isEmpty();
        // The label turns red for as long as the current time is before the deadline set by the
        // first delete click, then returns to normal with no further click.
        boolean confirming = System.currentTimeMillis() < deleteConfirmUntil;
        deleteList.setMessage(ct(confirming ? "delete.confirm" : "delete")
                .withStyle(confirming ? ChatFormatting.RED : ChatFormatting.WHITE));

        leaveBtn.active = ClientJamState.inJam;

        // The tab label gets the member count only when more than one member is present, plus the
        // pending invite count; for example three members and two invites gives "Jam (3) ✉2".
        int n = ClientJamState.members.size(), inv = ClientJamState.invites.size();
        tabJam.setMessage(Component.literal("Jam" + (n > 1 ? " (" + n + ")" : "")
                + (inv > 0 ? " ✉" + inv : "")));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draws a one-pixel border by filling a rectangle one pixel larger on every side, then
        // covering its inside with the panel colour.
        super.renderBackground(g, mouseX, mouseY, partialTick);
        g.fill(left - 1, top - 1, left + W + 1, top + H + 1, C_BORDER);
        g.fill(left, top, left + W, top + H, C_PANEL);
        g.drawString(font, "♪ Music Jam", left + 8, top + 8, C_ACCENT);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The base render draws the background and widgets first, so the custom rows drawn
        // afterwards appear on top of them.
        super.render(g, mouseX, mouseY, partialTick);
        switch (tab) {
            case TAB_MUSIC -> renderMusic(g, mouseX, mouseY);
            case TAB_LISTS -> renderLists(g, mouseX, mouseY);
            default -> renderJam(g, mouseX, mouseY);
        }
    }

    /**
     * Draws the now-playing box, then two equal columns below it: the server queue on the left and
     * search results on the right.
     */
    private void renderMusic(GuiGraphics g, int mx, int my) {
        int x = left + 8, y = top + 24, w = W - 16;
        g.fill(x, y - 2, x + w, y + 42, C_BOX);

        Track cur = ClientJamState.current;
        // Reset every frame so the bar only counts as clickable while a track of the player's own
        // is drawn; overBar checks barW > 0.
        barW = 0;
        // Three cases: no track of the player's own but a nearby speaker is audible, nothing at
        // all, or a current track with progress bar.
        if (cur == null && JamAudio.hearingSpeaker() && ClientSpeakerState.current != null) {
            // Sin pista propia pero se oye un altavoz cercano: se muestra su canción
            g.drawString(font, trim(tr("speaker.of", ClientSpeakerState.owner), w - 140), x + 4, y + 2, C_ACCENT);
            g.drawString(font, trim(ClientSpeakerState.current.title(), w - 8), x + 4, y + 14, C_TEXT);
            g.drawString(font, trim(tr("speaker.hint"), w - 8), x + 4, y + 26, C_DIM);
        } else if (cur == null) {
            g.drawString(font, trim(tr("nothing"), w - 8), x + 4, y + 2, C_TEXT);
            drawWrapped(g, tr("nothing.hint"), x + 4, y + 14, w - 8, 2, C_DIM);
        } else {
            g.drawString(font, trim("♪ " + cur.title(), w - 140), x + 4, y + 2, C_TEXT);
            String sub = (cur.author().isEmpty() ? "" : cur.author() + " · ")
                    + tr("added_by", cur.addedBy());
            g.drawString(font, trim(sub, w - 8), x + 4, y + 13, C_DIM);

            // Bar width is whatever remains after the time text; for example w = 344 and a
            // 60-pixel time string gives barW = 344 - 12 - 60 = 272.
            long pos = JamAudio.displayTime(), dur = JamAudio.displayDuration();
            String time = Track.formatTime(pos) + " / " + Track.formatTime(dur);
            int tw = font.width(time);
            barX = x + 4;
            barY = y + 27;
            barW = w - 12 - tw;
            barDuration = dur;
            boolean overBar = dur > 0 && overBar(mx, my);
            g.fill(barX, barY, barX + barW, barY + 3, overBar ? 0xFF4A5060 : 0xFF3A3F4B);
            if (dur > 0) {
                // Filled width is barW × pos / dur capped at barW, so a position past the duration
                // never overdraws; pos 90000 of dur 180000 on a 272-pixel bar fills 136.
                int fill = (int) Math.min(barW, (double) barW * pos / dur);
                g.fill(barX, barY, barX + fill, barY + 3, C_ACCENT);
                if (overBar) {
                    g.fill(barX + fill - 1, barY - 2, barX + fill + 2, barY + 5, C_TEXT);
                    setTooltipForNextRenderPass(ct("seek", Track.formatTime(seekTarget(mx))));
                }
            }
            g.drawString(font, time, x + w - 4 - tw, y + 24, C_DIM);

            // Only one state shows, in priority order: audio error in red, then loading, then
            // paused; when none applies nothing is drawn.
            String state = !JamAudio.error().isEmpty() ? JamAudio.error()
                    : JamAudio.isLoading() ? tr("loading")
                    : ClientJamState.paused ? tr("paused") : "";
            int stateColor = !JamAudio.error().isEmpty() ? C_RED : C_DIM;
            if (!state.isEmpty()) g.drawString(font, state, x + 4, y + 32, stateColor);
        }
        drawStatus(g, x + w - 4, y + 32, w / 2);

        // Columnas dinámicas: llenan hasta cerca del borde inferior
        int ly = top + 112;
        // Column height is what remains down to 8 pixels above the panel bottom: 232 - 112 - 8 =
        // 112, leaving (112 - 12) / 12 = 8 rows after the header row; clickMusic and mouseReleased
        // repeat this arithmetic.
        int lh = H - (ly - top) - 8;
        int rows = (lh - ROW) / ROW;

        int qx = left + 8;
        g.drawString(font, trim(tr("queue", ClientJamState.queue.size()), COL_W - 4), qx + 2, ly + 2, C_ACCENT);
        g.fill(qx, ly + ROW, qx + COL_W, ly + lh, C_BOX);
        List<Track> q = ClientJamState.queue;
        // Clamping here, before drawing, is what keeps the offset valid after the queue shrinks or
        // the wheel overshoots.
        queueScroll = clampScroll(queueScroll, q.size(), rows);
        if (q.isEmpty()) g.drawString(font, trim(tr("queue.empty"), COL_W - 8), qx + 4, ly + ROW + 3, C_DIM);
        for (int i = 0; i < rows && i + queueScroll < q.size(); i++) {
            int idx = i + queueScroll, ry = ly + ROW + i * ROW;
            Track t = q.get(idx);
            // Hover highlighting is suppressed during a drag so only the dragged row stays
            // highlighted.
            boolean hover = !dragging && in(mx, my, qx, ry, COL_W, ROW);
            if (hover) g.fill(qx, ry, qx + COL_W, ry + ROW, C_HOVER);
            if (dragging && idx == dragFrom) g.fill(qx, ry, qx + COL_W, ry + ROW, C_HOVER);
            // A hovered title is cut shorter to leave room for the up and down arrows drawn beside
            // the remove mark.
            g.drawString(font, trim(idx + 1 + ". " + t.title(), COL_W - (hover ? 40 : 16)),
                    qx + 3, ry + 2, dragging && idx == dragFrom ? C_DIM : C_TEXT);
            if (hover) {
                boolean overUp = in(mx, my, qx + COL_W - 36, ry, 12, ROW);
                boolean overDown = in(mx, my, qx + COL_W - 24, ry, 12, ROW);
                g.drawString(font, "▲", qx + COL_W - 34, ry + 2,
                        idx == 0 ? 0xFF4A4F5A : overUp ? C_GREEN : C_DIM);
                g.drawString(font, "▼", qx + COL_W - 22, ry + 2,
                        idx == q.size() - 1 ? 0xFF4A4F5A : overDown ? C_GREEN : C_DIM);
            }
            // The remove mark occupies the last ROW pixels of each row, the same span clickMusic
            // tests first.
            boolean overX = !dragging && in(mx, my, qx + COL_W - ROW, ry, ROW, ROW);
            g.drawString(font, "✕", qx + COL_W - ROW + 2, ry + 2, overX ? C_RED : C_DIM);
            if (hover) setTooltipForNextRenderPass(Component.literal(
                    t.title() + "\n" + t.author() + "\n"
                            + tr("queue.added_by", t.addedBy()) + "\n§7" + tr("queue.tip")));
        }
        if (dragging && dragFrom >= 0 && dragFrom < q.size()) {
            // línea indicadora del hueco donde caería la pista
            int destino = dragTarget(my, ly, rows, q.size());
            // Places the insertion line above the target row when moving up and below it when
            // moving down, matching where moveQueue will put the track; for example dragging from
            // 1 to 4 with scroll 0 draws at row 5's top edge.
            int lineY = ly + ROW + ((destino - queueScroll) + (destino > dragFrom ? 1 : 0)) * ROW;
            if (lineY >= ly + ROW && lineY <= ly + lh) g.fill(qx, lineY - 1, qx + COL_W, lineY + 1, C_ACCENT);
            // carta "arrastrada" siguiendo al cursor
            String nombre = trim(q.get(dragFrom).title(), COL_W - 10);
            // A small label with the dragged title follows the cursor, offset right so the pointer
            // does not hide it.
            g.fill(mx + 6, my - 2, mx + 12 + font.width(nombre), my + 10, 0xE0202430);
            g.drawString(font, nombre, mx + 9, my, C_TEXT);
        }

        int rx = left + W - 8 - COL_W;
        g.drawString(font, trim(tr("results"), COL_W - 4), rx + 2, ly + 2, C_ACCENT);
        g.fill(rx, ly + ROW, rx + COL_W, ly + lh, C_BOX);
        // Results come from the last search without added tracks; each row adds to the queue on
        // click, except the star cell, which saves to a playlist.
        resultScroll = clampScroll(resultScroll, results.size(), rows);
        if (results.isEmpty()) g.drawString(font, trim(tr("results.hint"), COL_W - 8), rx + 4, ly + ROW + 3, C_DIM);
        for (int i = 0; i < rows && i + resultScroll < results.size(); i++) {
            int idx = i + resultScroll, ry = ly + ROW + i * ROW;
            Track t = results.get(idx);
            boolean hover = in(mx, my, rx, ry, COL_W, ROW);
            // The star cell is the last ROW pixels of the row, which clickMusic treats as save
            // rather than add.
            boolean overStar = in(mx, my, rx + COL_W - ROW, ry, ROW, ROW);
            if (hover) g.fill(rx, ry, rx + COL_W, ry + ROW, C_HOVER);
            g.drawString(font, "+", rx + 3, ry + 2, hover && !overStar ? C_GREEN : C_DIM);
            g.drawString(font, trim(t.title(), COL_W - ROW - 14), rx + 11, ry + 2, C_TEXT);
            g.drawString(font, "★", rx + COL_W - ROW + 2, ry + 2, overStar ? C_GOLD : C_DIM);
            if (hover) setTooltipForNextRenderPass(Component.literal(
                    t.title() + "\n" + t.author() + " · " + Track.formatTime(t.durationMs())
                            + "\n§7" + tr("results.tip")));
        }
    }

    /**
     * Draws playlist names with track counts on the left and the selected playlist's tracks on the
     * right; clickLists recomputes both boxes with the same numbers.
     */
    private void renderLists(GuiGraphics g, int mx, int my) {
        List<Playlist> lists = ClientPlaylists.all();
        Playlist sel = selected();
        int x = left + 8, ly = top + 26;

        g.drawString(font, trim(tr("lists", lists.size()), COL_W - 4), x + 2, ly + 2, C_ACCENT);
        // The list box ends 30 pixels above the panel bottom so the name field and create button
        // fit below; it holds (202 - 38) / 12 = 13 rows.
        int boxTop = ly + ROW, boxBottom = top + H - 30; // deja hueco para los campos de texto
        g.fill(x, boxTop, x + COL_W, boxBottom, C_BOX);
        int rows = (boxBottom - boxTop) / ROW;
        listsScroll = clampScroll(listsScroll, lists.size(), rows);
        if (lists.isEmpty()) {
            g.drawString(font, trim(tr("lists.none"), COL_W - 8), x + 4, boxTop + 3, C_DIM);
            g.drawString(font, trim(tr("lists.create_below"), COL_W - 8), x + 4, boxTop + 3 + 12, C_DIM);
        }
        for (int i = 0; i < rows && i + listsScroll < lists.size(); i++) {
            int idx = i + listsScroll, ry = boxTop + i * ROW;
            Playlist p = lists.get(idx);
            boolean hover = in(mx, my, x, ry, COL_W, ROW);
            // The selected list is always highlighted; hover shading is drawn only on other rows.
            if (idx == selectedList) g.fill(x, ry, x + COL_W, ry + ROW, C_SELECTED);
            else if (hover) g.fill(x, ry, x + COL_W, ry + ROW, C_HOVER);
            String count = " " + p.tracks.size();
            g.drawString(font, trim("♫ " + p.name, COL_W - 8 - font.width(count)), x + 3, ry + 2, C_TEXT);
            g.drawString(font, count, x + COL_W - 4 - font.width(count), ry + 2, C_DIM);
        }

        // columna derecha: canciones de la lista seleccionada
        int px = left + W - 8 - COL_W;
        g.drawString(font, sel == null ? tr("lists.none_selected") : trim(sel.name, COL_W - 4), px + 2, ly + 2, C_ACCENT);
        // Track box from top + 56 to top + 192 holds 136 / 12 = 11 rows, below the play, queue and
        // delete buttons.
        int tTop = top + 56, tBottom = top + H - 40;
        g.fill(px, tTop, px + COL_W, tBottom, C_BOX);
        int trows = (tBottom - tTop) / ROW;
        List<Track> tracks = sel == null ? List.of() : sel.tracks;
        listTracksScroll = clampScroll(listTracksScroll, tracks.size(), trows);
        if (sel != null && tracks.isEmpty()) {
            g.drawString(font, trim(tr("list.empty.1"), COL_W - 8), px + 4, tTop + 3, C_DIM);
            g.drawString(font, trim(tr("list.empty.2"), COL_W - 8), px + 4, tTop + 15, C_DIM);
            g.drawString(font, trim(tr("list.empty.3"), COL_W - 8), px + 4, tTop + 27, C_DIM);
        }
        for (int i = 0; i < trows && i + listTracksScroll < tracks.size(); i++) {
            int idx = i + listTracksScroll, ry = tTop + i * ROW;
            Track t = tracks.get(idx);
            boolean hover = in(mx, my, px, ry, COL_W, ROW);
            if (hover) g.fill(px, ry, px + COL_W, ry + ROW, C_HOVER);
            g.drawString(font, trim(idx + 1 + ". " + t.title(), COL_W - 16), px + 3, ry + 2, C_TEXT);
            boolean overX = in(mx, my, px + COL_W - ROW, ry, ROW, ROW);
            g.drawString(font, "✕", px + COL_W - ROW + 2, ry + 2, overX ? C_RED : C_DIM);
            if (hover) setTooltipForNextRenderPass(Component.literal(
                    t.title() + "\n" + t.author() + "\n§7" + tr("list.track.tip")));
        }
        drawStatus(g, px + COL_W, tBottom + 3, COL_W);
    }

    /**
     * Draws jam membership and host, kick labels for the host, received invites, and online
     * players who can be invited; clickJam mirrors these positions.
     */
    private void renderJam(GuiGraphics g, int mx, int my) {
        int x = left + 8, y = top + 26;

        // Host and self checks compare the local account name against names from ClientJamState,
        // so they rely on both using the same name strings.
        String me = Minecraft.getInstance().getUser().getName();
        if (ClientJamState.inJam) {
            boolean iAmHost = me.equals(ClientJamState.host);
            g.drawString(font, trim(iAmHost ? tr("jam.host_you") : tr("jam.of", ClientJamState.host), W - 16), x, y, C_TEXT);
        } else {
            g.drawString(font, trim(tr("jam.none"), W - 16), x, y, C_TEXT);
        }
        g.drawString(font, trim(tr("jam.private"), W - 16), x, y + 11, C_DIM);

        // miembros
        int ly = top + 50, lh = 80, rows = (lh - ROW) / ROW;
        // Members box is 80 pixels tall, giving (80 - 12) / 12 = 5 visible rows.
        g.drawString(font, trim(tr("jam.members", ClientJamState.members.size()), COL_W - 4), x + 2, ly + 2, C_ACCENT);
        g.fill(x, ly + ROW, x + COL_W, ly + lh, C_BOX);
        List<String> members = ClientJamState.members;
        memberScroll = clampScroll(memberScroll, members.size(), rows);
        boolean iAmHost = ClientJamState.inJam && me.equals(ClientJamState.host);
        for (int i = 0; i < rows && i + memberScroll < members.size(); i++) {
            String name = members.get(i + memberScroll);
            int ry = ly + ROW + i * ROW;
            boolean isHost = name.equals(ClientJamState.host);
            // Only the host sees kick labels, and never on their own row.
            boolean puedeExpulsar = iAmHost && !name.equals(me);
            // Label widths are capped at 70 pixels by labelWidth so a long translation cannot push
            // the name out of the column.
            int kw = labelWidth("jam.kick");
            g.drawString(font, trim((isHost ? "★ " : "• ") + name
                            + (name.equals(me) ? tr("jam.you") : ""),
                    COL_W - 6 - (puedeExpulsar ? kw + 10 : 0)), x + 3, ry + 2, isHost ? C_GOLD : C_TEXT);
            if (puedeExpulsar) {
                boolean over = in(mx, my, x + COL_W - kw - 8, ry, kw + 8, ROW);
                g.drawString(font, trim(tr("jam.kick"), kw), x + COL_W - kw - 4, ry + 2, over ? C_RED : C_DIM);
            }
        }

        // invitaciones recibidas
        int iy = ly + lh + 6, ih = H - (iy - top) - 8;
        // Invites sit below the members box: ih = 232 - 136 - 8 = 88, giving 6 rows; this list has
        // no scroll offset and always starts at the first invite.
        g.drawString(font, trim(tr("jam.invites"), COL_W - 4), x + 2, iy + 2, C_ACCENT);
        g.fill(x, iy + ROW, x + COL_W, iy + ih, C_BOX);
        List<String> inv = ClientJamState.invites;
        if (inv.isEmpty()) g.drawString(font, trim(tr("jam.invites.none"), COL_W - 8), x + 4, iy + ROW + 3, C_DIM);
        int irows = (ih - ROW) / ROW;
        for (int i = 0; i < irows && i < inv.size(); i++) {
            int ry = iy + ROW + i * ROW;
            String from = inv.get(i);
            int jw = labelWidth("jam.join");
            g.drawString(font, trim(from, COL_W - jw - 36), x + 3, ry + 2, C_TEXT);
            // Accept and decline hit areas drawn here are approximations of the areas clickJam
            // tests, which use slightly different offsets.
            boolean overA = in(mx, my, x + COL_W - 26 - jw - 4, ry, jw + 4, ROW);
            boolean overD = in(mx, my, x + COL_W - 22, ry, 22, ROW);
            g.drawString(font, trim(tr("jam.join"), jw), x + COL_W - 26 - jw, ry + 2, overA ? C_GREEN : 0xFF9FD9A6);
            g.drawString(font, "✖", x + COL_W - 14, ry + 2, overD ? C_RED : C_DIM);
        }

        // columna derecha: invitar jugadores en línea
        int px = left + W - 8 - COL_W;
        g.drawString(font, trim(tr("jam.invite_players"), COL_W - 4), px + 2, ly + 2, C_ACCENT);
        // Player column height is 232 - 50 - 30 = 152 pixels, 11 rows, stopping above the leave
        // button.
        int ph = H - (ly - top) - 30;
        g.fill(px, ly + ROW, px + COL_W, ly + ph, C_BOX);
        // Recomputed every frame from the tab list, so players joining, leaving or joining the jam
        // show up or disappear at once.
        List<String> players = invitablePlayers();
        int prows = (ph - ROW) / ROW;
        playerScroll = clampScroll(playerScroll, players.size(), prows);
        if (players.isEmpty()) g.drawString(font, trim(tr("jam.nobody"), COL_W - 8), px + 4, ly + ROW + 3, C_DIM);
        for (int i = 0; i < prows && i + playerScroll < players.size(); i++) {
            String name = players.get(i + playerScroll);
            int ry = ly + ROW + i * ROW;
            boolean hover = in(mx, my, px, ry, COL_W, ROW);
            if (hover) g.fill(px, ry, px + COL_W, ry + ROW, C_HOVER);
            int iw = labelWidth("jam.invite");
            g.drawString(font, trim(name, COL_W - iw - 12), px + 3, ry + 2, C_TEXT);
            g.drawString(font, trim(tr("jam.invite"), iw), px + COL_W - iw - 4, ry + 2, hover ? C_GREEN : C_DIM);
        }
    }

    /**
     * Right-aligns the shared status text so its right edge sits 4 pixels inside the given x,
     * trimming it to maxW first.
     */
    private void drawStatus(GuiGraphics g, int right, int y, int maxW) {
        if (status.isEmpty()) return;
        String s = trim(status, maxW);
        g.drawString(font, s, right - 4 - font.width(s), y, statusColor);
    }

    // --- entrada ---

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first; only unhandled left clicks reach the custom row handlers.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        if (button != 0) return false;
        int mx = (int) mouseX, my = (int) mouseY;
        return switch (tab) {
            case TAB_MUSIC -> clickMusic(mx, my);
            case TAB_LISTS -> clickLists(mx, my);
            default -> clickJam(mx, my);
        };
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Once a queue row is pressed, drags are swallowed; moving more than 3 pixels vertically
        // turns the press into a drag.
        if (dragFrom >= 0 && button == 0) {
            if (!dragging && Math.abs(mouseY - dragStartY) > 3) dragging = true;
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Release ends any queue press: a drag reorders, while a press that never crossed the
        // threshold plays that track.
        if (dragFrom >= 0 && button == 0) {
            int from = dragFrom;
            boolean moved = dragging;
            // State is cleared before acting so a failed or ignored release cannot leave a stale
            // drag.
            dragFrom = -1;
            dragging = false;
            int size = ClientJamState.queue.size();
            // The queue may have shrunk from a server update since the press, so an index past the
            // end is dropped.
            if (from < size) {
                if (moved) {
                    // Same row count as renderMusic (8 rows) so the drop target matches the
                    // indicator line that was drawn.
                    int ly = top + 112, rows = (H - (ly - top) - 8 - ROW) / ROW;
                    int to = dragTarget((int) mouseY, ly, rows, size);
                    if (to != from) moveQueue(from, to);
                } else { // clic corto: reproducir esa pista
                    // A short click sends PLAY_INDEX with the pressed row's queue index.
                    PacketDistributor.sendToServer(C2SActionPayload.of(Action.PLAY_INDEX, from));
                    playClick();
                }
            }
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Maps a mouse y to a queue index: rows above the list give a negative floorDiv and clamp to
     * the first visible row, rows below clamp to the last visible row, then the result is clamped
     * to the queue size.
     */
    private int dragTarget(int my, int ly, int rows, int size) {
        int fila = Math.floorDiv(my - (ly + ROW), ROW);
        fila = Math.max(0, Math.min(rows - 1, fila));
        // Example: my 20 pixels into the rows with scroll 3 gives row 1 and index 4, or size - 1
        // if the queue is shorter.
        return Math.max(0, Math.min(size - 1, fila + queueScroll));
    }

    private void moveQueue(int from, int to) {
        // Packs both indices into one long: from in the high 32 bits, to in the low 32; both are
        // non-negative here, so the OR does not sign-extend over from. Moving 2 to 5 sends
        // 0x0000000200000005.
        PacketDistributor.sendToServer(C2SActionPayload.of(Action.MOVE, ((long) from << 32) | to));
        playClick();
    }

    /** La barra de progreso responde al clic (con un poco de margen vertical). */
    private boolean overBar(int mx, int my) {
        // Accepts clicks 4 pixels above and 4 below the 3-pixel bar, and never when barW is 0.
        return barW > 0 && mx >= barX && mx < barX + barW && my >= barY - 4 && my < barY + 7;
    }

    private long seekTarget(int mx) {
        // Converts cursor x to a fraction of the bar clamped to 0..1, then to milliseconds; 68
        // pixels into a 272-pixel bar of a 180000 ms track gives 0.25 and 45000.
        double f = Math.max(0, Math.min(1, (double) (mx - barX) / barW));
        return (long) (f * barDuration);
    }

    private boolean clickMusic(int mx, int my) {
        // The seek test comes first and relies on the bar geometry from the latest render.
        if (ClientJamState.current != null && barDuration > 0 && overBar(mx, my)) {
            PacketDistributor.sendToServer(C2SActionPayload.of(Action.SEEK, seekTarget(mx)));
            playClick();
            return true;
        }
        // Must stay in step with the queue layout in renderMusic: top + 112, 8 rows of ROW pixels.
        int ly = top + 112, lh = H - (ly - top) - 8, rows = (lh - ROW) / ROW;
        int qx = left + 8;
        int qi = rowAt(mx, my, qx, ly + ROW, rows);
        if (qi >= 0 && qi + queueScroll < ClientJamState.queue.size()) {
            int idx = qi + queueScroll;
            int size = ClientJamState.queue.size();
            // Hit zones are checked right to left: remove mark in the last 12 pixels, down arrow
            // in the 12 before it, up arrow in the 12 before that, then the row body.
            if (mx >= qx + COL_W - ROW) {
                PacketDistributor.sendToServer(C2SActionPayload.of(Action.REMOVE, idx));
                playClick();
                return true;
            }
            // Arrow clicks at the list ends are consumed but send nothing.
            if (mx >= qx + COL_W - 36 && mx < qx + COL_W - 24) { // flecha ▲
                if (idx > 0) moveQueue(idx, idx - 1);
                return true;
            }
            if (mx >= qx + COL_W - 24) { // flecha ▼
                if (idx < size - 1) moveQueue(idx, idx + 1);
                return true;
            }
            // clic en el cuerpo: puede ser el inicio de un arrastre (o reproducir al soltar)
            dragFrom = idx;
            // Records the press without acting; mouseDragged and mouseReleased decide between
            // reorder and play.
            dragStartY = my;
            dragging = false;
            return true;
        }
        int rx = left + W - 8 - COL_W;
        int ri = rowAt(mx, my, rx, ly + ROW, rows);
        if (ri >= 0 && ri + resultScroll < results.size()) {
            Track t = results.get(ri + resultScroll);
            // Star cell saves to a playlist; the rest of the row adds the track to the server
            // queue.
            if (mx >= rx + COL_W - ROW) saveToList(t);
            else {
                PacketDistributor.sendToServer(new C2SAddTrackPayload(t));
                setStatus(tr("status.added", t.title()), C_GREEN);
            }
            playClick();
            return true;
        }
        return false;
    }

    /**
     * Selects a playlist on the left, or on the right removes a track from the selected list or
     * sends it to the server queue.
     */
    private boolean clickLists(int mx, int my) {
        List<Playlist> lists = ClientPlaylists.all();
        int x = left + 8;
        int boxTop = top + 26 + ROW, boxBottom = top + H - 30;
        // boxTop and boxBottom equal renderLists' values, giving 13 rows.
        int li = rowAt(mx, my, x, boxTop, (boxBottom - boxTop) / ROW);
        if (li >= 0 && li + listsScroll < lists.size()) {
            // Selecting a list resets the track scroll and cancels any pending delete confirmation
            // so it cannot carry over to another list.
            selectedList = li + listsScroll;
            listTracksScroll = 0;
            deleteConfirmUntil = 0;
            playClick();
            return true;
        }
        Playlist sel = selected();
        int px = left + W - 8 - COL_W;
        int tTop = top + 56, tBottom = top + H - 40;
        int ti = rowAt(mx, my, px, tTop, (tBottom - tTop) / ROW);
        // The selection is clamped by selected(), so a null sel only means there are no playlists.
        if (sel != null && ti >= 0 && ti + listTracksScroll < sel.tracks.size()) {
            int idx = ti + listTracksScroll;
            Track t = sel.tracks.get(idx);
            if (mx >= px + COL_W - ROW) {
                // Removal changes the stored playlist locally and saves at once; nothing is sent
                // to the server.
                sel.tracks.remove(idx);
                ClientPlaylists.save();
                setStatus(tr("status.removed_from_list"), C_DIM);
            } else {
                PacketDistributor.sendToServer(new C2SAddTrackPayload(t));
                setStatus(tr("status.added_to_queue", t.title()), C_GREEN);
            }
            playClick();
            return true;
        }
        return false;
    }

    /**
     * Checks in order the kick area of member rows, invite rows, then online players, returning
     * true when a click is consumed.
     */
    private boolean clickJam(int mx, int my) {
        int x = left + 8, ly = top + 50, lh = 80, rows = (lh - ROW) / ROW;

        // expulsar a un miembro: el botón ocupa el borde derecho de su fila
        String me = Minecraft.getInstance().getUser().getName();
        // The kick area starts at labelWidth + 8 pixels from the column edge and counts only when
        // the local player is host.
        int mi = rowAt(mx, my, x, ly + ROW, rows);
        if (mi >= 0 && mi + memberScroll < ClientJamState.members.size()
                && mx >= x + COL_W - labelWidth("jam.kick") - 8 && me.equals(ClientJamState.host)) {
            String name = ClientJamState.members.get(mi + memberScroll);
            // A host clicking their own row sends nothing and falls through to the later checks.
            if (!name.equals(me)) {
                PacketDistributor.sendToServer(C2SActionPayload.of(Action.KICK, name));
                playClick();
                return true;
            }
        }

        // Same invite geometry as renderJam: 6 rows starting at top + 148, with no scroll offset.
        int iy = ly + lh + 6, ih = H - (iy - top) - 8;
        int ii = rowAt(mx, my, x, iy + ROW, (ih - ROW) / ROW);
        if (ii >= 0 && ii < ClientJamState.invites.size()) {
            String from = ClientJamState.invites.get(ii);
            // The decline area is the last 22 pixels, the accept area extends leftwards from
            // there, and clicks on the name return false without a sound.
            if (mx >= x + COL_W - 22) PacketDistributor.sendToServer(C2SActionPayload.of(Action.DECLINE, from));
            else if (mx >= x + COL_W - 30 - labelWidth("jam.join"))
                PacketDistributor.sendToServer(C2SActionPayload.of(Action.ACCEPT, from));
            else return false;
            playClick();
            return true;
        }

        int px = left + W - 8 - COL_W;
        int ph = H - (ly - top) - 30;
        int pi = rowAt(mx, my, px, ly + ROW, (ph - ROW) / ROW);
        List<String> players = invitablePlayers();
        // Any click on a player row sends an invite for that name; the server decides whether it
        // is valid.
        if (pi >= 0 && pi + playerScroll < players.size()) {
            PacketDistributor.sendToServer(C2SActionPayload.of(Action.INVITE, players.get(pi + playerScroll)));
            playClick();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // A positive vertical scroll moves one row toward the top, and any other value moves one
        // row down; the new offset is clamped on the next render.
        int d = scrollY > 0 ? -1 : 1;
        // Which list scrolls is decided by which half of the panel the cursor is on, not by exact
        // column bounds.
        boolean leftCol = mouseX < left + W / 2.0;
        switch (tab) {
            case TAB_MUSIC -> {
                if (leftCol) queueScroll += d; else resultScroll += d;
            }
            case TAB_LISTS -> {
                if (leftCol) listsScroll += d; else listTracksScroll += d;
            }
            default -> {
                if (leftCol) memberScroll += d; else playerScroll += d;
            }
        }
        // Always reports the scroll as handled, so scrolling never reaches the base screen.
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter submits the focused field: search on the music tab, create list on the lists tab.
        boolean enter = keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER;
        if (enter && tab == TAB_MUSIC && search.isFocused()) { doSearch(); return true; }
        if (enter && tab == TAB_LISTS && newListName.isFocused()) { createList(); return true; }
        // The open key closes the screen only when no text field is focused, so typing that key's
        // letter in a field still works.
        boolean typing = getFocused() instanceof EditBox b && b.isFocused();
        if (!typing && ClientSetup.OPEN_KEY.matches(keyCode, scanCode)) { onClose(); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Returning false keeps the game running behind the screen in singleplayer so playback and
     * world updates continue.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void removed() {
        // Keeps the typed query, even if not submitted, for the next time the screen opens.
        lastQuery = search.getValue();
        ClientConfig.save(); // persiste el volumen elegido con el deslizador
        super.removed();
    }

    // --- lógica ---

    private void doSearch() {
        // Blank input is ignored; the trimmed query is stored for reopening.
        String q = search.getValue().trim();
        if (q.isEmpty()) return;
        lastQuery = q;
        // The prefix test only picks the status message; MediaResolver decides how the query is
        // really handled.
        boolean isLink = q.startsWith("http") || q.startsWith("spotify:");
        setStatus(tr(isLink ? "status.reading_link" : "status.searching"), C_DIM);
        // Disabled until whenComplete re-enables it, which avoids overlapping resolves from
        // repeated clicks.
        searchBtn.active = false;

        // A one-element array gives the per-track callback a counter it can change from inside the
        // lambda.
        int[] count = {0};
        // Each resolved track is sent from the client thread via execute, so packets and status
        // updates never run on the resolver's thread.
        MediaResolver.resolve(q, track -> Minecraft.getInstance().execute(() -> {
            if (Minecraft.getInstance().getConnection() == null) return; // sin conexión al servidor
            PacketDistributor.sendToServer(new C2SAddTrackPayload(track));
            count[0]++;
            setStatus(tr("status.added_n", count[0], track.title()), C_GREEN);
        })).whenComplete((res, err) -> Minecraft.getInstance().execute(() -> {
            // Runs on the client thread whether the resolve failed or not, so the button always
            // comes back.
            searchBtn.active = true;
            if (err != null) {
                // Uses the wrapped cause when there is one, so the error message shown is the
                // underlying failure's.
                Throwable c = err.getCause() != null ? err.getCause() : err;
                setStatus(tr("status.error", c.getMessage()), C_RED);
            } else if (res.added() > 0) {
                // With exactly one track added, the status set by the per-track callback (naming
                // that track) is kept; otherwise a count message is built, plus a not-found suffix
                // when some were skipped.
                String msg = res.added() == 1 ? status : tr("status.songs_added", res.added());
                if (res.skipped() > 0) msg += tr("status.not_found", res.skipped());
                setStatus(msg, C_GREEN);
                if (search != null) search.setValue("");
            } else {
                // Nothing added means the query was a plain search, so its results replace the
                // right column and its scroll resets.
                results = res.searchResults();
                resultScroll = 0;
                setStatus(tr("status.results", results.size()), C_DIM);
            }
        }));
    }

    /**
     * Clamps the static selection into range and writes it back as a side effect, returning null
     * only when there are no playlists.
     */
    private static Playlist selected() {
        List<Playlist> lists = ClientPlaylists.all();
        if (lists.isEmpty()) return null;
        // For example, with three lists and selectedList 5 left over from before a deletion, this
        // settles on index 2.
        selectedList = Math.max(0, Math.min(selectedList, lists.size() - 1));
        return lists.get(selectedList);
    }

    /** Lista de destino para "guardar": la seleccionada o "Favoritos" si no hay ninguna. */
    private static Playlist targetList() {
        // When no playlist exists, a favourites list with a translated name is created; being the
        // only list, it is index 0.
        Playlist p = selected();
        if (p == null) {
            p = ClientPlaylists.create(tr("list.favorites"));
            selectedList = 0;
        }
        return p;
    }

    /**
     * Saves only when the playlist's add reports the track as new, and otherwise reports it as
     * already present with no save.
     */
    private static void saveToList(Track t) {
        Playlist p = targetList();
        if (p.add(t)) {
            ClientPlaylists.save();
            setStatus(tr("status.saved_in", p.name), C_GOLD);
        } else {
            setStatus(tr("status.already_in", p.name), C_DIM);
        }
    }

    private void saveQueueToList() {
        Playlist p = targetList();
        int added = 0;
        // The current track is offered first, then the queue in order; only tracks that add
        // accepts count toward the reported number.
        if (ClientJamState.current != null && p.add(ClientJamState.current)) added++;
        for (Track t : ClientJamState.queue) if (p.add(t)) added++;
        ClientPlaylists.save();
        setStatus(tr("status.saved_n", added, p.name), C_GOLD);
    }

    /**
     * The name is passed as typed, even blank; ClientPlaylists.create handles it, and the returned
     * playlist's name is what the status shows.
     */
    private void createList() {
        Playlist p = ClientPlaylists.create(newListName.getValue());
        newListName.setValue("");
        // The new list's position is looked up because create may not append at the end.
        selectedList = ClientPlaylists.all().indexOf(p);
        // Scrolls so the new list is about five rows from the top; render clamps the value if the
        // list count is small.
        listsScroll = Math.max(0, selectedList - 5); // la nueva queda visible
        listTracksScroll = 0;
        setStatus(tr("status.list_created", p.name), C_GREEN);
    }

    /**
     * First click only arms the three-second confirmation; a second click before the deadline
     * deletes.
     */
    private void deleteSelected() {
        Playlist p = selected();
        if (p == null) return;
        long now = System.currentTimeMillis();
        // Also re-arms when the previous window has lapsed, so a slow second click starts the
        // confirmation again.
        if (now > deleteConfirmUntil) { // primer clic: pide confirmación
            deleteConfirmUntil = now + 3000;
            return;
        }
        // Clears the deadline so the label returns to normal after deletion; the selection is
        // re-clamped by the next selected() call.
        deleteConfirmUntil = 0;
        ClientPlaylists.delete(p);
        listTracksScroll = 0;
        setStatus(tr("status.list_deleted", p.name), C_DIM);
    }

    /**
     * replace true asks the server to replace the queue with the list, false to append it.
     */
    private void playSelected(boolean replace) {
        Playlist p = selected();
        if (p == null || p.tracks.isEmpty()) return;
        // Sends at most C2SAddTrackPayload.MAX_TRACKS tracks; a longer list is cut to its first
        // entries, and the status reports the number sent.
        List<Track> tracks = p.tracks.size() > C2SAddTrackPayload.MAX_TRACKS
                ? p.tracks.subList(0, C2SAddTrackPayload.MAX_TRACKS) : p.tracks;
        // List.copyOf gives the payload its own immutable list, detached from the playlist and the
        // subList view over it.
        PacketDistributor.sendToServer(new C2SAddTrackPayload(List.copyOf(tracks), replace));
        setStatus(replace ? tr("status.playing_list", p.name)
                        : tr("status.queued_n", tracks.size()), C_GREEN);
    }

    /**
     * Parameterless actions; sendNum carries one long argument such as a flag, mode or index.
     */
    private static void send(Action a) {
        PacketDistributor.sendToServer(C2SActionPayload.of(a));
    }

    private static void sendNum(Action a, long num) {
        PacketDistributor.sendToServer(C2SActionPayload.of(a, num));
    }

    /**
     * Static so static helpers like saveToList can report; the text and colour survive reopening
     * the screen.
     */
    private static void setStatus(String s, int color) {
        status = s;
        statusColor = color;
    }

    /**
     * Builds the invite column from the connection's tab list, leaving out the local player and
     * current jam members; with no connection it returns an empty list.
     */
    private List<String> invitablePlayers() {
        List<String> out = new ArrayList<>();
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn == null) return out;
        String me = Minecraft.getInstance().getUser().getName();
        for (PlayerInfo info : conn.getOnlinePlayers()) {
            String n = info.getProfile().getName();
            if (!n.equals(me) && !ClientJamState.members.contains(n)) out.add(n);
        }
        // Sorted by lowercased name, so "alex" and "Bob" order alphabetically regardless of case.
        out.sort(Comparator.comparing(String::toLowerCase));
        return out;
    }

    /**
     * Plays the standard UI click sound at normal pitch for actions that are handled without a
     * vanilla button.
     */
    private void playClick() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    /**
     * Measures a translated label but never more than 70 pixels, keeping kick, join and invite
     * columns bounded.
     */
    private int labelWidth(String key) {
        return Math.min(70, font.width(tr(key)));
    }

    /**
     * Word-wraps text to maxWidth and draws at most maxLines lines, ROW pixels apart; extra lines
     * are dropped.
     */
    private void drawWrapped(GuiGraphics g, String text, int x, int y, int maxWidth, int maxLines, int color) {
        List<FormattedCharSequence> lineas = font.split(Component.literal(text), maxWidth);
        for (int i = 0; i < lineas.size() && i < maxLines; i++) {
            g.drawString(font, lineas.get(i), x, y + i * ROW, color);
        }
    }

    /** Recorta el texto para que no desborde el ancho dado. */
    private String trim(String s, int maxWidth) {
        // Text that fits is returned unchanged; otherwise it is cut so the cut text plus the
        // ellipsis fits within maxWidth.
        if (font.width(s) <= maxWidth) return s;
        return font.plainSubstrByWidth(s, maxWidth - font.width("…")) + "…";
    }

    /**
     * Half-open rectangle test: the left and top edges are inside, the right and bottom edges are
     * outside.
     */
    private static boolean in(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Returns the visible row under the cursor in a COL_W-wide column of rows rows, or -1 outside
     * it; callers add their scroll offset.
     */
    private static int rowAt(int mx, int my, int x, int y, int rows) {
        // For example, with y = 150 and 8 rows, my 174 gives row 2, and my 246 is past 150 + 96
        // and returns -1.
        if (mx < x || mx >= x + COL_W || my < y || my >= y + rows * ROW) return -1;
        return (my - y) / ROW;
    }

    private static int clampScroll(int scroll, int size, int rows) {
        // Limits scroll to size - rows so the last page stays full; when everything fits, that is
        // negative and the result is 0. For example, 10 items in 8 rows allow at most 2.
        return Math.max(0, Math.min(scroll, size - rows));
    }

    /**
     * Slider whose 0..1 value maps linearly to 0..ClientConfig.MAX_VOLUME.
     */
    private static final class VolumeSlider extends AbstractSliderButton {
        VolumeSlider(int x, int y, int w, int h) {
            // Starts at the saved volume as a fraction of the maximum, and sets its label right
            // away since the base constructor is given an empty one.
            super(x, y, w, h, Component.empty(), (double) ClientConfig.volume / ClientConfig.MAX_VOLUME);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // The label shows the rounded volume step; for example value 0.5 shows half of
            // MAX_VOLUME, rounded to the nearest whole step.
            setMessage(ct("volume", (int) Math.round(value * ClientConfig.MAX_VOLUME)));
        }

        @Override
        protected void applyValue() {
            // Writes the rounded step straight into ClientConfig while dragging; it is saved to
            // disk when the screen closes.
            ClientConfig.volume = (int) Math.round(value * ClientConfig.MAX_VOLUME);
        }
    }
}
