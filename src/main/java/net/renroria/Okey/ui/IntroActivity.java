/*
 * Entry screen with two login buttons, links to the legal pages, and the dialog for signing a
 * pending legal agreement. Either button stores a local accepted flag and starts StartActivity
 * with a loginType extra; that flag hides the legal hint text on later create, new intent and
 * resume. A background task asks the game server whether a campaign is active and stores the
 * answer in APIHelper. When the activity is reached again with the LEGAL_KEY extra and the auth
 * response has legal data, a dialog that cannot be cancelled sends a sign request over the socket
 * and waits for SocketReadTask to report the result. On resume, stored GDPR state is passed once
 * to GDPRService and then cleared.
 */
package net.renroria.Okey.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import net.renroria.Okey.DataStorage;
import net.renroria.Okey.R;
import net.renroria.Okey.gdpr.GDPRService;
import net.renroria.Okey.models.GameData;
import net.renroria.Okey.models.JoinGameData;
import net.renroria.Okey.models.JoinRoomData;
import net.renroria.Okey.models.LegalModel;
import net.renroria.Okey.models.MobileNotificationData;
import net.renroria.Okey.models.RoomData;
import net.renroria.Okey.models.Rooms;
import net.renroria.Okey.models.StartGameData;
import net.renroria.Okey.net.APIHelper;
import net.renroria.Okey.net.SocketReadTask;
import net.renroria.Okey.net.SocketWriteTask;
import net.renroria.Okey.utils.OtherUtils;

import org.json.JSONException;

public class IntroActivity extends BasicActivity implements View.OnClickListener {

    private static final String TAG = "IntroActivity";
    private Button facebookLoginButton;
    private Button guestLoginButton;
    private boolean isLoggedIn;
    private static final String ZYNGA_ACCEPTED_KEY = "acceptedZynga";
    /**
     * Kept in a field so the previous listener can be removed before a new one is added; otherwise
     * repeated taps on accept would stack listeners on SocketReadTask.
     */
    private SocketReadTask.SignLegalListener legalListener;

