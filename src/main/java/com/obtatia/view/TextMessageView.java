/*
 * A text view based on AutoResizeTextView, built from style strings. These are hex colours, an
 * alpha in tenths, an alignment word, a font asset named from a font name and style, and
 * URL-encoded text with an optional underline. The text size starts at 200, with bounds of 8 and
 * 400 handed to AutoResizeTextView. Its blink and slide-in methods start their animation right
 * away.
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
import android.view.animation.AnimationUtils;

import com.obtatia.R;
import com.obtatia.component.AutoResizeTextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class TextMessageView extends AutoResizeTextView {
    final static String LEFT = "left";
    final static String CENTER = "center";
    final static String RIGHT = "right";


    public TextMessageView(Context context, int sizeWidth, int sizeHeight) {
        this(context, null, sizeWidth, sizeHeight, "");
        }

    public TextMessageView(Context context, int sizeWidth, int sizeHeight, String text) {
        this(context, null, sizeWidth, sizeHeight, text);
        }

    public TextMessageView(Context context, String fontColor, int sizeWidth, int sizeHeight, String text) {
        // Defaults for the shorter constructors are no background colour, alpha 1.0, left
        // alignment, regular krub and no decoration.
        this(context, fontColor, null, 1.0f, LEFT, "krub", "regular", sizeWidth, sizeHeight, text);
        }

    Animation anim;

    public void setBackgroundColorWithAlpha(String bgColor, float alpha) {
        // Float equality picks the alpha byte: 0.2 gives 33 (51 of 255) and 0.9 gives E6 (230). A
        // value between the tenths, such as 0.75, keeps FF.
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
        if (bgColor != null && bgColor.length() == 6) {
            // For example, bgColor FFFFFF at alpha 0.3 is parsed as #4DFFFFFF, which is white at
            // about 30 percent opacity.
            this.setBackgroundColor(Color.parseColor("#" + alphaText + bgColor));
            }
        }

    public void setAlignment(String alignment) {

        // alignStr must not be null, since equals is called on it. Unmatched words leave the
        // gravity as it was.
        if (alignment.equals(LEFT)) {
            this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            } else if (alignment.equals(CENTER)) {
            this.setGravity(Gravity.CENTER);
            } else if (alignment.equals(RIGHT)) {
            this.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
        }

    public TextMessageView(Context context, String fontColor, String bgColor, float alpha, String alignStr, String fontName, String fontStyle, int sizeWidth, int sizeHeight, String text) {
        this(context, fontColor, bgColor, alpha, alignStr, fontName, fontStyle, sizeWidth, sizeHeight, text, "");
        }

    public TextMessageView(Context context, String fontColor, String bgColor, float alpha, String alignStr, String fontName, String fontStyle, int sizeWidth, int sizeHeight, String text, String decoration) {
        super(context);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setBackgroundColorWithAlpha(bgColor, alpha);


        if (fontColor != null && fontColor.length() == 6) {
            this.setTextColor(Color.parseColor("#" + fontColor));
            }
        setAlignment(alignStr);

        //SET DEFAULT SIZE
        this.setTextSize(200);
        this.setMaxTextSize(400);
        this.setMinTextSize(8);


        // decoration must not be null. Only "underline" wraps the text in <u> tags and parses it
        // as HTML.
        if(decoration.equals("underline")) {
            try {
                // The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists from API 24 (N) on.
                // Earlier versions use the one-argument form.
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
                // The text must be valid URL encoding. A stray % such as in "50%" makes decode
                // throw IllegalArgumentException, which is not caught here.
                setText(URLDecoder.decode(text, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                // If UTF-8 is reported as unsupported, the text is shown undecoded.
                setText(text);
                e.printStackTrace();
                }
            }


        setFont(fontName, fontStyle);

        int sizeNormalPadding = getResources().getDimensionPixelSize(R.dimen.margin_gap);
        // The padding is half of margin_gap using integer division, so 24 px gives 12 px on each
        // side.
        int paddingHalf = sizeNormalPadding * 50 / 100;
        this.setPadding(paddingHalf, paddingHalf, paddingHalf, paddingHalf);

        // Alpha 0 means there is no visible background, so the padding is removed entirely.
        if (alpha == 0) {
            this.setPadding(0, 0, 0, 0);
            }
        }

    public void setFont(Typeface font) {
        // This overload sets line spacing to 1.4 times, while the name-based one resets it to 1.0.
        this.setTypeface(font);
        this.setLineSpacing(0, 1.4f);
        }

    public void setFont(String fontName) {
        setFont(fontName, "regular");
        }

    public void setFont(String fontName, String fontStyle) {
        // Name and style must be non-empty. With fontName "krub" and style "bold", this loads
        // fonts/Krub-Bold.ttf from the app assets.
        String fileString = fontName.substring(0, 1).toUpperCase() + fontName.substring(1) + "-" + fontStyle.substring(0, 1).toUpperCase() + fontStyle.substring(1)
                + ".ttf";

        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fileString);
        this.setTypeface(tf);

        this.setLineSpacing(0, 1.0f);
        }

    /**
     * startAnimation runs the animation at once, and the new animation replaces whatever anim
     * held.
     */
    public void blink() {
        anim = AnimationUtils.loadAnimation(getContext(), R.anim.blink);
        startAnimation(anim);
        }

    public void slidein() {
        // Uses the platform's slide_in_left animation rather than an app resource.
        anim = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left);
        startAnimation(anim);
        }

    }
