/*
 * Applies a named text style and a lightly tagged string to a TextView. Style names map to style
 * resources in a static table that WUIConfig can extend when the class loads; a null or unknown
 * name falls back to a default style. The resource overload reads layout and text attributes from
 * the style, with its textAppearance supplying fallbacks. It then parses the text with
 * SpanTagParser, resolves four entities, and turns a, b, i and lk tags into spans on the displayed
 * text.
 */
package com.sollavia.webui;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import com.sollavia.webui.util.tagparser.SpanTagParser;
import com.sollavia.webui.util.tagparser.TagSpan;

import java.util.HashMap;
import java.util.Map;

public class WUITextStyle {

    /**
     * Shared by all calls and filled once in the static block; putExtraTextStyles may add entries
     * or replace built-in ones.
     */
    private static final HashMap<String, Integer> STYLES = new HashMap<>();

    static {
        STYLES.put("content_small", R.style.WUIText_content_small);
        STYLES.put("content_large", R.style.WUIText_content_large);
        STYLES.put("content_xlarge", R.style.WUIText_content_xlarge);
        STYLES.put("block_title", R.style.WUIText_block_title);
        STYLES.put("field_error", R.style.WUIText_field_error);

        WUIConfig.get().putExtraTextStyles(STYLES);
    }

    public static void applyStyledText(@NonNull TextView textView, @Nullable String text, @Nullable String style) {
        applyStyledText(textView, text, style, R.style.WUIText);
    }

    public static void applyStyledText(@NonNull TextView textView, @Nullable String text, @Nullable String style, @StyleRes int def) {
        // A null style and an unknown name both end up with def.
        Integer styleId = style != null ? STYLES.get(style) : null;
        if (styleId == null) {
            styleId = def;
        }

        applyStyledText(textView, text, styleId);
    }

    public static void applyStyledText(@NonNull TextView textView, @Nullable String text, @StyleRes int resid) {
        TypedArray typedArray = textView.getContext().obtainStyledAttributes(resid, R.styleable.WUITextStyle);

        textView.setBackground(typedArray.getDrawable(R.styleable.WUITextStyle_android_background));
        textView.setGravity(typedArray.getInt(R.styleable.WUITextStyle_android_gravity, Gravity.START));

        int padding;
        textView.setMinWidth(typedArray.getDimensionPixelSize(R.styleable.WUITextStyle_android_minWidth, 0));
        textView.setMinHeight(typedArray.getDimensionPixelSize(R.styleable.WUITextStyle_android_minHeight, 0));
        padding = typedArray.getDimensionPixelOffset(R.styleable.WUITextStyle_android_padding, 0);
        // Horizontal padding resolves paddingStart, then paddingLeft, then padding, then 0.
        // Example: with padding 8px and paddingTop 4px the result is (8, 4, 8, 8).
        textView.setPadding(
                typedArray.getDimensionPixelOffset(R.styleable.WUITextStyle_android_paddingStart, typedArray.getDimensionPixelOffset(R.styleable.WUITextStyle_android_paddingLeft, padding)),
                typedArray.getDimensionPixelOffset(R.styleable.WUITextStyle_android_paddingTop, padding),
                typedArray.getDimensionPixelOffset(R.styleable.WUITextStyle_android_paddingEnd, typedArray.getDimensionPixelOffset(R.styleable.WUITextStyle_android_paddingRight, padding)),
                typedArray.getDimensionPixelOffset(R.styleable.WUITextStyle_android_paddingBottom, padding));

        // Used when neither the style nor its textAppearance sets a value: 16 (applied as pixels
        // below), black, normal weight, no caps.
        int defTextSize = 16;
        int defTextColor = Color.BLACK;
        int defTextStyle = Typeface.NORMAL;
        boolean defTextAllCaps = false;

        // Values set directly on the style are read afterwards with these as defaults, so they
        // override the textAppearance.
        int textAppearance = typedArray.getResourceId(R.styleable.WUITextStyle_android_textAppearance, 0);
        if (textAppearance != 0) {
            TypedArray appearanceArray = textView.getContext().obtainStyledAttributes(textAppearance, R.styleable.WUITextStyle);
            defTextSize = appearanceArray.getDimensionPixelSize(R.styleable.WUITextStyle_android_textSize, defTextSize);
            defTextColor = appearanceArray.getColor(R.styleable.WUITextStyle_android_textColor, defTextColor);
            defTextStyle = appearanceArray.getInt(R.styleable.WUITextStyle_android_textStyle, defTextStyle);
            defTextAllCaps = appearanceArray.getBoolean(R.styleable.WUITextStyle_android_textAllCaps, defTextAllCaps);
            appearanceArray.recycle();
        }

        int textSize = typedArray.getDimensionPixelSize(R.styleable.WUITextStyle_android_textSize, defTextSize);
        int textColor = typedArray.getColor(R.styleable.WUITextStyle_android_textColor, defTextColor);
        int textStyle = typedArray.getInt(R.styleable.WUITextStyle_android_textStyle, defTextStyle);
        boolean textAllCaps = typedArray.getBoolean(R.styleable.WUITextStyle_android_textAllCaps, defTextAllCaps);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setTextColor(textColor);
        textView.setTypeface(null, textStyle);
        // Recycled only after the last read; textColor stays in a local because the lk span below
        // needs it.
        typedArray.recycle();

        SpanTagParser tagParser = new SpanTagParser() {
            @Nullable
            @Override
            protected String onReplaceTag(@NonNull String tag, @NonNull Map<String, String> args) {
                return null;
            }

            @Nullable
            @Override
            protected String onReplaceEntity(@NonNull String entity) {
                // Only these four named entities are replaced; any other name returns null.
                switch (entity) {
                    case "quot":
                        return "\"";
                    case "lt":
                        return "<";
                    case "gt":
                        return ">";
                    case "amp":
                        return "&";
                }

                return null;
            }
        };

        tagParser.process(text);

        // Uppercasing is applied to the parsed text only, so tag names and href values keep their
        // case.
        SpannableString spannable = new SpannableString(textAllCaps ? tagParser.getText().toUpperCase() : tagParser.getText());

        for (TagSpan tagSpan : tagParser.getTagSpans()) {
            switch (tagSpan.name) {
                case "a":
                    // An a tag without href gets no span and stays plain text.
                    do {
                        String href = tagSpan.args.get("href");

                        if (href != null) {
                            spannable.setSpan(new URLSpan(href), tagSpan.startPos, tagSpan.endPos, 0);
                        }
                    } while (false);

                    break;

                case "b":
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), tagSpan.startPos, tagSpan.endPos, 0);
                    break;

                case "i":
                    spannable.setSpan(new StyleSpan(Typeface.ITALIC), tagSpan.startPos, tagSpan.endPos, 0);
                    break;

                case "lk":
                    // Keeps the RGB of the text color and sets its alpha to 0x99 (153 of 255); &
                    // binds before |, so black 0xFF000000 becomes 0x99000000.
                    spannable.setSpan(new ForegroundColorSpan(textColor & 0x00ffffff | 0x99000000), tagSpan.startPos, tagSpan.endPos, 0);
                    break;
            }
        }

        textView.setText(spannable);
    }
}
