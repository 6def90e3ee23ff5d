/*
 * Shows a titleless dialog with a transparent background that a touch outside cannot close. Its
 * close button dismisses it, and a link opens another app's store page, first through a market:
 * URI and, if no app handles that, through the https store address.
 */
package net.renroria.Okey.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import net.renroria.Okey.R;

public class SunsetDlg extends Dialog {

	private static final String TAG = SunsetDlg.class.getSimpleName();

	public SunsetDlg(Context context) {
		super(context);
		// requestWindowFeature must be called before setContentView, so both stay in this order in
		// the constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.sunset_dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Button closeButton = (Button) findViewById(R.id.btnCloseGdpr);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dismiss();
			}
		});

		TextView okeyPlusLink = (TextView) findViewById(R.id.okeyPlusLink);
		okeyPlusLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.renroria.OkeyPlus")));
				}
				catch (ActivityNotFoundException anfe) {
					getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.renroria.OkeyPlus")));
				}
			}
		});
	}
}
