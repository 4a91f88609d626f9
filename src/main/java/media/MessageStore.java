package media;

import android.content.Context;
import android.util.Log;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat messages the app has seen, by message uid, so that a voice can be found again to be
 * played; downloads a voice message's file.
 */
public final class MessageStore {
    private static final String TAG = "MessageStore";
    private static final MessageStore INSTANCE = new MessageStore();

    private final Map<String, Message> messagesByUid = new HashMap<>();

    private MessageStore() {
    }

    public static MessageStore getInstance() {
        return INSTANCE;
    }

    /** Starts the store empty for this chat session. */
    public synchronized void init(Context context) {
        messagesByUid.clear();
    }

    /** Messages without a uid (not yet sent) are not kept. */
    public synchronized void saveMessage(Message message) {
        if (message != null && message.getUId() != null) {
            messagesByUid.put(message.getUId(), message);
        }
    }

    public void saveMessages(List<Message> messages) {
        if (messages == null) {
            return;
        }
        for (Message message : messages) {
            saveMessage(message);
        }
    }

    public synchronized Message getMessageByUid(String uid) {
        return messagesByUid.get(uid);
    }

    public void downloadMedia(Message message, final MediaCallback callback) {
        RongIMClient.getInstance().downloadMediaMessage(message, new IRongCallback.IDownloadMediaMessageCallback() {
            @Override
            public void onSuccess(Message downloaded) {
                saveMessage(downloaded);
                callback.onProgress(downloaded, 100);
                callback.onDownloaded(downloaded);
            }

            @Override
            public void onError(Message failed, RongIMClient.ErrorCode errorCode) {
                Log.e(TAG, "download of " + failed.getUId() + " failed: " + errorCode);
            }
        });
    }

    public interface MediaCallback {
        void onSending(Message message);

        void onProgress(Message message, int progress);

        void onSent(Message message);

        void onDownloaded(Message message);
    }
}
