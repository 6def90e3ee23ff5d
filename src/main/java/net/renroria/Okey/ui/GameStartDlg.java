/*
 * Full-screen dialog that shows the game start settings (one spinner, four checkboxes) and a done
 * button. It passes every user change on to Environment and takes state back from it. onCreate
 * builds the views and registers the dialog with Environment as a GameStartDlgListener, and stop,
 * dismiss and cancel unregister it. User edits go out through notifyOnChanges or
 * OnGameDlgBtnPressed. Environment pushes state in through updateGameStartDlg and closes the
 * dialog through onGameStartDlgHide. Touches and the back key are also handed to the owner
 * activity, so that activity must be set before the dialog is created.
 */
package net.renroria.Okey.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import net.renroria.Okey.Environment;
import net.renroria.Okey.R;

/**
 * Dialog for start/in game options
 */
public class GameStartDlg extends Dialog implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        Environment.GameStartDlgListener {
    private Button btnDone;
    private Spinner spinnerSetting_B;
    private CheckBox chkboxSetting_E, chkboxSetting_Er, chkboxSetting_G, chkboxSetting_R;
    private String logMsgPrefix = ":.: ";
    /**
     * Only picks the first label of the done button; whether the controls are enabled is set later
     * by updateGameStartDlg.
     */
    private boolean readOnly = false;

    public GameStartDlg(Context context, boolean readOnly) {
        super(context, R.style.PureDialog);
        this.readOnly = readOnly;
    }

