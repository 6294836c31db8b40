package com.lanvaren.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvaren.R;
import com.lanvaren.dbsmanager.LanvarenDbHelper;
import com.lanvaren.manager.BleenkerManager;
import com.lanvaren.manager.BroadCastManager;
import com.lanvaren.manager.ConstantsBroadcats;
import com.lanvaren.manager.MatchManager;
import com.lanvaren.manager.MessageManager;
import com.lanvaren.manager.NotificationManager;
import com.lanvaren.object_repository.AllCoupons;
import com.lanvaren.object_repository.Match;
import com.lanvaren.object_repository.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The chat with one match, started with the int extra "matchId" (and "notification" = "chat" when
 * it comes from a push). A pager holds ChatFragment and the date, drive and map coupon tabs.
 * Messages are shown oldest first, from the newest page of 20 up; a pull adds the page before the
 * oldest one shown.
 */
public class ChatActivity extends AppCompatActivity implements ChatFragment.ChatUtils,
        DateFragment.DateFragmentInterface, DriveFragment.DriveFragmentInterface, MapFragment.MapFragmentInterface {

    /**
     * True while the chat is shown, so that no system notification is posted for it.
     */
    public static boolean active = false;
    /**
     * Coupons of the match shown, cleared when another match opens.
     */
    public static AllCoupons allCouponsContainer;
    /**
     * True while an older page of messages loads.
     */
    public static boolean pagRefresh = false;
    // The match whose coupons allCouponsContainer holds
    private static int couponsMatchId;

    private static final int PAGE_SIZE = 20;
    private static final int SELECT_PICTURE = 1;

    private int matchId;
    private Match match;
    private boolean notification = false;
    private boolean couponsRequested = false;
    // Id of the oldest stored message shown, 0 while none is shown
    private int oldestShownId = 0;
    // Messages sent and not yet answered by the server, shown after the stored ones
    private ArrayList<Message> notDelivered = new ArrayList<>();

    private ChatFragment chatFragment;
    private ChatAdapter chatAdapter;
    private ArrayList<Message> messages;
    private ListView listView;
    private MessageManager messageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            matchId = extras.getInt("matchId");
            notification = "chat".equals(extras.getString("notification"));
        }
        pagRefresh = false;
        if (couponsMatchId != matchId) {
            allCouponsContainer = null;
            couponsMatchId = matchId;
        }

        messageManager = new MessageManager(getApplicationContext());
        MatchManager matchManager = new MatchManager(getApplicationContext());
        match = matchManager.getMatchByIdMatch(matchId);
        if (match == null) {
            match = new Match();
        }
        // A match not stored yet still has its id for the requests.
        match.setId(matchId);

        setToolbar();
        registerBroadcast();

        ViewPager pager = (ViewPager) findViewById(R.id.chatPager);
        pager.setAdapter(new ChatPagerAdapter(getSupportFragmentManager()));
    }

    private void setToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        TextView toolbarTitle = (TextView) findViewById(R.id.centeredTitleToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        try {
            toolbarTitle.setText(match.getBleenker().getProfile().getFirstName());
        } catch (NullPointerException e) {
            Log.e(getClass().getSimpleName(), "setToolbar: match not stored " + matchId);
        }
    }

    private void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter(ConstantsBroadcats.GET_MESSAGE_FORWARD_FINISH);
        intentFilter.addAction(ConstantsBroadcats.GET_MESSAGE_BACKWARD_FINISH);
        intentFilter.addAction(ConstantsBroadcats.POST_MESSAGE);
        intentFilter.addAction(ConstantsBroadcats.POST_MESSAGE_IMAGE);
        registerReceiver(broadcastReceiver, intentFilter, ConstantsBroadcats.PERMISSION, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
        setNotificationsRead();
    }

    @Override
    public void onPause() {
        super.onPause();
        active = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        active = false;
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        // Opened from a push, the chat has no screen under it.
        if (notification) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof ChatFragment) {
            chatFragment = (ChatFragment) fragment;
        }
    }

    private void setNotificationsRead() {
        NotificationManager notificationManager = new NotificationManager(getApplicationContext());
        notificationManager.setReadNotificationMatch(match);
        android.app.NotificationManager nMgr = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nMgr.cancelAll();
    }

    /**
     * The stored messages shown from oldest to newest: those down to the oldest already shown and
     * `older` more before it (a page when none is shown yet), then the ones not delivered yet.
     */
    private ArrayList<Message> loadMessages(int older) {
        if (oldestShownId == 0) {
            older = PAGE_SIZE;
        }
        ArrayList<Message> page = new ArrayList<>();
        // newest first
        for (Message message : LanvarenDbHelper.getInstance(this).getMessageList(matchId, -1, 0)) {
            if ((oldestShownId != 0 && message.getId() >= oldestShownId) || older-- > 0) {
                page.add(message);
            }
        }
        if (!page.isEmpty()) {
            oldestShownId = page.get(page.size() - 1).getId();
        }
        Collections.reverse(page);
        page.addAll(notDelivered);
        return page;
    }

    /**
     * Reloads the list; toNewest scrolls to the last message, otherwise the rows shown stay in
     * place above the older page.
     */
    private void showMessages(int older, boolean toNewest) {
        if (chatFragment == null || messages == null) {
            return;
        }
        chatFragment.update(loadMessages(older), toNewest);
        if (toNewest) {
            listView.setSelection(messages.size() - 1);
        }
    }

    // ChatFragment.ChatUtils

    @Override
    public void setChatFragment() {
        Match shownMatch = match.getBleenker() != null ? match : null;
        String uuid = null;
        try {
            uuid = match.getBleenker().getProfile().getUuid();
        } catch (NullPointerException e) {
            Log.e(getClass().getSimpleName(), "setChatFragment: no bleenker for match " + matchId);
        }
        // The third argument reaches ChatAdapter as the "matchId" extra that opens the match's profile.
        chatFragment.populate(loadMessages(PAGE_SIZE), shownMatch, matchId, uuid);
        messageManager.getMessageForward(match);
    }

    /**
     * Pull: asks the server for the page before the oldest message shown. The reply,
     * GET_MESSAGE_BACKWARD_FINISH, adds it to the list.
     */
    public void refreshChat() {
        pagRefresh = true;
        messageManager.getMessageBackward(match, oldestShownId);
    }

    @Override
    public void getChatAdapter(ChatAdapter chatAdapter, ArrayList<Message> messages, ListView listView) {
        this.chatAdapter = chatAdapter;
        this.messages = messages;
        this.listView = listView;
    }

    @Override
    public void addNewMessageNotDelivered(Message m) {
        // The sender is the user, so the row stays on the user's side when the list is rebuilt.
        m.setSenderId(new BleenkerManager(getApplicationContext()).getUserBleenker().getProfile().getId());
        notDelivered.add(m);
        if (messages != null) {
            messages.add(m);
            chatAdapter.notifyDataSetChanged();
            listView.setSelection(messages.size() - 1);
        }
    }

    @Override
    public void sendMessage(String text) {
        messageManager.sendMessage(match, text);
    }

    @Override
    public int getMatchID() {
        return matchId;
    }

    @Override
    public void sendImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, SELECT_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            String path = getImagePath(data.getData());
            if (path != null) {
                addNewMessageNotDelivered(new Message(null, Uri.fromFile(new File(path)).toString(), true));
                messageManager.sendMessageImage(match, path);
            }
        }
    }

    /**
     * The upload reads a file, so a picked content URI is first copied into the cache directory.
     */
    private String getImagePath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try {
            File file = File.createTempFile("chat", ".jpg", getCacheDir());
            InputStream in = getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
            return file.getPath();
        } catch (IOException | NullPointerException e) {
            Log.e(getClass().getSimpleName(), "getImagePath: " + e.toString());
            return null;
        }
    }

    // Removes the oldest pending text or picture message, which the server reply replaces.
    private void removeNotDelivered(boolean picture) {
        for (Message message : notDelivered) {
            if ((message.getAttachedPicture() != null) == picture) {
                notDelivered.remove(message);
                break;
            }
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(getClass().getName(), "BroadCast Received " + intent.getAction());
            boolean result = intent.getBooleanExtra(BroadCastManager.RESULT, false);
            String response = intent.getStringExtra(BroadCastManager.MESSAGE);
            if (intent.getAction().equals(ConstantsBroadcats.GET_MESSAGE_FORWARD_FINISH)) {
                if (result) {
                    messageManager.convertListMessageManager(response);
                }
                if (active) {
                    setNotificationsRead();
                }
                showMessages(0, true);
            } else if (intent.getAction().equals(ConstantsBroadcats.GET_MESSAGE_BACKWARD_FINISH)) {
                if (result) {
                    messageManager.convertListMessageManager(response);
                }
                showMessages(PAGE_SIZE, false);
                pagRefresh = false;
                if (chatFragment != null && chatFragment.swipyRefreshLayout != null) {
                    chatFragment.swipyRefreshLayout.setRefreshing(false);
                    chatFragment.swipyRefreshLayout.setEnabled(true);
                }
            } else if (intent.getAction().equals(ConstantsBroadcats.POST_MESSAGE)
                    || intent.getAction().equals(ConstantsBroadcats.POST_MESSAGE_IMAGE)) {
                if (result && messageManager.convertSentMessageManager(response) != null) {
                    removeNotDelivered(intent.getAction().equals(ConstantsBroadcats.POST_MESSAGE_IMAGE));
                }
                showMessages(0, true);
            }
        }
    };

    // Date, drive and map tabs

    @Override
    public void getCoupons(DateFragment dateFragment) {
        loadCoupons();
    }

    @Override
    public void getCoupons(DriveFragment driveFragment) {
        loadCoupons();
    }

    @Override
    public void getCoupons(MapFragment fragment) {
        loadCoupons();
    }

    /**
     * Asks for the match's coupons once, off the main thread, and hands them to the tabs shown.
     */
    private void loadCoupons() {
        if (couponsRequested) {
            return;
        }
        couponsRequested = true;
        new AsyncTask<Void, Void, AllCoupons>() {
            @Override
            protected AllCoupons doInBackground(Void... params) {
                return new MatchManager(getApplicationContext()).getCoupons(matchId);
            }

            @Override
            protected void onPostExecute(AllCoupons allCoupons) {
                if (couponsMatchId == matchId) {
                    allCouponsContainer = allCoupons;
                }
                if (isFinishing()) {
                    return;
                }
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment.getView() == null) {
                        continue;
                    }
                    if (fragment instanceof DateFragment) {
                        ((DateFragment) fragment).setAllCouponsData(allCoupons);
                    } else if (fragment instanceof DriveFragment) {
                        ((DriveFragment) fragment).setAllCouponsData(allCoupons);
                    } else if (fragment instanceof MapFragment) {
                        ((MapFragment) fragment).setAllMarkersInMap(allCoupons);
                    }
                }
            }
        }.execute();
    }

    private class ChatPagerAdapter extends FragmentPagerAdapter {

        private final String[] titles = {"Chat", "Date", "Drive", "Map"};

        ChatPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 1:
                    return new DateFragment();
                case 2:
                    return new DriveFragment();
                case 3:
                    return new MapFragment();
                default:
                    return new ChatFragment();
            }
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
