/*
 * Robolectric tests drive DorvozaActivity by firing callbacks on the shadow speech recognizer and
 * the shadow text-to-speech engine, then checking what it spoke, toasted, started or drew. Every
 * test gets a freshly launched activity from the @Before method. Anything that should be spoken
 * needs the voice-data check answered with a pass first, because that is what creates the engine.
 * Timed restarts are checked by advancing the main looper's clock or by looking in the restart
 * handler's queue.
 */
package be.dorvoza;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes drawing into a Bitmap produce real pixels, which drawsNothing relies
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Instrumenting the app's classes puts its System.currentTimeMillis() on Robolectric's clock.
@Config(instrumentedPackages = "be.dorvoza")
public class DorvozaActivityTest {

	/**
	 * Long enough to be taken as the next text, unlike "short" and "too short", which the tests
	 * use as results that get skipped.
	 */
	private static final String LONG = "a recognised sentence that is well over forty characters";

	private ActivityController<DorvozaActivity> controller;
	private DorvozaActivity activity;
	private ShadowSpeechRecognizer recognizer;

	@Before
	public void launch() {
		// setup() takes the activity through create, start and resume, so the recognizer and the
		// voice-data check already exist before each test runs.
		controller = Robolectric.buildActivity(DorvozaActivity.class).setup();
		activity = controller.get();
		recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
	}

	/**
	 * Takes the text-to-speech data check that the activity started for a result and answers it;
	 * getNextStartedActivityForResult consumes it, so call this at most once per test.
	 */
	private void answerTextToSpeechCheck(int resultCode) {
		IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(check.intent, resultCode, null);
	}

