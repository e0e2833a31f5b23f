/*
 * Shows up to two stored logins, from Settings slots 1 and 2, as cards and lets the user reopen,
 * remove or add an account. updateLayout reads both slots on creation and again after each
 * removal, so the cards follow what is stored. Tapping a card starts a CheckLoginTask that asks
 * the server whether that user still exists. An ok answer marks the slot active, sets the
 * application's current login and opens the game screen. The mCheckLoginTask field blocks a second
 * check while one runs; it is cleared when the result arrives and cancelled in onDestroy.
 */
package com.renririx.athleticsmaniagames.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renririx.athleticsmaniagames.AthleticsApplication;
import com.renririx.athleticsmaniagames.R;
import com.renririx.athleticsmaniagames.Settings;
import com.renririx.athleticsmaniagames.server.LoginResponse;
import com.renririx.athleticsmaniagames.server.Server;
import com.renririx.athleticsmaniagames.tools.Helper;
import com.renririx.athleticsmaniagames.tools.MyDialog;

import java.util.Objects;

public class AccountsActivity extends MyActivity {
    /**
     * Null on purpose: getStringExtra returns null when no "dialog" extra is set, so starting this
     * screen without the extra also shows the sign-out message.
     */
    public static final String DIALOG_LOGOUT = null;
    public static final String DIALOG_TIMEOUT = "timeout";
    /**
     * Any non-null value other than "timeout", such as this one, makes onCreate show no dialog.
     */
    public static final String DIALOG_NONE = "none";

    private TextView mAccount1Title;
    private TextView mAccount1Level;
    private TextView mAccount1Connection;
    private ImageView mAccount1Image;

    private TextView mAccount2Title;
    private TextView mAccount2Level;
    private TextView mAccount2Connection;
    private ImageView mAccount2Image;

    private CheckLoginTask mCheckLoginTask;

