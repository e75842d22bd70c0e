/*
 * Runs the tuning screen. It starts from the registry defaults, overlays the latest server
 * snapshot, and builds section headers and value rows from TweakRegistry. Edits, presets and the
 * speed slider write into working and mark their fields touched, while server syncs only overwrite
 * fields that are not touched. Apply and Save send every row's value in one C2SApplyTweaksPacket
 * and then clear touched. Controls are disabled unless the server reports the screen as editable
 * and Eureka as available. Each frame, only the rows from scrollRow to scrollRow + visibleRowCount
 * are laid out and drawn.
 */
package com.dalnetro.eurekatweaks.client.screen;

import com.dalnetro.eurekatweaks.client.ShipSpeedProbe;
import com.dalnetro.eurekatweaks.net.C2SApplyTweaksPacket;
import com.dalnetro.eurekatweaks.net.C2SRequestTweaksPacket;
import com.dalnetro.eurekatweaks.net.S2CSyncTweaksPacket;
import com.dalnetro.eurekatweaks.net.TweaksNetwork;
import com.dalnetro.eurekatweaks.tweak.TweakEntry;
import com.dalnetro.eurekatweaks.tweak.TweakRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Tuning screen over Eureka's config values.
 *
 * <p>Rows are built from the registered {@link TweakEntry} list. Apply sends the
 * edited values to the server; Save also asks it to persist them.
 */
public final class EurekaTweaksScreen extends Screen {

    private static final int PANEL_MAX_WIDTH = 460;
    /**
     * The list starts at HEADER_HEIGHT, and FOOTER_HEIGHT is the band reserved for Apply, Save and
     * Done. Both are subtracted from f_96544_ to size the list.
     */
    private static final int HEADER_HEIGHT = 96;
    private static final int FOOTER_HEIGHT = 34;
    /**
     * How long a status message stays shown after setStatus. renderStatus compares this against
     * the wall clock.
     */
    private static final long STATUS_DURATION_MS = 4000L;

    /** Values currently shown in the screen, keyed by Eureka field name. */
    private final Map<String, Double> working = new LinkedHashMap<>();
    /** Fields the player has edited and Apply/Save has not yet swept up. */
    private final Set<String> touched = new HashSet<>();

    private final List<TweakRow> rows = new ArrayList<>();
    /**
     * Holds the value rows by field name, in the same order as rows. send iterates this map, so it
     * sets the field order of the packet.
     */
    private final Map<String, TweakRow.Value> valueRows = new LinkedHashMap<>();

    /**
     * Both flags start true and are overwritten by every sync. canEdit requires both to be true.
     */
    private boolean editable = true;
    private boolean eurekaAvailable = true;
    private String unavailableReason = "";

    private int panelLeft;
    private int panelWidth;
    private int listTop;
    private int visibleRowCount;
    /**
     * Index of the first row shown. clampScroll keeps it within 0 to rows.size() -
     * visibleRowCount.
     */
    private int scrollRow;

    private SpeedMultiplierSlider speedSlider;
    private Button applyButton;
    private Button saveButton;

    private Component status = Component.m_237119_();
    private long statusExpiresAt;

    private OptionalDouble shipSpeed = OptionalDouble.empty();
    /**
     * Counts screen ticks so that the ship speed is polled only every fifth tick.
     */
    private int speedPollCounter;

    public EurekaTweaksScreen() {
        super(Component.m_237115_("eurekatweaks.screen.title"));
        // Defaults go in first so every registered field has a value before any sync arrives. The
        // stored snapshot then overrides them, and since touched is still empty, every synced
        // field is taken.
        working.putAll(TweakRegistry.defaults());
        S2CSyncTweaksPacket.latest().ifPresent(this::adoptSyncState);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The width is capped at 460 and otherwise leaves 20 on each side. For example, f_96543_ =
        // 400 gives panelWidth 360 and panelLeft 20.
        panelWidth = Math.min(PANEL_MAX_WIDTH, f_96543_ - 40);
        panelLeft = (f_96543_ - panelWidth) / 2;
        listTop = HEADER_HEIGHT;

        // The list always gets at least one row's height, so visibleRowCount is at least 1 even on
        // a very short screen.
        final int listSpace = Math.max(TweakRow.ROW_HEIGHT, f_96544_ - HEADER_HEIGHT - FOOTER_HEIGHT);
        visibleRowCount = Math.max(1, listSpace / TweakRow.ROW_HEIGHT);

        // Header and rows read working, so each rebuild shows the current state. clampScroll must
        // follow buildRows because the row count bounds the scroll, and updateControlStates runs
        // last because it needs the buttons to exist.
        buildHeaderControls();
        buildRows();
        buildFooterControls();
        clampScroll();
        updateControlStates();
    }

