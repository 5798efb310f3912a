/*
 * Runs a loop in which a phrase is spoken aloud on the alarm stream while the speech recognizer
 * listens, and whatever the recognizer hears becomes the next phrase to speak. A tap starts the
 * listening. onReadyForSpeech then speaks the current text, onResults replaces it, and
 * onEndOfSpeech or some errors post restartTask on restartHandler to listen again 2000 ms later.
 * The text and currentIndex fields are shared by all these callbacks, and the activity steps
 * through defaultTexts whenever recognition gives nothing usable. Speech output exists only after
 * the voice data check started in onCreate passes and onActivityResult builds the engine.
 */
package be.dorvoza;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

public class DorvozaActivity extends Activity implements OnClickListener, TextToSpeech.OnInitListener {

	private static final String TAG = "Dorvoza";
	private static final int TTS_CHECK_CODE = 4321;
  
	
	private SpeechRecognizer recognizer;
	private Intent recognizerIntent;
	private TextToSpeech textToSpeech;
	private OscilloscopeAnimation animation;

	/**
	 * The phrase spoken next, which recognition results and skips to defaultTexts overwrite.
	 */
	private String text;
	/**
	 * Index of the next default text to use; it wraps with modulo, so with six texts 5 becomes
	 * (5+1)%6 = 0.
	 */
	int currentIndex;
	String[] defaultTexts = new String[] {
			"I am sitting in a room different from the one you are in now. I am generating the sound of a speaking voice.",
			"I am going to do text to speech followed by speech recognition and repeat that again and again",
			"It will repeat until the speech recoginition fails so that any semblance of my message is destroyed.",
			"What you will hear, then, are is an interpretation of speech by a speech recognition engine.",
			"I regard this activity not so much as a demonstration of an algorithmic problem.",
			"It is more a way to expose an irregular internal dialog."
	};
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.voice_recognition);

		checkTextToSpeechEngine();
		checkSpeechRecognitionEngine();

		recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "be.dorvoza");

		recognizer = SpeechRecognizer.createSpeechRecognizer(getApplicationContext());
		recognizer.setRecognitionListener(listener);

		animation = findViewById(R.id.animation);
		animation.setOnClickListener(this);
		
		// currentIndex is still 0 here, so the first text is spoken first and the index moves to
		// 1.
		text = defaultTexts[currentIndex];
		currentIndex = (currentIndex + 1) % defaultTexts.length;
		
		showToast("Tap to start");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Drops any pending restart first, so restartTask cannot call into the recognizer after it
		// is destroyed.
		restartHandler.removeCallbacks(restartTask);
		recognizer.destroy();
		// textToSpeech stays null unless the voice data check passed.
		if (textToSpeech != null) {
			textToSpeech.shutdown();
		}
		super.onDestroy();
	}
	
	Handler restartHandler = new Handler();

	/**
	 * Used only as a Runnable posted to restartHandler, so it runs on the thread that created the
	 * handler, not on a timer.
	 */
	TimerTask restartTask = new TimerTask() {
		@Override
		public void run() {
			restartRecognizer();
		}
	};

	RecognitionListener listener = new RecognitionListener() {

		// Time of the last restart scheduled for a busy recognizer; starting at 0 lets the first
		// busy error always schedule one.
		long lastRestart = 0 ;
		
		@Override
		public void onResults(Bundle results) {
			final ArrayList<String> voiceResults = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

			if (voiceResults == null) {
				Log.e(TAG, "No voice results");
				text = "I am sitting in a room different from the one you are in now, I am generating the sound of a speaking voice.";
			} else {
				String newText = getLongestMatch(voiceResults);
				if (newText.equalsIgnoreCase(text) || newText.length() < 40) {
					Log.i(TAG, "Skipping to next text");
					text = defaultTexts[currentIndex];
					currentIndex = (currentIndex + 1) % defaultTexts.length;
				} else {
					text = newText;					
				}
				Log.i(TAG, "Match: " + text);
			}
		}

		// Returns the longest entry, comparing each against the best so far; the strict
		// greater-than keeps the earliest of equal-length entries.
		private String getLongestMatch(ArrayList<String> voiceResults) {
			String longest = voiceResults.get(0);
			for (int i = 0; i < voiceResults.size(); i++) {
				String current = voiceResults.get(i);
				if (current.length() > longest.length()) {
					longest = current;
				}
			}
			return longest;
		}

		@Override
		public void onReadyForSpeech(Bundle params) {
			Log.d(TAG, "Ready for speech");
			// Speak the current text on the alarm stream
            HashMap<String, String> speakParams = new HashMap<String, String>();
            speakParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_ALARM));
            speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "Random ID");
            
			// QUEUE_FLUSH drops any utterance that is still playing. There is no engine until the
			// voice data check has passed.
			if (textToSpeech != null) {
				textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, speakParams);
			}

			showToast(text);

			Log.i(TAG, "Speak: " + text);
		}

		@Override
		public void onError(int error) {
			Log.d(TAG, "Error listening for speech: " + error);
			// Resets the oscilloscope level, since no further RMS updates will come for this
			// session.
			animation.setRmsDB(0);
			// A busy recognizer gets a restart only if the last one was scheduled at least 2000 ms
			// ago, that is once it has run, so further busy errors while it is pending schedule
			// nothing.
			if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY && System.currentTimeMillis() - lastRestart >= 2000) {
				lastRestart = System.currentTimeMillis();
				Log.d(TAG, "Recognizer was still busy, restart in 1300ms: " + error);
				restartHandler.removeCallbacks(restartTask);
				restartHandler.postDelayed(restartTask, 2000);
			} else if (error == SpeechRecognizer.ERROR_NO_MATCH) {
				text = defaultTexts[currentIndex];
				currentIndex = (currentIndex + 1) % defaultTexts.length;
				Log.d(TAG, "No match found skip to next text, restart in 1300ms: " + error);
				restartHandler.removeCallbacks(restartTask);
				restartHandler.postDelayed(restartTask, 2000);
			}
		}

		@Override
		public void onBeginningOfSpeech() {
			Log.d(TAG, "Speech started");
		}

		@Override
		public void onBufferReceived(final byte[] buffer) {
			animation.setBytes(buffer);
		}

		@Override
		public void onEndOfSpeech() {
			Log.d(TAG, "Speech ended");			
			animation.setRmsDB(0);
			// Replaces any restart already pending, so only one relaunch is queued.
			restartHandler.removeCallbacks(restartTask);
			restartHandler.postDelayed(restartTask, 2000);
		}

		@Override
		public void onEvent(int eventType, Bundle params) {

		}

		@Override
		public void onPartialResults(Bundle partialResults) {

		}

		@Override
		public void onRmsChanged(final float rmsdB) {
			animation.setRmsDB(rmsdB);
		}
	};

	private void checkTextToSpeechEngine() {
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		startActivityForResult(checkIntent, TTS_CHECK_CODE);
	}

	private void checkSpeechRecognitionEngine() {
		List<ResolveInfo> activities = getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		// This only warns; creating the recognizer in onCreate still goes ahead.
		if (activities.size() == 0) {
			showToast("Speech recognition engine not not present.\nPlease install Voice Search");
		}
	}

	@Override
	public void onClick(View v) {
		startListening();
	}

	/**
	 * Start listening with the speech recognizer.
	 */
	protected void startListening() {
		recognizer.startListening(recognizerIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check that this is the result of the text to speech data check
		if (requestCode == TTS_CHECK_CODE) {
			// If the speech data is available create the Text To Speech engine
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				// The user has the necessary data - construct the TTS
				textToSpeech = new TextToSpeech(this, this);
				// Raise the alarm stream, which speech plays on, to its maximum volume
				AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
				int alarmMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
				// Flags of 0 change the volume without showing any volume UI.
				am.setStreamVolume(AudioManager.STREAM_ALARM, alarmMaxVolume, 0);

			} else {
				// Otherwise ask the user to install the data
				Log.i(TAG, "Install text to speech data.");
				Intent installIntent = new Intent();
				installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
		}
		// Result codes from other request codes pass straight through to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void restartRecognizer() {
		// Stops the current session before starting again, so startListening begins a fresh one.
		recognizer.stopListening();
		startListening();
	}

	private void showToast(String text) {
		Toast t = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		// Centres the toast both ways, then moves it by -120 on the y axis.
		t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, -120);
		t.show();		
	}

	@Override
	public void onInit(int status) {
		// The status argument is not checked, so the listener is registered whether or not the
		// engine started up.
		textToSpeech.setOnUtteranceCompletedListener(utteranceCompleteListener);
		Log.i(TAG, "Text to speech engine initialized.");
	}

	private OnUtteranceCompletedListener utteranceCompleteListener = new OnUtteranceCompletedListener() {

		@Override
		public void onUtteranceCompleted(final String utteranceId) {
			Log.i(TAG, "Utterance Complete");
		}
	};
}