    /**
     * Do some initialization after creating
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set layout
        setCancelable(true);
        setContentView(R.layout.game_start_dlg);

        // btnDone
        btnDone = (Button) findViewById(R.id.btnGameStartDlg_Done);
        btnDone.setOnClickListener(this);
        if (readOnly) {
            btnDone.setText(R.string.readyToStart);
        } else {
            btnDone.setText(R.string.done);
        }

        // spinnerSetting_B
        spinnerSetting_B = (Spinner) findViewById(R.id.spinnerGameStartDlg_SettingB);

        // chkbox
        chkboxSetting_E = (CheckBox) findViewById(R.id.chkboxGameStartDlg_SettingE);
        chkboxSetting_Er = (CheckBox) findViewById(R.id.chkboxGameStartDlg_SettingEr);
        chkboxSetting_G = (CheckBox) findViewById(R.id.chkboxGameStartDlg_SettingG);
        chkboxSetting_R = (CheckBox) findViewById(R.id.chkboxGameStartDlg_SettingR);

        // ... populate spinnerSetting_B from string-array
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.settingB_values,
                R.layout.item_spinner_game_dlg_default);
        adapter.setDropDownViewResource(R.layout.item_spinner_game_dlg);
        spinnerSetting_B.setAdapter(adapter);

        // ... register listener(s)
        spinnerSetting_B.setOnItemSelectedListener(this);
        chkboxSetting_E.setOnClickListener(this);
        chkboxSetting_Er.setOnClickListener(this);
        chkboxSetting_G.setOnClickListener(this);
        chkboxSetting_R.setOnClickListener(this);

        // getOwnerActivity returns null unless setOwnerActivity was called before the dialog is
        // shown; the size of its decor view is used below to size the panel.
        View parent = getOwnerActivity().getWindow().getDecorView();
        // dialog window fills the screen
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // ...rootlayout
        View rootlayout = findViewById(R.id.rootlayout);
        ViewGroup.LayoutParams rootParams = rootlayout.getLayoutParams();
        // The visible panel is half the activity width and three quarters of its height inside the
        // full-screen window, e.g. a 1920 x 1080 decor view gives a 960 x 810 panel.
        rootParams.width = parent.getWidth() / 2;
        rootParams.height = parent.getHeight() * 3 / 4;
        rootlayout.requestLayout();

        // register as Environment.GameStartDlgListener
        Environment.addGameStartDlgListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Events the dialog does not consume are passed on to the owner activity, so touches on
        // the screen around the panel still reach the game underneath.
        return super.dispatchTouchEvent(ev) || getOwnerActivity().dispatchTouchEvent(ev);
    }

    @Override
    protected void onStop() {
        // Removing the listener here as well as in dismiss and cancel means that whichever path
        // closes the dialog, Environment stops calling it.
        Environment.removeGameStartDlgListener(this);
        super.onStop();
    }

    @Override
    public void dismiss() {
        Environment.removeGameStartDlgListener(this);
        try {
            super.dismiss();
        } catch (Exception e) {
        }
    }

    @Override
    public void cancel() {
        Environment.removeGameStartDlgListener(this);
        super.cancel();
    }

    @Override
    public void onBackPressed() {
        // Back is passed to the activity instead of closing the dialog directly, so the decision
        // to hide it goes through Environment via onGameStartDlgHide.
        getOwnerActivity().onBackPressed();
    }

    /**
     * @param view
     * @see View.OnClickListener#onClick(View v)
     */
    @Override
    public void onClick(View view) {
        // react
        switch (view.getId()) {
        // The done button reports only the press; the setting values reach Environment separately
        // through notifyOnChanges.
        case R.id.btnGameStartDlg_Done:
            Environment.OnGameDlgBtnPressed();
            break;
        // params changed
        default:
            // Only the four checkboxes reach this branch, as they are the other views given this
            // listener. setChecked in updateGameStartDlg does not fire click listeners, so state
            // pushed by Environment is not sent back through here.
            notifyOnChanges();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A Spinner can also call this after a programmatic setSelection, so a position pushed by
        // updateGameStartDlg may be reported back to Environment.
        notifyOnChanges();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        notifyOnChanges();
    }

    private void notifyOnChanges() {
        // Zero-based index into the settingB_values array, or -1 when nothing is selected.
        int settingB = spinnerSetting_B.getSelectedItemPosition();

        // The arguments go in the order Er, E, G, R, then B, which is not the order the fields are
        // declared in; keep it matching OnGameDlgParamsChanged.
        Environment.OnGameDlgParamsChanged(chkboxSetting_Er.isChecked(), chkboxSetting_E.isChecked(),
                chkboxSetting_G.isChecked(), chkboxSetting_R.isChecked(), settingB);

    }

    // --- Environment.GameStartDlgListener ---------------------------
    @Override
    public void onGameStartDlgShow(int mode) {
    }

    @Override
    public void onGameStartDlgHide() {
        // when Environment updates its GameStartState it asks receiver to react
        // the receiver has to hide the dialog
        dismiss();
    }

    /**
     * Index 0 selects the read-only ready mode with every setting disabled; any other value
     * selects the editable done mode. The enabled state of the done button is applied separately
     * afterwards, so the button can be disabled in either mode.
     */
    @Override
    public void updateGameStartDlg(boolean btnDoneEnabled, int btnDoneTextIx, boolean setting_Er_Enabled,
            boolean setting_E_Enabled, boolean setting_G_Enabled, boolean setting_R_Enabled, int settingB) {

        // update GUI...

        if(btnDoneTextIx == 0) {
            // mode 0: button shows Ready and the parameters are read-only
            btnDone.setText(R.string.readyToStart);

            // controls
            chkboxSetting_Er.setEnabled(false);
            chkboxSetting_E.setEnabled(false);
            chkboxSetting_G.setEnabled(false);
            chkboxSetting_R.setEnabled(false);
            // spinner
            spinnerSetting_B.setEnabled(false);

        } else {
            btnDone.setText(R.string.done);

            // controls
            chkboxSetting_Er.setEnabled(true);
            chkboxSetting_E.setEnabled(true);
            chkboxSetting_G.setEnabled(true);
            chkboxSetting_R.setEnabled(true);
            // spinner
            spinnerSetting_B.setEnabled(true);
        }

        btnDone.setEnabled(btnDoneEnabled);

        // ...params
        chkboxSetting_Er.setChecked(setting_Er_Enabled);
        chkboxSetting_E.setChecked(setting_E_Enabled);
        chkboxSetting_G.setChecked(setting_G_Enabled);
        chkboxSetting_R.setChecked(setting_R_Enabled);

        // An index out of range leaves the current selection as it is, e.g. with three entries a
        // settingB of 3 or -1 is ignored.
        if(settingB < spinnerSetting_B.getCount() && settingB >= 0) {
            spinnerSetting_B.setSelection(settingB);
        }


    }

    @Override
    public String toString() {
        // Produces text such as GameStartDlg@1b6d3586: the simple class name without the package,
        // followed by the hash code in hex.
        return this.getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    }

}
