/*
 * Shows no visible screen: with a transparent window it runs ApplicationClass.oncreateHelper only
 * for a logged-in user, then finishes itself in finally, even after an exception.
 */
package com.tellenex;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.utils.CustomActivity;
import com.utils.SharePrefs;

public class TransparentSplash extends CustomActivity{


	 static SharePrefs sp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			
			sp = new SharePrefs(this);
			
			if(sp.isUserLoggedIn()){
				ApplicationClass.oncreateHelper(this, true);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		finally{
			try {
				finish();
			} catch (Exception e2) {
			}
		}
		
	}
	
}