    /**
     * Passing DIALOG_LOGOUT stores a null extra, which reads back the same as no extra at all.
     */
    public static void start(Activity context, String dialogId) {
        Intent intent = new Intent(context, AccountsActivity.class);
        intent.putExtra("dialog", dialogId);
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, because the navigation bar can come back while
        // the screen is away.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts);

        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // When the fullscreen bit is cleared, the sticky immersive flags are set again so
                // the navigation bar hides after the user reveals it.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            }
        });

        mAccount1Title = findViewById(R.id.account1_title);
        mAccount1Level = findViewById(R.id.account1_level);
        // The connection text goes into the account1_mail view. The separate account1_connection
        // view only gets a fixed label in updateLayout.
        mAccount1Connection= findViewById(R.id.account1_mail);
        mAccount1Image = findViewById(R.id.account1_image);

        mAccount2Title = findViewById(R.id.account2_title);
        mAccount2Level = findViewById(R.id.account2_level);
        mAccount2Connection= findViewById(R.id.account2_mail);
        mAccount2Image = findViewById(R.id.account2_image);

		// May start the welcome screen and finish this one when both slots are empty.
		updateLayout();

		String dialogId = getIntent().getStringExtra("dialog");
        // Objects.equals is used because DIALOG_LOGOUT is null, so calling DIALOG_LOGOUT.equals
        // would throw.
        if(Objects.equals(DIALOG_LOGOUT, dialogId)) {
        	showMyDialog(R.string.sign_out);
		}
        else if(DIALOG_TIMEOUT.equals(dialogId)) {
			showMyDialog(R.string.no_internet);
        }
    }

	/**
	 * Each card is visible exactly when its slot holds a login, so a filled card can be tapped
	 * without a null check.
	 */
	private void updateLayout() {
		LoginResponse account1 = Settings.getLogin(getApplicationContext(), 1);
		LoginResponse account2 = Settings.getLogin(getApplicationContext(), 2);

		findViewById(R.id.account1_layout).setVisibility(account1 == null ? View.GONE : View.VISIBLE);
		findViewById(R.id.account2_layout).setVisibility(account2 == null ? View.GONE : View.VISIBLE);
		// The add button shows while at least one slot is free. For example, with only slot 2
		// filled, card 1 is gone, card 2 is shown and add is shown.
		findViewById(R.id.add_button).setVisibility(account1 == null || account2 == null ? View.VISIBLE : View.GONE);
		if(account1 != null) {
			mAccount1Title.setText(account1.name);
			// Concatenating with "" passes a String, so the level is shown as text.
			mAccount1Level.setText("" + account1.level);
			((TextView)findViewById(R.id.account1_connection)).setText(getString(R.string.accnt_connect));
			mAccount1Connection.setText(getConnectionStr(account1));
			Glide.with(this).load(Server.getAvatarUrl(account1)).into(mAccount1Image);
		}
		if(account2 != null) {
			mAccount2Title.setText(account2.name);
			mAccount2Level.setText("" + account2.level);
			((TextView)findViewById(R.id.account2_connection)).setText(getString(R.string.accnt_connect));
			mAccount2Connection.setText(getConnectionStr(account2));
			Glide.with(this).load(Server.getAvatarUrl(account2)).into(mAccount2Image);
		}
        // With no stored account left, there is nothing to choose here, so the user goes back to
        // the welcome flow.
        if(account1 == null && account2 == null) {
			WelcomeActivity.start(this, true);
			finish();
		}
    }

    /**
     * Label priority: an email containing "renririx.apk" shows the user id (userId 42
     * gives "#42"). Otherwise the fbName shows unless it is "-", then the email, else an empty
     * string.
     */
    private String getConnectionStr(LoginResponse account) {
    	// The id check comes first, so an account whose email has that marker never shows its
    	// fbName.
    	if(!Helper.nullOrEmpty(account.email) && account.email.contains("renririx.apk"))
    		return "#" + Long.toString(account.userId);
    	else if(!Helper.nullOrEmpty(account.fbName) && !account.fbName.equals("-"))
    	    return "" + account.fbName;
    	else if(!Helper.nullOrEmpty(account.email))
    	    return "" + account.email;
    	else
    	    return "";
	}

    /**
     * Each card tap passes its fixed slot number, 1 or 2, to checkLogin.
     */
    public void onAccount1Click(View view) {
    	checkLogin(1);
    }

    public void onAccount2Click(View view) {
        checkLogin(2);
    }

    public void onAccount1LeaveClick(View view) {
        showLeaveAccountDialog(1);
    }

    public void onAccount2LeaveClick(View view) {
        showLeaveAccountDialog(2);
    }

    /**
     * Yes dismisses the dialog before clearing the slot. No passes a null listener.
     */
    private void showLeaveAccountDialog(final int loginId) {
        final MyDialog dialog = new MyDialog(AccountsActivity.this, getString(R.string.disconnect_conf));
        dialog.setOkButton(R.string.yes, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			    dialog.dismiss();
			    leaveAccount(loginId);
			}
		});
        dialog.setNoButton(R.string.no, null);
        dialog.show();
    }

    private void leaveAccount(int loginId) {
		// Storing null empties the slot. The rebuild hides that card, and if it was the last
		// account it leaves for the welcome screen.
		Settings.storeLogin(getApplicationContext(), null, loginId);
		updateLayout();
	}

	public void onAddClick(View view) {
        startActivityForResult(LoginActivity.class);
    }

	/**
	 * Only RESULT_LOGGED_IN, not RESULT_OK, closes this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_LOGGED_IN from the login screen closes this screen too. Other results,
		// including cancel, keep it open.
		if(resultCode == RESULT_LOGGED_IN)
			finish();
    }

    /**
     * loginResponse is not null-checked: this runs only from a card tap, and a card is visible
     * only for a filled slot. A tap while a check is running is ignored.
     */
    private void checkLogin(int loginId) {
    	LoginResponse loginResponse = Settings.getLogin(getApplicationContext(), loginId);
    	if(mCheckLoginTask == null) {
			mCheckLoginTask = new CheckLoginTask(this, loginId);
			mCheckLoginTask.execute(loginResponse.userId);
		}
    }

	/**
	 * Order matters: the active slot and global login are set before GameActivity starts, and
	 * finishing removes this screen from the back stack.
	 */
	private void openAccount(int loginId, LoginResponse loginResponse) {
		Settings.storeActiveLoginId(getApplicationContext(), loginId);
        AthleticsApplication.currentLogin = loginResponse;
        startActivity(GameActivity.class);
		finish();
    }

	private class CheckLoginTask extends AsyncTask<Long, Void, LoginResponse> {
        private String deviceId;
        private int loginId;

        public CheckLoginTask(Context context, int loginId) {
            // The device id is read on the UI thread here, so doInBackground needs no Context.
            deviceId = Settings.getDeviceId(context);
            this.loginId = loginId;
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected LoginResponse doInBackground(Long... params) {
            long userId = params[0];
			// A null result is treated below as a network failure, and a non-ok result as a
			// refused login.
			return Server.loginIfExist(deviceId, userId);
        }

        @Override
        protected void onPostExecute(LoginResponse loginResponse) {
            // Cleared first so the user can tap again after any error dialog.
            mCheckLoginTask = null;
            hideProgress();
            if(loginResponse == null)
                showMyDialog(R.string.no_internet);
            else {
                if(loginResponse.isOk())
                    openAccount(loginId, loginResponse);
                else
                    showMyDialog(R.string.enter_fail);
            }
        }
    }

	@Override
	protected void onDestroy() {
		// The task field may be null if no check is running.
		cancelTask(mCheckLoginTask);
		super.onDestroy();
	}
}
