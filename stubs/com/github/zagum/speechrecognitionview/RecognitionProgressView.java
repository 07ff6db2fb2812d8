/*
 * Replacement for the speech-recognition view library (not served): hands every recognizer
 * callback on to the listener given by setRecognitionListener.
 */
package com.github.zagum.speechrecognitionview;

import android.content.Context;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.util.AttributeSet;
import android.view.View;

public class RecognitionProgressView extends View implements RecognitionListener {
    private RecognitionListener listener;

    public RecognitionProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The listener that hears every recognizer callback after this view. */
    public void setRecognitionListener(RecognitionListener listener) {
        this.listener = listener;
    }

    /** Look and animation (colours, heights, spacing, radius, amplitude, start) are not drawn here. */
    public void setColors(int[] colors) {
    }

    public void setBarMaxHeightsInDp(int[] heights) {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }

    public void e() {
    }

    public void play() {
    }

    @Override public void onReadyForSpeech(Bundle params) {
        if (listener != null) listener.onReadyForSpeech(params);
    }

    @Override public void onBeginningOfSpeech() {
        if (listener != null) listener.onBeginningOfSpeech();
    }

    @Override public void onRmsChanged(float rmsdB) {
        if (listener != null) listener.onRmsChanged(rmsdB);
    }

    @Override public void onBufferReceived(byte[] buffer) {
        if (listener != null) listener.onBufferReceived(buffer);
    }

    @Override public void onEndOfSpeech() {
        if (listener != null) listener.onEndOfSpeech();
    }

    @Override public void onError(int error) {
        if (listener != null) listener.onError(error);
    }

    @Override public void onResults(Bundle results) {
        if (listener != null) listener.onResults(results);
    }

    @Override public void onPartialResults(Bundle partialResults) {
        if (listener != null) listener.onPartialResults(partialResults);
    }

    @Override public void onEvent(int eventType, Bundle params) {
        if (listener != null) listener.onEvent(eventType, params);
    }
}
