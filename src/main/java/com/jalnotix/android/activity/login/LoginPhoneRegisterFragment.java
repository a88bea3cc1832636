/*
 * Collects a phone number and an SMS verification code for registration, using SMSSDK to send and
 * check the code. onCreate initialises the SDK and registers one event handler; its callbacks post
 * messages to toastHandler, which shows toasts and, after a code is sent, starts a 60-second
 * resend countdown. The host calls verifyCode with a listener; the SDK result sets isPhoneVerified
 * and is reported through onPhoneVerified, and validate() later checks that flag. The country code
 * comes from the network or SIM operator, falls back to a default country id, and can be changed
 * through a picker activity.
 */
package com.jalnotix.android.activity.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.jalnotix.android.R;
import com.jalnotix.utils.ScopeConstants;
import com.jalnotix.utils.ScopeUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginPhoneRegisterFragment extends Fragment {
	protected static final String TAG = LoginPhoneRegisterFragment.class.getSimpleName();
	private EditText phoneEditText;
	private EditText phoneVerificationCodeEditText;
	/**
	 * Stays "86" until the operator lookup or the picker replaces it; validatePhoneNumber uses it
	 * to choose the stricter +86 rule.
	 */
	private String countryNum = "86";
	private TextView countryNumText;
	private TextView waitingCountDown;
	private TextView sendCode;

	private Context mContext;
	private String phoneNumber = "";
	/**
	 * Compared against phoneNumber in afterTextChanged so that any edit to the number clears
	 * isPhoneVerified.
	 */
	private String lastPhoneNumber = "";
	private String verificationCode = "";
	/**
	 * Label text and colours for the send button during and after the countdown; loaded in onStart
	 * and read by the timer built in toastHandler.
	 */
	private String nome;
	private int nomeColor;
	private String finishText;
	private int finishColor;
	/**
	 * Set true only by a successful submit callback with non-null data, and reset whenever the
	 * typed number changes.
	 */
	private boolean isPhoneVerified = false;
	/**
	 * False while the resend countdown runs, so the send button only shows a warning.
	 */
	private boolean canGetVerificationCode = true;
	private PhoneRegisterListener mPhoneRegisterListener;
	/**
	 * True once initSDK has registered its handler; onDestroy unregisters only in that case.
	 */
	private boolean ready;
	private CountDownTimer resendTimer;

	@Override
	public void onStart() {
		super.onStart();
		nome = getResources().getString(
				R.string.login_register_fragment_phone_get_verification_code_agin);
		nomeColor = getResources().getColor(R.color.edittextnome);
		finishText = getResources().getString(
				R.string.login_register_fragment_phone_get_verification_code);
		finishColor = getResources().getColor(R.color.changepassowrd_save);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mContext = getActivity().getBaseContext();
		initSDK();
		// Default id until the picker returns a country.
		currentId = DEFAULT_COUNTRY_ID;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.login_register_phone_fragment,
				container, false);
		countryNumText = (TextView) v.findViewById(R.id.country_code);
		phoneEditText = (EditText) v.findViewById(R.id.phone_number);
		phoneVerificationCodeEditText = (EditText) v
				.findViewById(R.id.phone_verification_code);
		waitingCountDown = (TextView) v.findViewById(R.id.waiting_count_down);
		sendCode = (TextView) v.findViewById(R.id.send_code);
		// The lookup returns the name at index 0 and the dialling code at index 1; on null,
		// countryNum keeps "86".
		String[] country = getCurrentCountry();
		if (country != null) {
			currentCode = country[1];
			countryName = country[0];
			countryNum = currentCode;
			countryNumText.setText("+" + currentCode);
		}

		countryNumText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, PhoneRegisterCountryPageActivity.class);
				// The picker is started from the host activity, so onActivityResult here runs only
				// if that activity passes the request on.
				getActivity().startActivityForResult(intent,
						ScopeConstants.PHONE_REGISTER_COUNTRY_PAGE_ACTIVITY_REQUEST);
			}
		});

		sendCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (canGetVerificationCode) {
					phoneNumber = phoneEditText.getText().toString().trim();
					if (!validatePhoneNumber(phoneNumber)) {
						Toast.makeText(getActivity(), R.string.error_phone,
								Toast.LENGTH_SHORT).show();
					} else {
						getVerificationCode(currentCode, phoneNumber);
					}
				} else {
					ScopeUtils
							.toast(getString(R.string.login_register_fragment_phone_get_verification_code_too_frequently_warning),
									mContext);
				}
			}
		});

		waitingCountDown.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		phoneEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Android calls onTextChanged first, so phoneNumber already holds the new trimmed
				// text when this comparison runs.
				if (!lastPhoneNumber.equals(phoneNumber)) {
					isPhoneVerified = false;
				}
				lastPhoneNumber = phoneNumber;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				phoneNumber = phoneEditText.getText().toString().trim();
				// Colours the send button to show whether the number passes the generic length and
				// pattern check.
				sendCode.setTextColor(isValidPhoneNumber(phoneNumber) ? getResources()
						.getColor(R.color.changepassowrd_save) : getResources()
						.getColor(R.color.edittextnome));
			}
		});

		phoneVerificationCodeEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Kept in sync on every edit so that verifyCode can submit the current code
				// without reading the view.
				verificationCode = phoneVerificationCodeEditText.getText()
						.toString().trim();
			}
		});
		return v;
	}

	/**
	 * Bound to the looper of the thread that builds the fragment, so SDK callbacks update views
	 * there. arg1 selects the action: 1 toasts obj, 2 starts the countdown and then toasts obj, 3
	 * shows a fixed limit message and ignores obj.
	 */
	private final Handler toastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				ScopeUtils.toast((String) (msg.obj), mContext);
			} else if (msg.arg1 == 3) {
				ScopeUtils
				.toast(getString(R.string.SMS_limitied),
						mContext);
			} else if (msg.arg1 == 2) {
				// Ticks once a second for 60 seconds; seconds are truncated, so 59400 ms remaining
				// shows "59s" and the label is formatted with 59.
				resendTimer = new CountDownTimer(60 * 1000, 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
						// start() fires a tick at once, so resending is blocked from the moment
						// the countdown begins.
						canGetVerificationCode = false;
						waitingCountDown.setText(millisUntilFinished / 1000 + "s");
						String time = String.format(nome,
								(millisUntilFinished / 1000));
						sendCode.setText(time);
						sendCode.setTextColor(nomeColor);
					}

					@Override
					public void onFinish() {
						// Restores the idle label and colour and allows a new request.
						waitingCountDown.setText("60s");
						sendCode.setText(finishText);
						sendCode.setTextColor(finishColor);
						canGetVerificationCode = true;
					}
				};
				resendTimer.start();
				ScopeUtils.toast((String) (msg.obj), mContext);
			}
		}
	};

	public boolean validatePhoneNumber(String phoneNumber) {
		// Numbers for countries other than +86 only get the generic check in isValidPhoneNumber.
		if (!"86".equals(countryNum)) {
			return isValidPhoneNumber(phoneNumber);
		}
		// For +86, accepts exactly 11 digits starting with 13, 15 or 18, e.g. "13812345678".
		Pattern pattern = Pattern.compile("^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$");
		Matcher m = pattern.matcher(phoneNumber);
		return m.matches();
	}

	@Override
	public void onDestroy() {
		// Removes every handler registered with SMSSDK, not just this fragment's, and only after
		// initSDK has run.
		if (ready) {
			SMSSDK.unregisterAllEventHandler();
		}
		if (resendTimer != null) {
			resendTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Receives the picker's result only if the host activity forwards it, because the picker
		// is started from that activity.
		if (requestCode == ScopeConstants.PHONE_REGISTER_COUNTRY_PAGE_ACTIVITY_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				if (data.getStringExtra("PhoneRegisterCountryIdResult") != null) {
					currentId = data.getStringExtra("PhoneRegisterCountryIdResult");
					String[] country = SMSSDK.getCountry(currentId);
					if (country != null) {
						currentCode = country[1];
						countryNum = currentCode;
						countryNumText.setText("+" + countryNum);
					}
				}
			}
		}
	}

	public static LoginPhoneRegisterFragment newInstance(String text) {
		LoginPhoneRegisterFragment f = new LoginPhoneRegisterFragment();
		// Supply text as an argument.
		Bundle b = new Bundle();
		b.putString("msg", text);
		f.setArguments(b);
		return f;
	}

	/**
	 * Does not start verification; if the flag is false it posts a toast through the handler and
	 * returns false.
	 */
	public boolean validate() {
		boolean valid = true;
		if (!isPhoneVerified()) {
			Message msg = toastHandler.obtainMessage();
			msg.arg1 = 1;
			msg.obj = getString(R.string.login_register_fragment_phone_verification_validation_message);
			toastHandler.sendMessage(msg);
			valid = false;
		}
		return valid;
	}

	/**
	 * Null or empty input is rejected before the email pattern is applied.
	 */
	public final static boolean isValidEmail(CharSequence target) {
		return !TextUtils.isEmpty(target)
				&& android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/**
	 * Each getter returns "" before onCreateView has created the views.
	 */
	public String getPhone() {
		return phoneEditText == null ? "" : phoneEditText.getText().toString().trim();
	}

	public String getCode() {
		return phoneVerificationCodeEditText == null ? "" : phoneVerificationCodeEditText
				.getText().toString().trim();
	}

	/**
	 * Returns the displayed text, including the "+" (for example "+86"), unlike the bare
	 * countryNum field.
	 */
	public String getCountryNum() {
		return countryNumText == null ? "" : countryNumText.getText().toString().trim();
	}

	/**
	 * Runs from onCreate, where getActivity() already returns the host activity, so the SDK is set
	 * up before any view can send a request.
	 */
	private void initSDK() {
		SMSSDK.initSDK(getActivity(), getString(R.string.mob_app_api_key),
				getString(R.string.mob_app_api_secret));
		EventHandler eh = new EventHandler() {

			@Override
			public void afterEvent(int event, int result, Object data) {
				// A result that is not complete carries a Throwable in data; its message is
				// posted, but code 3 shows the fixed limit text instead.
				if (result == SMSSDK.RESULT_COMPLETE) {
					// A completed submit counts as verified only when the SDK returns non-null
					// data.
					if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
						if (data != null) {
							isPhoneVerified = true;
							if (mPhoneRegisterListener != null) {
								mPhoneRegisterListener.onPhoneVerified(countryNum,
										phoneNumber, verificationCode, true);
							}
						} else {
							Message msg = toastHandler.obtainMessage();
							msg.arg1 = 1;
							msg.obj = getString(R.string.login_register_fragment_phone_verification_failed);
							toastHandler.sendMessage(msg);
							if (mPhoneRegisterListener != null) {
								mPhoneRegisterListener.onPhoneVerified(countryNum,
										phoneNumber, verificationCode, false);
							}
						}
					} else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
						Message msg = toastHandler.obtainMessage();
						msg.arg1 = 2;
						msg.obj = getString(R.string.login_register_fragment_phone_get_verification_code_successful);
						toastHandler.sendMessage(msg);
					}
				} else {
					((Throwable) data).printStackTrace();
					Message msg = toastHandler.obtainMessage();
					msg.arg1 = 3;
					msg.obj = ((Throwable) data).getMessage();
					toastHandler.sendMessage(msg);
					// Any failure, including a failed send, reports false to the current listener
					// if verifyCode has set one.
					if (mPhoneRegisterListener != null) {
						mPhoneRegisterListener.onPhoneVerified(countryNum, phoneNumber,
								verificationCode, false);
					}
				}
			}
		};
		SMSSDK.registerEventHandler(eh);
		ready = true;
	}

	private void getVerificationCode(String country, String phone) {
		SMSSDK.getVerificationCode(country, phone);
	}

	private void submitVerificationCode(String country, String phone, String code) {
		SMSSDK.submitVerificationCode(country, phone, code);
	}

	/**
	 * Replaces any earlier listener and submits the current number and code. The answer arrives
	 * later through the handler registered in initSDK.
	 */
	public void verifyCode(PhoneRegisterListener phoneRegisterListener) {
		mPhoneRegisterListener = phoneRegisterListener;
		submitVerificationCode(countryNum, phoneNumber, verificationCode);
	}

	private boolean isPhoneVerified() {
		return isPhoneVerified;
	}

	public interface PhoneRegisterListener {
		void onPhoneVerified(String countryNum, String phoneNumber,
				String verificationCode, boolean isVerified);
	}

	private String currentCode;
	/**
	 * Country id used when the operator lookup finds nothing, and as the initial currentId.
	 */
	private static final String DEFAULT_COUNTRY_ID = "42";

	private static final int GET_VERIFICATION_CODE = 2;

	private String countryName;

	private String currentId;

	/**
	 * Accepts 6 to 13 characters that match Patterns.PHONE; "12345" fails on length, and
	 * "+8613812345678" fails because it has 14 characters.
	 */
	private boolean isValidPhoneNumber(CharSequence phoneNumber) {
		if (TextUtils.isEmpty(phoneNumber)) {
			return false;
		} else if (phoneNumber.length() < 6 || phoneNumber.length() > 13) {
			return false;
		} else {
			return Patterns.PHONE.matcher(phoneNumber).matches();
		}
	}

	/**
	 * Tries the operator string first and falls back to the default country id; returns null only
	 * if both SDK lookups fail.
	 */
	private String[] getCurrentCountry() {
		String mcc = getMCC();
		String[] country = null;
		if (!TextUtils.isEmpty(mcc)) {
			country = SMSSDK.getCountryByMCC(mcc);
		}
		if (country == null) {
			Log.w("SMSSDK", "no country found by MCC: " + mcc);
			country = SMSSDK.getCountry(DEFAULT_COUNTRY_ID);
		}
		return country;
	}

	/**
	 * Prefers the network operator and uses the SIM operator when that is empty; returns null when
	 * no activity is attached.
	 */
	private String getMCC() {
		String mcc = null;
		if (getActivity() != null) {
			TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(
					Context.TELEPHONY_SERVICE);
			mcc = tm.getNetworkOperator();

			if (TextUtils.isEmpty(mcc)) {
				mcc = tm.getSimOperator();
			}
		}
		return mcc;
	}
}
