/*
 * Builds a feedback form in code rather than XML: a vertical layout holding a scrollable form
 * above a horizontal panel with Cancel and Send buttons. Each constructor calls setup, which asks
 * buildForm for the form. The form holds a title with the version, an email field, a category
 * spinner, a multiline feedback field, dividers and a device-details checkbox. Every child is made
 * by a create helper that gives it an id from the shared idCounter and a string tag.
 */
package com.pelleren;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import unnamed.VersionInfo;

public class PellerenView extends LinearLayout {
	final int defaultLines = 5;
	float textSize = 16;
	Context context;
	/**
	 * Pre-incremented before each use, so the first id is MIN_VALUE + 1. Since buildForm runs
	 * first, the title gets MIN_VALUE + 1 and the checkbox MIN_VALUE + 7. The button panel, Send
	 * and Cancel then get MIN_VALUE + 8, + 9 and + 10.
	 */
	int idCounter = Integer.MIN_VALUE;

	String title = "Submit Feedback";
	String emailReplyNote = "Email to reply you.";
	String emailHint = "Email (Optional)";
	String categoryLabel = "Category";
	/**
	 * Handed to createSpinner, so the array order is the order shown in the drop-down.
	 */
	String[] categories = { "Feedback", "Feature request", "Report a bug",
			"Other" };
	String defaultCategory = "Feedback";
	String feedbackHint = "Write feedback here..";
	String additionalInfoLabel = "Additional Info";
	String deviceDetailsText = "Include Device Details with us,to better diagnosis of the problem.";
	String sendLabel = "Send";
	String cancelLabel = "Cancel";
	String poweredByText = "Powered by Acme,Inc";

	public PellerenView(Context context) {
		super(context);
		setup(context);
	}

