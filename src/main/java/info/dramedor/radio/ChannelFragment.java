/*
 * Shows one channel's description and a playback button, and reports button clicks and its own
 * view creation to the hosting activity through AppController. The index and text come from the
 * arguments bundle, so setArguments must be called before the view is built. The host must
 * implement AppController or attaching fails.
 */
package info.dramedor.radio;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Channel description fragment
 *
 */
public class ChannelFragment extends Fragment {

    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_INDEX = "index";
    /**
     * Set in onAttach, which runs before onCreateView and the click listener use it.
     */
    AppController mController;
    Button mPlayback;

    /**
     * Stays -1 until onCreateView reads the index argument.
     */
    int mChannelIndex = -1;

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mController.togglePlayback(mChannelIndex);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_channel, container, false);

        mPlayback = (Button) view.findViewById(R.id.playback);
        mPlayback.setOnClickListener(mOnClickListener);

        Bundle args = getArguments();
        // A bundle without the index gives 0, since getInt defaults to zero.
        mChannelIndex = args.getInt(EXTRA_INDEX);

        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setTypeface(typeface);
        textView.setText(args.getString(EXTRA_TEXT));

        // Asks the host to rebroadcast the playback state when this channel is playing, so the
        // button label matches the stream as soon as the view exists.
        mController.updateChannelState(mChannelIndex);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails unless the activity implements AppController, and the rethrown
            // exception carries only the activity's string form.
            mController = (AppController) activity;
        } catch (ClassCastException error) {
            throw new ClassCastException(activity.toString());
        }
    }

    /**
     * Ready shows play, prepare shows preparing and playing shows stop; any other value leaves the
     * label as it is.
     */
    public void updatePlayback(int state) {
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
    }
}
