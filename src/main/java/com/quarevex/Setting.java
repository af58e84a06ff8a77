/*
 * Settings screen fragment that lets the user change the app language and the volume, read
 * server-hosted info pages in an embedded web view, and send a contact form to the server. Both
 * the info pages and the contact form appear in one sliding content panel, and the language picker
 * appears in a second one. Every click goes through onClick, which routes on the view id. While
 * the view exists, the fragment also keeps a binding to the chat service and signs in to chat once
 * the service connects.
 */
package com.quarevex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tellenex.ChatService;
import com.tellenex.LandingPage;
import com.tellenex.R;
import com.tellenex.Splash;
import com.utils.ConnectionClass;
import com.utils.Functions;
import com.utils.LanguageWidget;
import com.utils.SharePrefs;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class Setting extends Fragment implements View.OnClickListener
{
	
	View view;
	ConnectionClass cc;
	SeekBar seekbar;
	RelativeLayout lr1,lr2,lr3,lr4,lr5,lr6,lr7,lr8,lr9,lr10;
	private ListView lv;
	/**
	 * Static, so the most recently created fragment's preferences object is the one every instance
	 * shares.
	 */
	static SharePrefs sp;
	TextView languagetv,content_title;
	LinearLayout languagediv,content,contactLr;
	private Animation bottomUp,bottomdown;
	Functions function;
	ImageView setlanguagetick,canceldiv,closecontent,sendContact;
	WebView wv;
	LanguageWidget languagewidget;
	EditText nameEtx,emailEtx,subjectEtx,messageEtx;
	
	String Name,Email,Subject,Message,url;
	ArrayList<JSONArray> list = new ArrayList<JSONArray>();
	/**
	 * Locale codes indexed by the position the language widget returns, so the widget's list order
	 * must match this array.
	 */
	String[] lang ={"en","es","pt","fr","ar","zh","vn"};
	/** flag for Service status */
    private boolean mServiceBound;
    /** real chat service */
    public static ChatService mBoundService;
    private ServiceConn conn;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		sp = new SharePrefs(getActivity());
		cc = new ConnectionClass(getActivity());
		view = inflater.inflate(R.layout.fragment_setting, container, false);
		// The widget starts on the saved language index, so the picker opens with the current
		// choice marked.
		languagewidget = new LanguageWidget(getActivity(), view,sp.getLangIndex());
		lr1 = (RelativeLayout) view.findViewById(R.id.lr1);
		lr2 = (RelativeLayout) view.findViewById(R.id.lr2);
		lr3 = (RelativeLayout) view.findViewById(R.id.lr3);
		lr4 = (RelativeLayout) view.findViewById(R.id.lr4);
		lr5 = (RelativeLayout) view.findViewById(R.id.lr5);
		lr6 = (RelativeLayout) view.findViewById(R.id.lr6);
		lr7 = (RelativeLayout) view.findViewById(R.id.lr7);
		lr8 = (RelativeLayout) view.findViewById(R.id.lr8);
		lr9 = (RelativeLayout) view.findViewById(R.id.lr9);
		lr10 = (RelativeLayout) view.findViewById(R.id.lr10);
		languagetv = (TextView) view.findViewById(R.id.languagetv);
		wv = (WebView) view.findViewById(R.id.contentwv);
		content = (LinearLayout) view.findViewById(R.id.content);
		contactLr = (LinearLayout) view.findViewById(R.id.contactlr);
		closecontent = (ImageView) view.findViewById(R.id.closecontent);
		sendContact = (ImageView) view.findViewById(R.id.sendContact);
		setlanguagetick = (ImageView) view.findViewById(R.id.setlanguagebutton);
		canceldiv = (ImageView) view.findViewById(R.id.canceldiv);
		seekbar = (SeekBar) view.findViewById(R.id.seekBar1);
		languagediv = (LinearLayout) view.findViewById(R.id.languagediv);
		content_title = (TextView) view.findViewById(R.id.content_title);
		nameEtx = (EditText) view.findViewById(R.id.nameEtx);
		emailEtx = (EditText) view.findViewById(R.id.emailEtx);
		subjectEtx = (EditText) view.findViewById(R.id.subjectEtx);
		messageEtx = (EditText) view.findViewById(R.id.messageEtx);
		
		function = new Functions(getActivity());
		bottomUp = AnimationUtils.loadAnimation(getActivity(),R.anim.bottom_up);
		bottomdown = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_down);
		
		languagetv.setText(sp.getLanguage());
		String newUA= "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0";
		wv.getSettings().setUserAgentString(newUA);
		// Routes link clicks through MyWebViewClient so pages open inside this web view.
		wv.setWebViewClient(new MyWebViewClient());
		
		setlanguagetick.setOnClickListener(this);
		canceldiv.setOnClickListener(this);
		lr6.setOnClickListener(this);
		closecontent.setOnClickListener(this);
		sendContact.setOnClickListener(this);
		lr7.setOnClickListener(this);
		lr8.setOnClickListener(this);
		lr9.setOnClickListener(this);
		lr10.setOnClickListener(this);
		
		// The helper wires the seek bar to the volume setting itself; this fragment keeps no
		// volume state.
		function.setVolume(seekbar);
		
		Intent intent = new Intent(getActivity(), ChatService.class);
		intent.setAction("start_chat");
		// BIND TO CHAT SERVICE
		conn = new ServiceConn();
		// Binds through the application context with auto-create, so the service is started if
		// needed. onDestroyView must unbind through the same context, or the connection leaks.
		getActivity().getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE);
		return view;
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		getActivity().getApplicationContext().unbindService(conn);
	}
	
	@Override
	public void onClick(View v) 
	{
		if(v.getId()==R.id.setlanguagebutton)
		{
			// The selected position must fall inside the seven entries of lang, or the lookup
			// below throws.
			int l = languagewidget.selectedLanguage();			
			sp.setLanguage(lang[l]);
			// The widget is rebuilt from the newly saved index so its tick matches the stored
			// language.
			languagewidget= new LanguageWidget(getActivity(), view, sp.getLangIndex());
			function.setDefault(lang[l]);
			Log.e(Splash.TAG, LandingPage.activity+" dd ");
			// Restarts from the splash screen on the landing activity and finishes that activity,
			// so all screens reload under the new locale.
			Intent intent = new Intent(LandingPage.activity, Splash.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			LandingPage.activity.startActivity(intent);
			LandingPage.activity.finish();
			
		}
		else if(v.getId()==R.id.canceldiv)
		{
			// clearAnimation cancels any slide still running, so the hide animation starts cleanly
			// even after a quick double tap.
			languagediv.clearAnimation();
			languagediv.startAnimation(bottomdown);
			languagediv.setVisibility(View.INVISIBLE);
		}
		else if(v.getId()==R.id.lr6)
		{
			if(languagediv.getVisibility()==View.INVISIBLE)
			{
				languagediv.clearAnimation();
				languagediv.startAnimation(bottomUp);
				languagediv.setVisibility(View.VISIBLE);
			}
			else
			{
				// Reuses the cancel button's handler so hiding the language panel follows one code
				// path.
				canceldiv.performClick();
			}
		}
		else if(v.getId()==R.id.closecontent)
		{
			content.clearAnimation();
			content.startAnimation(bottomdown);
			content.setVisibility(View.INVISIBLE);
			// Loading about:blank drops the old page, so reopening the panel does not show stale
			// content.
			wv.clearView();
			wv.loadUrl("about:blank");
			
		}
		else if(v.getId()==R.id.sendContact)
		{
			if(verify())
			{
				// The post runs off the UI thread; the progress dialog opens before it and is
				// dismissed in onPostExecute.
				new AsyncTask<Void, Void, String>() 
	            {
	            	protected void onPreExecute() 
	            	{
	            		function.showDialog();
	                }
	            	
					@Override
					protected String doInBackground(Void... params) 
					{
						// Stays null if the request throws, because the catch below swallows the
						// exception.
						String sr=null;
						try
						{
							List<NameValuePair> para = new ArrayList<NameValuePair>();
							 para.add(new BasicNameValuePair("name", Name));
							 para.add(new BasicNameValuePair("email", Email));
							 para.add(new BasicNameValuePair("subject", Subject)); 
							 para.add(new BasicNameValuePair("message",Message ));
							 sr = cc.connectToServerFunc_NameValue("send_contact.php", para);
							
						}
						catch (Exception e) 
						{
						}
						return sr;
					}
	    			
					protected void onPostExecute(String  result) 
					{
						try 
						{
							Functions.dismissDialog();
							// A null result, from a failed request, throws here and is caught
							// below, which shows the error toast. Any non-null reply other than
							// "1" only dismisses the dialog.
							if(result.equals("1"))
							{
								// On success the form is cleared and the panel is closed and
								// reset, so the next opening starts empty.
								nameEtx.setText("");
								emailEtx.setText("");
								subjectEtx.setText("");
								messageEtx.setText("");
								
								content.clearAnimation();
								content.startAnimation(bottomdown);
								content.setVisibility(View.INVISIBLE);
								wv.clearView();
								wv.loadUrl("about:blank");
								wv.setVisibility(View.GONE);
								contactLr.setVisibility(View.GONE);
								
								function.showToast(R.string.send_successfully);
							}
						}
						catch (Exception e) 
						{
							function.showToast(R.string.error_sending_message);
						}
	    		    }
	    		}.execute();
			}
		}
		else if(v.getId()==R.id.lr7)
		{
			// A blank placeholder page replaces the previous one before the new URL loads, so the
			// old page does not flash in the panel.
			wv.loadData("<p>&nbsp;</p>", "text/html", "UTF-8");
			// Page id 1 is requested with the about-us title; the language id comes from a
			// localized string resource, so it follows the active locale.
			url = ConnectionClass.BASE_URL + "get_contents.php?txt_page_id=1&txt_language_id="+getActivity().getResources().getString(R.string.lang_id);
			showView(R.string.about_us);
		}
		else if(v.getId()==R.id.lr8)
		{
			wv.loadData("<p>&nbsp;</p>", "text/html", "UTF-8");
			url = ConnectionClass.BASE_URL + "get_contents.php?txt_page_id=2&txt_language_id="+getActivity().getResources().getString(R.string.lang_id);
			showView(R.string.terms_and_condition);
		}
		else if(v.getId()==R.id.lr9)
		{
			wv.loadData("<p>&nbsp;</p>", "text/html", "UTF-8");
			url = ConnectionClass.BASE_URL + "get_contents.php?txt_page_id=13&txt_language_id="+getActivity().getResources().getString(R.string.lang_id);
			showView(R.string.setting_faq);
		}
		else if(v.getId()==R.id.lr10)
		{
			wv.loadData("<p>&nbsp;</p>", "text/html", "UTF-8");
			url = "http://www.app-host.example/contact.php";
			// The contact option opens the native form instead of a web page.
			showContactView(R.string.contact_us);
		}
	}

	/**
	 * Checks the contact fields in order and shows a toast for the first one that fails; it
	 * returns true only when all of them pass. It also stores the trimmed values in Name, Email,
	 * Subject and Message, which the send task reads. For example, "  Ann " is written back to the
	 * field as "Ann", while a name of only spaces trims to "" and stops the check at the first
	 * test.
	 */
	boolean verify()
	{
		boolean a = false;
		Name = nameEtx.getText().toString().trim();
		Email = emailEtx.getText().toString().trim();
		Subject = subjectEtx.getText().toString().trim();
		Message = messageEtx.getText().toString().trim();
		
		nameEtx.setText(Name);
		emailEtx.setText(Email);
		subjectEtx.setText(Subject);
		messageEtx.setText(Message);
		
		if(Name.equals(""))
		{
			function.showToast(R.string.enter_name);
		}
		else if(Email.equals(""))
		{
			function.showToast(R.string.enter_email);
		}
		else if(!Functions.validateEmail(Email))
		{
			function.showToast(R.string.enter_email_address);
		}
		else if(Subject.equals(""))
		{
			function.showToast(R.string.enter_subject);
		}
		else if(Message.equals(""))
		{
			function.showToast(R.string.enter_message);
		}
		else
		{
			a=true;
		}
		return a;
	}
	
	void showView(int id)
	{
		// Switches the panel to web mode: the send button and form are hidden and the web view is
		// shown, then the page at url is loaded.
		sendContact.setVisibility(View.GONE);
		content.setBackgroundColor(Color.parseColor("#333333"));
		wv.setVisibility(View.VISIBLE);
		contactLr.setVisibility(View.GONE);
		
		String s = getActivity().getResources().getString(id);
		content.clearAnimation();
		content.startAnimation(bottomUp);
		content.setVisibility(View.VISIBLE);
		content_title.setText(s);
		wv.setBackgroundColor(Color.WHITE);
		// Relies on onClick having set url just before this call.
		wv.loadUrl(url);
		
		
	}
	
	void showContactView(int id)
	{
		// Switches the same panel to form mode, the reverse of showView's visibility changes, with
		// a lighter background.
		sendContact.setVisibility(View.VISIBLE);
		content.setBackgroundColor(Color.parseColor("#f7f7f7"));
		contactLr.setVisibility(View.VISIBLE);
		wv.setVisibility(View.GONE);
			
		String s = getActivity().getResources().getString(id);
		content.clearAnimation();
		content.startAnimation(bottomUp);
		content.setVisibility(View.VISIBLE);
		content_title.setText(s);
		
	}
	
	
	class MyWebViewClient extends WebViewClient 
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Any URL containing "http" gets the default handling. Every other scheme is loaded
			// directly into this view and reported as handled.
			if(url.contains("http"))
				return super.shouldOverrideUrlLoading(view, url);

			view.loadUrl(url);
			return true;
		}
	}
	class ServiceConn implements ServiceConnection 
	{
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service)
	    {
			try 
			{
				/*
				 * capture the bound service instance and sign in to chat.
				 */
				ChatService.ServiceBinder sb = (ChatService.ServiceBinder) service;
				// Stored before chatSignin, so the static reference and the bound flag are already
				// set if sign-in throws. Any exception here is only logged.
				mBoundService = sb.getService();
				mServiceBound = true;
				mBoundService.chatSignin(0);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
    }
    @Override
    public void onServiceDisconnected(ComponentName className) 
    {
    	// Called when the service process goes away; mBoundService keeps its last value and only
    	// the flag is cleared.
    	mServiceBound = false;
    }
   }
	
}
