/*
 * A text view that configures itself in its constructor. It sets optional text and background
 * colours from six-digit hex strings and gravity from an alignment word. It loads a font from the
 * app's font assets, shows URL-decoded text that can be underlined through HTML, and sets padding
 * that depends on the background alpha. Every shorter constructor funnels into the eleven-argument
 * one, supplying left alignment, the krub regular font, no background and no decoration. Public
 * setters change alignment, font and background afterwards, and two methods run one-off
 * animations.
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

public class TextSmileyDescView extends AutoResizeTextView {	
	/**
	 * Holds the animation last loaded by blink or slidein; each call replaces it.
	 */
	Animation anim;
	static final String RIGHT = "right";
	static final String LEFT = "left";
	static final String CENTER = "center";
	
	public TextSmileyDescView(Context context, int viewWidth, int viewHeight) {
		this(context, null, viewWidth, viewHeight, "");
	}
	
	public TextSmileyDescView(Context context, int viewWidth, int viewHeight,
            String text) {
		this(context, null, viewWidth, viewHeight, text);
	}
	
	public TextSmileyDescView(Context context,
            String textColor, int viewWidth, int viewHeight,
            String text) {
		this(context, textColor, null, 1.0f, LEFT, "krub",
                "regular", viewWidth, viewHeight, text);
	}
		 
	/**
	 * Builds an ARGB string by prefixing one of eleven alpha codes to the six-digit colour. The
	 * float is compared with ==, so only the exact literals 0.0f to 1.0f in tenths match, and any
	 * other alpha, such as 0.25f, keeps the FF default. A null colour, or one whose length is not
	 * six, leaves the background untouched; non-hex characters make Color.parseColor throw.
	 */
	public void setBackgroundColorWithAlpha(String hexColor, float alpha) {
		String alphaHex = "FF";
		if (alpha == 0.0f)
			alphaHex = "00";
		else if (alpha == 0.1f)
			alphaHex = "1A";
		else if (alpha == 0.2f)
			alphaHex = "33";
		else if (alpha == 0.3f)
			alphaHex = "4D";
		else if (alpha == 0.4f)
			alphaHex = "66";
		else if (alpha == 0.5f)
			alphaHex = "80";
		else if (alpha == 0.6f)
			alphaHex = "99";
		else if (alpha == 0.7f)
			alphaHex = "B3";
		else if (alpha == 0.8f)
			alphaHex = "CC";
		else if (alpha == 0.9f)
			alphaHex = "E6";
		else if (alpha == 1.0f)
			alphaHex = "FF";
		
		if (hexColor != null && hexColor.length() == 6)
			setBackgroundColor(Color.parseColor("#" + alphaHex + hexColor));
	}
	
	/**
	 * Unknown values leave the gravity as it was; a null alignment throws on equals.
	 */
	public void setAlignment(String alignment) {
		if (alignment.equals(LEFT)) 
			setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		else if (alignment.equals(CENTER))
			setGravity(Gravity.CENTER);
		else if (alignment.equals(RIGHT))
			setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
	}
		
	public TextSmileyDescView(Context context,
            String textColor, String bgColor, float bgColorAlpha,
            String alignment, String fontName, String fontStyle,
            int viewWidth, int viewHeight, String text) {
		this(context, textColor, bgColor, bgColorAlpha, alignment, fontName,
                fontStyle, viewWidth, viewHeight, text, "");
	}

	public TextSmileyDescView(Context context,
            String textColor, String bgColor, float bgColorAlpha,
            String alignment, String fontName, String fontStyle,
            int viewWidth, int viewHeight, String text, String decoration) {
		super(context);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setBackgroundColorWithAlpha(bgColor, bgColorAlpha);
		if (textColor != null && textColor.length() == 6)
			setTextColor(Color.parseColor("#" + textColor));
		setAlignment(alignment);
		
		setTextSize(200.0f);
        setMaxTextSize(400.f);
        setMinTextSize(8.0f);

        // decoration must be non-null, and the shorter constructors pass an empty string, which
        // takes the plain branch. Text arrives URL-encoded, so %20 and + both become spaces:
        // Hello%20World+1 shows as Hello World 1.
        if (decoration.equals("underline")) {
            try {
                // The overload taking a flags argument exists from Android N; older versions use
                // the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setText(Html.fromHtml("<u>"
                            + URLDecoder.decode(text, "UTF-8") + "</u>",
                            Html.FROM_HTML_MODE_LEGACY));
                } else {
                    setText(Html.fromHtml("<u>"
                            + URLDecoder.decode(text, "UTF-8") + "</u>"));
                }
            } catch (UnsupportedEncodingException e) {
                // Falls back to the raw, undecoded text, still underlined.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setText(Html.fromHtml("<u>" + text + "</u>",
                            Html.FROM_HTML_MODE_LEGACY));
                } else {
                    setText(Html.fromHtml("<u>" + text + "</u>"));
                }
                e.printStackTrace();
            }
        } else {
            try {
                setText(URLDecoder.decode(text, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                setText(text);
                e.printStackTrace();
            }
        }

        setFont(fontName, fontStyle);
        // Padding is half of margin_gap on every side, by integer arithmetic, so a 25 px gap gives
        // 12 px.
        setPadding(getResources().getDimensionPixelSize(R.dimen.margin_gap) * 50 / 100,
                getResources().getDimensionPixelSize(R.dimen.margin_gap) * 50 / 100,
                getResources().getDimensionPixelSize(R.dimen.margin_gap) * 50 / 100,
                getResources().getDimensionPixelSize(R.dimen.margin_gap) * 50 / 100);
		// A fully transparent background drops the padding, so the text can use the whole view.
		if (bgColorAlpha == 0.00) {
			setPadding(0, 0, 0, 0);
		}
		
	}
	
	/**
	 * Unlike setFont(String, String), which sets a line-spacing multiplier of 1.0, this overload
	 * uses 1.4.
	 */
	public void setFont(Typeface typeface) {
		setTypeface(typeface);
		setLineSpacing(0.0f, 1.4f);
	}
	
	public void setFont(String fontName) {
		setFont(fontName, "regular");
	}	

	/**
	 * The empty body does not call super, so any text-change handling in the superclass is skipped
	 * for this view.
	 */
	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int count) {
	}
	
	/**
	 * Capitalises the first letter of each argument to build the asset path, so krub and regular
	 * load fonts/Krub-Regular.ttf; an empty string throws on substring.
	 */
	public void setFont(String fontName, String fontStyle) {

        fontName = fontName.substring(0,1).toUpperCase() + fontName.substring(1);
        fontStyle = fontStyle.substring(0,1).toUpperCase() + fontStyle.substring(1);

		Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName + "-" + fontStyle 
				+ ".ttf");
		setTypeface(typeFace);
		setLineSpacing(0.0f, 1.0f);
	}
	
	public void blink() {
		anim = AnimationUtils.loadAnimation(getContext(), R.anim.blink);
		startAnimation(anim);
	}
	
	public void slidein() {
		anim = AnimationUtils.loadAnimation(getContext(),
                android.R.anim.slide_in_left);
		startAnimation(anim);
	}
}
