/*
 * Builds styled Android views in code: buttons, text, cards, list rows, dividers, collapsible
 * sections and label/value status rows. Each helper takes a Context, creates a new view, sizes it
 * in dp through dp, colours it from app colour resources and returns it for the caller to place;
 * no state is shared between calls. Composite helpers such as card and expandable take views that
 * are already built and nest them inside a vertical LinearLayout. StatusRow is the one view meant
 * to change later: it is built once with its label, then updated through set with a value and a
 * Tone.
 */
package com.sollemex.fieldwatch.ui

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.sollemex.fieldwatch.R

/** Programmatic view helpers. */
internal object Ui {

    /**
     * Converts dp to pixels by multiplying by screen density and truncating toward zero, so 24 dp
     * at density 2.625 gives 63.0 and then 63 px, while 1 dp at density 0.75 gives 0.
     */
    fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()

    /**
     * The theme attribute passed as defStyleAttr supplies the button's look; isAllCaps false keeps
     * the label's casing exactly as passed.
     */
    fun primaryButton(context: Context, label: String, action: () -> Unit): MaterialButton =
        MaterialButton(context, null, R.attr.fieldWatchPrimaryButtonStyle).apply {
            text = label
            isAllCaps = false
            setOnClickListener { action() }
        }

    fun tonalButton(context: Context, label: String, action: () -> Unit): MaterialButton =
        MaterialButton(context).apply {
            text = label
            isAllCaps = false
            setOnClickListener { action() }
        }

    fun textButton(context: Context, label: String, action: () -> Unit): MaterialButton =
        MaterialButton(context, null, R.attr.fieldWatchTextButtonStyle).apply {
            text = label
            isAllCaps = false
            setOnClickListener { action() }
        }

    fun sectionLabel(context: Context, value: String): TextView =
        TextView(context).apply {
            text = value
            textSize = 16f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
            setPadding(0, dp(context, 24), 0, dp(context, 8))
            // Marks the label as a heading so screen-reader users can jump between sections.
            ViewCompat.setAccessibilityHeading(this, true)
        }

