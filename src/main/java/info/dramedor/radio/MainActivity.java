/*
 * Hosts the channel list and channel detail fragments, connects them to StreamService, and relays
 * between the two. On create it adds the list fragment if none exists, registers a local broadcast
 * receiver, and both starts and binds the service. Once bound, it fills the list and, if the
 * current channel plays, asks for its state. User actions from the fragments arrive through
 * AppController and become intents to the service. The service's state and list broadcasts come
 * back through ServiceReceiver and update both fragments.
 */
package info.dramedor.radio;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;

/**
 * Main hub
 *
 */
public class MainActivity extends AppCompatActivity implements AppController {

    static final String TAG_LIST = "list";
    static final String TAG_CHANNEL = "channel";

    ServiceReceiver mReceiver = new ServiceReceiver();
    StreamService mStreamService;
    DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    ActionBarDrawerToggle mDrawerToggle;
    ActionBar mActionBar;

    /**
     * Tracks the fragment in the content area; the back stack listener and showFragment keep it
     * current. openChannel casts it to the list fragment, and only the list calls openChannel.
     */
    Fragment mCurrentFragment;

    ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mStreamService = ((StreamService.StreamBinder) service).getService();
            Log.d("-- connected to service");
            // Fills the list right away from the channels the service already holds;
            // updateChannelsList returns early if there are none.
            updateChannelsList();
            int index = mStreamService.getCurrentChannel();
            // Requests state only for a playing channel, so the button and track line reflect a
            // running stream after the activity is recreated.
            if(mStreamService.isPlaying(index)){
                updateChannelState(index);
            }
            Log.d("-- getCurrentChannel: ", index);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mStreamService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mActionBar = getSupportActionBar();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawer);

        String[] menu = getResources().getStringArray(R.array.menu);
        mDrawerList.setAdapter(new ArrayAdapter(this, R.layout.drawer_list_item, menu));

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Positions in the R.array.menu string array, so that resource must keep this order.
            final int SITE = 0;
            final int SUPPORT = 1;
            final int EXIT = 2;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawerLayout.closeDrawer(mDrawerList);
                switch (position) {
                    case SITE:
                        openActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://radio-site.example")));
                        break;
                    case SUPPORT:
                        Intent intent = new Intent(Intent.ACTION_SEND)
                                .putExtra(Intent.EXTRA_EMAIL, new String[]{"support@radio-site.example"})
                                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_subject))
                                .putExtra(Intent.EXTRA_TEXT, "");
                        intent.setType("message/rfc822");
                        openActivity(intent);
                        break;
                    case EXIT:
                        // Also stops the started service, which the unbind in onDestroy alone
                        // would not do.
                        stopService(new Intent(getApplicationContext(), StreamService.class));
                        finish();
                        break;
                }
            }
        });

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the content fragment, so a
        // new list is added only on a fresh start.
        mCurrentFragment = fm.findFragmentById(R.id.content);

        if (mCurrentFragment == null) {
            mCurrentFragment = new ChannelsListFragment();
            fm.beginTransaction().add(R.id.content, mCurrentFragment, TAG_LIST).commit();
            Log.d("-- MainActivity.create fragment");
        }
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Re-reads the top fragment after each push or pop. Coming back to the list
                // restores the title and drawer icon and reloads the rows, while the detail
                // fragment hides the drawer icon.
                mCurrentFragment = getSupportFragmentManager().findFragmentById(R.id.content);
                if (mCurrentFragment.getTag().equals(TAG_LIST)) {
                    setTitle(R.string.app_name);
                    updateChannelsList();
                    mDrawerToggle.setDrawerIndicatorEnabled(true);
                } else {
                    mDrawerToggle.setDrawerIndicatorEnabled(false);
                }
            }
        });

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Registered here even though onResume follows, because the mRegistered flag makes the
        // second call do nothing.
        mReceiver.register();

        Intent service = new Intent(getApplicationContext(), StreamService.class);
        // Started before binding, so the service keeps running after unbindService in onDestroy.
        startService(service);
        bindService(service, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        // While paused, no state or list broadcast reaches the activity.
        mReceiver.unregister();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mReceiver.register();
    }

    @Override
    protected void onDestroy() {
        Log.d("-- onDestroy");
        unbindService(mConnection);
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        mDrawerToggle.onConfigurationChanged(config);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Lets the toggle open or close the drawer for the home button; when the toggle
            // declines, normal handling continues.
            if (mDrawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Labels are updated even with no service bound, but the highlight moves only once channels
     * are loaded. The list is looked up by tag because the detail fragment may be on top.
     */
    void stateChanged(int state, String track) {
        Log.d("-- stateChanged: ", state);
        updatePlayback(state, track);
        if (mStreamService == null || mStreamService.getChannels() == null) {
            return;
        }
        ChannelsListFragment fragment = (ChannelsListFragment) getSupportFragmentManager().findFragmentByTag(TAG_LIST);
        fragment.ready(mStreamService.getChannels());
    }

    /**
     * Shows the fragment for tag. A missing fragment is created with args only for TAG_CHANNEL and
     * pushed on the back stack; an existing one is just shown. The previous fragment is hidden
     * rather than replaced, so the list keeps its rows and keeps getting updates.
     */
    private Fragment showFragment(String tag, Bundle args) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment frag = fm.findFragmentByTag(tag);

        if (mCurrentFragment == frag) {
            return frag; // already visible
        }

        FragmentTransaction ft = fm.beginTransaction();

        if (frag == null) {

            if (tag.equals(TAG_CHANNEL)) {
                frag = new ChannelFragment();
                frag.setArguments(args);
            }

            ft.add(R.id.content, frag, tag);
            ft.addToBackStack(tag);
        }

        ft.hide(mCurrentFragment);
        ft.show(frag);
        ft.commit();

        mCurrentFragment = frag;
        return mCurrentFragment;
    }

    @Override
    public boolean onNavigateUp() {
        FragmentManager fm = getSupportFragmentManager();
        // Pops the detail fragment; the back stack listener then restores the list's title and
        // drawer icon.
        fm.popBackStack();
        return true;
    }

    @Override
    public void openChannel(int position) {
        // While unbound, this starts a rebind and drops the request.
        if (isServiceNull()) {
            Crashlytics.log("openChannel: service null");
            return;
        }

        Channel[] channels = mStreamService.getChannels();

        if (channels == null) {
            Crashlytics.log("openChannel: channels null");
            return;
        }

        // position is a list row, which matches the channel index because reload builds rows in
        // channel order.
        Channel channel = channels[position];
        Log.d("-- openChannel: ", position, " ", mStreamService.isPlaying(position));

        ((ChannelsListFragment) mCurrentFragment).updatePanel(channel);
        // Opening a channel that already plays only updates the panel; otherwise a toggle request
        // is sent.
        if (!mStreamService.isPlaying(position)) {
            togglePlayback(position);
        }

    }

    @Override
    public void togglePlayback(int position) {
        // Goes through startService with an intent, so it needs no bound service reference.
        startService(StreamIntents.togglePlayback(this, position));
    }

    @Override
    public void updateChannelState(int position) {
        // Needs a bound service. It asks the service to rebroadcast its state only when this
        // channel plays, and the receiver then updates the labels.
        if (mStreamService.isPlaying(position)) {
            mStreamService.notifyState();
        }
    }

    @Override
    public void showChannel(int position) {
        // A list reload while nothing plays leaves the panel up with no channel selected.
        if (position < 0 || isServiceNull() || mStreamService.getChannels() == null) {
            return;
        }
        // position comes from the list's selection, so it indexes the same channel array.
        Channel channel = mStreamService.getChannels()[position];
        Bundle args = new Bundle();
        args.putInt(ChannelFragment.EXTRA_INDEX, position);
        args.putString(ChannelFragment.EXTRA_TEXT, channel.text);
        // The back stack listener sets the app name back.
        setTitle(channel.title);
        showFragment(TAG_CHANNEL, args);
    }

    private void updatePlayback(int state, String track) {
        // The list keeps its panel up to date while the channel fragment shows.
        Fragment list = getSupportFragmentManager().findFragmentByTag(TAG_LIST);
        // The list is updated even while hidden behind the detail fragment.
        if (list != null) {
            ((ChannelsListFragment) list).updatePlayback(state, track);
        }
        if (mCurrentFragment instanceof ChannelFragment && mCurrentFragment.isAdded()) {
            ((ChannelFragment) mCurrentFragment).updatePlayback(state);
        }
    }

    private void updateChannelsList() {
        // Reloads only while the list is on top; the back stack listener reloads it when the list
        // returns.
        if (!mCurrentFragment.getTag().equals(TAG_LIST)) {
            return;
        }

        if (isServiceNull() || mStreamService.getChannels() == null) {
            return;
        }
        // Only a playing current channel is highlighted; otherwise -1 clears the highlight and
        // leaves the panel as it was.
        int index = mStreamService.getCurrentChannel();
        if (!mStreamService.isPlaying(index)) {
            index = -1;
        }
        Log.d("-- updateChannelsList: playing ", index);
        ((ChannelsListFragment) mCurrentFragment).reload(mStreamService.getChannels(), index);
    }

    /**
     * Besides testing the reference, an unbound state triggers a start and rebind so that a later
     * call can succeed. Callers treat true as giving up for now.
     */
    private boolean isServiceNull() {
        if (mStreamService == null) {
            Intent service = new Intent(getApplicationContext(), StreamService.class);
            startService(service);
            bindService(service, mConnection, Context.BIND_AUTO_CREATE);
            return true;
        }
        return false;
    }

    private void openActivity(Intent intent) {
        try {
            // A missing app for the browser or mail intent is printed and ignored instead of
            // ending the activity.
            startActivity(intent);
        } catch (ActivityNotFoundException error) {
            error.printStackTrace();
        }
    }

    public class ServiceReceiver extends BroadcastReceiver {

        /**
         * Guards against registering twice, since onCreate and onResume both call register, and
         * against unregistering twice.
         */
        private boolean mRegistered = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            // When both extras are present, the state wins. A missing state value becomes -1, which
            // changes no label.
            if (intent.hasExtra(StreamIntents.EXTRA_STATE)) {
                int state = intent.getIntExtra(StreamIntents.EXTRA_STATE, -1);
                String track = intent.getStringExtra(StreamIntents.EXTRA_TITLE);
                stateChanged(state, track);
            } else if (intent.hasExtra(StreamIntents.EXTRA_LIST)) {
                updateChannelsList();
            }
        }

        public void register() {
            if (!mRegistered) {
                IntentFilter intentFilter = new IntentFilter(StreamIntents.ACTION_MAIN);
                LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(this, intentFilter);
                mRegistered = true;
            }
        }

        public void unregister() {
            if (mRegistered) {
                LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(this);
                mRegistered = false;
            }
        }

    }

}
