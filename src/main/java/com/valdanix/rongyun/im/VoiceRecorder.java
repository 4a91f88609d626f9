/*
 * Records a voice clip into the app's cache and, on stop(), sends it as an HQ voice message to the
 * conversation and target given at start(). One shared instance holds the recorder and where the
 * clip goes; start() begins with reset(), so a new start drops any earlier recording and its
 * destination. stop() sends, cancel() discards and deletes the file, and reset() only releases;
 * each of these is meant to follow a start() on the same instance.
 */
package com.valdanix.rongyun.im;

import android.app.Activity;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.HQVoiceMessage;

import java.io.File;
import java.io.IOException;

/**
 * Records one voice message at a time; stop() sends it to the conversation it was started for.
 */
public final class VoiceRecorder {
    private static final String TAG = "VoiceRecorder";

    /**
     * Non-null only from a successful start() until stop(), cancel() or reset(); stop() and
     * cancel() do nothing while it is null.
     */
    private MediaRecorder recorder;
    private File file;
    /**
     * Taken from elapsedRealtime, which keeps counting through sleep and ignores wall-clock
     * changes, so the length stays right when the clock is set.
     */
    private long startedAt;
    private Conversation.ConversationType conversationType;
    private String targetId;
    private IRongCallback.ISendMessageCallback sendCallback;

    private VoiceRecorder() {
    }

    public static VoiceRecorder getInstance() {
        return Holder.INSTANCE;
    }

    public void start(Activity activity, Conversation.ConversationType type, String targetId,
            IRongCallback.ISendMessageCallback sendCallback) {
        reset();
        File dir = new File(activity.getCacheDir(), "voice");
        dir.mkdirs();
        // The millisecond timestamp in the name keeps clips apart, for example
        // voice_1700000000000.aac.
        file = new File(dir, "voice_" + System.currentTimeMillis() + ".aac");
        this.conversationType = type;
        this.targetId = targetId;
        this.sendCallback = sendCallback;
        MediaRecorder mediaRecorder = new MediaRecorder();
        try {
            file.createNewFile();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
            // The recorder is kept only once start() has succeeded; on failure it is released and
            // the field stays null, so a later stop() sends nothing, although file, target and
            // callback stay set.
            recorder = mediaRecorder;
            startedAt = SystemClock.elapsedRealtime();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "can't record", e);
            mediaRecorder.release();
        }
    }

    /** Ends the recording and sends it as a voice message of at least one second. */
    public void stop() {
        if (recorder == null) {
            return;
        }
        recorder.stop();
        recorder.release();
        recorder = null;
        // The length is rounded to whole seconds and never below one: 2400 ms gives 2, 2500 ms
        // gives 3, 400 ms gives 0, which is raised to 1.
        int seconds = (int) Math.max(1, Math.round((SystemClock.elapsedRealtime() - startedAt) / 1000.0));
        Message message = Message.obtain(targetId, conversationType, HQVoiceMessage.obtain(Uri.fromFile(file), seconds));
        RongIMClient.getInstance().sendMediaMessage(message, null, null, sendCallback);
    }

    /** Ends the recording without sending it and deletes its file. */
    public void cancel() {
        if (recorder == null) {
            return;
        }
        // stop() throws when no audio was captured, which a quick cancel can cause; here that is
        // only logged, so release and delete still happen.
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            Log.w(TAG, "nothing recorded", e);
        }
        recorder.release();
        recorder = null;
        file.delete();
    }

    /** Drops any recording and what it was for. */
    public void reset() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        file = null;
        conversationType = null;
        targetId = null;
        sendCallback = null;
    }

    /**
     * The instance is created when Holder is first used, that is on the first getInstance(), and
     * the JVM's class initialisation makes that creation happen once.
     */
    public static final class Holder {
        public static final VoiceRecorder INSTANCE = new VoiceRecorder();
    }
}