    private void buildHeaderControls() {
        // The slider's starting position is inferred from the current working values rather than
        // stored separately.
        final double multiplier = TweakRegistry.inferSpeedMultiplier(working);
        speedSlider = new SpeedMultiplierSlider(panelLeft, 40, panelWidth, 20, multiplier);
        m_142416_(speedSlider);

        final int top = 64;
        final TweakRegistry.Preset[] presets = TweakRegistry.Preset.values();
        final int buttonGap = 4;
        // One gap per preset: the gaps between the preset buttons plus the one before the reset
        // button.
        final int totalGap = buttonGap * presets.length;
        // Width is split across presets plus the reset button. With 460 width and 4 presets:
        // (460-16)/5 = 88 each.
        final int buttonWidth = (panelWidth - totalGap) / (presets.length + 1);
        int x = panelLeft;
        for (final TweakRegistry.Preset preset : presets) {
            m_142416_(Button.m_253074_(Component.m_237115_(preset.translationKey()),
                            b -> applyPreset(preset))
                    .m_252987_(x, top, buttonWidth, 20).m_253136_());
            x += buttonWidth + buttonGap;
        }
        // The reset button takes the rest of the panel up to its right edge, which absorbs the
        // remainder of the integer division above.
        m_142416_(Button.m_253074_(Component.m_237115_("eurekatweaks.label.reset_all"),
                        b -> applyAll(TweakRegistry.defaults(), TweakRegistry.DEFAULT_SPEED_MULTIPLIER))
                .m_252987_(x, top, panelLeft + panelWidth - x, 20).m_253136_());
    }

    private void buildRows() {
        rows.clear();
        valueRows.clear();
        for (final TweakEntry.Section section : TweakRegistry.sections()) {
            final List<TweakEntry> entries = TweakRegistry.inSection(section);
            // Sections without entries get no header row.
            if (entries.isEmpty()) {
                continue;
            }
            rows.add(new TweakRow.Header(Component.m_237115_(section.titleKey())));
            for (final TweakEntry entry : entries) {
                // A field missing from working falls back to the entry's default.
                final double current = working.getOrDefault(entry.field(), entry.defaultValue());
                final TweakRow.Value row = new TweakRow.Value(f_96547_, entry, current,
                        () -> onRowEdited(entry.field()));
                rows.add(row);
                valueRows.put(entry.field(), row);
            }
        }
        // Registered for input only; each row draws its own widgets and only rows in view are shown.
        for (final TweakRow row : rows) {
            row.collectWidgets(widget -> m_7787_(widget));
            row.setRowVisible(false);
        }
    }

    private void buildFooterControls() {
        // Three buttons with two 4-pixel gaps between them. For example, panelWidth 360 gives
        // min(110, 117) = 110 per button and a totalWidth of 338.
        final int buttonWidth = Math.min(110, (panelWidth - 8) / 3);
        // The buttons sit 6 below the top of the footer band.
        final int y = f_96544_ - FOOTER_HEIGHT + 6;
        final int totalWidth = buttonWidth * 3 + 8;
        int x = (f_96543_ - totalWidth) / 2;
        applyButton = m_142416_(Button.m_253074_(Component.m_237115_("eurekatweaks.label.apply"),
                b -> send(false)).m_252987_(x, y, buttonWidth, 20).m_253136_());
        x += buttonWidth + 4;
        saveButton = m_142416_(Button.m_253074_(Component.m_237115_("eurekatweaks.label.save"),
                b -> send(true)).m_252987_(x, y, buttonWidth, 20).m_253136_());
        x += buttonWidth + 4;
        m_142416_(Button.m_253074_(Component.m_237115_("eurekatweaks.label.done"),
                b -> m_7379_()).m_252987_(x, y, buttonWidth, 20).m_253136_());
    }