    fun title(context: Context, value: String): TextView =
        TextView(context).apply {
            text = value
            textSize = 20f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(context, R.color.onSurface))
        }

    fun body(context: Context, value: String, dim: Boolean = false): TextView =
        TextView(context).apply {
            text = value
            textSize = 17f
            setTextColor(
                ContextCompat.getColor(
                    context,
                    if (dim) R.color.onSurfaceDim else R.color.onSurface
                )
            )
            setPadding(0, dp(context, 2), 0, dp(context, 6))
        }

    /**
     * MaterialCardView is a FrameLayout, so the children are wrapped in one vertical LinearLayout
     * to stack them instead of overlapping them.
     */
    fun card(context: Context, vararg children: View): MaterialCardView =
        MaterialCardView(context).apply {
            setCardBackgroundColor(ContextCompat.getColor(context, R.color.surfaceContainer))
            strokeWidth = 0
            cardElevation = 0f
            radius = dp(context, 20).toFloat()
            // LinearLayout params with a bottom margin assume the card is added to a LinearLayout;
            // the margin spaces consecutive cards by 8 dp.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(context, 8) }
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(context, 20), dp(context, 18), dp(context, 20), dp(context, 18))
                    // Each child must not already have a parent, since Android's addView throws
                    // IllegalStateException for a view that is already attached.
                    children.forEach { addView(it) }
                }
            )
        }

    fun statusRow(context: Context, label: String, action: (() -> Unit)? = null): StatusRow =
        StatusRow(context, label, action)

    fun listRow(
        context: Context,
        name: String,
        description: String,
        meta: String,
        action: () -> Unit
    ): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            minimumHeight = dp(context, 64)
            setPadding(dp(context, 4), dp(context, 12), dp(context, 4), dp(context, 12))
            isClickable = true
            isFocusable = true
            val outValue = TypedValue()
            // resolveRefs true makes resourceId hold the theme's selectable-background drawable,
            // which gives the row press and focus feedback.
            context.theme.resolveAttribute(
                android.R.attr.selectableItemBackground,
                outValue,
                true
            )
            setBackgroundResource(outValue.resourceId)
            addView(
                TextView(context).apply {
                    text = name
                    textSize = 18f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(ContextCompat.getColor(context, R.color.onSurface))
                }
            )
            // A blank description adds no line at all, so a row holds one to three lines and its
            // height varies.
            if (description.isNotBlank()) {
                addView(
                    TextView(context).apply {
                        text = description
                        textSize = 17f
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                        setTextColor(ContextCompat.getColor(context, R.color.onSurface))
                    }
                )
            }
            if (meta.isNotBlank()) {
                addView(
                    TextView(context).apply {
                        text = meta
                        textSize = 16f
                        setTextColor(ContextCompat.getColor(context, R.color.onSurfaceDim))
                    }
                )
            }
            // Screen readers announce the non-blank lines as one utterance
            contentDescription = listOf(name, description, meta)
                .filter { it.isNotBlank() }.joinToString(". ")
            setOnClickListener { action() }
        }

    fun divider(context: Context): View =
        View(context).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.outlineVariant))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                maxOf(1, dp(context, 1))
            )
        }

    /** Collapsed section revealed on demand. */
    fun expandable(context: Context, label: String, vararg content: View): LinearLayout {
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The panel starts GONE, so it takes no space until the toggle opens it.
            visibility = View.GONE
            content.forEach { addView(it) }
        }
        // lateinit lets the click lambda refer to toggle before it is assigned; the lambda runs
        // only on a click, by which time toggle is set.
        lateinit var toggle: MaterialButton
        toggle = textButton(context, "$label  ▸") {
            // Opening is decided from the current visibility, so each click flips the state;
            // INVISIBLE would count as closed and open the panel.
            val open = panel.visibility != View.VISIBLE
            panel.visibility = if (open) View.VISIBLE else View.GONE
            toggle.text = "$label${if (open) "  ▾" else "  ▸"}"
            ViewCompat.setStateDescription(toggle, if (open) "Expanded" else "Collapsed")
        }
        // Screen readers read the bare label instead of the arrow glyph, and the state description
        // carries expanded or collapsed; it is set to Collapsed here to match the panel's starting
        // GONE state.
        toggle.contentDescription = label
        ViewCompat.setStateDescription(toggle, "Collapsed")
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(toggle)
            addView(panel)
        }
    }

    /**
     * color holds a colour resource id, not a colour value; set turns it into a colour through
     * ContextCompat.
     */
    enum class Tone(val color: Int) {
        NEUTRAL(R.color.onSurfaceDim),
        GOOD(R.color.goodGreen),
        REVIEW(R.color.warningAmber),
        URGENT(R.color.errorRed)
    }

    /** Label-left, value-right row. */
    class StatusRow(
        context: Context,
        label: String,
        action: (() -> Unit)?
    ) : LinearLayout(context) {
        private val value = TextView(context).apply {
            textSize = 17f
            gravity = Gravity.END
            setTypeface(typeface, Typeface.BOLD)
            // Zero width with weight 1 makes the value fill whatever space the label leaves, and
            // END gravity pushes its text to the right edge.
            layoutParams = LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }

        init {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(context, 52)
            setPadding(0, dp(context, 6), 0, dp(context, 6))
            // The label must stay the first child, because set reads it back with getChildAt(0).
            addView(
                TextView(context).apply {
                    text = label
                    textSize = 17f
                    setTextColor(ContextCompat.getColor(context, R.color.onSurface))
                    layoutParams =
                        LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                            .apply { marginEnd = dp(context, 16) }
                }
            )
            addView(value)
            // Only rows given an action become clickable, focusable and get press feedback; a row
            // without one stays inert.
            if (action != null) {
                isClickable = true
                isFocusable = true
                val outValue = TypedValue()
                context.theme.resolveAttribute(
                    android.R.attr.selectableItemBackground,
                    outValue,
                    true
                )
                setBackgroundResource(outValue.resourceId)
                setOnClickListener { action() }
            }
        }

        /**
         * Replaces the value text and its colour on each call; the row keeps no other state, so
         * calling set again overwrites the previous value.
         */
        fun set(text: String, tone: Tone) {
            value.text = text
            value.setTextColor(
                ContextCompat.getColor(
                    context,
                    if (tone == Tone.NEUTRAL) R.color.onSurfaceDim else tone.color
                )
            )
            // Reads the label from the first child and joins it with the value, so label Battery
            // and text Low are announced as "Battery: Low".
            val label = (getChildAt(0) as TextView).text
            contentDescription = "$label: $text"
        }
    }
}
