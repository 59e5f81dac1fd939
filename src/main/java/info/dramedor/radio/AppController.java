package info.dramedor.radio;

/**
 * Fragments callbacks
 *
 */
public interface AppController {
    /**
     * Implemented by the hosting activity; positions index the service's channel array.
     */
    void openChannel(int position);

    void togglePlayback(int position);

    void updateChannelState(int position);

    /**
     * Opens the description of the channel.
     */
    void showChannel(int position);
}
