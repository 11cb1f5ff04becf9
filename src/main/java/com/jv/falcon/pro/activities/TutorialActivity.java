/*
 * Shows one dialog picked by the launching intent's action: a tutorial tip, a logout confirmation
 * or a donate prompt. Every answer or cancel ends the activity. onCreate maps the action to a
 * dialog id and calls showTutorial01Dialog, or calls showUpgradeDialog for the donate action; any
 * other action finishes at once. The preference editor opened in onCreate is shared with the
 * button listeners. The key picked in the switch is kept in finalPrefName so the OK listener,
 * which runs later, writes the right flag.
 */
package com.jv.falcon.pro.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.jv.falcon.pro.R;
import com.jv.falcon.pro.service.DataLoader;
import com.jv.falcon.pro.utils.Utils;

public class TutorialActivity extends SherlockActivity {
	public static final int FIRST_INSTALL = 0;
	public static final int TUTO_PIC = 1;
	public static final int TUTO_RETWEET = 2;
	public static final int DIALOG_MUTES = 3;
	public static final int DIALOG_LOGOUT = 4;

	/**
	 * Refers to this activity; it is passed to DataLoader.disconnect and used to build the donate
	 * dialog.
	 */
	Context ctx = TutorialActivity.this;

	SharedPreferences settings;
	SharedPreferences.Editor editor;
	private String finalPrefName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any exception from hiding the action bar is ignored, so the dialog is still shown.
		try {
			getSherlock().getActionBar().hide();
		} catch (Exception e) {
		}

		// The editor is created once here and reused by every listener that writes to the "prefs"
		// file.
		settings = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		editor = settings.edit();


		String action=getIntent().getAction();
		// Each branch checks for null first; an intent with no action reaches the else branch and
		// the activity ends without a dialog.
		if (action!=null && "ShowTutorial01".equals(action)) {
			showTutorial01Dialog(FIRST_INSTALL);
		} else if (action!=null && "ShowTutorialPic".equals(action)) {
			showTutorial01Dialog(TUTO_PIC);
		} else if (action!=null && "ShowTutorialRT".equals(action)) {
			showTutorial01Dialog(TUTO_RETWEET);
		} else if (action!=null && "ShowDonate".equals(action)) {
			showUpgradeDialog();
		} else if (action!=null && "ShowLogout".equals(action)) {
			showTutorial01Dialog(DIALOG_LOGOUT);
		} else {
			finish();
		}

	}

	/**
	 * Fills the tip_01 layout with the text for dialogId and builds a dialog whose buttons and
	 * cancel all finish the activity; only OK on a tutorial records it as done.
	 */
	public void showTutorial01Dialog(int dialogId) {

		View view = LayoutInflater.from(this).inflate(R.layout.tip_01, null);
		TextView tv = (TextView) view.findViewById(R.id.tipText);
		tv.setTypeface(Utils.Typefaces.get(this, "Roboto-Light.ttf"));
		String dialogTitle="";
		String tutorialText="";
		String prefName = "";
		
		String listenerOKtext = "OK";
		// Stores true under finalPrefName as read at click time, so that field must be set before
		// the dialog is shown, which happens further down.
		DialogInterface.OnClickListener listenerOK = new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
			//Save in preferences that this tutorial is done
			editor.putBoolean(finalPrefName, true);
			editor.commit();
			finish();
		}};

		// Leaves the flag unset, so the tip can be shown again.
		String listenerCANCELtext = "Tell me again next time";
		DialogInterface.OnClickListener listenerCANCEL = new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
			finish();
		}};

		//set different parameters according to the requested dialog id

		switch(dialogId) {
		case FIRST_INSTALL:
			dialogTitle = "Quick Start";
			tutorialText = getString(R.string.tip01text);
			prefName = "tutoria01done";
			break;
		case TUTO_PIC:
			dialogTitle = "Picture Control";
			tutorialText =getString(R.string.tipPictext);
			prefName = "tutoria02done";
			break;
		case TUTO_RETWEET:
			dialogTitle = "Retweet Options";
			tutorialText =getString(R.string.tipRTtext);
			prefName = "tutoria03done";
			break;
		case DIALOG_MUTES:
			dialogTitle = "Mutes";
			tutorialText =getString(R.string.tipRTtext);
			prefName = "tutoria03done";
			break;
		// Logout replaces both listeners: Yes passes the shared editor to DataLoader.disconnect
		// and writes no tutorial flag.
		case DIALOG_LOGOUT:
			dialogTitle = "Logout";
			tutorialText = getString(R.string.logoutText);
			prefName = "";
			listenerOKtext = "Yes";
			listenerOK = new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
				DataLoader.disconnect(editor, ctx);
				finish();
			}};
			listenerCANCELtext = "Cancel";
			listenerCANCEL = new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
				finish();
			}};
			break;
		default:
			prefName = "tutoria01done";
			break;
		}
		tv.setText(tutorialText);
		// Copied into a field because the anonymous OK listener reads it, and prefName is
		// reassigned in the switch, so the listener cannot capture it directly.
		finalPrefName = prefName;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.ic_launcher);
		// Back press or a tap outside the dialog also finishes, so the activity never stays open
		// without its dialog.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		builder.setTitle(dialogTitle);
		builder.setView(view);
		builder.setNegativeButton(listenerCANCELtext,listenerCANCEL);
		builder.setPositiveButton(listenerOKtext,listenerOK);

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * "Show me" opens the donate package's store page through a market URI and then finishes;
	 * "Later" and cancel just finish.
	 */
	public void showUpgradeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		final LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.donate_dialog, null);


		builder.setView(layout);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(getString(R.string.donatepopuptitle));
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		// When user agrees to open the donate app's market page
		builder.setPositiveButton("Show me", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse("market://details?id=com.jv.falcondonate"));
				startActivity(browserIntent);
				finish();
			}
		});

		builder.setNegativeButton("Later",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
}
