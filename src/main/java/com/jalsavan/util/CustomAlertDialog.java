/*
 * A themed Dialog that shows the text view from _custom_alert_dialog and adds a row of two buttons
 * underneath. The constructor reuses or wraps the inflated layout as a vertical root, gives it a
 * white rounded box when the layout has no background, and sets a bold font where it loads. Only
 * "yes" is visible at first, and by default it dismisses. setYes, setNo, setText and
 * setButtonsTexts then adjust the box.
 */
package com.jalsavan.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsavan.Fonts;
import com.jalsavan.R;
import com.jalsavan.Tools;

/**
 * The app's message box: a text (layout _custom_alert_dialog, view txt) with a "yes"
 * button and, when setNo is called, a "no" button. The callers dismiss it in their
 * listeners. The buttons are added below the layout's text.
 */
public class CustomAlertDialog extends Dialog {

	private TextView txt;
	private Button yes;
	private Button no;

	public CustomAlertDialog(Context context) {
		super(context, R.style.newDialog);

		// getContext() is the dialog's context wrapped with R.style.newDialog, so the inflated
		// views and buttons take that theme, not the bare context's.
		Context ctx = getContext();

		// With a null parent, the layout params of the layout's root element are not applied.
		View content = LayoutInflater.from(ctx).inflate(R.layout._custom_alert_dialog, null);
		txt = (TextView) content.findViewById(R.id.txt);

		LinearLayout root;
		// A vertical LinearLayout can take the button row directly under the text. Any other root
		// is wrapped in a new vertical one first.
		if (content instanceof LinearLayout && ((LinearLayout) content).getOrientation() == LinearLayout.VERTICAL) {
			root = (LinearLayout) content;
		} else {
			root = new LinearLayout(ctx);
			root.setOrientation(LinearLayout.VERTICAL);
			root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		// a white box when the layout gives none (the dialog's window is transparent)
		if (root.getBackground() == null) {
			GradientDrawable box = new GradientDrawable();
			box.setColor(Color.WHITE);
			box.setCornerRadius(Tools.convertToPx(ctx, 8));
			root.setBackground(box);
			// The text is forced to black only with this added white box, keeping it readable on
			// white.
			if (txt != null) txt.setTextColor(Color.BLACK);
		}
		// Keeps the box at least 260dp wide even for short text.
		root.setMinimumWidth(Tools.convertToPx(ctx, 260));

		Typeface font = Fonts.returnFont(ctx, "fonts/roboto_bold.ttf");
		if (txt != null && font != null) txt.setTypeface(font);

		LinearLayout buttons = new LinearLayout(ctx);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.CENTER);
		int padding = Tools.convertToPx(ctx, 8);
		buttons.setPadding(padding, 0, padding, padding);

		no = createButton(ctx, ctx.getString(android.R.string.cancel), font);
		yes = createButton(ctx, ctx.getString(android.R.string.ok), font);
		// "no" stays GONE until setNo. With weight 1 each and width 0, a visible pair splits the
		// row equally, "no" on the left, and "yes" alone fills the row.
		no.setVisibility(View.GONE);
		buttons.addView(no, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		buttons.addView(yes, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		// without a listener "yes" just closes the box
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(root);
	}

	private static Button createButton(Context ctx, String text, Typeface font) {
		Button button = new Button(ctx);
		button.setText(text);
		button.setAllCaps(false);
		if (font != null) button.setTypeface(font);
		return button;
	}

	public void setText(String text) {
		// Does nothing when the layout has no view with id txt.
		if (txt != null) txt.setText(text);
	}

	public void setYes(View.OnClickListener listener) {
		yes.setOnClickListener(listener);
		yes.setVisibility(View.VISIBLE);
	}

	public void setNo(View.OnClickListener listener) {
		no.setOnClickListener(listener);
		no.setVisibility(View.VISIBLE);
	}

	public void setButtonsTexts(String yesText, String noText) {
		// A null or empty text keeps the current label, at first the platform's OK and Cancel
		// strings.
		if (yesText != null && yesText.length() > 0) yes.setText(yesText);
		if (noText != null && noText.length() > 0) no.setText(noText);
	}
}
