/*
 * Builds the rows of a tweak-editing list: a base type whose widget hooks do nothing by default, a
 * Header row that draws a title above a faint divider, and a Value row that edits one TweakEntry.
 * A Value row uses either a single on/off button or a slider paired with a text box, and always
 * adds a reset button. The owning screen gathers a row's widgets through collectWidgets, positions
 * them with layout, and draws the label with render. Value holds one double as its source of
 * truth: each accepted edit writes it, resyncs the other widgets while suppressCallbacks is set,
 * and then runs onChanged.
 */
package com.dalnetro.eurekatweaks.client.screen;

import com.dalnetro.eurekatweaks.tweak.EurekaBridge;
import com.dalnetro.eurekatweaks.tweak.TweakEntry;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Every row is a fixed height. The empty hooks let a Header, which owns no widgets, ignore them,
 * while Value overrides each one.
 */
public abstract class TweakRow {
	/**
	 * Value.layout centres 20-pixel widgets in this height, giving an offset of (24 - 20) / 2 = 2
	 * pixels from the row top.
	 */
	public static final int ROW_HEIGHT = 24;

	private static final int LABEL_COLOUR = 0xffe0e0e0;
	private static final int HEADER_COLOUR = 0xffffd966;
	/**
	 * These are the edit box text colours. TEXT_BAD marks input that could not be parsed, was not
	 * finite, or was clamped to the hard limits.
	 */
	private static final int TEXT_OK = 0xe0e0e0;
	private static final int TEXT_BAD = 0xff5555;

	public int height() {
		return ROW_HEIGHT;
	}

	public void collectWidgets(Consumer<AbstractWidget> sink) {
	}

