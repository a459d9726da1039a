/*
 * Runs one speech recognition in the foreground and keeps the top result in a static field that
 * getSpeechResult hands out once. onCreate first makes sure the record-audio permission is held,
 * asking for it if not, then start_sr starts a SpeechRecognizer in Chinese or English according to
 * ch. The Listener ends the activity on the first result or error, after saving the text on
 * success or showing a message on failure. onDestroy releases the recognizer.
 */
package com.brarinor.gcinfree;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

// Speech mode 1: recognizes once in the foreground, keeps the text for Gcin.onStartInput and
// finishes.
public class SpeechRecActivity extends Activity {
    /**
     * Request code that onRequestPermissionsResult checks to find its own permission request.
     */
    final int Req = 1001;
    /**
     * Static so the text outlives the finished activity; each success overwrites it and
     * getSpeechResult clears it.
     */
    static String result;
    SpeechRecognizer sr;
    /**
     * Chinese mode, read from the running engine if there is one, else from the saved settings.
     */
    boolean ch;

    // the recognized text, once; null when there is none
    static String getSpeechResult(Context ctx) {
        String s = result;
        result = null;
        return s;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ch = Gcin.gcin != null ? Gcin.gcin.tsin_pho_mode : GSettings.tsin_pho_mode;

        if (!Gcin.hasRecordAudio(this)) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, Req);
            // Recognition waits for the permission answer, which calls start_sr.
            return;
        }
        start_sr();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != Req)
            return;
        // The permission is checked again directly rather than read from grantResults.
        if (Gcin.hasRecordAudio(this)) {
            start_sr();
        } else {
            Util.msg(this, R.string.NeedAudioRec);
            finish();
        }
    }

    void start_sr() {
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            Util.err_msg(this, R.string.NoSpeechRecog);
            finish();
            return;
        }

        sr = SpeechRecognizer.createSpeechRecognizer(this);
        sr.setRecognitionListener(new Listener());

        // the same language choice as Gcin.start_speech_recog
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        String lang = ch ? "zh_TW" : "en_US";
        // English always pins the language; Chinese pins it only when the setting asks for that,
        // otherwise the recognizer's default language is used.
        if (ch && GSettings.speech_recog_set_lang || !ch) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
            intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, lang);
        }
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        // Only the best match is asked for, and only the first entry is used.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        try {
            sr.startListening(intent);
        } catch (Exception e) {
            Util.msg(this, e);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // sr stays null when the permission was refused or no recognizer is available.
        if (sr != null)
            sr.destroy();
        super.onDestroy();
    }

    class Listener implements RecognitionListener {
        public void onReadyForSpeech(Bundle params) { }
        public void onBeginningOfSpeech() { }
        public void onRmsChanged(float rmsdB) { }
        public void onBufferReceived(byte[] buffer) { }
        public void onEndOfSpeech() { }
        public void onPartialResults(Bundle partialResults) { }
        public void onEvent(int eventType, Bundle params) { }

        /**
         * Every error shows a message and finishes; result is not written.
         */
        public void onError(int error) {
            if (error == SpeechRecognizer.ERROR_NETWORK || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT)
                Util.msg(SpeechRecActivity.this, R.string.NetworkError);
            else if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
                Util.msg(SpeechRecActivity.this, R.string.NoMatch);
            else if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
                Util.msg(SpeechRecActivity.this, R.string.NeedAudioRec);
            else
                Util.msg(SpeechRecActivity.this, "error code:" + error);
            finish();
        }

        public void onResults(Bundle results) {
            ArrayList<String> resultL = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (resultL != null && resultL.size() > 0 && resultL.get(0) != null) {
                String s = resultL.get(0);
                // len1 > 0 keeps a text that is only the full stop: "你好。" becomes "你好", while "。"
                // alone stays.
                int len1 = s.length() - 1;
                // A single trailing ideographic full stop is dropped, as on the speech keyboard.
                if (len1 > 0 && s.charAt(len1) == '。')
                    s = s.substring(0, len1);

                // Simplified output goes through the engine's conversion, as send_key_label_t2s does.
                if (Gcin.gcin != null && Gcin.gcin.gb_output && s.length() > 0) {
                    GcinTools.ll_ts_edit(SpeechRecActivity.this);
                    String t = Sim2TradActivity.s2t(s, Sim2TradActivity.Trad2Sim);
                    // A null from the conversion leaves the text as recognized.
                    if (t != null)
                        s = t;
                }
                // result is written only when a first entry exists, and the activity finishes
                // either way.
                result = s;
            }
            finish();
        }
    }
}
