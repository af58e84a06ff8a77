/*
 * Demo screen that logs the Bing code and name arrays at start-up. It then sends the text typed
 * into an edit field to a Translator on a background task and shows the result in a text view.
 */
package com.raltevo.lib.android;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class MainActivity extends Activity {
  
	private TextView txt;
	private EditText etx;	
	Translator translator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		txt = (TextView)findViewById(R.id.txt);
		etx = (EditText)findViewById(R.id.editText1);

        logBingLanguages();
        translator= new Translator("YOUR_BING_CLIENT_ID","YOUR_BING_CLIENT_SECRET","");
	}

	public void translate(View v){
		 
        txt.setText("Translating...");
	    
	        // The network call runs in doInBackground, off the UI thread, and onPostExecute sets
	        // the text view back on the UI thread. The request is fixed to English to French
	        // through Bing.
	        new AsyncTask<Void, Void, String>() {

				@Override
	          protected String doInBackground(Void... params) {
	              return translator.translate(MainActivity.this, "en", "fr", etx.getText().toString(), Translator.BING);
	          }

	          @Override
	          protected void onPostExecute(String result) {
	              try{
	            	  txt.setText(result);
	              }catch(Exception e){
	            	  e.printStackTrace();
	              }
	          }
			}.execute();

	}

    public void logBingLanguages()
    {
        String arrayData="";
        for(int i=0;i<LanguageCodeHelper.languages6391_bing.length;i++)
        {
            // Each entry is prepended, so the logged string lists entries in reverse order, e.g.
            // codes a then b give "b","a", with a trailing comma.
            arrayData="\""+LanguageCodeHelper.languages6391_bing[i]+"\",".concat(arrayData);}
        Log.e("ArrayData",arrayData);
        arrayData="";
        for(int i=0;i<LanguageCodeHelper.languageNames_bing.length;i++)
        {
            arrayData="\""+LanguageCodeHelper.languageNames_bing[i]+"\",".concat(arrayData);}
        Log.e("ArrayData","name "+arrayData);
    }

}
