/*
 * Hosts the chat screen: a message list, a text field with send and photo buttons,
 * pull-to-refresh, a location overlay and a popover. The host activity must implement ChatUtils;
 * onAttach casts it, and onActivityCreated calls setChatFragment so the activity can reach this
 * fragment. populate must run before update: it creates messagesFragment and the ChatAdapter, and
 * update refills that same list only when it exists. After each fill, the adapter, list and
 * ListView are handed back to the activity through getChatAdapter. Sending text first adds a local
 * unsent message through the callback, then asks the activity to send it.
 */
package com.lanvaren.controllers;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaren.R;
import com.lanvaren.manager.BleenkerManager;
import com.lanvaren.manager.ConnectionManager;
import com.lanvaren.object_repository.Match;
import com.lanvaren.object_repository.Message;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;

public class ChatFragment extends Fragment {
    /**
     * The adapter holds this exact list, so update clears and refills it rather than replacing it.
     */
    public ArrayList<Message>messagesFragment;
    private static final String LOG_TAG = ChatFragment.class.getSimpleName();
    private TextView okButton;
    private FrameLayout popOverBlock;
    private FrameLayout overlay;
    private ImageView locationInPopOver;
    private ImageView sendButton;
    private ImageView photoButton;
    private TextView whatToDo;
    private  EditText text;
    public SwipyRefreshLayout swipyRefreshLayout;

    public ChatUtils mCallback;
    private ListView listView;
    private ChatAdapter adapter;


    /**
     * Callbacks into the host activity, which onAttach requires the activity to implement.
     */
    public interface ChatUtils {
        public void getChatAdapter(ChatAdapter chatAdapter, ArrayList<Message> messages, ListView listView);
        public void addNewMessageNotDelivered(Message m);
        public void sendMessage(String  text);
        public int getMatchID();
        public void setChatFragment();
        public void sendImage();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mCallback is already set here, because onAttach runs earlier in the lifecycle.
        mCallback.setChatFragment();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        listView=(ListView)rootView.findViewById(R.id.list_chat);
        sendButton=(ImageView)rootView.findViewById(R.id.sendButton);
        photoButton=(ImageView)rootView.findViewById(R.id.photoButton);
        text=(EditText)rootView.findViewById(R.id.text);
        overlay=(FrameLayout)rootView.findViewById(R.id.overlayBG);
        popOverBlock=(FrameLayout)rootView.findViewById(R.id.popoverBlock);
        okButton=(TextView)rootView.findViewById(R.id.okButton);

        // set swipe to refresh
        swipyRefreshLayout=(SwipyRefreshLayout)rootView.findViewById(R.id.swipyrefreshlayout);

        // Check if there is connection or not and release or not the swipyLayout
        if (!ConnectionManager.getConnectionManager().isConnectingToInternet(getActivity()))
            swipyRefreshLayout.setRefreshing(false);

        swipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                ((ChatActivity)getActivity()).refreshChat();
                swipyRefreshLayout.setEnabled(false);
            }
        });

        // Check if there is connection or not and enable or disable send or image buttons
        if (!ConnectionManager.getConnectionManager().isConnectingToInternet(getActivity())){
            sendButton.setClickable(false);
            photoButton.setClickable(false);
        }

        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mCallback.sendImage();
            }
        });

        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mCallback.sendImage();


            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed, so whitespace-only text sends nothing; the field is cleared
                // before the callbacks run.
                String newMessage=text.getText().toString().trim();
                if (newMessage.length()>0){

                    text.setText("");

                    // Created as the user's own message; the adapter shows messages with id 0 as
                    // unsent until a later update brings real data.
                    Message message=new Message(newMessage,true);
                    mCallback.addNewMessageNotDelivered(message);
                    mCallback.sendMessage(newMessage);

                }
            }
        });

        // After the listeners, which make the buttons clickable again.
        if (!ConnectionManager.getConnectionManager().isConnectingToInternet(getActivity())){
            sendButton.setClickable(false);
            photoButton.setClickable(false);
        }


        return (rootView);
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (ChatUtils) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the activity, so a host without the interface fails
            // as soon as it attaches.
            throw new ClassCastException(activity.toString()
                    + " must implement ChatUtils");
        }
    }

    public void populate(List<com.lanvaren.object_repository.Message> messageActivity,Match match,int matchId,String uuid){
        // A NullPointerException, for example when populate runs before onCreateView has set
        // listView, is logged and reported with a toast instead of crashing.
        try {
            // A fresh list is created on each call, and a new adapter is built around it.
            messagesFragment=new ArrayList<>();

            setIsMineMessages(messageActivity);
            int matchUserID=mCallback.getMatchID();
            // matchId goes into the adapter's matchId parameter, and the callback's getMatchID
            // goes into matchUserID.
            adapter = new ChatAdapter(getActivity(), messagesFragment, match, matchUserID, matchId,uuid);
            listView.setAdapter(adapter);
            mCallback.getChatAdapter(adapter, messagesFragment, listView);
        }catch (NullPointerException e){
            Log.e(getClass().getSimpleName(),"populate: nullpointer while populating fragment");
            Toast.makeText(getActivity(),getResources().getString(R.string.error_populate_chat),Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Refills the existing list and sets the scroll position. Sizes of 20 or fewer reset old to 0.
     * When notify is false, a changed size selects size-(old+1); for example, 20 growing to 40
     * selects index 19. A size of 15 selects 14, or 0 when ChatActivity.pagRefresh is set. An
     * unchanged size selects 0.
     */
    public void update(List<Message> messagesActivity,boolean notify){

        if(messagesFragment!=null) {

            // The previous count must be read before clear, because the selection math uses it.
            int old=messagesFragment.size();
            messagesFragment.clear();

            setIsMineMessages(messagesActivity);
            adapter.notifyDataSetChanged();

            if (messagesFragment.size()<=20){
                old=0;
            }
            // Sets the same adapter on the ListView again before the selection is applied.
            listView.setAdapter(listView.getAdapter());
            if (!notify){
                if (messagesFragment.size()!=old){

                    if (ChatActivity.pagRefresh && messagesFragment.size()<=20)
                        listView.setSelection(0);
                    else{
                    listView.setSelection(messagesFragment.size() - (old + 1));}
                } else {

                    listView.setSelection(0);
                }
            }
            mCallback.getChatAdapter(adapter, messagesFragment, listView);

        }
    }

    // Organize messages to check if are created by main user or another one
    public void setIsMineMessages(List<com.lanvaren.object_repository.Message> listMessage)
    {   BleenkerManager bleenkerManager=new BleenkerManager(getActivity());
        for (int i=0;i<listMessage.size();i++)
        {
            // The user's profile is looked up again for each message in the loop.
            if (bleenkerManager.getUserBleenker().getProfile().getId()==listMessage.get(i).getSenderId())
                messagesFragment.add(new Message(listMessage.get(i).getId(), listMessage.get(i).getText(),
                        listMessage.get(i).getCreated(), listMessage.get(i).getDelivered(), listMessage.get(i).getSenderId(), listMessage.get(i).getMatchId(), listMessage.get(i).getAttachedPicture(), true));
            else
                messagesFragment.add(new Message(listMessage.get(i).getId(), listMessage.get(i).getText(), listMessage.get(i).getCreated(),
                        listMessage.get(i).getDelivered(), listMessage.get(i).getSenderId(), listMessage.get(i).getMatchId(),listMessage.get(i).getAttachedPicture(), false));

        }

    }
    /**
     * GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
     */
    public void showLocationOverlay(boolean show){
        if (show)
            overlay.setVisibility(View.VISIBLE);
        else
            overlay.setVisibility(View.GONE);

    }





    /**
     * Shows or hides the popover in the same way, using GONE.
     */
    public void showPopOver(boolean show){
        if (show) {
            popOverBlock.setVisibility(View.VISIBLE);
        }
        else{
            popOverBlock.setVisibility(View.GONE);
        }
    }








}
