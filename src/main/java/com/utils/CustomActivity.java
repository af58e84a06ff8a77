package com.utils;

import android.support.v4.app.FragmentActivity;

/** The common base of the app's fragment-hosting activities. */
public class CustomActivity extends FragmentActivity {
}
