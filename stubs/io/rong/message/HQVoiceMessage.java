// Part of the chat SDK's in-process replacement: a voice message, with its local file once it is
// recorded or downloaded and its media url once it is uploaded.
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.model.MessageContent;

public class HQVoiceMessage extends MessageContent {
    private final int duration;
    private Uri localPath;
    private Uri mediaUrl;

    private HQVoiceMessage(Uri localPath, Uri mediaUrl, int duration) {
        this.localPath = localPath;
        this.mediaUrl = mediaUrl;
        this.duration = duration;
    }

    public static HQVoiceMessage obtain(Uri localPath, int duration) {
        return new HQVoiceMessage(localPath, null, duration);
    }

    public static HQVoiceMessage obtainRemote(Uri mediaUrl, int duration) {
        return new HQVoiceMessage(null, mediaUrl, duration);
    }

    public int getDuration() {
        return duration;
    }

    public Uri getLocalPath() {
        return localPath;
    }

    public void setLocalPath(Uri localPath) {
        this.localPath = localPath;
    }

    public Uri getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(Uri mediaUrl) {
        this.mediaUrl = mediaUrl;
    }
}
