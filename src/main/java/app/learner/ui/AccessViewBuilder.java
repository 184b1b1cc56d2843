/*
 * Builds the learner access screens' views in code. It resolves a fixed palette and two fonts once
 * at construction, and most helpers then create Android views styled from those values, with the
 * add helpers appending each view to a LinearLayout parent with bottom spacing. All sizes are
 * given in dp and converted through dp, and backgrounds come from roundedBackground, so changing
 * either changes every widget. Static helpers take the builder as an explicit first argument and
 * use only its public fields and methods. Click handling is handed to small listener objects that
 * wrap the caller's Function0 or Function1.
 */
package app.learner.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import org.weldevo.schoolos.learner.R;

import java.util.List;

public final class AccessViewBuilder {

    public final Context context;
    /**
     * These are resolved once in the constructor and are final, so a theme or configuration change
     * only takes effect in a new builder instance.
     */
    public final int accentColor, mutedColor, surfaceColor, borderColor;
    public final Typeface regularFont, boldFont;

    /**
     * getColor and getFont throw if a resource cannot be resolved, so construction fails outright
     * rather than producing half-styled views.
     */
    public AccessViewBuilder(Context context) {
        this.context = context;
        this.accentColor = context.getColor(R.color.learner_access_accent);
        this.mutedColor = context.getColor(R.color.learner_access_muted);
        this.surfaceColor = context.getColor(R.color.learner_access_surface);
        this.borderColor = context.getColor(R.color.learner_access_border);
        context.getColor(R.color.learner_access_border_soft);
        this.regularFont = context.getResources().getFont(R.font.onboarding_cta);
        this.boldFont = context.getResources().getFont(R.font.onboarding_cta_semibold);
    }

    /** Installs the shared window-insets listener on {@code layout}. */
    public static void consumeWindowInsets(LinearLayout layout) {
        layout.setOnApplyWindowInsetsListener(new InsetsPaddingListener(2));
    }

    /** Adds a small rounded label. */
    public static void addInfoChip(AccessViewBuilder builder, LinearLayout parent, String label) {
        // The chip is bold 11sp accent text on a border-colored pill with 10dp corners, and its
        // padding keeps the text off the rounded edges.
        TextView chip = builder.text(label, 11f, true, builder.accentColor); chip.setPadding(builder.dp(10), builder.dp(6), builder.dp(10), builder.dp(6)); chip.setBackground(builder.roundedBackground(builder.borderColor, 10));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = builder.dp(10); parent.addView(chip, params);
    }