    /** Applies an incoming server snapshot without clobbering the player's in-progress edits. */
    public void acceptSync(final S2CSyncTweaksPacket sync) {
        // adoptSyncState has already put the untouched values into working. The loop below also
        // pushes them into the rows, and working then takes row.value() so that it matches what
        // each row holds.
        adoptSyncState(sync);
        for (final Map.Entry<String, Double> synced : sync.values().entrySet()) {
            // A touched field keeps the player's edit until Apply or Save clears touched.
            if (touched.contains(synced.getKey())) {
                continue;
            }
            final TweakRow.Value row = valueRows.get(synced.getKey());
            if (row != null) {
                row.setValue(synced.getValue());
                working.put(synced.getKey(), row.value());
            }
        }
        if (speedSlider != null) {
            // Recomputed from working so the slider follows the server's values. setMultiplier
            // only moves the slider and its label and does not rescale any rows.
            speedSlider.setMultiplier(TweakRegistry.inferSpeedMultiplier(working));
        }
        updateControlStates();
    }

    /**
     * Called from the constructor, before any row exists, and from acceptSync. It only updates the
     * flags and working and never touches widgets.
     */
    private void adoptSyncState(final S2CSyncTweaksPacket sync) {
        editable = sync.editable();
        eurekaAvailable = sync.eurekaAvailable();
        unavailableReason = sync.unavailableReason();
        for (final Map.Entry<String, Double> synced : sync.values().entrySet()) {
            if (!touched.contains(synced.getKey())) {
                working.put(synced.getKey(), synced.getValue());
            }
        }
    }

    private void send(final boolean persist) {
        // When editing is not allowed, nothing is sent and touched stays as it is.
        if (!canEdit()) {
            return;
        }
        final Map<String, Double> values = new LinkedHashMap<>();
        // Every row is sent, not only the touched ones, so the server receives a full set of
        // values.
        for (final Map.Entry<String, TweakRow.Value> row : valueRows.entrySet()) {
            values.put(row.getKey(), row.getValue().value());
        }
        TweaksNetwork.sendToServer(new C2SApplyTweaksPacket(values, persist));
        // Clearing touched lets later syncs overwrite these fields again.
        touched.clear();
        // The status is set right after sending, without waiting for any reply from the server.
        setStatus(Component.m_237115_(persist ? "eurekatweaks.message.saved" : "eurekatweaks.message.applied"));
    }

    private void onRowEdited(final String field) {
        final TweakRow.Value row = valueRows.get(field);
        // An edit for a field without a value row is ignored.
        if (row == null) {
            return;
        }
        touched.add(field);
        working.put(field, row.value());
    }

    private void applyPreset(final TweakRegistry.Preset preset) {
        applyAll(TweakRegistry.preset(preset), preset.multiplier());
    }

    /**
     * Fields without a row are skipped. Every applied field is marked touched, so a sync cannot
     * undo it before Apply. The multiplier is set last and only moves the slider, without
     * rescaling the rows a second time.
     */
    private void applyAll(final Map<String, Double> values, final double multiplier) {
        for (final Map.Entry<String, Double> value : values.entrySet()) {
            final TweakRow.Value row = valueRows.get(value.getKey());
            if (row == null) {
                continue;
            }
            row.setValue(value.getValue());
            working.put(value.getKey(), row.value());
            touched.add(value.getKey());
        }
        if (speedSlider != null) {
            speedSlider.setMultiplier(multiplier);
        }
    }

    private void applySpeedMultiplier(final double multiplier) {
        // Only speed-scaled entries present both in the scaled map and as rows are changed. All
        // other fields keep their values.
        final Map<String, Double> scaled = TweakRegistry.scaledBySpeedMultiplier(multiplier);
        for (final TweakEntry entry : TweakRegistry.speedScaledEntries()) {
            final Double value = scaled.get(entry.field());
            final TweakRow.Value row = valueRows.get(entry.field());
            if (value == null || row == null) {
                continue;
            }
            row.setValue(value);
            working.put(entry.field(), row.value());
            touched.add(entry.field());
        }
    }

    private boolean canEdit() {
        return editable && eurekaAvailable;
    }

    private void updateControlStates() {
        final boolean allowed = canEdit();
        for (final TweakRow row : rows) {
            row.setEditable(allowed);
        }
        if (speedSlider != null) {
            // The slider and both send buttons follow allowed. Done is not kept in a field, so
            // this method never changes it.
            speedSlider.f_93623_ = allowed;
        }
        if (applyButton != null) {
            applyButton.f_93623_ = allowed;
        }
        if (saveButton != null) {
            saveButton.f_93623_ = allowed;
        }
    }