	public void renderWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
	}

	public void setRowVisible(boolean visible) {
	}

	public void setEditable(boolean editable) {
	}

	public void layout(int left, int top, int width) {
	}

	/**
	 * Draws only the row's own text and decoration. Widgets are drawn separately through
	 * renderWidgets.
	 */
	public abstract void render(GuiGraphics graphics, Font font, int left, int top, int width);

	public static final class Header extends TweakRow {
		private final Component title;

		public Header(Component title) {
			this.title = title;
		}

		@Override
		public void render(GuiGraphics graphics, Font font, int left, int top, int width) {
			graphics.m_280614_(font, title, left, top + 8, HEADER_COLOUR, false);
			// The divider sits 5 pixels above the row's bottom edge. For top = 100 it spans y 119
			// to 120, from left to left + width, in translucent white.
			int lineY = top + ROW_HEIGHT - 5;
			graphics.m_280509_(left, lineY, left + width, lineY + 1, 0x40ffffff);
		}
	}

	public static final class Value extends TweakRow {
		private static final int RESET_WIDTH = 18;
		private static final int BOX_WIDTH = 58;
		private static final int GAP = 4;
		private static final int WIDGET_HEIGHT = 20;

		private final TweakEntry entry;
		private final Component label;
		private final Runnable onChanged;
		private final ValueSlider slider;
		private final Button toggle;
		private final EditBox editBox;
		private final Button resetButton;

		/**
		 * Holds the normalised current value. Boolean entries treat 0 as off and any other number
		 * as on.
		 */
		private double value;
		/**
		 * Set while the row writes into its own widgets, so that the callbacks those writes raise
		 * are not taken as user input.
		 */
		private boolean suppressCallbacks;

		public Value(Font font, TweakEntry entry, double initial, Runnable onChanged) {
			this.entry = entry;
			this.onChanged = onChanged;
			// Both entry and value must be assigned before the slider is built, because the
			// ValueSlider constructor reads both.
			this.value = entry.normalise(initial);
			this.label = Component.m_237115_(entry.translationKey());

			Tooltip tooltip = buildTooltip(entry);
			// A boolean entry gets a toggle and no slider or edit box; any other entry gets the
			// reverse. The unused fields stay null, which is why every widget method checks for
			// null.
			if (entry.isBoolean()) {
				this.slider = null;
				// The position and width given here are replaced by layout; only the height of
				// WIDGET_HEIGHT is kept.
				this.toggle = Button.m_253074_(booleanLabel(), b -> toggle())
						.m_252987_(0, 0, 10, WIDGET_HEIGHT)
						.m_253136_();
				this.toggle.m_257544_(tooltip);
				this.editBox = null;
			} else {
				this.slider = new ValueSlider();
				this.slider.m_257544_(tooltip);
				this.toggle = null;
				this.editBox = new EditBox(font, 0, 0, BOX_WIDTH, WIDGET_HEIGHT, label);
				this.editBox.m_94199_(24);
				// The text is filled in before the responder is attached on the next line, so this
				// first fill does not run onTextChanged.
				this.editBox.m_94144_(entry.format(value));
				this.editBox.m_257544_(tooltip);
				this.editBox.m_94151_(this::onTextChanged);
			}

			this.resetButton = Button
					.m_253074_(Component.m_237113_("\u21ba"), b -> reset())
					.m_252987_(0, 0, RESET_WIDTH, WIDGET_HEIGHT)
					.m_253136_();
			this.resetButton.m_257544_(Tooltip.m_257550_(Component.m_237110_("eurekatweaks.tooltip.reset_row", entry.format(entry.defaultValue()))));
		}

		/**
		 * A non-blank description from EurekaBridge becomes the first line of the tooltip. A
		 * missing or blank description leaves only the default-and-field line.
		 */
		private static Tooltip buildTooltip(TweakEntry entry) {
			String described = EurekaBridge.describe(entry.field()).orElse("");
			StringBuilder text = new StringBuilder();
			if (!described.isBlank()) {
				text.append(described).append('\n');
			}
			// Always present: the field id and its default keep a tweak from ever being anonymous.
			text.append(String.format(Locale.ROOT, "%s: %s   \u2022   %s",
					Component.m_237115_("eurekatweaks.tooltip.default").getString(),
					entry.format(entry.defaultValue()),
					entry.field()));
			return Tooltip.m_257550_(Component.m_237113_(text.toString()));
		}

		public TweakEntry entry() {
			return entry;
		}

		public double value() {
			return value;
		}

		/**
		 * Normalises the value and updates the widgets without running onChanged, so a value set
		 * from outside does not echo back through the change callback.
		 */
		public void setValue(double newValue) {
			this.value = entry.normalise(newValue);
			syncWidgets();
		}

		@Override
		public void collectWidgets(Consumer<AbstractWidget> sink) {
			if (slider != null) {
				sink.accept(slider);
			}
			if (toggle != null) {
				sink.accept(toggle);
			}
			if (editBox != null) {
				sink.accept(editBox);
			}
			sink.accept(resetButton);
		}

		@Override
		public void renderWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			if (slider != null) {
				slider.m_88315_(graphics, mouseX, mouseY, partialTick);
			}
			if (toggle != null) {
				toggle.m_88315_(graphics, mouseX, mouseY, partialTick);
			}
			if (editBox != null) {
				editBox.m_88315_(graphics, mouseX, mouseY, partialTick);
			}
			resetButton.m_88315_(graphics, mouseX, mouseY, partialTick);
		}

		@Override
		public void setRowVisible(boolean visible) {
			if (slider != null) {
				slider.f_93624_ = visible;
			}
			if (toggle != null) {
				toggle.f_93624_ = visible;
			}
			if (editBox != null) {
				editBox.f_93624_ = visible;
			}
			resetButton.f_93624_ = visible;
		}

		@Override
		public void setEditable(boolean editable) {
			if (slider != null) {
				slider.f_93623_ = editable;
			}
			if (toggle != null) {
				toggle.f_93623_ = editable;
			}
			if (editBox != null) {
				editBox.m_94186_(editable);
			}
			resetButton.f_93623_ = editable;
		}

		@Override
		public void layout(int left, int top, int width) {
			// Label column on the left, controls on the right; reset is the rightmost slot
			// so its gutter lines up vertically across every row.
			int labelWidth = Math.max(96, (int) (width * 0.4));
			int controlsLeft = left + labelWidth;
			int controlsRight = left + width;
			int widgetTop = top + (ROW_HEIGHT - WIDGET_HEIGHT) / 2;

			int resetLeft = controlsRight - RESET_WIDTH;
			resetButton.m_252865_(resetLeft);
			resetButton.m_253211_(widgetTop);

			if (entry.isBoolean()) {
				// For left = 10 and width = 300, controlsLeft is 130 and resetLeft is 292, giving
				// a toggle width of 292 - 4 - 130 = 158. When less room is left, the floor of 40
				// applies.
				int toggleWidth = Math.max(40, resetLeft - GAP - controlsLeft);
				toggle.m_252865_(controlsLeft);
				toggle.m_253211_(widgetTop);
				toggle.m_93674_(toggleWidth);
			} else {
				// With the same numbers, boxLeft is 292 - 4 - 58 = 230, and the slider width is
				// max(40, 230 - 4 - 130) = 96.
				int boxLeft = resetLeft - GAP - BOX_WIDTH;
				editBox.m_252865_(boxLeft);
				editBox.m_253211_(widgetTop);
				int sliderWidth = Math.max(40, boxLeft - GAP - controlsLeft);
				slider.m_252865_(controlsLeft);
				slider.m_253211_(widgetTop);
				slider.m_93674_(sliderWidth);
			}
		}

		@Override
		public void render(GuiGraphics graphics, Font font, int left, int top, int width) {
			// Uses the same label-width formula as layout, less GAP, so the text stops 4 pixels
			// before the controls. Both formulas must change together.
			int labelWidth = Math.max(96, (int) (width * 0.4)) - GAP;
			String text = font.m_92834_(label.getString(), labelWidth);
			// The y position top + (24 - 8) / 2 = top + 8 centres the text vertically in the row.
			graphics.m_280056_(font, text, left, top + (ROW_HEIGHT - 8) / 2, LABEL_COLOUR, false);
		}

		private void toggle() {
			// Any nonzero value becomes 0 and 0 becomes 1, so a value such as 0.5 counts as on and
			// switches off.
			value = (value != 0.0D) ? 0.0D : 1.0D;
			// syncWidgets clears suppressCallbacks when it finishes, which is why notifyChanged
			// must come after it; otherwise the notification would be swallowed.
			syncWidgets();
			notifyChanged();
		}

		private void reset() {
			value = entry.normalise(entry.defaultValue());
			syncWidgets();
			notifyChanged();
		}

		/**
		 * Incomplete input such as "-", "." or "-." is marked red without touching value, so
		 * typing a number one character at a time keeps the last good value.
		 */
		private void onTextChanged(String text) {
			if (suppressCallbacks || editBox == null) {
				return;
			}
			if (text.isBlank() || "-".equals(text) || ".".equals(text) || "-.".equals(text)) {
				editBox.m_94202_(TEXT_BAD);
				return;
			}
			double parsed;
			try {
				parsed = Double.parseDouble(text.trim());
			} catch (NumberFormatException notANumber) {
				editBox.m_94202_(TEXT_BAD);
				return;
			}
			// Double.parseDouble accepts "NaN" and "Infinity", so non-finite results are rejected
			// here.
			if (!Double.isFinite(parsed)) {
				editBox.m_94202_(TEXT_BAD);
				return;
			}
			// Out-of-range input is still applied, but shown in red. For example, with a hard
			// limit of 10, typing 15 stores 10 while the box keeps "15".
			double clamped = entry.clampToHardLimits(parsed);
			editBox.m_94202_(clamped == parsed ? TEXT_OK : TEXT_BAD);
			value = clamped;
			if (slider != null) {
				// The flag is held while the slider moves, so any callback the slider raises is
				// ignored and does not overwrite the text being typed.
				suppressCallbacks = true;
				slider.syncFromValue();
				suppressCallbacks = false;
			}
			notifyChanged();
		}

		/**
		 * Writing the edit box text fires onTextChanged. The flag makes that call return early, so
		 * value is not re-parsed from its own formatted text.
		 */
		private void syncWidgets() {
			suppressCallbacks = true;
			if (slider != null) {
				slider.syncFromValue();
			}
			if (toggle != null) {
				toggle.m_93666_(booleanLabel());
			}
			if (editBox != null) {
				editBox.m_94144_(entry.format(value));
				// Clears any red colour left over from earlier typing.
				editBox.m_94202_(TEXT_OK);
			}
			suppressCallbacks = false;
		}

		private void notifyChanged() {
			if (!suppressCallbacks && onChanged != null) {
				onChanged.run();
			}
		}

		/**
		 * Picks one of two shared labels depending on whether value is nonzero.
		 */
		private Component booleanLabel() {
			return value != 0.0D ? CommonComponents.f_130653_ : CommonComponents.f_130654_;
		}

		/**
		 * Slider whose positions map linearly onto the entry's configured slider range;
		 * the edit box still permits typing values outside that range.
		 */
		private final class ValueSlider extends AbstractSliderButton {
			/**
			 * The slider starts at fraction 0, then immediately takes its position and label from
			 * the row's value.
			 */
			private ValueSlider() {
				super(0, 0, 10, WIDGET_HEIGHT, Component.m_237119_(), 0.0D);
				syncFromValue();
			}

			/**
			 * Maps the value to a fraction of the slider range. For min 0, max 2 and value 0.5 the
			 * fraction is 0.25. Values outside the range are clamped, and a zero or negative span
			 * pins the slider to 0.
			 */
			void syncFromValue() {
				double span = entry.sliderMax() - entry.sliderMin();
				double fraction = span <= 0.0D ? 0.0D : (entry.clampToSlider(Value.this.value) - entry.sliderMin()) / span;
				this.f_93577_ = Math.min(1.0D, Math.max(0.0D, fraction));
				m_5695_();
			}

			@Override
			protected void m_5695_() {
				// The label shows the row's actual value, which may lie outside the slider range
				// when it was typed into the edit box.
				m_93666_(Component.m_237113_(entry.format(Value.this.value)));
			}

			/**
			 * Reverses the mapping in syncFromValue. A fraction of 0.25 with min 0 and max 2 gives
			 * a raw value of 0.5, which is then normalised.
			 */
			@Override
			protected void m_5697_() {
				if (suppressCallbacks) {
					return;
				}
				double span = entry.sliderMax() - entry.sliderMin();
				double raw = entry.sliderMin() + this.f_93577_ * span;
				Value.this.value = entry.normalise(raw);
				// The flag is set while the edit box text is rewritten, so onTextChanged ignores
				// that write. notifyChanged then runs only after the flag is cleared.
				suppressCallbacks = true;
				if (editBox != null) {
					editBox.m_94144_(entry.format(Value.this.value));
					editBox.m_94202_(TEXT_OK);
				}
				suppressCallbacks = false;
				notifyChanged();
			}
		}
	}
}