    /**
     * Do some initialization after creating
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);

        // get references
        facebookLoginButton = (Button) findViewById(R.id.facebook_login);
        guestLoginButton = (Button) findViewById(R.id.guest_login);

        // register listeners
        facebookLoginButton.setOnClickListener(this);
        guestLoginButton.setOnClickListener(this);

        // The network request runs off the main thread, because Android does not allow network
        // access on it; the result goes to APIHelper and is not returned to the UI.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                getPepsiCampaignState();
                return null;
            }
        }.execute();

        TextView tosIntroButton = (TextView) findViewById(R.id.tosIntroLink);
        TextView ppIntroButton = (TextView) findViewById(R.id.ppIntroLink);

        tosIntroButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLegalLink("tos");
            }
        });

        ppIntroButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLegalLink("pp");
            }
        });

        // Also called from onNewIntent and onResume, because a login button can set the flag while
        // this activity stays in the back stack.
        hideLegalPartIfNecessary();
    }

    private void hideLegalPartIfNecessary() {
        // Defaults to false, so the legal text is visible on first launch. Nothing in this class
        // clears the flag, so once the text is hidden it is not shown again here.
        boolean zyngaAccepted = getSharedPreferences("prefs", MODE_PRIVATE).getBoolean(ZYNGA_ACCEPTED_KEY, false);
        if (zyngaAccepted) {
            // INVISIBLE rather than GONE keeps the space these views took, so the rest of the
            // layout does not move.
            findViewById(R.id.legalLayout).setVisibility(View.INVISIBLE);
            findViewById(R.id.legalIntroText).setVisibility(View.INVISIBLE);
        }
    }

    private void openLegalLink(String type) {
        String lang;

        lang = Locale.getDefault().getLanguage().toLowerCase();
        // Only Turkish is passed through and every other language falls back to English, e.g. a
        // device set to de sends lang=en.
        if (!lang.equals("tr")) {
            lang = "en";
        }

        String url = "https://game-server.example/legal_redirect.php?type=" + type + "&lang=" + lang;
        OtherUtils.openBrowserWithUrl(this, url);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        // All three conditions must hold: an intent with no extras, without the legal key, or an
        // auth response with no legal data shows no dialog.
        if (extras != null &&
                extras.containsKey(LEGAL_KEY) &&
                DataStorage.authResponse.hasLegalData()) {
            processLegalInformation();
        }
        hideLegalPartIfNecessary();
    }

    private void processLegalInformation() {
        LegalModel legal = DataStorage.authResponse.legal;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View legalView = inflater.inflate(R.layout.legal, null);

        // This empty listener only makes the builder add the button; the real handler is attached
        // after show further down.
        builder.setView(legalView).setPositiveButton(legal.getAcceptButton(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        TextView tosButton = (TextView) legalView.findViewById(R.id.tosLink);
        TextView ppButton = (TextView) legalView.findViewById(R.id.ppLink);

        SpannableString tosButtonContent = new SpannableString(legal.getTosButton());
        // Underlines the whole label, from index 0 to its length, so it reads as a link.
        tosButtonContent.setSpan(new UnderlineSpan(), 0, legal.getTosButton().length(), 0);
        tosButton.setText(tosButtonContent);

        SpannableString ppButtonContent = new SpannableString(legal.getPpButton());
        ppButtonContent.setSpan(new UnderlineSpan(), 0, legal.getPpButton().length(), 0);
        ppButton.setText(ppButtonContent);

        tosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URL is read from DataStorage when the link is tapped, not from the legal
                // object captured when the dialog was built.
                OtherUtils.openBrowserWithUrl(IntroActivity.this, DataStorage.authResponse.legal.getTosUrl());
            }
        });

        ppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OtherUtils.openBrowserWithUrl(IntroActivity.this, DataStorage.authResponse.legal.getPpUrl());
            }
        });

        // The help button is made visible and wired only when a help URL exists; otherwise it
        // keeps the visibility set in the layout.
        if (DataStorage.authResponse.legal.hasHelpUrl()) {
            Button helpButton = (Button) legalView.findViewById(R.id.helpButton);
            helpButton.setVisibility(View.VISIBLE);

            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OtherUtils.openBrowserWithUrl(IntroActivity.this, DataStorage.authResponse.legal.getHelpUrl());
                }
            });
        }

        TextView welcome = (TextView) legalView.findViewById(R.id.legalWelcomeText);
        TextView message = (TextView) legalView.findViewById(R.id.legalMessageText);
        TextView footer = (TextView) legalView.findViewById(R.id.legalFooterText);

        welcome.setText(legal.getTitle());
        message.setText(legal.getMessage());
        footer.setText(legal.getFooter());

        // Back and touches outside cannot close this dialog; it is dismissed only after the server
        // confirms the signature.
        builder.setCancelable(false);
        final AlertDialog legalDialog = builder.create();
        legalDialog.show();
        // getButton returns the button only once the dialog is shown. Replacing its click listener
        // stops AlertDialog from dismissing on the positive button, so the dialog stays open until
        // onLegalSigned reports success.
        legalDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Log.d(TAG, "Sending legal document accepted!!!");
                    // Drops the listener left over from an earlier tap; on the first tap the field
                    // is still null.
                    SocketReadTask.removeListener(legalListener);
                    // Only onLegalSigned does any work; every other socket callback is left empty.
                    legalListener = new SocketReadTask.SignLegalListener() {
                        @Override
                        public void onRawResponse(String rawResponse) {
                        }

                        @Override
                        public void onAuthResponseRead() {
                        }

                        @Override
                        public void onMobileNotificationDataRead(MobileNotificationData mobileNotificationData) {
                        }

                        @Override
                        public void onReturnToLobbyResponseRead(Rooms rooms) {
                        }

                        @Override
                        public void onJoinRoomDataRead(JoinRoomData joinRoomData) {
                        }

                        @Override
                        public void onJoinGameDataRead(JoinGameData joinGameData) {
                        }

                        @Override
                        public void onRoomDataRead(RoomData roomData) {
                        }

                        @Override
                        public void onGameDataRead(GameData gameData) {
                        }

                        @Override
                        public void onStartGameDataRead(StartGameData playNowData) {
                        }

                        @Override
                        public void onUserPointsChanged() {
                        }

                        @Override
                        public void onDataReadError() {
                        }

                        @Override
                        public void onReconnectTry() {
                        }

                        @Override
                        public void onPingTimeOut() {
                        }

                        @Override
                        public void onPingTimeOutSuspicious() {
                        }

                        @Override
                        public void onLegalSigned(boolean success) {
                            Log.d(TAG, "Legal signed : " + success);

                            if (success) {
                                // On failure nothing happens and the listener stays registered, so
                                // the user can tap accept again.
                                legalDialog.dismiss();

                                // StartActivity is started with holdAuth only if the user is
                                // already authorized; the legal object is then marked as read and
                                // accepted locally.
                                if (DataStorage.isAuthorized()) {
                                    Intent intent = new Intent(getApplicationContext(), StartActivity.class);
                                    intent.putExtra("holdAuth", true);
                                    startActivity(intent);

                                    DataStorage.authResponse.legal.readPp();
                                    DataStorage.authResponse.legal.readTos();
                                    DataStorage.authResponse.legal.accepted();
                                }

                                // Removes itself after success, so later sign results do not reach
                                // this dialog.
                                SocketReadTask.removeListener(legalListener);
                            }
                        }
                    };
                    // Added before the request is written, so a quick reply is not missed. If
                    // building the request throws, the listener stays registered until the next
                    // tap replaces it.
                    SocketReadTask.addListener(legalListener);

                    // The write listener only logs; the real result of the signing comes through
                    // onLegalSigned.
                    SocketWriteTask.startTask(APIHelper.buildLegalRequestMandatory(true, true), new SocketWriteTask.SocketWriteListener() {
                        @Override
                        public void onSuccess() {
                            Log.d(TAG, "Legal socket write ok!!!");
                        }

                        @Override
                        public void onFail() {
                            Log.d(TAG, "Legal socket write failed!!!");
                        }
                    });
                } catch (JSONException e) {
                    Log.d(TAG, "Legal request send error occured!");
                }
            }
        });

    }

    private void getPepsiCampaignState() {
        String result = "";
        try {
            //Connect
            URL url = new URL("http://game-server.example/checkPepsiCampaign.php");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            //Get Response

            // The reader is closed and the connection let go whether the read succeeds or fails.
            try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = rd.readLine()) != null) {
                    // Lines are joined without separators, so a body of 1 followed by a newline
                    // still compares equal to "1".
                    result += line;
                }
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any failure leaves result empty, so the flag becomes false; only a body of exactly 1
        // turns it on.
        APIHelper.setPepsiCampaignAvailable(result.equals("1"));
    }

    // --- View.OnClickListener ---------------------------------------
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.facebook_login:
                isLoggedIn = true;
                // The flag is stored before StartActivity starts. commit writes synchronously, so
                // hideLegalPartIfNecessary already sees it when this activity resumes.
                acceptZyngaLegal();
                startActivityWithFacebook();
                break;
            case R.id.guest_login:
                isLoggedIn = true;
                acceptZyngaLegal();
                startActivityWithGuest();
                break;
        }
    }

    private void acceptZyngaLegal() {
        SharedPreferences preferences = getSharedPreferences("prefs", MODE_PRIVATE);
        preferences.edit().putBoolean(ZYNGA_ACCEPTED_KEY, true).commit();
    }

    private void startActivityWithFacebook() {
        Intent intent = new Intent(getApplicationContext(), StartActivity.class);
        intent.putExtra("loginType", "Facebook");
        startActivity(intent);
    }

    private void startActivityWithGuest() {
        Intent intent = new Intent(getApplicationContext(), StartActivity.class);
        intent.putExtra("loginType", "Guest");
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A pending delete is checked first and takes precedence over suspended. The data is
        // cleared after GDPRService is told, so each state is reported only once.
        if (DataStorage.hasGDPRData()) {
            if (DataStorage.isGDPRPendingDelete()) {
                GDPRService.getInstance().toBeDeleted();
                DataStorage.clearGDPRData();
            }
            else if (DataStorage.isGDPRSuspended()) {
                GDPRService.getInstance().suspended();
                DataStorage.clearGDPRData();
            }
        }

        // Checked again here for the case of coming back from StartActivity, which a login button
        // starts after setting the flag.
        hideLegalPartIfNecessary();
    }
}