    private void setStatus(final Component message) {
        status = message;
        statusExpiresAt = System.currentTimeMillis() + STATUS_DURATION_MS;
    }

    private void clampScroll() {
        // For example, 30 rows with 10 visible gives maxScroll 20, and fewer rows than visible
        // gives 0.
        final int maxScroll = Math.max(0, rows.size() - visibleRowCount);
        scrollRow = Mth.m_14045_(scrollRow, 0, maxScroll);
    }

    @Override
    public boolean m_6050_(final double mouseX, final double mouseY, final double delta) {
        // Only wheel events over the list area are consumed here. All others go on to super.
        if (mouseY >= listTop && mouseY < listBottom()) {
            final int before = scrollRow;
            // Each wheel event moves exactly one row, whatever the size of delta. A positive delta
            // lowers scrollRow.
            scrollRow -= (int) Math.signum(delta);
            clampScroll();
            if (scrollRow != before) {
                m_7522_(null); // drop focus so a widget scrolled out of view keeps no input
            }
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private int listBottom() {
        // Bottom of the list area. The banner is drawn 4 below it.
        return listTop + visibleRowCount * TweakRow.ROW_HEIGHT;
    }

    @Override
    public void m_86600_() {
        // Because the counter is incremented first, the probe runs at counts 5, 10, 15 and so on.
        // The first poll comes on the fifth tick, and shipSpeed stays empty until then.
        if (++speedPollCounter % 5 == 0) {
            shipSpeed = ShipSpeedProbe.currentSpeed();
        }
    }

    @Override
    public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        m_280273_(graphics);
        // Layout runs before super's pass on every frame, so widget positions follow the current
        // scroll position.
        layoutVisibleRows();

        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 12, 0xFFFFFF);
        renderShipSpeed(graphics);
        renderBanner(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        int y = listTop;
        // Uses the same index range as layoutVisibleRows, and y advances by row.height() in both
        // loops. Drawn rows therefore line up with their laid-out widgets.
        for (int i = scrollRow; i < rows.size() && i < scrollRow + visibleRowCount; i++) {
            final TweakRow row = rows.get(i);
            row.render(graphics, f_96547_, panelLeft, y, panelWidth);
            row.renderWidgets(graphics, mouseX, mouseY, partialTick);
            y += row.height();
        }

        renderScrollbar(graphics);
        renderStatus(graphics);
    }

    private void layoutVisibleRows() {
        for (final TweakRow row : rows) {
            // All rows are hidden first so that rows which scrolled out of view do not stay
            // visible.
            row.setRowVisible(false);
        }
        int y = listTop;
        for (int i = scrollRow; i < rows.size() && i < scrollRow + visibleRowCount; i++) {
            final TweakRow row = rows.get(i);
            row.setRowVisible(true);
            row.layout(panelLeft, y, panelWidth);
            y += row.height();
        }
    }

    private void renderShipSpeed(final GuiGraphics graphics) {
        if (shipSpeed.isEmpty()) {
            return;
        }
        final Component line = Component.m_237110_("eurekatweaks.label.current_speed",
                String.format(Locale.ROOT, "%.2f m/s", shipSpeed.getAsDouble())).m_130940_(ChatFormatting.AQUA);
        graphics.m_280653_(f_96547_, line, f_96543_ / 2, 24, 0xFFFFFF);
    }

    private void renderBanner(final GuiGraphics graphics) {
        Component banner = null;
        // An unavailable Eureka takes precedence over the read-only notice, so at most one banner
        // is drawn.
        if (!eurekaAvailable) {
            // A blank reason adds nothing. Otherwise the reason is appended in parentheses.
            final String reason = unavailableReason.isBlank() ? "" : " (" + unavailableReason + ")";
            banner = Component.m_237115_("eurekatweaks.message.eureka_unavailable")
                    .m_130946_(reason).m_130940_(ChatFormatting.RED);
        } else if (!editable) {
            banner = Component.m_237115_("eurekatweaks.label.read_only").m_130940_(ChatFormatting.YELLOW);
        }
        if (banner != null) {
            graphics.m_280653_(f_96547_, banner, f_96543_ / 2, listBottom() + 4, 0xFFFFFF);
        }
    }

    private void renderScrollbar(final GuiGraphics graphics) {
        // No scrollbar is drawn when all rows fit. This also keeps maxScroll from being zero in
        // the division below.
        final int maxScroll = rows.size() - visibleRowCount;
        if (maxScroll <= 0) {
            return;
        }
        final int trackLeft = panelLeft + panelWidth + 4;
        final int trackTop = listTop;
        final int trackHeight = visibleRowCount * TweakRow.ROW_HEIGHT;
        graphics.m_280509_(trackLeft, trackTop, trackLeft + 4, trackTop + trackHeight, 0x40000000);
        // The thumb's height is proportional to the visible share, with a minimum of 16. For
        // example, a 200-tall track with 10 of 40 rows visible gives a thumb 50 tall.
        final int thumbHeight = Math.max(16, trackHeight * visibleRowCount / rows.size());
        // For example, scrollRow 15 of maxScroll 30, with a track 200 tall and a thumb 50 tall,
        // puts the thumb 75 below the top of the track.
        final int thumbTop = trackTop + (trackHeight - thumbHeight) * scrollRow / maxScroll;
        graphics.m_280509_(trackLeft, thumbTop, trackLeft + 4, thumbTop + thumbHeight, 0xC0C0C0C0);
    }

    private void renderStatus(final GuiGraphics graphics) {
        // The status shows until statusExpiresAt. Before any setStatus call that value is 0, so
        // nothing is drawn.
        if (System.currentTimeMillis() > statusExpiresAt) {
            return;
        }
        graphics.m_280653_(f_96547_, status.m_6881_().m_130940_(ChatFormatting.GREEN),
                f_96543_ / 2, f_96544_ - 40, 0xFFFFFF);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /** Slider for one multiplier that rescales all speed-scaled fields at once. */
    private final class SpeedMultiplierSlider extends AbstractSliderButton {

        private SpeedMultiplierSlider(final int x, final int y, final int width, final int height,
                                      final double multiplier) {
            super(x, y, width, height, Component.m_237119_(), 0.0);
            // The base constructor gets 0.0, then the position is set from the multiplier and the
            // label is refreshed.
            this.f_93577_ = toFraction(multiplier);
            m_5695_();
        }

        /**
         * Moves the slider and relabels it without calling m_5697_, so no rows are rescaled.
         */
        void setMultiplier(final double multiplier) {
            this.f_93577_ = toFraction(multiplier);
            m_5695_();
        }

        double multiplier() {
            return fromFraction(f_93577_);
        }

        /** Log scale from 0.1x to 20x. */
        private double toFraction(final double multiplier) {
            final double clamped = TweakRegistry.clampSpeedMultiplier(multiplier);
            // Fraction 0 maps to MIN_SPEED_MULTIPLIER and fraction 1 maps to 200 times it. For
            // example, with a 0.1 minimum, a 1x multiplier gives log(10)/log(200) ≈ 0.43.
            final double span = Math.log(200.0); // log(20/0.1)
            return Mth.m_14008_(Math.log(clamped / TweakRegistry.MIN_SPEED_MULTIPLIER) / span, 0.0, 1.0);
        }

        private double fromFraction(final double fraction) {
            final double span = Math.log(200.0);
            // Inverse of toFraction, clamped again to the allowed multiplier range.
            return TweakRegistry.clampSpeedMultiplier(TweakRegistry.MIN_SPEED_MULTIPLIER * Math.exp(fraction * span));
        }

        @Override
        protected void m_5695_() {
            m_93666_(Component.m_237115_("eurekatweaks.label.speed_multiplier")
                    .m_7220_(Component.m_237113_(String.format(Locale.ROOT, ": %.2fx", multiplier()))));
        }

        @Override
        protected void m_5697_() {
            // Rescales every speed-scaled row and marks those fields touched, through
            // applySpeedMultiplier.
            applySpeedMultiplier(multiplier());
        }
    }

    /** Requests the current values from the server and opens the screen; they are taken in when the sync arrives. */
    public static void open() {
        final Minecraft minecraft = Minecraft.m_91087_();
        // Without a player, nothing is requested and no screen opens.
        if (minecraft.f_91074_ == null) {
            return;
        }
        // The request goes out before the screen is built. The constructor uses the stored latest
        // snapshot in the meantime, and the reply reaches the screen through acceptSync.
        TweaksNetwork.sendToServer(new C2SRequestTweaksPacket());
        minecraft.m_91152_(new EurekaTweaksScreen());
    }
}
