package com.tellenex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.quarevex.ProfileEdit;
import com.tellenex.Register;
import com.utils.Functions;
import com.utils.ServerFunctions;

/**
 * Completes the phone verification that Functions.sendPhoneVerification starts: the verification
 * call ringing on this phone proves the number. A pending check is either the profile edit
 * (profileEdit) or a sign-up on the Register screen (ServerFunctions.qbUserRegistration); each is
 * completed once.
 */
public class PhoneCallStateListener extends BroadcastReceiver {

	public static boolean profileEdit;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (!Functions.isVerifying() || !TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
				return;
			}
			if (profileEdit) {
				profileEdit = false;
				Functions.dismissSmsDialog();
				ProfileEdit.proceedWithReg();
			} else if (ServerFunctions.qbUserRegistration != null && Register.activity != null) {
				Functions.dismissSmsDialog();
				ServerFunctions.signup(ServerFunctions.activity != null ? ServerFunctions.activity : context);
				ServerFunctions.qbUserRegistration = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
