/*
 * Shows one emoticon bundle, passed as JSON under the "data" argument. The screen has its title,
 * description, price and image, its stickers laid out three per row, and a download button. The
 * button label comes from whether the bundle's own directory under Functions.emotion_dir already
 * holds files. LoadEmotions posts the bundle, language and member ids, groups the returned
 * emoticons into JSONArray rows in the static stickerList, binds them, and then sizes the layout.
 * Confirming the download dialog hands a server path, a temporary zip path, the bundle directory
 * and the button to DownloadFile. stickerList is cleared at the start of each onCreateView, and
 * onDestroyView cancels a running fetch.
 */
package com.quarevex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adapter.EmotionStickersAdapter;
import com.android.volley.toolbox.ImageLoader;
import com.app.ive.CustomTextView;
import com.app.ive.RoundedImageView;
import com.tellenex.LandingPage;
import com.tellenex.R;
import com.utils.ConnectionClass;
import com.utils.DownloadFile;
import com.utils.Functions;
import com.utils.SharePrefs;
import com.volley.AppController;

import couk.jenxsol.parallaxscrollview.views.AnotherView;
import couk.jenxsol.parallaxscrollview.views.ParallaxScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class EmotionDetail extends Fragment {

	private SharePrefs sp;
	ConnectionClass cc;
	private View view;
	Functions function;
	private ParallaxScrollView mScrollView;
	private ImageView iv;
	private TextView tvTitle;
	private LinearLayout llMain, llMainHolder;
	private AnotherView anotherView;
	ListView lv;
	ProgressBar progressBar1;
	/**
	 * Each element is one row of up to three sticker objects. Cleared at the start of onCreateView
	 * and filled by LoadEmotions.
	 */
	public static ArrayList<JSONArray> stickerList = new ArrayList<JSONArray>();
	EmotionStickersAdapter adapter;
	LoadEmotions http;
	File thisEmotionDir;
	Button download;
	private JSONObject emotionJson;
	private String EmotionId, EmotionTitle, EmotionDescri, EmotionImage,
			EmotionCredits;
	/**
	 * Set in each onCreateView to a third of LandingPage.screenWidth, using integer division. For
	 * example, 1080 gives 360, and 1000 gives 333.
	 */
	public static int eachWidth;
	CustomTextView titleView, descView, priceView;
	private RoundedImageView stickerImg;
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = new SharePrefs(getActivity());
		cc = new ConnectionClass(getActivity());
		view = inflater.inflate(R.layout.fragment_emotiondetails, container,
				false);
		// Cleared before the fetch starts, so rows from a previously opened bundle are not shown
		// alongside this one.
		stickerList.clear();
		mScrollView = (ParallaxScrollView) view.findViewById(R.id.scroll_view);
		llMain = (LinearLayout) view.findViewById(R.id.llMain);
		llMainHolder = (LinearLayout) view.findViewById(R.id.llMainHolder);
		iv = (ImageView) view.findViewById(R.id.iv);
		tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		anotherView = (AnotherView) view.findViewById(R.id.anotherView);

		download = (Button) view.findViewById(R.id.download);

		titleView = (CustomTextView) view.findViewById(R.id.customTextView222);
		descView = (CustomTextView) view.findViewById(R.id.customTextView22);
		priceView = (CustomTextView) view.findViewById(R.id.customTextView202);
		stickerImg = (RoundedImageView) view.findViewById(R.id.imageView100);

		eachWidth = LandingPage.screenWidth / 3;

		lv = (ListView) view.findViewById(R.id.listView1);
		progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);

		// The fields are read in order. If the arguments are missing, or any key is absent, the
		// exception is printed, and that field and every later one stay null. For example, a
		// missing eb_description also leaves the credits and image null.
		try {
			Bundle bundle = getArguments();
			emotionJson = new JSONObject(bundle.getString("data"));

			EmotionId = emotionJson.getString("eb_parent_id");
			EmotionTitle = emotionJson.getString("eb_title");
			EmotionDescri = emotionJson.getString("eb_description");
			EmotionCredits = emotionJson.getString("eb_credits");
			EmotionImage = emotionJson.getString("image");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// One directory per bundle id. Whether it holds files is what decides the button label and
		// the dialog message.
		thisEmotionDir = new File(Functions.emotion_dir + File.separator
				+ EmotionId);
		// listFiles returns null when the directory does not exist, so the resulting
		// NullPointerException lands in the catch and the label reads download. A directory that
		// exists but is empty is deleted.
		try {
			if (thisEmotionDir.listFiles().length > 0) {
				download.setText(getActivity().getResources().getString(
						R.string.downloaded));
			} else {
				thisEmotionDir.delete();
				download.setText(getActivity().getResources().getString(
						R.string.download));
			}
		} catch (Exception e) {
			download.setText(getActivity().getResources().getString(
					R.string.download));
		}

		stickerImg.setImageUrl(EmotionImage, imageLoader);

		titleView.setText(EmotionTitle);
		descView.setText(EmotionDescri);
		try {
			// "0", compared ignoring case, means free. A null value throws and is caught, which
			// also shows free. For example, "5" shows the credits label, " 5", and then the dollar
			// string.
			if (!EmotionCredits.equalsIgnoreCase("0")) {
				priceView.setText(getResources().getString(R.string.credits)
						+ " " + EmotionCredits
						+ getResources().getString(R.string.dollar));
			} else {
				priceView.setText(getResources().getString(R.string.free));
			}
		} catch (Exception e) {
			priceView.setText(getResources().getString(R.string.free));
		}

		function = new Functions(getActivity());

		// A fetch starts every time the view is created, because stickerList was just cleared.
		http = new LoadEmotions();
		http.execute();

		download.setClickable(true);

		download.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				String messages = getActivity().getResources().getString(
						R.string.areYouSure);
				// The same non-empty test chooses the message. Existing files add the
				// already-present and replace-current text. A missing directory throws into the
				// empty catch and keeps the plain are-you-sure text.
				try {
					if (thisEmotionDir.listFiles().length > 0) {
						messages = getActivity()
								.getResources()
								.getString(R.string.already_present)
								+ "\n"
								+ getActivity().getResources().getString(
										R.string.replace_current);
					}
				} catch (Exception e) {
				}
				builder.setMessage(messages)
						.setCancelable(true)
						.setPositiveButton(
								getActivity().getResources().getString(
										R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										try {
											// The label is reset to download as the download
											// begins. The button itself is passed to DownloadFile.
											download.setText(getActivity()
													.getResources().getString(
															R.string.download));
										} catch (Exception e) {
										}
										// The current time in milliseconds gives each download its
										// own temporary zip name under Functions.parentDir.
										String tmpLocation = Functions.parentDir
												+ File.separator
												+ System.currentTimeMillis()
												+ "_tmp.zip";
										// The download path carries the language, bundle and
										// member ids as query parameters. The zip goes to
										// tmpLocation, and the bundle directory's absolute path is
										// the target.
										DownloadFile downloadFile = new DownloadFile(
												getActivity(),
												"download_emoticons.php?txt_language_id="
														+ getResources()
																.getString(
																		R.string.lang_id)
														+ "&txt_bundle_id="
														+ EmotionId
														+ "&txt_member_id="
														+ sp.getUserid(),
												tmpLocation,
												thisEmotionDir
														.getAbsolutePath(),
												download);
										downloadFile.execute();
									}
								})
						.setNegativeButton(
								getActivity().getResources().getString(
										R.string.no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A fetch still running is this bundle's own: cancelled, it does not append its stickers
		// after the next view has cleared stickerList.
		if (http != null)
			http.cancel(false);
	}

	/**
	 * The row height is eachWidth plus dptopixel50, the height EmotionStickersAdapter gives each
	 * row; both are already pixels. An extra 35 dp is added on top of the rows and dividers.
	 */
	public void setListViewHeight(ListView listView, LinearLayout llMain) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		} else {
			int totalHeight = 0;
			int eachHeight = 0;
			int desiredWidth = View.MeasureSpec.makeMeasureSpec(
					listView.getWidth(), View.MeasureSpec.AT_MOST);
			for (int i = 0; i < listAdapter.getCount(); i++) {
				if (i == 0) {
					eachHeight = eachWidth + LandingPage.dptopixel50;
				}
				totalHeight += eachHeight;
			}

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llMain
					.getLayoutParams();

			// The row count is taken from stickerList, which is the list the adapter was built
			// over. For example, 7 stickers make 3 rows. With eachWidth 360 and dptopixel50 at
			// 100, that is 460 × 3 = 1380 px. A 2 px divider adds 4 px, and a further 105 px
			// applies if 35 dp comes to that.
			int len = stickerList.size();

			params.height = (Functions.dpToPixels(35, getActivity()
					.getResources())
					+ totalHeight
					+ (listView.getDividerHeight() * (len - 1)));

			llMain.setLayoutParams(params);

			anotherView.requestLayout();
		}
	}

	/**
	 * Sends the language, bundle and member ids as POST fields, with the language id also in the
	 * URL query.
	 */
	public class LoadEmotions extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> nvps;
			nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("txt_language_id",
					getResources().getString(R.string.lang_id)));
			nvps.add(new BasicNameValuePair("txt_bundle_id", EmotionId));
			nvps.add(new BasicNameValuePair("txt_member_id", String.valueOf(sp
					.getUserid())));
			return ConnectionClass.getJSONResponseFromPOSTURL(
					("get_emoticons.php?txt_language_id=" + getResources()
							.getString(R.string.lang_id)), nvps);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// Hidden before parsing, so the spinner is gone even when the response is not
				// valid JSON.
				progressBar1.setVisibility(View.INVISIBLE);
				JSONObject jsonObject = new JSONObject(result);

				try {
					int status = jsonObject.getInt("status");
					if (status == 1) {
						// The stickers sit in data.emoticons. Any other status adds no rows.
						JSONArray categories = jsonObject.getJSONObject("data")
								.getJSONArray("emoticons");

						// group the stickers into rows of three
						JSONArray jTemp = new JSONArray();
						for (int i = 0; i < categories.length(); i++) {
							JSONObject object = categories.getJSONObject(i);
							jTemp.put(object);
							// A row closes after every third item, and the last item closes a
							// shorter row. For example, 7 items give rows at i = 2, 5 and 6, of
							// sizes 3, 3 and 1. With 6 items, i = 5 takes the first branch, so no
							// empty row is added.
							if (((i + 1) % 3) == 0) {
								stickerList.add(jTemp);
								jTemp = new JSONArray();
							} else if (i == (categories.length() - 1)) {
								stickerList.add(jTemp);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Bound even when the fetch or parse failed. In that case the list is empty, because
			// stickerList was cleared in onCreateView.
			adapter = new EmotionStickersAdapter(getActivity(), stickerList);
			lv.setAdapter(adapter);
			lv.post(new Runnable() {
				@Override
				public void run() {
					setListViewHeight(lv, llMain);
					LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) llMainHolder
							.getLayoutParams();
					// A fixed 135 dp top margin, rather than one derived from the image and title
					// heights.
					p.topMargin = Functions.dpToPixels(135, getActivity()
							.getResources());
					llMainHolder.setLayoutParams(p);
				}
			});
		}
	}
}
