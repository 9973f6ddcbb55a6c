/*
 * A TextView built from style strings. These are six-digit hex colours, an alpha in tenths from
 * 0.0 to 1.0, an alignment word, a font name and style that map to an asset file, and URL-encoded
 * text that can be underlined. The shorter constructors chain to the longest one. They fill in no
 * background colour, alpha 1.0, left alignment, the regular krub font and no decoration.
 */
package com.obtatia.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import com.obtatia.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SimpleTextView extends TextView {
    final static String LEFT = "left";
    final static String CENTER = "center";
    final static String RIGHT = "right";


    public SimpleTextView(Context context, int sizeWidth, int sizeHeight) {
        this(context, null, sizeWidth, sizeHeight, "");
        }

    public SimpleTextView(Context context, int sizeWidth, int sizeHeight, String text) {
        this(context, null, sizeWidth, sizeHeight, text);
        }

    public SimpleTextView(Context context, String fontColor, int sizeWidth, int sizeHeight, String text) {
        this(context, fontColor, null, 1.0f, LEFT, "krub", "regular", sizeWidth, sizeHeight, text);
        }

    Animation anim;

    public void setBackgroundColorWithAlpha(String bgColor, float alpha) {
        // A mapping applies only when alpha equals one of the eleven tenths exactly as a float, so
        // 0.5 gives 80 (128 of 255). Any other value, such as 0.25, stays FF, fully opaque.
        String alphaText = "FF";

        //PRE-DEFINED ALPHA VALUE
        if (alpha == 0.0f) {
            alphaText = "00";
            } else if (alpha == 0.1f) {
            alphaText = "1A";
            } else if (alpha == 0.2f) {
            alphaText = "33";
            } else if (alpha == 0.3f) {
            alphaText = "4D";
            } else if (alpha == 0.4f) {
            alphaText = "66";
            } else if (alpha == 0.5f) {
            alphaText = "80";
            } else if (alpha == 0.6f) {
            alphaText = "99";
            } else if (alpha == 0.7f) {
            alphaText = "B3";
            } else if (alpha == 0.8f) {
            alphaText = "CC";
            } else if (alpha == 0.9f) {
            alphaText = "E6";
            } else if (alpha == 1.0f) {
            alphaText = "FF";
            }
        // The alpha byte goes in front in AARRGGBB order, so bgColor 336699 at alpha 0.5 becomes
        // #80336699.
        if (bgColor != null && bgColor.length() == 6) {
            this.setBackgroundColor(Color.parseColor("#" + alphaText + bgColor));
            }
        }

    public void setAlignment(String alignment) {

        // alignment must not be null, since equals is called on it. An unknown word leaves the
        // gravity unchanged. Left and right also centre the text vertically.
        if (alignment.equals(LEFT)) {
            this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            } else if (alignment.equals(CENTER)) {
            this.setGravity(Gravity.CENTER);
            } else if (alignment.equals(RIGHT)) {
            this.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
        }

    public SimpleTextView(Context context, String fontColor, String bgColor, float alpha, String alignStr, String fontName, String fontStyle, int sizeWidth, int sizeHeight, String text) {
        this(context, fontColor, bgColor, alpha, alignStr, fontName, fontStyle, sizeWidth, sizeHeight, text, "");
        }

    public SimpleTextView(Context context, String fontColor, String bgColor, float alpha, String alignStr, String fontName, String fontStyle, int sizeWidth, int sizeHeight, String text, String decoration) {
        super(context);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setBackgroundColorWithAlpha(bgColor, alpha);


        if (fontColor != null && fontColor.length() == 6) {
            this.setTextColor(Color.parseColor("#" + fontColor));
            }
        setAlignment(alignStr);

        // decoration must not be null. Only "underline" wraps the decoded text in <u> tags parsed
        // as HTML, so any other HTML in the text is also interpreted.
        if(decoration.equals("underline")) {
            try {
            // The FROM_HTML_MODE_LEGACY flag exists from API 24 (N) on. Older versions use the
            // one-argument fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setText(Html.fromHtml("<u>" + URLDecoder.decode(text, "UTF-8") + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                setText(Html.fromHtml("<u>" + URLDecoder.decode(text, "UTF-8") + "</u>"));
                }

            } catch (UnsupportedEncodingException e) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setText(Html.fromHtml("<u>" + text + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                setText(Html.fromHtml("<u>" + text + "</u>"));
                }

                e.printStackTrace();
                }
            }
        else {

            try {
            // The text arrives URL-encoded: "Hello%20World" and "Hello+World" both decode to Hello
            // World.
            setText(URLDecoder.decode(text, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            // If UTF-8 is reported as unsupported, the raw undecoded text is shown instead.
            setText(text);
            e.printStackTrace();
                }
            }


        setFont(fontName, fontStyle);


        int sizeNormalPadding = getResources().getDimensionPixelSize(R.dimen.margin_gap);
        // The padding is half of margin_gap using integer math, so 15 px gives 7 px on every side.
        int paddingHalf = sizeNormalPadding * 50 / 100;
        this.setPadding(paddingHalf, paddingHalf, paddingHalf, paddingHalf);

        // A fully transparent background (alpha 0) drops the padding, so the text sits flush with
        // the view's edges.
        if (alpha == 0) {
            this.setPadding(0, 0, 0, 0);
            }
        }

    /**
     * Unlike the name-based setFont, this one sets line spacing to 1.4 times.
     */
    public void setFont(Typeface font) {
        this.setTypeface(font);
        this.setLineSpacing(0, 1.4f);
        }

    public void setFont(String fontName) {
        setFont(fontName, "regular");
        }

    public void setFont(String fontName, String fontStyle) {
        // Name and style must be non-empty, because substring(0, 1) throws on an empty string.
        // Both get a capital first letter, so "krub" and "regular" load fonts/Krub-Regular.ttf.
        String capitalisedName = fontName.substring(0, 1).toUpperCase() + fontName.substring(1);

        String capitalisedStyle = fontStyle.substring(0, 1).toUpperCase() + fontStyle.substring(1);

        this.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                "fonts/" + capitalisedName + "-" + capitalisedStyle + ".ttf"));

        // A multiplier of 1.0 resets any 1.4 spacing set by setFont(Typeface).
        this.setLineSpacing(0, 1.0f);
        }
    }
