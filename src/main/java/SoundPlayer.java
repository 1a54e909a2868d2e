import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundPlayer implements PlayerListener {
    private String resourcePath;
    private String mimeType;
    private Player player;
    /**
     * STATE_STARTED while the clip plays, STATE_STOPPED after pause(), STATE_IDLE when not
     * playing.
     */
    private int state;


    public static final int STATE_STOPPED = 0;
    public static final int STATE_STARTED = 1;
    public static final int STATE_IDLE = 2;

    /**
     * Any non-zero value makes play() do nothing.
     */
    int suspendDepth;

    /** the type for WAV sound resources */
    public static final String TYPE_WAV = "audio/x-wav";
    /** the type for basic (.au) sound resources */
    public static final String TYPE_BASIC = "audio/basic";
    /** the type for MIDI files */
    public static final String TYPE_MIDI = "audio/midi";
    /** the type for tone sequences */
    public static final String TYPE_TONE_SEQ = "audio/x-tone-seq";
    /** the type for MPEG audio */
    public static final String TYPE_MPEG = "audio/mpeg";

 
    /**
     * Shared by all instances, so play() starts a clip only when no other clip holds the flag.
     */
    private static boolean anyPlaying;
    private boolean loop;

    /**
     * Creates a new SoundPlayer.
     * @param resourcePath the resource name, e.g. "/music.wav"
     * @param mimeType the mimetype, e.g. TYPE_MPEG when playing a mp3 file.
     * @param loop true when the sound should be looped infinitely
     */
    public SoundPlayer(String resourcePath, String mimeType, boolean loop) {
        this.resourcePath = resourcePath;
        this.mimeType = mimeType;
        this.loop = loop;
        createPlayer();
        this.state = STATE_IDLE;
    }

  
 /**
     * Retrieves the state of this SoundPlayer.
     * @return either STATE_STARTED, STATE_STOPPED or STATE_IDLE
     */
    public synchronized int getState() {
        return this.state;
    }

   
    private void createPlayer() {
        try {
            this.player = Manager.createPlayer(getClass().getResourceAsStream(this.resourcePath), this.mimeType);
            if (this.loop) {
                // A loop count of -1 repeats the clip indefinitely.
                this.player.setLoopCount(-1);
            }
            this.player.addPlayerListener(this);
        } catch (MediaException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Pauses this clip if it was playing and did not reach its end yet.
     * Opposite to stop(), the player keeps its position - re-starting will begin where the pause occured.
     * This method is fault tolerant, therefore no exceptions will be generated when something goes wrong.
     * @see #resume()
     * @see #stop()
     */
    public synchronized void pause() {
        try {
            // Only acts while playing, so calling pause twice leaves a paused clip paused.
            if (this.state == STATE_STARTED) {
                this.player.stop();
                this.state = STATE_STOPPED;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
 /**
     * Plays this clip starting from its beginning.
     * This method loads the clip when necessary before playing it.
     * This method is fault tolerant, therefore no exceptions will be generated when something goes wrong.
     */
    public synchronized void play() {
        if (this.suspendDepth != 0) {
            return;
        }
        try {
            // A clip that is already playing is not restarted from the beginning.
            if (!anyPlaying && this.state == STATE_IDLE) {
                anyPlaying = true;
                this.state = STATE_STARTED;
                // Prefetch before rewinding and starting, so the clip is loaded first.
                this.player.prefetch(); // that will make it load
                this.player.setMediaTime(0); // that will rewind the player
                this.player.start();
            }
        } catch (Exception e) {
            anyPlaying = false;
            this.state = STATE_IDLE;
            System.out.println(e);
        }
    }

    

    /* (non-Javadoc)
     * @see javax.microedition.media.PlayerListener#playerUpdate(javax.microedition.media.Player, java.lang.String, java.lang.Object)
     */
    public synchronized void playerUpdate(Player player, String event, Object eventData) {
        // Only non-looping clips release the shared flag here. For looping clips, stop() clears
        // it.
        if (event == PlayerListener.END_OF_MEDIA) {
            if (!this.loop) {
                anyPlaying = false;
                this.state = STATE_IDLE;
            }
        }
    }

    /**
     * Closes this clip if it was loaded.
     * Unloaded clips are not modified.
     * This method is fault tolerant, therefore no exceptions will be generated when something goes wrong.
     */
    public void close() {
        try {
            if (this.player != null) {
                if (this.state != STATE_IDLE) {
                    anyPlaying = false;
                }
                this.player.stop();
                this.player.removePlayerListener(this);
                this.player.close();
                this.player = null;
                this.state = STATE_IDLE;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes playing of this clip if it was paused.
     * A stopped or not yet played clip is only started when it loops and no other clip is playing.
     * This method is fault tolerant, therefore no exceptions will be generated when something goes wrong.
     * @see #pause()
     * @see #play()
     */
    public synchronized void resume() {
        try {
            // Restarts a paused clip, or starts an idle looping clip when nothing else plays. The
            // latter is not rewound.
            if (this.state == STATE_STOPPED || (!anyPlaying && this.state == STATE_IDLE && this.loop) ) {
                this.player.start();
                this.state = STATE_STARTED;
                anyPlaying = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops this clip and resets its state.
     * Opposite to pause(), re-starting a clip with play(), will start at the beginning.
     * This method is fault tolerant, therefore no exceptions will be generated when something goes wrong.
     * @see #play()
     * @see #pause()
     */
    public synchronized void stop() {
        try {
            // Only a clip that holds the flag releases it, before player.stop(), so the flag is
            // released even if that call throws.
            if (this.state != STATE_IDLE) {
                anyPlaying = false;
            }
            this.player.stop();
            this.state = STATE_IDLE;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
}
