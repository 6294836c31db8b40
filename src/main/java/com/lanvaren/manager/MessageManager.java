package com.lanvaren.manager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lanvaren.dbsmanager.LanvarenDbHelper;
import com.lanvaren.object_repository.Match;
import com.lanvaren.object_repository.Message;
import com.lanvaren.sync_adapter.LanvarenSyncAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads, stores and requests chat messages. Every request goes through the sync adapter, whose
 * reply comes back as a broadcast (GET_MESSAGE_FORWARD_FINISH, GET_MESSAGE_BACKWARD_FINISH,
 * POST_MESSAGE, POST_MESSAGE_IMAGE) for the caller to hand back to the convert methods.
 *
 * Message JSON, as the backend sends it:
 * {"id":int, "text":String, "created":String, "delivered":String, "senderId":int, "matchId":int,
 *  "attachedPicture":String (URL of the sent picture, absent for a text message)}.
 * A match carries its last message under "message", absent or {} when there is none.
 * POST /message answers with the stored message; /message/forward and /message/backward answer
 * with a JSON array of messages.
 */
public class MessageManager {
    Context context;
    LanvarenDbHelper dbHelper;

    public MessageManager(Context context) {
        this.context = context;
    }

    /**
     * The last message of a match, never null: an empty Message (id 0) when the match has none.
     * The message gets the match's id as its matchId, so that the match-list sync, which deletes
     * the messages of matches it does not know, keeps it.
     */
    public Message convertMessageManager(JSONObject jsonMatch) {
        Message message = new Message();
        JSONObject jsonMessage = jsonMatch.optJSONObject("message");
        if (jsonMessage != null && jsonMessage.has("id")) {
            message = convertMessage(jsonMessage);
            try {
                message.setMatchId(jsonMatch.getInt("id"));
            } catch (JSONException e) {
                Log.e("GET MESSAGE MATCH ID ERROR", e.toString());
            }
        }
        return message;
    }

    /**
     * Stores each message of a forward or backward reply and returns them. A reply that is not a
     * JSON array stores nothing and gives an empty list.
     */
    public List<Message> convertListMessageManager(String json) {
        List<Message> listMessages = new ArrayList<>();
        try {
            dbHelper = LanvarenDbHelper.getInstance(context);
            JSONArray jsonMessages = new JSONArray(json);
            for (int i = 0; i < jsonMessages.length(); i++) {
                Message message = convertMessage(jsonMessages.getJSONObject(i));
                dbHelper.addMessage(message);
                listMessages.add(message);
            }
        } catch (JSONException | NullPointerException e) {
            Log.e("CONVERT MESSAGE LIST ERROR", String.valueOf(e));
        }
        return listMessages;
    }

    /**
     * Stores the message the server answered to a send and returns it, or null when the reply is
     * not a message.
     */
    public Message convertSentMessageManager(String json) {
        Message message = null;
        try {
            JSONObject jsonMessage = new JSONObject(json);
            if (jsonMessage.has("id")) {
                message = convertMessage(jsonMessage);
                dbHelper = LanvarenDbHelper.getInstance(context);
                dbHelper.addMessage(message);
            }
        } catch (JSONException | NullPointerException e) {
            Log.e("CONVERT SENT MESSAGE ERROR", String.valueOf(e));
        }
        return message;
    }

    /**
     * Each field is read on its own: a missing one stays at its default (0 or null).
     */
    private Message convertMessage(JSONObject jsonMessage) {
        Message message = new Message();
        try {
            message.setId(jsonMessage.getInt("id"));
        } catch (JSONException e) {
            Log.e("GET MESSAGE ID ERROR", e.toString());
        }
        // A JSON null (e.g. the text of a picture message) leaves the field null, not "null".
        if (!jsonMessage.isNull("text")) {
            message.setText(jsonMessage.optString("text"));
        }
        if (!jsonMessage.isNull("created")) {
            message.setCreated(jsonMessage.optString("created"));
        }
        if (!jsonMessage.isNull("delivered")) {
            message.setDelivered(jsonMessage.optString("delivered"));
        }
        try {
            message.setSenderId(jsonMessage.getInt("senderId"));
        } catch (JSONException e) {
            Log.e("GET MESSAGE SENDER ERROR", e.toString());
        }
        try {
            message.setMatchId(jsonMessage.getInt("matchId"));
        } catch (JSONException e) {
            Log.e("GET MESSAGE MATCH ID ERROR", e.toString());
        }
        if (!jsonMessage.isNull("attachedPicture")) {
            message.setAttachedPicture(jsonMessage.optString("attachedPicture"));
        }
        return message;
    }

    /**
     * Asks for the messages of the match newer than the newest one stored (all of them when none
     * is stored).
     */
    public void getMessageForward(Match match) {
        int minId = 0;
        try {
            dbHelper = LanvarenDbHelper.getInstance(context);
            List<Message> newest = dbHelper.getMessageList(match.getId(), 1, 0);
            if (!newest.isEmpty()) {
                minId = newest.get(0).getId();
            }
        } catch (Exception e) {
            Log.e("GET NEWEST MESSAGE ERROR", e.toString());
        }
        Bundle extras = new Bundle();
        extras.putString(ConstantsBroadcats.SYNC_ADAPTER, ConstantsBroadcats.GET_MESSAGE_FORWARD_START);
        extras.putString(ConstantsBroadcats.MATCH_ID, "" + match.getId());
        extras.putString(ConstantsBroadcats.MIN_ID, "" + minId);
        LanvarenSyncAdapter.syncImmediately(context, extras);
    }

    /**
     * Asks for the page of the match's messages older than maxId.
     */
    public void getMessageBackward(Match match, int maxId) {
        Bundle extras = new Bundle();
        extras.putString(ConstantsBroadcats.SYNC_ADAPTER, ConstantsBroadcats.GET_MESSAGE_BACKWARD_START);
        extras.putString(ConstantsBroadcats.MATCH_ID, "" + match.getId());
        extras.putString(ConstantsBroadcats.MAX_ID, "" + maxId);
        LanvarenSyncAdapter.syncImmediately(context, extras);
    }

    public void sendMessage(Match match, String text) {
        Bundle extras = new Bundle();
        extras.putString(ConstantsBroadcats.SYNC_ADAPTER, ConstantsBroadcats.POST_MESSAGE);
        extras.putString(ConstantsBroadcats.MATCH_ID, "" + match.getId());
        extras.putString(ConstantsBroadcats.TEXT_MESSAGE, text);
        LanvarenSyncAdapter.syncImmediately(context, extras);
    }

    /**
     * pathImage is the path of a local image file, which the gateway reads and uploads.
     */
    public void sendMessageImage(Match match, String pathImage) {
        Bundle extras = new Bundle();
        extras.putString(ConstantsBroadcats.SYNC_ADAPTER, ConstantsBroadcats.POST_MESSAGE_IMAGE);
        extras.putString(ConstantsBroadcats.MATCH_ID, "" + match.getId());
        extras.putString(ConstantsBroadcats.PATH_IMAGE_MESSAGE, pathImage);
        LanvarenSyncAdapter.syncImmediately(context, extras);
    }
}