	public PellerenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public PellerenView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}

	private void setup(Context context) {
		this.context = context;
		LinearLayout.LayoutParams matchParams = getMatchParent();

		LinearLayout.LayoutParams wrapParams = getWrapContent();
		setPadding(10, 0, 10, 0);
		setOrientation(LinearLayout.VERTICAL);

		setLayoutParams(wrapParams);
		setBackgroundColor(0xBB000000);

		final ScrollView formScroll = new ScrollView(context);
		// The params object is new from getMatchParent, so setting its weight changes only the
		// scroll view.
		matchParams.weight = 8;
		formScroll.setLayoutParams(matchParams);
		// The form is built before the button ids below are drawn, so all form children hold lower
		// ids than the buttons.
		formScroll.addView(buildForm(context));

		addView(formScroll);

		LinearLayout buttonPanel = createButtonPanel(context, ++idCounter,
				"pelleren_button_panal");
		Button sendButton = createButton(context, ++idCounter, "pelleren_send",
				sendLabel);
		Button cancelButton = createButton(context, ++idCounter,
				"pelleren_cancel", cancelLabel);

		// Cancel is added first, so it sits to the left of Send in the horizontal panel.
		buttonPanel.addView(cancelButton);
		buttonPanel.addView(sendButton);

		addView(buttonPanel);
	}

	/**
	 * No orientation is set, so the panel keeps LinearLayout's default horizontal layout and its
	 * buttons sit side by side.
	 */
	private LinearLayout createButtonPanel(Context context, int id, String tag) {
		LinearLayout buttonPanel;
		buttonPanel = new LinearLayout(context);
		buttonPanel.setLayoutParams(getMatchWrapContent());
		buttonPanel.setPadding(0, 5, 0, 5);
		buttonPanel.setId(id);
		buttonPanel.setTag(tag);

		buttonPanel.setBackgroundResource(android.R.color.darker_gray);

		return buttonPanel;
	}

	private LinearLayout buildForm(Context context) {
		// This tags the outer view itself, not the form created below.
		setTag("pelleren_parent");
		LinearLayout.LayoutParams matchWrapParams = getMatchWrapContent();

		LinearLayout form = new LinearLayout(context);
		form.setLayoutParams(matchWrapParams);
		form.setOrientation(LinearLayout.VERTICAL);

		// With a version of "2.0", the title reads "Submit Feedback (v2.0 )", including the space
		// before the closing bracket.
		TextView titleView = createTextView(context, ++idCounter, "form_title",
				new StringBuilder(title + " (v" + VersionInfo.getVersion(context)).append(" )").toString());
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleView.setTextSize(textSize + 2);
		// Together with setSingleLine, a title too wide for the screen is cut at the end with an
		// ellipsis rather than wrapped.
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setSingleLine();
		form.addView(titleView);
		View divider1 = createDivider(context, ++idCounter, "divider1");

		form.addView(divider1);
		EditText emailinput = createEditText(context, ++idCounter,
				"pelleren_email", 1, emailHint);
		emailinput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		form.addView(emailinput);

		Spinner categorySpinner = createSpinner(context, ++idCounter,
				"pelleren_feedback_category", categories);
		form.addView(categorySpinner);

		EditText feedbackInput = createEditText(context, ++idCounter,
				"pelleren_feedback", defaultLines, feedbackHint);
		form.addView(feedbackInput);

		View divider2 = createDivider(context, ++idCounter, "divider2");
		form.addView(divider2);

		CheckBox checkbox = createCheckBox(context, ++idCounter,
				"pelleren_addinfo_checkbox", deviceDetailsText);
		form.addView(checkbox);
		return form;
	}

	private Button createButton(Context context, int id, String tag,
			String label) {
		Button button = new Button(context);
		// Each button gets its own params object, so the weight set below applies to that button
		// only.
		LinearLayout.LayoutParams params = getMatchWrapContent();
		button.setLayoutParams(params);
		button.setGravity(Gravity.CENTER);
		button.setTypeface(Typeface.DEFAULT_BOLD);
		button.setMaxLines(2);
		button.setId(id);
		button.setText(label);
		button.setTag(tag);
		// The weight is set after setLayoutParams, but it lands on the same object. Both buttons
		// get weight 1, so they split the panel width equally.
		params.weight = 1;

		return button;
	}

	TextView createTextView(Context context, int id, String tag, String text) {
		TextView textView = new TextView(context);
		textView.setPadding(5, 5, 5, 5);
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		textView.setTextColor(Color.WHITE);
		textView.setLayoutParams(getMatchWrapContent());
		textView.setId(id);
		textView.setText(text);
		textView.setTag(tag);
		textView.setTextSize(textSize);
		return textView;
	}

	EditText createEditText(Context context, int id, String tag, int lines,
			String hint) {
		EditText editText = new EditText(context);
		editText.setLayoutParams(getMatchWrapContent());
		editText.setEms(10);
		editText.setId(id);
		editText.setTag(tag);
		// Setting both line counts to the same value fixes the field height. The email field is
		// one line, and the feedback field is defaultLines, which is 5.
		editText.setLines(lines);
		editText.setMaxLines(lines);
		editText.setHint(hint);

		return editText;
	}

	CheckBox createCheckBox(Context context, int id, String tag, String text) {
		CheckBox checkBox = new CheckBox(context);
		checkBox.setLayoutParams(getMatchWrapContent());
		checkBox.setId(id);
		checkBox.setTag(tag);
		checkBox.setText(text);
		checkBox.setTextColor(Color.WHITE);

		// The box starts checked, so device details are included unless the user clears it.
		checkBox.setChecked(true);
		return checkBox;
	}

	View createDivider(Context context, int id, String tag) {
		View divider = new View(context);
		// Full width and 2 pixels tall, with 5-pixel margins above and below.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 2);
		layoutParams.setMargins(0, 5, 0, 5);
		divider.setLayoutParams(layoutParams);
		divider.setId(id);
		divider.setTag(tag);
		divider.setBackgroundColor(0xFF33B5E5);
		return divider;
	}

	Spinner createSpinner(Context context, int id, String tag,
			String[] categories) {
		Spinner spinner = new Spinner(context);
		spinner.setLayoutParams(getMatchWrapContent());

		spinner.setId(id);
		spinner.setTag(tag);

		// Uses the platform's simple spinner layouts for the closed item and for the drop-down
		// rows.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, categories);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		return spinner;
	}

	/**
	 * LayoutParams here resolves to LinearLayout.LayoutParams. Each helper returns a new instance,
	 * so a weight set by one caller never leaks to another view.
	 */
	private LayoutParams getMatchParent() {
		return new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
	}

	private LayoutParams getWrapContent() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	}

	private LinearLayout.LayoutParams getMatchWrapContent() {
		return new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
	}
}
