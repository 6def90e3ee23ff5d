/*
 * Shows a non-cancelable account dialog with buttons that open the terms of service and privacy
 * policy pages, start a GDPR data request, or close it. Its state lives in the static DataStorage:
 * the login response's legal model decides which warning icons show, and whether opening a
 * document also reports it as read over the socket and marks it read locally. The data request
 * button is shown only when GDPR is enabled. Pressing it hands off to GDPRService and then stops
 * touches on both this dialog and the activity window passed in, and nothing in this class clears
 * those flags again.
 */
package net.renroria.Okey.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import net.renroria.Okey.DataStorage;
import net.renroria.Okey.R;
import net.renroria.Okey.gdpr.GDPRService;
import net.renroria.Okey.models.AuthData;
import net.renroria.Okey.models.LegalModel;
import net.renroria.Okey.net.APIHelper;
import net.renroria.Okey.net.SocketWriteTask;
import net.renroria.Okey.utils.OtherUtils;

import org.json.JSONException;

public class AccountInfoDlg extends Dialog {

    private static final String TAG = "AccountInfoDlg";
    private Button closeButton;
    private Button tosButton;
    private Button ppButton;
    private Button dataReqButton;
    /**
     * Window of the hosting activity. After a data request it is made untouchable together with
     * the dialog's own window.
     */
    private Window activityWindow;
    private Context context;

    public AccountInfoDlg(Context context, Window activityWindow) {
        super(context);
        this.context = context;
        this.activityWindow = activityWindow;
        // The title feature is requested before setContentView, which Android requires. The
        // transparent background leaves the frame to the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Content is set in the constructor, so the views that onCreate looks up already exist.
        setContentView(R.layout.account_info_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        closeButton = (Button) findViewById(R.id.btnCloseGdpr);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountInfoDlg.this.dismiss();
            }
        });

        tosButton = (Button) findViewById(R.id.btnTos);
        tosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens unless the user is logged in and the login carried legal data.
                // The URL opens on every press, but the read report is sent only while the terms
                // are flagged as updated.
                if(DataStorage.isAuthorized() && DataStorage.authResponse.hasLegalData()) {
                	OtherUtils.openBrowserWithUrl(context, DataStorage.authResponse.legal.getTosUrl());                	
					if(DataStorage.authResponse.legal.isTosUpdated()) {
						// Reports the terms as read (tos true, pp false), then clears the local
						// flag so later presses skip the request and the warning icon stays
						// hidden.
						sendReadLegalRequest(true, false);
						DataStorage.authResponse.legal.readTos();
						findViewById(R.id.warnTos).setVisibility(View.INVISIBLE);
					}
                }
            }
        });

        ppButton = (Button) findViewById(R.id.btnPp);
        ppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(DataStorage.isAuthorized() && DataStorage.authResponse.hasLegalData()) {
                	OtherUtils.openBrowserWithUrl(context, DataStorage.authResponse.legal.getPpUrl());
					if(DataStorage.authResponse.legal.isPpUpdated()) {
						// Same flow as the terms button with the flags swapped: tos false, pp
						// true.
						sendReadLegalRequest(false, true);
						DataStorage.authResponse.legal.readPp();
						findViewById(R.id.warnPp).setVisibility(View.INVISIBLE);
					}                	
                }
            }
        });

        dataReqButton = (Button) findViewById(R.id.btnDataRequest);
        // The GDPR flag is read only once, at creation. A later change does not show or hide the
        // button until the dialog is rebuilt.
        if (DataStorage.gdprEnabled) {
            dataReqButton.setVisibility(View.VISIBLE);
            dataReqButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AuthData authData = DataStorage.authResponse;
                    // A null auth response takes the normal request path, the same as a user who
                    // is not banned.
                    if (authData != null && authData.isBanned()) {
                        GDPRService.getInstance().dataRequestedForBannedUser();
                    } else {
                        GDPRService.getInstance().dataRequested();
                    }
                    // Both the dialog and the activity behind it stop taking touches, so the
                    // dialog stays on screen but inert while the request runs.
                    AccountInfoDlg.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    activityWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            });
        } else {
            dataReqButton.setVisibility(View.INVISIBLE);
        }

        // The id text is filled only when GDPR data is present; otherwise it keeps its layout
        // text.
        if (DataStorage.hasGDPRData()) {
            ((TextView) findViewById(R.id.txtZyngaId)).setText(DataStorage.gdprData.zyngaId);
        }
		// Warning icons reflect the legal state at creation time. When the user is not authorized,
		// or the login carried no legal data, they keep their layout visibility.
		if(DataStorage.isAuthorized() && DataStorage.authResponse.hasLegalData()) {
			LegalModel legal = DataStorage.authResponse.legal;
			if(legal.isTosUpdated()) {
				findViewById(R.id.warnTos).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.warnTos).setVisibility(View.INVISIBLE);
			}
			
			if(legal.isPpUpdated()) {
				findViewById(R.id.warnPp).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.warnPp).setVisibility(View.INVISIBLE);
			}
		}
    }
    
	/**
	 * Builds an optional legal-read message from the two flags and starts a socket write with no
	 * callback. A JSON build error is only logged, and the caller still marks the document read
	 * locally.
	 */
	private void sendReadLegalRequest(boolean updatedTos, boolean updatedPp) {
		try {
			SocketWriteTask.startTask(APIHelper.buildLegalRequestOptional(updatedTos, updatedPp), null);
		} catch (JSONException e) {
			Log.d(TAG, "Legal request send error occured!");
		}
	}

    /**
     * Back is swallowed. With outside touches also ignored, the close button is the only way out.
     */
    @Override
    public void onBackPressed() {

    }
}
