// Stand-in for the Aviary photo editor's FeatherActivity: edits nothing and at once returns
// RESULT_OK with the picture it was given (the intent's data Uri) as the edited picture.
package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FeatherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		result.setData(getIntent().getData());
		setResult(getIntent().getData() != null ? RESULT_OK : RESULT_CANCELED, result);
		finish();
	}
}
