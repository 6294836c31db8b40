/*
 * Shows the user's matches in a MatchesFragment and lets them filter the list by search. onCreate
 * loads the stored list from MatchManager, and when it is non-empty a FillWithUsersAndImages task
 * turns each match into a display copy and hands the copies to the fragment. While the screen is
 * in the foreground, broadcastReceiver handles match, message, delete and token results; a
 * GET_MATCH result re-renders the list through setMatch. Each keystroke in the SearchView sends an
 * ACTION_SEARCH intent aimed at this same activity, which handleIntent turns into a filtered list.
 * A deletion is two steps: requestToRemoveItem saves the position, and the DELETE_MATCH broadcast
 * later removes that item.
 */
package com.lanvaren.controllers;

import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaren.R;
import com.lanvaren.auxiliary_components.ImageUtility;
import com.lanvaren.manager.AnalyticsLanvaren;
import com.lanvaren.manager.BleenkerManager;
import com.lanvaren.manager.BroadCastManager;
import com.lanvaren.manager.ConnectionManager;
import com.lanvaren.manager.ConstantsBroadcats;
import com.lanvaren.manager.CrashlyticsLanvaren;
import com.lanvaren.manager.MatchManager;
import com.lanvaren.manager.MessageManager;
import com.lanvaren.manager.TokenManager;
import com.lanvaren.object_repository.Match;
import com.lanvaren.object_repository.Message;
import com.facebook.AppEventsLogger;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the adapter callbacks requestToRemoveItem and startTracker, which MatchesAdapter uses
 * to report deletions and taps on a match.
 */
public class MatchesActivity extends AppCompatActivity implements MatchesAdapter.MatchesUtils {

    private Toolbar toolbar;
    private TextView toolbarTitle;
    private ActionBar supportActionBar;
    /**
     * The progress panel that showProgressWheel expands and collapses. It is only assigned in
     * onCreate, after the fragment and toolbar are set up.
     */
    public FrameLayout matchLoading;
    /**
     * True while a search result is on screen. handleIntent sets it, and the toolbar's navigation
     * click reads it to decide between clearing the search and finishing the activity.
     */
    boolean searchingActive;
    /**
     * Set to true, together with matchId and profileId, only when the launch intent carries
     * extras. matchId falls back to 0 when the "matchId" extra is absent.
     */
    boolean notification = false;
    private int profileId;
    private int matchId;
    /**
     * Position saved by requestToRemoveItem and read when the DELETE_MATCH broadcast arrives. Only
     * one pending deletion is tracked, so a second request made before the broadcast overwrites
     * the first.
     */
    private int itemToRemove;
    /**
     * True between onResume and onPause. Being static, it is shared by every instance and can be
     * read without a reference to the activity.
     */
    public static boolean active = false;

    private SearchView searchView;
    private SearchManager searchManager;

    private BroadCastManager broadCastManager;
    MatchesFragment matchesFragment;
    WarningFragment warningFragment;

    private FrameLayout matchLoadingTop;


