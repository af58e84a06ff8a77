package com.utils;

import android.os.AsyncTask;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

/** Shared flags and settings. */
public class Constants {
	/** A freshly picked profile picture is waiting to be uploaded. */
	public static boolean uploadProfilePic = false;
	/** Messages go out one at a time, in the order they were sent. */
	public static final Executor MSG_EXECUTOR_TYPE = AsyncTask.SERIAL_EXECUTOR;
	/** Push sounds by sound type: 0 message, 1 audio call, 2 video call. */
	public static final List<String> SOUNDS = Arrays.asList("default", "audio_call.caf", "video_call.caf");
}
