/*
 * Exercises RongyunImWrapper's chat calls against ImServer inside a Robolectric BaseActivity,
 * checking only the JSON events the wrapper hands to the script side. Before each test, ImServer
 * learns that token tok-alice belongs to alice and the wrapper is initialised with the activity;
 * most tests then connect as alice. Query calls take a callback name and a JSON string, and the
 * answer is read back as an event under that name. ev() idles the main looper before reading, so
 * answers posted there are counted. Voice tests register ShadowMediaPlayer media info for the
 * recorded or downloaded file so that VoicePlayer can start playing it.
 */
package com.valdanix.rongyun.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import io.rong.imlib.ImServer;

import java.io.File;
import java.nio.file.Files;

import media.VoicePlayer;

import org.cocos2dx.javascript.wrapper.BaseActivity;
import org.cocos2dx.lib.EngineEvents;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RongyunImWrapperTest {
    private BaseActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // The token is registered before init, so connect can resolve it to alice. A token that
        // was never added, as in the refused connect, is rejected.
        ImServer.addToken("tok-alice", "alice");
        RongyunImWrapper.init(activity, "app-key", "", "", true);
    }

    /**
     * Idling the main looper first lets posted callbacks emit their events. Without it, last()
     * could return an older event or null.
     */
    private static JSONObject ev(String name) {
        shadowOf(Looper.getMainLooper()).idle();
        return EngineEvents.last(name);
    }

    private static JSONObject connect() {
        RongyunImWrapper.connect("tok-alice", 10);
        return ev("RongyunImEvent.OnConnectCallBack");
    }

    private static JSONArray history(String target) throws Exception {
        // The target is spliced into the JSON unescaped, so it must contain no quotes. The
        // callback name history is also the event name the answer is read under.
        RongyunImWrapper.getHistoryMessages("history", "{\"conversation_type\":1,\"target_id\":\"" + target + "\",\"count\":10}");
        return ev("history").getJSONArray("list");
    }

    @Test
    public void connectReportsTheDatabaseTheUserAndStatusChanges() throws Exception {
        // The count is taken before connecting, so the later check covers only events from this
        // connect.
        int before = EngineEvents.count();
        JSONObject connected = connect();
        assertEquals(1, connected.getInt("code"));
        assertEquals("alice", connected.getString("user_id"));
        // The second-newest connect callback, at index size minus 2, must have code 0. So one
        // connect emits at least two callbacks, the last with code 1.
        assertEquals(0, EngineEvents.all("RongyunImEvent.OnConnectCallBack").get(EngineEvents.all("RongyunImEvent.OnConnectCallBack").size() - 2).getInt("code"));
        assertEquals(0, ev("RongyunImEvent.OnConnectStatusChanged").getInt("value"));
        assertTrue(EngineEvents.count() >= before + 4);

        RongyunImWrapper.logout();
        // logout reports status value 12, which differs from the 2 that disconnect reports in the
        // next test.
        assertEquals(12, ev("RongyunImEvent.OnConnectStatusChanged").getInt("value"));
        // This token was never added to ImServer, so the connect is refused with code 2 and error
        // code 31004.
        RongyunImWrapper.connect("not-a-token", 10);
        JSONObject refused = ev("RongyunImEvent.OnConnectCallBack");
        assertEquals(2, refused.getInt("code"));
        assertEquals(31004, refused.getInt("error_code"));
    }

    @Test
    public void sentReceivedAndBlockedMessages() throws Exception {
        connect();
        RongyunImWrapper.sendMessage("{\"conversation_type\":1,\"target_id\":\"bob\",\"text\":\"hello\",\"extra\":{\"gift\":2}}");
        JSONObject attached = ev("RongyunImEvent.OnSendMessageAttached").getJSONObject("message");
        JSONObject sent = ev("RongyunImEvent.OnSendMessageSuccess").getJSONObject("message");
        // The local message_id links the attached event and the success event of one send.
        assertEquals(attached.getInt("message_id"), sent.getInt("message_id"));
        assertEquals("text", sent.getString("message_type"));
        assertEquals("hello", sent.getString("message_text"));
        // extra is sent as a JSON object and comes back as an object, not as a string.
        assertEquals(2, sent.getJSONObject("extra").getInt("gift"));
        assertEquals("alice", sent.getString("message_sender_user_id"));
        assertTrue(sent.has("message_uid"));

        ImServer.deliverText("bob", 1, "alice", "hi alice");
        // The received message names the sender bob as its target_id, with message_direction 2 and
        // a profile that is not offline.
        JSONObject received = ev("RongyunImEvent.OnReceivedMessage");
        assertEquals("hi alice", received.getJSONObject("message").getString("message_text"));
        assertEquals("bob", received.getJSONObject("message").getString("target_id"));
        assertEquals(2, received.getJSONObject("message").getInt("message_direction"));
        assertFalse(received.getJSONObject("profile").getBoolean("is_offline"));

        ImServer.addBlockedWord("spam");
        RongyunImWrapper.sendMessage("{\"conversation_type\":1,\"target_id\":\"bob\",\"text\":\"spam offer\"}");
        JSONObject blocked = ev("RongyunImEvent.OnMessageBlocked");
        assertEquals("bob", blocked.getString("target_id"));
        // A blocked word does not stop the send from succeeding. It adds OnMessageBlocked carrying
        // the same message uid as the newest success.
        assertEquals(ev("RongyunImEvent.OnSendMessageSuccess").getJSONObject("message").getString("message_uid"), blocked.getString("block_msg_uid"));

        RongyunImWrapper.disconnect();
        // disconnect reports status 2, and a send made afterwards fails with error code 30001.
        assertEquals(2, ev("RongyunImEvent.OnConnectStatusChanged").getInt("value"));
        RongyunImWrapper.sendMessage("{\"conversation_type\":1,\"target_id\":\"bob\",\"text\":\"offline\"}");
        assertEquals(30001, ev("RongyunImEvent.OnSendMessageFailed").getInt("error_code"));
    }

    @Test
    public void historyConversationsAndDeletion() throws Exception {
        connect();
        ImServer.deliverText("carol", 1, "alice", "one");
        ImServer.deliverText("carol", 1, "alice", "two");
        JSONArray list = history("carol");
        // History lists the newest message first, so index 0 is the second delivery.
        assertEquals("two", list.getJSONObject(0).getString("message_text"));
        assertEquals(2, list.length());
        // a text message is no voice to play
        RongyunImWrapper.playVoice("{\"message_uid\":\"" + list.getJSONObject(0).getString("message_uid") + "\"}");
        assertFalse(VoicePlayer.getInstance().isPlaying());

        // Timestamp 0 and count 50 ask for conversations of type 1. Carol's comes first, with
        // carol as sender.
        RongyunImWrapper.getConversationList("conversations", "{\"timestamp\":0,\"count\":50,\"conversation_types\":[1]}");
        JSONArray conversations = ev("conversations").getJSONArray("list");
        assertEquals("carol", conversations.getJSONObject(0).getString("target_id"));
        assertEquals("carol", conversations.getJSONObject(0).getString("sender_user_id"));

        // Deleting by id answers an empty object and leaves one message. An id that does not
        // exist, 99999, answers error 34001.
        RongyunImWrapper.deleteMessagesByMessageIds("deleted", "{\"message_ids\":[" + list.getJSONObject(0).getInt("message_id") + "]}");
        assertEquals("{}", ev("deleted").toString());
        assertEquals(1, history("carol").length());
        RongyunImWrapper.deleteMessagesByMessageIds("deleted", "{\"message_ids\":[99999]}");
        assertEquals(34001, ev("deleted").getInt("error_code"));
        // deleteMessages clears the whole conversation. Its callback is not read; only the empty
        // history afterwards is checked.
        RongyunImWrapper.deleteMessages("cleared", "{\"conversation_type\":1,\"target_id\":\"carol\"}");
        assertEquals(0, history("carol").length());

        RongyunImWrapper.removeConversation("removed", "{\"conversation_type\":1,\"target_id\":\"carol\"}");
        assertEquals("{}", ev("removed").toString());
        RongyunImWrapper.getConversationList("conversations", "{\"timestamp\":0,\"count\":50,\"conversation_types\":[1]}");
        JSONArray left = ev("conversations").getJSONArray("list");
        // The list may still hold other conversations, so each entry is checked for carol rather
        // than the list for emptiness.
        for (int i = 0; i < left.length(); i++) {
            assertFalse(left.getJSONObject(i).getString("target_id").equals("carol"));
        }
    }

    @Test
    public void chatRoomsJoinServeTheirServerHistoryAndQuit() throws Exception {
        connect();
        ImServer.deliverText("dave", 4, "room-1", "before alice came");
        RongyunImWrapper.getChatroomHistoryMessages("roomHistory", "{\"conversation_type\":4,\"target_id\":\"room-1\",\"count\":10}");
        // A room message delivered before joining is not served while alice is outside the room;
        // the history call answers 23406.
        assertEquals(23406, ev("roomHistory").getInt("error_code"));

        RongyunImWrapper.joinChatRoom("joined", "{\"chatroom_id\":\"room-1\",\"def_message_count\":0}");
        assertEquals("{}", ev("joined").toString());
        RongyunImWrapper.getChatroomHistoryMessages("roomHistory", "{\"conversation_type\":4,\"target_id\":\"room-1\",\"count\":10}");
        // After joining, the same history call returns the message sent before alice came.
        assertEquals("before alice came", ev("roomHistory").getJSONArray("list").getJSONObject(0).getString("message_text"));

        RongyunImWrapper.quitChatRoom("quit", "{\"chatroom_id\":\"room-1\"}");
        assertEquals("{}", ev("quit").toString());
        RongyunImWrapper.quitChatRoom("quit", "{\"chatroom_id\":\"room-1\"}");
        // A second quit of the same room answers 23406 again, and joining with an empty room id
        // answers 33003.
        assertEquals(23406, ev("quit").getInt("error_code"));
        RongyunImWrapper.joinChatRoom("joined", "{\"chatroom_id\":\"\"}");
        assertEquals(33003, ev("joined").getInt("error_code"));
    }

    @Test
    public void aRecordedVoiceIsSentOnlyWithThePermissionAndPlaysFromItsFile() throws Exception {
        connect();
        // Success events are counted rather than read, because a recording that fails must add
        // none.
        int before = EngineEvents.all("RongyunImEvent.OnSendMessageSuccess").size();
        RongyunImWrapper.startRecord("{\"conversation_type\":1,\"target_id\":\"erin\"}");
        RongyunImWrapper.endRecord();
        // Without RECORD_AUDIO, start and end record send nothing.
        assertEquals(before, EngineEvents.all("RongyunImEvent.OnSendMessageSuccess").size());

        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RongyunImWrapper.startRecord("{\"conversation_type\":1,\"target_id\":\"erin\"}");
        RongyunImWrapper.cancelRecord();
        RongyunImWrapper.endRecord();
        // Cancelling between start and end drops the recording, so end sends nothing either.
        assertEquals(before, EngineEvents.all("RongyunImEvent.OnSendMessageSuccess").size());

        RongyunImWrapper.startRecord("{\"conversation_type\":1,\"target_id\":\"erin\"}");
        RongyunImWrapper.endRecord();
        JSONObject voice = ev("RongyunImEvent.OnSendMessageSuccess").getJSONObject("message");
        assertEquals("voice", voice.getString("message_type"));
        assertTrue(voice.getString("message_remote_url").startsWith("immedia://"));
        String local = voice.getString("message_local_url");

        // ShadowMediaPlayer plays only data sources it has media info for. 1000 is the duration in
        // milliseconds, and 0 is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(local)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        RongyunImWrapper.playVoice("{\"message_uid\":\"" + voice.getString("message_uid") + "\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(VoicePlayer.getInstance().isPlaying());
        // VoicePlayer is a shared instance, so it is stopped to keep its playing state out of
        // later tests.
        VoicePlayer.getInstance().stop();
    }

    @Test
    public void aReceivedVoiceIsMarkedReadDownloadedAndPlayed() throws Exception {
        connect();
        File audio = new File(activity.getCacheDir(), "from-frank.aac");
        // Three bytes are written, so the downloaded copy can be checked by its size.
        Files.write(audio.toPath(), new byte[]{1, 2, 3});
        ImServer.deliverVoice("frank", 1, "alice", audio.getPath(), 3);
        JSONObject message = history("frank").getJSONObject(0);
        // A received voice starts with no local url and unread.
        assertEquals("", message.getString("message_local_url"));
        assertFalse(message.getBoolean("message_is_read"));
        String uid = message.getString("message_uid");

        // Playback is expected to download the voice into the cache's rong_media folder, named by
        // the message uid plus .aac. Media info is registered for that path before the file
        // exists.
        File downloaded = new File(new File(activity.getCacheDir(), "rong_media"), uid + ".aac");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(downloaded)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        RongyunImWrapper.playVoice("{\"message_uid\":\"" + uid + "\"}");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(VoicePlayer.getInstance().isPlaying());
        assertTrue(Files.readAllBytes(downloaded.toPath()).length == 3);
        // Playing also marks the message read, which shows in a fresh history query.
        assertTrue(history("frank").getJSONObject(0).getBoolean("message_is_read"));
        VoicePlayer.getInstance().stop();
    }
}