    protected
    @Override
    void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CrashlyticsLanvaren crashlyticsLanvaren=new CrashlyticsLanvaren();
        crashlyticsLanvaren.startFabric(getApplicationContext());
        AnalyticsLanvaren analyticsLanvaren=new AnalyticsLanvaren();
        analyticsLanvaren.trakerView(getApplication(),getResources().getString(R.string.matches_analytics));
        setContentView(R.layout.activity_matches);
        // handleIntent runs before warningFragment is assigned. A search intent delivered at
        // creation therefore reaches the NullPointerException catch in handleIntent and shows the
        // loading toast instead of results.
        handleIntent(getIntent());
        warningFragment = WarningFragment.newInstance(2);
        matchesFragment = new MatchesFragment();
        // The commit is asynchronous. setMatchInit calls executePendingTransactions first, so the
        // fragment is attached before any task looks it up by R.id.container.
        getFragmentManager().beginTransaction().add(R.id.container, matchesFragment).commit();
        setToolbar();
        hideKeyBoard();
        matchLoading = (FrameLayout) findViewById(R.id.matchLoadingTop);
        Bundle b = getIntent().getExtras();
        BleenkerManager bleenkerManager = new BleenkerManager(getApplicationContext());
        // Any extras at all switch on notification mode. profileId is taken from the signed-in
        // user's profile held by BleenkerManager.
        if(b != null) {
            matchId = getIntent().getIntExtra("matchId", 0);
            profileId = bleenkerManager.getUserBleenker().getProfile().getId();
            notification = true;
        }
        MatchManager matchManager = new MatchManager(getApplicationContext());
        // This is the only place the returned list is rendered directly. Later refreshes from
        // onRestart or the receiver are drawn by the GET_MATCH branch through setMatch.
        List<Match> matchList = matchManager.refreshMatchList();
        setMatchInit(matchList);
    }

    /**
     * Called from onResume and paired with unregisterReceiver in onPause, so broadcasts are
     * handled only while the screen is in the foreground. Senders must hold
     * ConstantsBroadcats.PERMISSION.
     */
    private void registerBroadcast() {
        broadCastManager = new BroadCastManager(getApplicationContext());
        IntentFilter intentFilter = new IntentFilter(ConstantsBroadcats.GET_MATCH);
        intentFilter.addAction(ConstantsBroadcats.GET_MESSAGE_FORWARD_FINISH);
        intentFilter.addAction(ConstantsBroadcats.DELETE_MATCH);
        intentFilter.addAction(ConstantsBroadcats.GET_TOKEN);
        registerReceiver(broadcastReceiver, intentFilter, ConstantsBroadcats.PERMISSION, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_matches_activities, menu);
        // The search icon is drawn from a raw resource at 32dp by 32dp, converted to pixels for
        // this screen.
        menu.findItem(R.id.action_search).setIcon(ImageUtility.getPictureDrawableFromResource(this, R.raw.ic_search, ImageUtility.dpToPx(this, 32), ImageUtility.dpToPx(this, 32)));

        // Get the SearchView and set the searchable configuration
        searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(false);

        // Returning true from onQueryTextSubmit consumes the submit, so the SearchView fires no
        // search of its own; all searching goes through onQueryTextChange.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // every change of the text starts a new search
                if (newText != null) {
                    // Every keystroke starts a fresh search intent. Empty text is dropped in
                    // sendSearchIntent, so clearing the box does not restore the full list; the
                    // toolbar's navigation click does that.
                    sendSearchIntent(newText);
                }
                return true;
            }
        });
        setSearchIcons();
        return true;
    }

    /**
     * On first load an empty or null list does nothing, and the warning fragment is not shown. A
     * non-empty list removes any visible warning and starts FillWithUsersAndImages. Fragment
     * errors are logged and do not stop the load.
     */
    private void setMatchInit(List<Match> matchList) {
        getFragmentManager().executePendingTransactions();
        if(matchList == null||matchList.size()==0) {
        }
        else {
            try { if (warningFragment.isAdded()){
                getFragmentManager().beginTransaction().remove(warningFragment).commit(); }}
            catch(Exception e){ Log.d(getClass().getName(),e.getMessage());}
            new FillWithUsersAndImages(getApplicationContext(), matchList).execute();
        }
    }

    /**
     * Re-renders after a GET_MATCH broadcast. A null or empty list adds the warning fragment,
     * tagged "WarningFragment", over the container. A non-empty list removes the warning and runs
     * UpdateFillWithUsersAndImages. For example, a result of 0 matches shows the warning, and a
     * later result of 3 removes it and repopulates the list.
     */
    private void setMatch(List<Match> matchList) {
        // Flushing pending transactions first makes isAdded reflect earlier commits, so the
        // isAdded checks below keep the warning from being added twice.
        getFragmentManager().executePendingTransactions();
        if(matchList == null) {
            try {if (!warningFragment.isAdded()){ getFragmentManager().beginTransaction().add(R.id.container, warningFragment, "WarningFragment").commit();}}
            catch(Exception e){ Log.d(getClass().getName(),e.getMessage());}
        }
        else {
            if (matchList.size() == 0){
                try {if (!warningFragment.isAdded()){ getFragmentManager().beginTransaction().add(R.id.container, warningFragment, "WarningFragment").commit(); }}
                catch(Exception e){ Log.d(getClass().getName(),e.getMessage());}
            }
            if (matchList.size() != 0) {
                try { if (warningFragment.isAdded()){ getFragmentManager().beginTransaction().remove(warningFragment).commit();
                }}catch(Exception e){  Log.d(getClass().getName(),e.getMessage());}
                Log.d(getClass().getSimpleName(), "HERE");
                new UpdateFillWithUsersAndImages(getApplicationContext(), matchList).execute();
            }
        }
    }

    /**
     * The returned list is discarded. Any redraw comes from the GET_MATCH branch of the receiver.
     */
    @Override
    public void onRestart(){
        super.onRestart();
        MatchManager matchManager = new MatchManager(getApplicationContext());
        matchManager.refreshMatchList();
    }

    public void onResume() {
        super.onResume();
        NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears every notification this app has posted whenever the matches screen becomes
        // visible.
        nMgr.cancelAll();
        try {
            // Starts Facebook app event tracking. A failure is only logged, so it cannot block
            // resuming.
            AppEventsLogger.activateApp(this);
        }
        catch(Exception e){
            Log.d(getClass().getName(),"ERROR FACEBOOK ADS");
        }
        active = true;
        registerBroadcast();
    }

    public void onPause() {
        super.onPause();
        try {
            AppEventsLogger.deactivateApp(this);
        }
        catch(Exception e){
            Log.d(getClass().getName(),"ERROR FACEBOOK ADS");
        }
        active = false;
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets up the toolbar with a centred custom title and an up arrow. The navigation arrow either
     * leaves search mode or closes the screen.
     */
    private void setToolbar()
    {
        searchingActive=false;
        toolbar=(Toolbar) findViewById(R.id.toolbar_actionbar);
        toolbarTitle=(TextView) findViewById(R.id.centeredTitleToolbar);
        setSupportActionBar(toolbar);
        toolbar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(searchingActive)
                {
                    // Passing false does not submit the query. The resulting empty
                    // onQueryTextChange is ignored by sendSearchIntent, so no new search starts.
                    searchView.setQuery("", false);
                    searchView.clearFocus();
                    searchView.setIconified(true);
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    // Reloads the full stored list to replace the filtered results before search
                    // mode is switched off.
                    restoreMatchingUsers();
                    searchingActive=false;
                }
                else
                {
                    finish();
                }
            }
        });
        toolbarTitle.setText(getResources().getString(R.string.matches));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent, so later getIntent calls, such as the extras check in the
        // GET_TOKEN branch, see the newest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Acts only on ACTION_SEARCH intents and ignores all others. While the warning fragment is
     * showing there is no list to filter, so nothing is rendered. Non-empty results are drawn
     * through UpdateFillWithUsersAndImages; empty results tell the fragment that no one matches.
     * Any NullPointerException on this path ends in a "Loading your matches" toast.
     */
    private void handleIntent(Intent intent) {
        MatchManager matchManager=new MatchManager(getApplicationContext());
        com.lanvaren.manager.NotificationManager notificationManager=new com.lanvaren.manager.NotificationManager(getApplicationContext());
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            searchingActive=true;
            String query = intent.getStringExtra(SearchManager.QUERY);
            try
            {
                ArrayList<Match> result= matchManager.searchForMatchinUser(query);
                //ahora hay que actualizar el ui
                if(!warningFragment.isAdded())
                {
                    MatchesFragment fragment =
                            (MatchesFragment) getFragmentManager().findFragmentById(R.id.container);
                    AnalyticsLanvaren analyticsLanvaren=new AnalyticsLanvaren();
                    analyticsLanvaren.trakerEventLabel(getApplication(),getString(R.string.match_analytics),getString(R.string.search_analytics),getString(R.string.enter_analytics));
                    Log.d("Search","result size: "+result.size());
                    if(!result.isEmpty())
                    {
                        Log.d("Search","result isn't empty ");
                        new UpdateFillWithUsersAndImages(getApplicationContext(), result).execute();
                    }
                    else
                    {
                        Log.d("Search","result is empty");
                        fragment.setTheresNoOneMatchingQuery();
                    }
                }
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
                Toast.makeText(this, "Loading your matches! Please wait.", Toast.LENGTH_LONG).show();

            }
        }
    }

    /**
     * Redraws the complete stored match list from MatchManager.getMatchList, for example after the
     * user leaves search mode.
     */
    public void restoreMatchingUsers(){
        MatchManager matchManager = new MatchManager(getApplicationContext());
        new UpdateFillWithUsersAndImages(getApplicationContext(), matchManager.getMatchList()).execute();
    }

    /**
     * Task behind the first render. onPreExecute expands the progress panel. doInBackground builds
     * a new Match for each entry, keeping its id, flirt flag and bleenker. onPostExecute passes
     * the list and getNotificationNotRead's result to the fragment in the container.
     */
    public class FillWithUsersAndImages extends AsyncTask<Void, Void, ArrayList<Match>>
    {
        private Context context;
        private ArrayList<Match> users;
        /**
         * Created with the activity's application context when the task object is built, not when
         * it runs.
         */
        private com.lanvaren.manager.NotificationManager notificationManager=new com.lanvaren.manager.NotificationManager(getApplicationContext());

        private List<Match> matchListPopulate;

        public FillWithUsersAndImages(Context c, List<Match> matchList)
        {
            context = c;
            users = new ArrayList<>();
            matchListPopulate = matchList;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            showProgressWheel(true);
        }

        @Override
        protected ArrayList<Match> doInBackground(Void... input) {
            MatchManager matchManager = new MatchManager(context);
            for(int i = 0; i<matchListPopulate.size(); i++) {
                // Every match must have a non-null message object; only its text may be null. A
                // match whose text is null gets a placeholder message built from the matched_on
                // string, a space and the date from getMatchDate applied to its creation time.
                if(matchListPopulate.get(i).getMessage().getText() == null) {
                    Message tmp_message = new Message();
                    tmp_message.setText(getResources().getString(R.string.matched_on)+" " +
                            matchManager.getMatchDate(matchListPopulate.get(i).getCreated()));
                    Match m = new Match(matchListPopulate.get(i).getId(), matchListPopulate.get(i).isFlirt(), matchListPopulate.get(i).getBleenker(), tmp_message);
                    users.add(m);
                }
                else {
                    Match m = new Match(matchListPopulate.get(i).getId(), matchListPopulate.get(i).isFlirt(), matchListPopulate.get(i).getBleenker(), matchListPopulate.get(i).getMessage());
                    users.add(m);
                }
            }
            return users;
        }

        @Override
        protected void onPostExecute(ArrayList<Match> users)
        {
            super.onPostExecute(users);
            try {
                MatchesFragment fragment =
                        (MatchesFragment) getFragmentManager().findFragmentById(R.id.container);
                fragment.populate(users, notificationManager.getNotificationNotRead());
                // The progress panel is collapsed here only when isConnectingToInternet returns
                // false. Otherwise it stays expanded until another call, such as the GET_MATCH
                // branch, collapses it.
                if(!ConnectionManager.getConnectionManager().isConnectingToInternet(context)) {
                    Log.d(getClass().getSimpleName(), "connected");
                    showProgressWheel(false);
                }
            }catch (NullPointerException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same per-match copying as FillWithUsersAndImages, used for refreshes, search results and
     * restoring the list. onPostExecute only populates the fragment, and only collapses the
     * progress panel, when the warning fragment is not added.
     */
    public class UpdateFillWithUsersAndImages extends AsyncTask<Void, Void, ArrayList<Match>>
    {
        Context context;
        ArrayList<Match> users;
        List<Match> matchListUpdate;
        BleenkerManager bleenkerManager = new BleenkerManager(getApplicationContext());
        com.lanvaren.manager.NotificationManager notificationManager=new com.lanvaren.manager.NotificationManager(getApplicationContext());

        public UpdateFillWithUsersAndImages(Context c, List<Match> matchList)
        {
            context = c;
            users = new ArrayList<>();
            matchListUpdate = matchList;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            showProgressWheel(true);
        }

        @Override
        protected ArrayList<Match> doInBackground(Void... input) {
            MatchManager matchManager = new MatchManager(context);
            for(int i = 0; i<matchListUpdate.size(); i++) {
                Match match = matchListUpdate.get(i);
                // A null message text is replaced by the matched_on placeholder message, exactly
                // as in the initial task.
                if(match.getMessage().getText() == null) {
                    Message tmp_message = new Message();
                    tmp_message.setText(getResources().getString(R.string.matched_on)+" " + matchManager.getMatchDate(match.getCreated()));
                    Match m = new Match(match.getId(), match.isFlirt(), match.getBleenker(), tmp_message);
                    users.add(m);
                }
                else {
                    Match m = new Match(match.getId(), match.isFlirt(), match.getBleenker(), match.getMessage());
                    users.add(m);
                }
            }
            return users;
        }

        @Override
        protected void onPostExecute(ArrayList<Match> users)
        {
            super.onPostExecute(users);
            try {
                // If the warning is showing, the results are dropped and the progress panel is
                // left as it is.
                if(!warningFragment.isAdded()) {
                    MatchesFragment fragment =
                            (MatchesFragment) getFragmentManager().findFragmentById(R.id.container);
                    fragment.populate(users, notificationManager.getNotificationNotRead());
                    showProgressWheel(false);
                }
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Animates matchLoading open or closed through ImageUtility, so matchLoading must already be
     * assigned.
     */
    public void showProgressWheel(boolean show) {
        if (show) {
            ImageUtility.expand(matchLoading);
        } else {
            ImageUtility.collapse(matchLoading);
        }
    }

    /**
     * Starts a deletion. The position is saved first so the DELETE_MATCH branch of the receiver
     * can finish the removal after MatchManager.deleteMatch reports back. If the adapter lookup
     * throws a NullPointerException, nothing is sent, but itemToRemove has already been
     * overwritten.
     */
    @Override
    public void requestToRemoveItem(int position) {
        try
        {
            itemToRemove=position;
            MatchManager matchManager=new MatchManager(getApplicationContext());
            Match matchToRemove=matchesFragment.mAdapter.getItem(position);
            matchManager.deleteMatch(matchToRemove);
        }catch (NullPointerException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Completes a deletion. The adapter item at the given position gives the id, the stored match
     * is fetched by that id and removed from the database. The position must still point at the
     * same item as when the deletion was requested.
     */
    public void removeAndUpdateAdapter(int position)
    {
        MatchManager matchManager=new MatchManager(getApplicationContext());
        Match matchToRemove=matchManager.getMatchByIdMatch(matchesFragment.mAdapter.getItem(position).getId());
        // After the database removal, onRestart is called directly for its refreshMatchList call.
        matchManager.removeItemFromDb(matchToRemove);
        //refresh the UI
        onRestart();
    }

    /**
     * Chooses the analytics label from the match's message state. No message gives new_match, a
     * message without a delivered value gives new_message, and anything else gives old. For
     * example, a match with a message whose getDelivered returns null is logged as a new message.
     */
    @Override
    public void startTracker(int idMatch) {
        MatchManager matchManager=new MatchManager(getApplicationContext());
        Match match= matchManager.getMatchByIdMatch(idMatch);
        if(match.getMessage()==null)
        {
            AnalyticsLanvaren analyticsLanvaren=new AnalyticsLanvaren();
            analyticsLanvaren.trakerEventLabel(getApplication(),getString(R.string.match_analytics),getString(R.string.new_match_analytics),"");
        }
        else if(match.getMessage().getDelivered()==null)
        {
            AnalyticsLanvaren analyticsLanvaren=new AnalyticsLanvaren();
            analyticsLanvaren.trakerEventLabel(getApplication(),getString(R.string.match_analytics),getString(R.string.new_message_analytics),"");
        }
        else
        {
            AnalyticsLanvaren analyticsLanvaren=new AnalyticsLanvaren();
            analyticsLanvaren.trakerEventLabel(getApplication(),getString(R.string.match_analytics),getString(R.string.old_analytics),"");
        }
    }

    /**
     * Routes each registered action to its own branch. RESULT defaults to true when the extra is
     * missing, so such a broadcast is treated as a success.
     */
    private BroadcastReceiver broadcastReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(getClass().getName(), "BroadCast Received "+intent.getAction()+" "+intent.getBooleanExtra(BroadCastManager.RESULT, true)+"MIIA");
            MatchManager matchManager=new MatchManager(getApplicationContext());
            // Parses the payload without the database. If parsing yields a list, deleteSyncMatch
            // is run with it. The stored list is then reread and rendered through setMatch, and
            // the progress panel is collapsed.
            if(intent.getAction().equals(ConstantsBroadcats.GET_MATCH))
            {
                if(intent.getBooleanExtra(BroadCastManager.RESULT, true)){
                    String message = intent.getStringExtra(BroadCastManager.MESSAGE);
                    List<Match> matchList=matchManager.convertListMatchManagerNoDb(message);
                    Log.d(getClass().getSimpleName(), message);
                    if(matchList!=null)
                    {
                        matchManager.deleteSyncMatch(matchList);
                    }
                    matchList=matchManager.getMatchList();
                    Log.d(getClass().getSimpleName(), "matchList after getMatchList(): ".concat((String.valueOf(matchList==null))));
                    setMatch(matchList);
                    showProgressWheel(false);
                }
            }
            else if(intent.getAction().equals(ConstantsBroadcats.GET_MESSAGE_FORWARD_FINISH))
            {
                // Stores the forwarded messages through MessageManager and refreshes the match
                // list. Nothing on screen is redrawn directly in this branch.
                if(intent.getBooleanExtra(BroadCastManager.RESULT, true)){
                    String message = intent.getStringExtra(BroadCastManager.MESSAGE);
                    MessageManager messageManager = new MessageManager(getApplicationContext());
                    messageManager.convertListMessageManager(message);
                    Log.d("GET_MESSAGE", "update matches");
                    matchManager.refreshMatchList();
                }
            }
            else if(intent.getAction().equals(ConstantsBroadcats.DELETE_MATCH))
            {
                // Removes the item at the saved itemToRemove position, but only when the result
                // payload is non-null.
                if(intent.getBooleanExtra(BroadCastManager.RESULT, true))
                {
                    String result = intent.getStringExtra(BroadCastManager.MESSAGE);
                    Log.d("Matches Remove Result", "result removing match --> "+result);
                    Log.d("Matches Remove Result", "i'm going to remove item in position "+itemToRemove);
                    if(result!=null){
                        removeAndUpdateAdapter(itemToRemove);
                    }
                }
            }
            else if(intent.getAction().equals(ConstantsBroadcats.GET_TOKEN))
            {
                // Acts only when the activity's current intent has extras. In that case the same
                // payload is parsed both into the user through BleenkerManager and into the token
                // through TokenManager.
                if(intent.getBooleanExtra(BroadCastManager.RESULT, true))
                {
                    String result=intent.getStringExtra(BroadCastManager.MESSAGE);
                    Bundle extras=getIntent().getExtras();
                    if(extras != null) {
                        BleenkerManager bleenkerManager = new BleenkerManager(getApplicationContext());
                        bleenkerManager.convertBleenkerManager(result, true);
                        TokenManager token = new TokenManager(getApplicationContext());
                        token.convertTokenManager(result, null);
                    }
                }
            }
        }
    };

    private void hideKeyBoard() {
        // Keeps the soft keyboard hidden when the screen opens, even though the window contains a
        // SearchView.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Null or empty queries are skipped. Other queries go out as an explicit ACTION_SEARCH intent
     * for this class, with the text in SearchManager.QUERY, and reach handleIntent.
     */
    private void sendSearchIntent(String query){
        if (query != null && !query.isEmpty()) {
            Intent intent = new Intent();
            intent.setClassName("com.lanvaren", "com.lanvaren.controllers.MatchesActivity");
            intent.setAction(Intent.ACTION_SEARCH);
            intent.putExtra(SearchManager.QUERY, query);
            startActivity(intent);
        }
    }
    /**
     * Uses reflection to reach SearchView's private mCloseButton, disables it and shows a back
     * arrow instead. If the field is missing or cannot be accessed, the error is logged and the
     * default close button stays.
     */
    private void setSearchIcons(){
        try {
            Field searchField = SearchView.class.getDeclaredField("mCloseButton");
            searchField.setAccessible(true);
            ImageView closeBtn = (ImageView)searchField.get(searchView);
            closeBtn.setEnabled(false);
            closeBtn.setImageResource(R.mipmap.ic_arrow_back_white_24dp);

        } catch (NoSuchFieldException e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
        } catch (IllegalAccessException e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
        }
    }

}
