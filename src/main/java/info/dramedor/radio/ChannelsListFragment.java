/*
 * Lists channel titles, highlights the selected row, and shows a panel with that channel's
 * description, a playback button and the current track. The host fills the rows through reload
 * with the full list and moves the highlight through ready after each state change. It drives the
 * panel through updatePlayback and updatePanel. Taps on rows, the button and the title go back to
 * the host through AppController. mSelectedChannel and mPreviousChannel index both the channel
 * array and mData, so the two must have the same length and order.
 */
package info.dramedor.radio;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Channel list fragment
 *
 */
public class ChannelsListFragment extends ListFragment {

    /**
     * Keys of each row map: the title bound to text1, and a 1 or 0 flag that the adapter turns
     * into the selected or normal text color.
     */
    static final String TAG_TITLE = "title";
    static final String TAG_SELECT = "select";
    private static final int NO_SELECTION = -1;

    ArrayList<Map<String, Object>> mData = new ArrayList<>();
    ListAdapter mAdapter;
    AppController mController;

    TextView mCurrentTrack;
    Button mPlayback;


    TextView mTitle;
    View mPanel;
    View mProgress;


    /**
     * Keep the row highlighted before the latest selection, so ready can clear its highlight.
     */
    int mPreviousChannel = NO_SELECTION;
    int mSelectedChannel = NO_SELECTION;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("-- ChannelsListFragment");
        View view = inflater.inflate(R.layout.frag_list, null);

        mPlayback = (Button) view.findViewById(R.id.playback);
        mPlayback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.togglePlayback(mSelectedChannel);
            }
        });

        mCurrentTrack = (TextView) view.findViewById(R.id.currentTrack);

        mTitle = (TextView) view.findViewById(R.id.title);
        mTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showChannel ignores a negative index, so tapping the title before any row is
                // picked does nothing.
                mController.showChannel(mSelectedChannel);
            }
        });
        mPanel = view.findViewById(R.id.panel);
        mProgress = view.findViewById(R.id.progress_container);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Bound here, after the activity exists; the listeners set in onCreateView read it
            // only when clicked.
            mController = (AppController) getActivity();
        } catch (ClassCastException error) {
            throw new ClassCastException(getActivity().toString());
        }

        // The adapter shares mData itself, so later edits to the list appear only after
        // notifyDataSetChanged.
        mAdapter = new ListAdapter(getActivity(),
                mData,
                R.layout.simple_list_item_1, new String[]{TAG_TITLE},
                new int[]{android.R.id.text1}
        );

        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View view, int position, long id) {
        // Tapping the already selected row only reshows the panel. A different row clears the old
        // track text and asks the host to open the channel.
        if (mSelectedChannel != position) {
            mPreviousChannel = mSelectedChannel;
            mSelectedChannel = position;
            mCurrentTrack.setVisibility(View.GONE);
            mCurrentTrack.setText("");
            mController.openChannel(position);
        }
        mPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Moves the highlight from the previous row to the selected one. For example, previous 2 and
     * selected 5 set row 5's flag to 1 and row 2's flag to 0. Nothing changes while no row is
     * selected or the index is past the array. mData must already hold that many rows, because set
     * replaces rows in place.
     */
    public void ready(Channel[] channels) {
        Log.d("-- ready: ", mSelectedChannel);
        if (mSelectedChannel >= 0 && mSelectedChannel < channels.length) {
            Map<String, Object> m = new HashMap<>();
            m.put(TAG_TITLE, channels[mSelectedChannel].title);
            m.put(TAG_SELECT, 1);
            mData.set(mSelectedChannel, m);
            if (mPreviousChannel != NO_SELECTION && mPreviousChannel != mSelectedChannel) {
                m = new HashMap<>();
                m.put(TAG_TITLE, channels[mPreviousChannel].title);
                m.put(TAG_SELECT, 0);
                mData.set(mPreviousChannel, m);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds every row from channels and marks only the row at index channel. A value of -1
     * marks none and leaves the panel as it is. The loading indicator is hidden on the first
     * reload.
     */
    public void reload(Channel[] channels, int channel) {
        mSelectedChannel = channel;
        Log.d("-- reload: ", channel);
        mData.clear();
        for (int i = 0; i < channels.length; i++) {
            Map<String, Object> m = new HashMap<>();
            m.put(TAG_TITLE, channels[i].title);
            m.put(TAG_SELECT, (i == mSelectedChannel) ? 1 : 0);
            mData.add(m);
        }

        if (channel != NO_SELECTION) {
            // channel must be below channels.length, or this lookup throws.
            updatePanel(channels[channel]);
            mPanel.setVisibility(View.VISIBLE);
        }

        if (mProgress.getVisibility() != View.GONE) {
            mProgress.setVisibility(View.GONE);
        }
        mAdapter.notifyDataSetChanged();
    }

    public void updatePlayback(int state, String title) {
        switch (state) {
            case StreamService.STATE_READY:
                mPlayback.setText(R.string.play);
                break;
            case StreamService.STATE_PREPARE:
                mPlayback.setText(R.string.prepare);
                break;
            case StreamService.STATE_PLAYING:
                mPlayback.setText(R.string.stop);
                break;
        }

        // title must be non-null. An empty string hides the track line; any other value is
        // rendered as HTML.
        if (title.isEmpty()) {
            mCurrentTrack.setVisibility(View.GONE);
        } else {
            mCurrentTrack.setVisibility(View.VISIBLE);
            mCurrentTrack.setText(TextUtils.fromHtml(title));
        }
    }

    public void updatePanel(Channel channel) {
        mTitle.setText(channel.text);
    }

    /**
     * Colors each row by its select flag, reading the same list that the SimpleAdapter binds from.
     */
    public static class ListAdapter extends SimpleAdapter {

        final List<? extends Map<String, ?>> mData;

        final int mColorSelection;
        final int mColorNormal;

        ListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            mData = data;
            mColorSelection = context.getResources().getColor(R.color.selected_channel);
            mColorNormal = context.getResources().getColor(R.color.drawer_text);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            TextView textView = (TextView) v.findViewById(android.R.id.text1);
            // Every row map needs an Integer under TAG_SELECT, since unboxing it for the
            // comparison requires a value.
            Integer state = (Integer) mData.get(position).get(TAG_SELECT);

            textView.setTextColor(state > 0 ? mColorSelection : mColorNormal);
            return v;
        }
    }


}
