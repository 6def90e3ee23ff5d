/*
 * Shows a feedback form with an email field, prefilled from DataStorage, and a message field, then
 * posts both through HttpService. Send validates the fields, opens a progress dialog and starts an
 * AsyncTask that builds a FeedbackMessageModel and queues the request. The HTTP callback fills one
 * shared AlertDialog.Builder with a success or failure message, dismisses the progress dialog and
 * shows the alert through runOnUiThread. Because of that cast, the context passed in must be an
 * Activity.
 */
package net.renroria.Okey.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;

import net.renroria.Okey.DataStorage;
import net.renroria.Okey.Environment;
import net.renroria.Okey.R;
import net.renroria.Okey.models.FeedbackMessageModel;
import net.renroria.Okey.net.HttpService;

public class SupportDlg extends Dialog {

    /**
     * The response body must equal this text exactly, with no trimming, so a body of "1\n" counts
     * as a failure.
     */
    private static final String SUCCESS_STRING = "1";
    private static final String TAG = "SupportDlg";
    private EditText email;
    private EditText feedback;

    private Button sendButton;
    /**
     * Used for the progress dialog, the toasts and the result alert, and cast to Activity inside
     * the HTTP callbacks.
     */
    private Context context;
    /**
     * Each valid Send click creates a new instance here, and the callbacks dismiss whichever one
     * was created last.
     */
    private ProgressDialog pd;

    /**
     * Window features are requested before setContentView, because Android rejects
     * requestWindowFeature once content has been set.
     */
    public SupportDlg(Context context) {
        super(context);
        this.context = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        // With a transparent window background, only the layout's own views are drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        setContentView(R.layout.support_dialog);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        email = (EditText) findViewById(R.id.email);

        // The field is prefilled only when an email is stored; otherwise it stays as the layout
        // defines it.
        String emailString = DataStorage.getEmail();
        if (emailString != null)
            email.setText(emailString);

        feedback = (EditText) findViewById(R.id.feedback);

        final Button cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        sendButton = (Button) findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isValid checks both fields at once. If it fails, the else-if chain tests the
                // email first, so when both fields are bad only the email toast appears.
                if (isValid()) {

                    Log.d(TAG, "Sending feedback...");

                    pd = new ProgressDialog(context);
                    pd.setMessage("G\u00f6nderiliyor");
                    pd.setCanceledOnTouchOutside(false);
                    pd.show();
                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            sendFeedback();
                            return null;
                        }
                    };
                    task.execute();

                } else if (!isValidEmail(email.getText().toString())) {
                    Toast.makeText(context, R.string.feedback_invalid_email, Toast.LENGTH_SHORT).show();
                } else if (!isFeedbackMessageValid(feedback.getText().toString())) {
                    Toast.makeText(context, R.string.feedback_invalid_message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reads the form text and Environment values into the model and passes its request to
     * getAsync. The alert builder is created here and shared by both callbacks, which set its
     * message before it is shown on the UI thread.
     */
    private void sendFeedback() {

        FeedbackMessageModel message = new FeedbackMessageModel();
        message.setClientVersion("3.04");
        message.setOperatingSystem(Build.VERSION.RELEASE);
        message.setUid(String.valueOf(Environment.GetUid()));
        message.setName(Environment.GetName());
        message.setPlatform("Android");
        message.setMessage(feedback.getText().toString());
        message.setEmail(email.getText().toString());

        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Feedback");

        HttpService.getInstance().getAsync(message.toRequest(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e(TAG, "Could not send feedback ", e);
                setFailureMessage(alert);
                if (pd != null)
                    pd.dismiss();

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        alert.show();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Log.d(TAG, "Response code : " + response.code());
                // Only status 200 reaches the body check; any other code, such as 204 or 500,
                // takes the failure branch.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        // An exception while reading the body is caught below and shown as a
                        // failure.
                        String result = response.body().string();
                        Log.d(TAG, "code : " + response.code());
                        Log.d(TAG, "result : " + result);

                        if (result != null && SUCCESS_STRING.equals(result)) {
                            // Only a successful send closes the form. On failure the form stays
                            // open with the typed text, so the user can send again.
                            dismiss();
                            Log.d(TAG, "Feedback sent successfully");
                            alert.setMessage("Mesaj\u0131n\u0131z taraf\u0131m\u0131za ba\u015far\u0131yla ula\u015ft\u0131. Te\u015fekk\u00fcr ederiz.");
                            alert.setPositiveButton("OK", null);
                        } else {
                            setFailureMessage(alert);
                        }
                    } catch (Exception e) {
                        setFailureMessage(alert);
                    }
                } else {
                    // The body is not read, so it is closed to release the connection.
                    response.body().close();
                    setFailureMessage(alert);
                }
                if (pd != null)
                    pd.dismiss();


                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        alert.show();
                    }
                });
            }
        });
    }

    /**
     * The OK button has a null listener, so pressing it only closes the alert.
     */
    private void setFailureMessage(AlertDialog.Builder alert) {
        alert.setMessage("Mesaj\u0131n\u0131z g\u00f6nderilemedi");
        alert.setPositiveButton("OK", null);
    }

    public boolean isValid() {
        String emailText = email.getText().toString();
        String feedbackText = feedback.getText().toString();

        return emailText != null && emailText.length() > 3
                && emailText.indexOf("@") > 0
                && feedbackText != null && feedbackText.length() > 5;
    }

    /**
     * Applies the same email rule as isValid, and is used only to pick which toast to show.
     */
    private boolean isValidEmail(String emailText) {
        Log.d(TAG, "isValidEmail " + emailText);
        return emailText != null && emailText.length() > 3
                && emailText.indexOf("@") > 0;
    }

    private boolean isFeedbackMessageValid(String feedbackText) {
        Log.d(TAG, "isFeedbackMessageValid " + feedbackText);
        return feedbackText != null && feedbackText.length() > 5;
    }

    @Override
    public String toString() {
        // Like Object's default toString, but with the simple class name.
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    }
}