    /** Adds a horizontally scrolling row of choice buttons; the one equal to {@code selected} is highlighted. */
    public static void addChoiceRow(AccessViewBuilder builder, LinearLayout parent, List<String> items, String selected, Function1 onSelected) {
        // One TrueAction instance is shared by the listeners of every button in this row.
        TrueAction trueAction = new TrueAction();
        Context context = builder.context;
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        // The scroll view holds the row as its single child, as HorizontalScrollView requires, so
        // a long list of choices scrolls instead of being clipped.
        scroll.setHorizontalScrollBarEnabled(false); scroll.addView(row);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollParams.bottomMargin = builder.dp(16); parent.addView(scroll, scrollParams);

        for (String label : items) {
            Button button = new Button(context);
            button.setText(label); button.setTextSize(13f); button.setTypeface(builder.boldFont);
            // Both the TextView minimum and the View minimum are set because each is enforced
            // separately, which keeps every button at least 48dp tall and 68dp wide.
            button.setAllCaps(false); button.setMinHeight(builder.dp(48)); button.setMinimumHeight(builder.dp(48)); button.setMinWidth(builder.dp(68)); button.setMinimumWidth(builder.dp(68));
            // Removing the state list animator drops the default Button press elevation, so only
            // the flat rounded background shows.
            button.setPadding(builder.dp(17), builder.dp(10), builder.dp(17), builder.dp(10)); button.setStateListAnimator(null);
            // The comparison is null-safe: a null selected highlights no button unless a label is
            // also null.
            boolean active = Intrinsics.areEqual(label, selected);
            button.setSelected(active); button.setTextColor(active ? Color.WHITE : builder.accentColor);
            button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x330E647C), builder.roundedBackground(active ? builder.accentColor : builder.borderColor, 14), null));
            button.setOnClickListener(new ChoiceButtonListener(trueAction, row, onSelected, label, builder));
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The margin is only at the end, so the last button also carries 8dp of trailing space
            // inside the scroll row.
            params.setMarginEnd(builder.dp(8)); row.addView(button, params);
        }
    }

    /**
     * Creates a text view with optional defaults: mask bit 2 uses size 14, bit 4 the
     * regular font instead of the bold one, bit 8 the muted color.
     */
    public static TextView textWithDefaults(AccessViewBuilder builder, String value, float size, int color, int mask) {
        // Bit 4 clear means bold. For example, mask 8 with size 16 keeps size 16 and bold but
        // swaps the color for mutedColor, while mask 4 with size 12 keeps the size and color but
        // uses regularFont.
        return builder.text(value, (mask & 2) != 0 ? 14.0f : size, (mask & 4) == 0, (mask & 8) != 0 ? builder.mutedColor : color);
    }

    /** Adds a horizontal progress bar at {@code fraction} of the available width. */
    public static void addProgressBar(AccessViewBuilder builder, LinearLayout parent, double fraction) {
        Context context = builder.context;
        // The track is hidden from accessibility services, so the bar is visual only.
        FrameLayout track = new FrameLayout(context); track.setBackground(builder.roundedBackground(0xFFD2E0E7, 8)); track.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        View fill = new View(context); fill.setBackground(builder.roundedBackground(builder.accentColor, 8));
        // The fill starts at zero width and gets its real width only after the track is laid out.
        track.addView(fill, new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
        // The listener clamps fraction to 0..1 and sets the fill to that share of the track width
        // on each layout change. For a 300px track and 0.4 the fill becomes 120px, and 1.5 fills
        // the whole track.
        track.addOnLayoutChangeListener(new WidthFractionListener(fill, fraction));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, builder.dp(7)); params.topMargin = builder.dp(8); params.bottomMargin = builder.dp(12);
        parent.addView(track, params);
    }

    /** Adds a tappable list row with a leading icon, one or two text lines and a chevron. */
    public final LinearLayout addListItem(LinearLayout parent, String title, String subtitle, int leadingIcon, Function0 action) {
        LinearLayout row = new LinearLayout(context); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        // The row carries the title as its content description and is focusable and clickable, so
        // accessibility services announce it as a single clickable item.
        row.setMinimumHeight(dp(76)); row.setPadding(dp(14), dp(12), dp(14), dp(12)); row.setFocusable(true); row.setClickable(true); row.setContentDescription(title);
        row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x220E647C), roundedBackground(surfaceColor, 7), null)); row.setOnClickListener(new ActionClickListener2(0, action));
        ImageView iconView = icon(leadingIcon, accentColor); iconView.setBackground(roundedBackground(borderColor, 12)); iconView.setPadding(dp(10), dp(10), dp(10), dp(10));
        row.addView(iconView, new LinearLayout.LayoutParams(dp(42), dp(42)));

        // Hiding the text column and its children from accessibility keeps the title from being
        // read twice next to the row's description, so the subtitle is not announced.
        LinearLayout textColumn = new LinearLayout(context); textColumn.setOrientation(LinearLayout.VERTICAL); textColumn.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // Mask 8 forces mutedColor, so the color argument 0 is ignored, and the title stays bold
        // at 16sp.
        textColumn.addView(AccessViewBuilder.textWithDefaults(this, title, 16f, 0, 8));
        // The subtitle uses the regular font at 12sp, and a blank subtitle adds nothing, which
        // leaves a single-line row.
        if (!StringsKt.isBlank(subtitle)) textColumn.addView(AccessViewBuilder.textWithDefaults(this, subtitle, 12f, Color.rgb(87, 110, 112), 4));
        // Zero width with weight 1 lets the text take all the space between the 42dp icon and the
        // 18dp chevron.
        ViewGroup.MarginLayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); textParams.setMarginStart(dp(12)); textParams.setMarginEnd(dp(8));
        row.addView(textColumn, textParams);
        row.addView(icon(R.drawable.ic_onboarding_chevron, accentColor), new LinearLayout.LayoutParams(dp(18), dp(18)));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(10); parent.addView(row, params);
        return row;
    }

    /** Adds a rounded card and returns it; callers add children into the card. */
    public final LinearLayout addCard(LinearLayout parent, int color) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(18), dp(18), dp(18), dp(18));
        // Callers add children after this returns, and the 18dp padding on all sides applies to
        // them.
        card.setBackground(roundedBackground(color, 7)); card.setElevation(dp(1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(14); parent.addView(card, params);
        return card;
    }

    /**
     * Converts dp to pixels by multiplying by the display density and truncating. At density
     * 2.625, dp(7) is 18.375 and becomes 18, and any value below 1/density becomes 0.
     */
    public final int dp(int value) { return (int) (value * context.getResources().getDisplayMetrics().density); }

    public final ImageView icon(int icon, int color) {
        // Icons are decorative, so they are hidden from accessibility, and the single tint
        // replaces the drawable's own colors.
        ImageView imageView = new ImageView(context); imageView.setImageResource(icon); imageView.setImageTintList(ColorStateList.valueOf(color)); imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return imageView;
    }

    /**
     * Unlike icon, this button keeps desc as its content description so it is announced. The 48dp
     * minimum with 13dp padding on each side leaves about 22dp for the image.
     */
    public final ImageButton iconButton(int icon, String desc, Function0 action) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(icon); button.setImageTintList(ColorStateList.valueOf(accentColor)); button.setContentDescription(desc);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x220E647C), roundedBackground(borderColor, 16), null));
        button.setPadding(dp(13), dp(13), dp(13), dp(13));
        // ActionClickListener2 mode 2 invokes action on each click.
        button.setMinimumWidth(dp(48)); button.setMinimumHeight(dp(48)); button.setOnClickListener(new ActionClickListener2(2, action));
        return button;
    }

    /**
     * Size is in sp through setTextSize. Every text this builder makes also gets 2dp of extra line
     * spacing and 3dp of vertical padding.
     */
    public final TextView text(String value, float size, boolean bold, int color) {
        TextView textView = new TextView(context); textView.setText(value); textView.setTextSize(size);
        textView.setTypeface(bold ? boldFont : regularFont); textView.setTextColor(color);
        textView.setLineSpacing(dp(2), 1.0f); textView.setPadding(0, dp(3), 0, dp(3));
        return textView;
    }

    /**
     * Each card gets weight 1 with zero width, so several cards added to one horizontal row share
     * its width equally. The 6dp margins on both sides give 12dp between neighbouring cards.
     */
    public final void addStatCard(LinearLayout row, String value, String label, int background) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(16), dp(16), dp(12), dp(16)); card.setBackground(roundedBackground(background, 7));
        card.addView(text(value, 28f, true, accentColor));
        card.addView(textWithDefaults(this, label, 12f, 0, 8));
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f); params.setMarginEnd(dp(6)); params.setMarginStart(dp(6));
        row.addView(card, params);
    }

    /**
     * A new drawable is returned on every call, so no two views share drawable state.
     */
    public final GradientDrawable roundedBackground(int color, int radiusDp) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(dp(radiusDp));
        return gradientDrawable;
    }

    /** The app's logo and name, laid out as a header row. */
    public final LinearLayout brandHeader() {
        LinearLayout header = new LinearLayout(context); header.setOrientation(LinearLayout.HORIZONTAL); header.setGravity(Gravity.CENTER_VERTICAL);
        // Clipping to the outline trims the logo image to the corners of the rounded accent
        // background.
        ImageView mark = new ImageView(header.getContext()); mark.setImageResource(R.drawable.ic_app_logo); mark.setBackground(roundedBackground(accentColor, 10)); mark.setClipToOutline(true); mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        ViewGroup.MarginLayoutParams markParams = new LinearLayout.LayoutParams(dp(36), dp(36)); markParams.setMarginEnd(dp(10)); header.addView(mark, markParams);
        header.addView(text("ScholarOs", 22f, true, accentColor));
        return header;
    }
}