	private String spokenAfter(String... results) {
		Bundle bundle = new Bundle();
		// With no arguments the key is left out, so the activity gets a bundle with no result list
		// at all.
		if (results.length > 0) {
			bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(results)));
		}
		recognizer.triggerOnResults(bundle);
		// Results only choose the text; it is spoken when the recognizer next reports ready, so
		// this returns what that ready event made the engine say.
		recognizer.triggerOnReadyForSpeech(new Bundle());
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
	}

	private boolean restartPending() {
		// Looks at the queue without running it, so a restart can be checked before its delay has
		// passed.
		return activity.restartHandler.hasCallbacks(activity.restartTask);
	}

	private boolean drawsNothing() {
		View view = activity.findViewById(R.id.animation);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// A new ARGB_8888 bitmap starts fully transparent, so the two compare equal only when
		// onDraw painted no pixel.
		return bitmap.sameAs(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
	}

	@Test
	public void launchShowsFullScreenOscilloscopeAndAsksForTheVoiceCheck() {
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(activity.findViewById(R.id.animation) instanceof OscilloscopeAnimation);
		assertEquals("Tap to start", ShadowToast.getTextOfLatestToast());
		IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
		assertEquals(4321, check.requestCode);
		// The index already points past defaultTexts[0], which is what gets spoken first.
		assertEquals(1, activity.currentIndex);
	}

	@Test
	public void warnsOnlyWhenNoRecognitionEngineAnswers() {
		String warning = "Speech recognition engine not not present.\nPlease install Voice Search";
		// Robolectric's package manager resolves no recognition activity by default, so the
		// warning appears at launch, yet a recognizer is still created.
		assertTrue(ShadowToast.showedToast(warning));
		assertNotNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());

		ShadowToast.reset();
		// Registering a resolver for the recognize intent lets the second launch find an engine.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), new ResolveInfo());
		Robolectric.buildActivity(DorvozaActivity.class).setup();
		assertFalse(ShadowToast.showedToast(warning));
		assertTrue(ShadowToast.showedToast("Tap to start"));
	}

	@Test
	public void passedVoiceCheckMakesTheEngineAndRaisesAlarmVolume() {
		answerTextToSpeechCheck(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		assertNotNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
	}

	@Test
	public void failedVoiceCheckAsksToInstallVoiceData() {
		answerTextToSpeechCheck(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL);
		// A failed check creates no engine at all.
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void tapStartsListeningWithFreeFormIntent() {
		activity.findViewById(R.id.animation).performClick();
		Intent intent = recognizer.getLastRecognizerIntent();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, intent.getAction());
		assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
		assertEquals("be.dorvoza", intent.getStringExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE));
		// Ready before the voice check has passed: nothing to speak with, the text is still shown.
		recognizer.triggerOnReadyForSpeech(new Bundle());
		assertEquals(activity.defaultTexts[0], ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void readyForSpeechSpeaksCurrentTextOnAlarmStream() {
		answerTextToSpeechCheck(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		recognizer.triggerOnReadyForSpeech(new Bundle());
		ShadowTextToSpeech voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals(activity.defaultTexts[0], voice.getLastSpokenText());
		assertEquals(TextToSpeech.QUEUE_FLUSH, voice.getQueueMode());
		assertEquals(AudioManager.STREAM_ALARM, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
		assertEquals(activity.defaultTexts[0], ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longestResultIsSpokenNextAndATieKeepsTheEarlier() {
		answerTextToSpeechCheck(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		// Same length as LONG but different text, so neither is longer and the earlier one in the
		// list must win.
		String tied = LONG.toUpperCase().replace('A', 'B');
		assertEquals(LONG, spokenAfter("short", LONG, tied));
	}

	@Test
	public void equalOrShortResultsSkipToNextTextAndWrapAfterTheSixth() {
		answerTextToSpeechCheck(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		// The current text, in upper case, counts as equal to it, so the next text is spoken.
		// Short results then step through texts 2 to 5 and wrap back to 0, which shows there are
		// six.
		assertEquals(activity.defaultTexts[1], spokenAfter(activity.defaultTexts[0].toUpperCase()));
		assertEquals(activity.defaultTexts[2], spokenAfter("too short"));
		for (int i = 3; i < 6; i++) {
			assertEquals(activity.defaultTexts[i], spokenAfter("too short"));
		}
		assertEquals(activity.defaultTexts[0], spokenAfter("too short"));
	}

	@Test
	public void noResultListGivesFallbackAndKeepsTheIndex() {
		answerTextToSpeechCheck(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		// A bundle without a result list gives a fixed fallback text and leaves currentIndex at 1,
		// so the next skip still lands on defaultTexts[1].
		assertTrue(spokenAfter().startsWith("I am sitting in a room different from the one you are in now, "));
		assertEquals(1, activity.currentIndex);
		assertEquals(activity.defaultTexts[1], spokenAfter("too short"));
	}

	@Test
	public void busyErrorRestartsListeningTwoSecondsLaterAndAgainIfStillBusy() {
		// The first busy error comes at 2300 ms on the looper clock and listening restarts exactly
		// 2000 ms later, at 4300 ms. The second error, at 3300 ms, does not delay that restart.
		ShadowLooper.idleMainLooper(2300, MILLISECONDS);
		recognizer.triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
		ShadowLooper.idleMainLooper(1000, MILLISECONDS);
		recognizer.triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
		ShadowLooper.idleMainLooper(999, MILLISECONDS);
		assertNull(recognizer.getLastRecognizerIntent());
		ShadowLooper.idleMainLooper(1, MILLISECONDS);
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getLastRecognizerIntent().getAction());
		// A busy error that arrives after the restart queues another one.
		recognizer.triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
		assertTrue(restartPending());
	}

	@Test
	public void noMatchSkipsToNextTextAndRestarts() {
		answerTextToSpeechCheck(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		// No match both queues a restart and advances to the next text, which the following ready
		// event speaks.
		recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		assertTrue(restartPending());
		recognizer.triggerOnReadyForSpeech(new Bundle());
		assertEquals(activity.defaultTexts[1], shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}

	@Test
	public void otherErrorsOnlyResetTheLevel() {
		// A level of 8 would draw the circle; a network error brings it back to zero, queues no
		// restart and leaves the index alone.
		recognizer.triggerOnRmsChanged(8);
		recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
		assertTrue(drawsNothing());
		assertFalse(restartPending());
		assertEquals(1, activity.currentIndex);
	}

	@Test
	public void endOfSpeechResetsTheLevelAndListensAgainTwoSecondsLater() {
		recognizer.triggerOnRmsChanged(8);
		// End of speech clears the level at once, and listening starts again only once 2000 ms
		// have passed.
		recognizer.triggerOnEndOfSpeech();
		assertTrue(drawsNothing());
		ShadowLooper.idleMainLooper(2000, MILLISECONDS);
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getLastRecognizerIntent().getAction());
	}

	@Test
	public void destroyStopsTheLoopAndReleasesRecognizerAndVoice() {
		answerTextToSpeechCheck(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		// Queues a restart so the test can show that destroying the activity removes it.
		recognizer.triggerOnEndOfSpeech();
		controller.destroy();
		assertFalse(restartPending());
		assertTrue(recognizer.isDestroyed());
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
	}

	@Test
	public void oscilloscopeDrawsTheLevelAndTheBuffer() {
		assertTrue(drawsNothing());
		recognizer.triggerOnRmsChanged(8);
		assertFalse(drawsNothing());
		recognizer.triggerOnRmsChanged(0);
		// After the level goes back to zero, only the waveform can make the view draw anything.
		// The buffer goes straight to the activity's listener.
		activity.listener.onBufferReceived(new byte[] {100, -100, 100, -100});
		assertFalse(drawsNothing());
	}

	@Test
	public void initSetsTheListenerThatLogsFinishedUtterances() {
		answerTextToSpeechCheck(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// onInit is called by the test, so the listener it sets is in place before the ready event
		// speaks. Idling the looper then lets the completion callback write its log line under the
		// "Dorvoza" tag.
		shadowOf(voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		recognizer.triggerOnReadyForSpeech(new Bundle());
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowLog.getLogsForTag("Dorvoza").stream().anyMatch(log -> log.msg.equals("Utterance Complete")));
	}
}
