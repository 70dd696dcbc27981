/*
 * Login screen: it checks the two fields locally, posts them as JSON through App's shared Volley
 * queue under TAG, and turns the server's ret code either into stored user data and a switch to
 * ActivityMain, or into a popup. Because of the queue tag, onDestroy can drop every request this
 * screen still has pending. A message left for the user is shown once when the screen opens.
 */
package com.misatra.manhua;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.misatra.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the user name and password to Member/Login. On success the answer is stored with
 * App.setUserData and ActivityMain opens; refusals are shown as popups.
 */
public class ActivityLogin extends Activity {
	/**
	 * Tag put on this screen's requests in the shared queue. The cancelAll call in onDestroy
	 * matches on it.
	 */
	protected final static String TAG = "ActivityLogin";

	private EditText metUsername;
	private EditText metPswd;
	private Button mbtnLogin;
	private Button mbtnReset;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.logV(this, "onCreate()");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		metUsername = (EditText) findViewById(R.id.metUsername);
		metPswd = (EditText) findViewById(R.id.metPswd);
		mbtnLogin = (Button) findViewById(R.id.mbtnLogin);
		mbtnReset = (Button) findViewById(R.id.mbtnReset);

		// The "msg" extra (e.g. from logout) wins; otherwise a message left by CoreService, such
		// as an expired login, is shown once and cleared.
		String msg = getIntent().getStringExtra("msg");
		if (!TextUtils.isEmpty(msg)) {
			AppUtils.popupMessage(this, msg);
		} else {
			String loginMsg = App.getLoginMsg();
			if (!TextUtils.isEmpty(loginMsg)) {
				AppUtils.popupMessage(this, loginMsg);
				App.setLoginMsg("");
			}
		}

		mbtnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		mbtnReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				metUsername.setText("");
				metPswd.setText("");
			}
		});
	}

	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
		AppUtils.logV(this, "onDestroy()");

		// A late answer must not start ActivityMain from a closed login screen.
		App.getRequestQueue().cancelAll(TAG);
	}

	/**
	 * Checks locally before any network call. An empty name, a name under two characters or an
	 * empty password each stop with a popup, so for example "ab" with any password is the shortest
	 * input that reaches the server.
	 */
	private void login() {
		String username = metUsername.getText().toString();
		String password = metPswd.getText().toString();

		if (TextUtils.isEmpty(username)) {
			AppUtils.popupMessage(this, R.string.msg_no_userid);
			return;
		}
		if (username.length() < 2) {
			AppUtils.popupMessage(this, R.string.msg_userid_too_short);
			return;
		}
		if (TextUtils.isEmpty(password)) {
			AppUtils.popupMessage(this, R.string.msg_pwd_empty);
			return;
		}

		JSONObject postData = new JSONObject();
		try {
			postData.put("username", username);
			postData.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, App.URL_BASE + "Member/Login", postData, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// A missing or non-numeric ret reads as 0 and falls through to the unknown-error
				// popup.
				switch (response.optInt("ret", 0)) {
				case 1:
					// All five fields are read before setUserData runs. An answer missing any of
					// them therefore stores nothing, and the user stays on this screen.
					try {
						Bundle userData = new Bundle();
						userData.putInt("uid", response.getInt("uid"));
						userData.putString("uidMD5", response.getString("uidMD5"));
						userData.putString("userName", response.getString("userName"));
						userData.putInt("rank", response.getInt("rank"));
						userData.putInt("expTime", response.getInt("expTime"));
						App.setUserData(userData);
					} catch (JSONException e) {
						AppUtils.logE(this, e.getMessage());
						AppUtils.popupMessage(ActivityLogin.this, R.string.msg_unknown_error);
						return;
					}
					AppUtils.popupMessage(ActivityLogin.this, R.string.msg_login_succeed);
					startActivity(new Intent(ActivityLogin.this, ActivityMain.class));
					// Finishing keeps Back from returning to the login screen after ActivityMain
					// opens.
					finish();
					break;
				// Refusal codes map one to one to messages; -1 reuses the empty-name message.
				case -1:
					AppUtils.popupMessage(ActivityLogin.this, R.string.msg_no_userid);
					break;
				case -2:
					AppUtils.popupMessage(ActivityLogin.this, R.string.msg_pwd_error);
					break;
				case -3:
					AppUtils.popupMessage(ActivityLogin.this, R.string.msg_account_locked);
					break;
				default:
					AppUtils.popupMessage(ActivityLogin.this, R.string.msg_unknown_error);
					break;
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Reached for connection and HTTP errors. Refusals arrive through onResponse as
				// ret codes instead.
				AppUtils.popupMessage(ActivityLogin.this, R.string.msg_cannot_connect_server);
				AppUtils.logE(this, "Login: " + error.getMessage());
			}
		});
		// Goes through App's single queue, which getRequestQueue creates on first use.
		App.addToRequestQueue(request, TAG);
	}
}
