/*
 * Keeps one media Player per sound, indexed in step with the file-name and media-type arrays given
 * to init, which builds every player up front from resources under /music/. MIDI players loop
 * without end and are realized when created. Music starts indirectly: queueMidi records an index,
 * and playPending starts it only while soundEnabled is true, then clears the queue. Volumes are
 * kept per type and applied through a player's VolumeControl when it starts; setMidiVolume also
 * updates MIDI players that already exist.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {
	private static Player[] soundPlayers;
    private static String[] fileNames;
    private static String[] mediaTypes;
    /**
     * Index of the last MIDI player started; reset to -1 by release.
     */
    public static byte currentMidiIndex = -1;
    public static boolean soundEnabled = false;
    /**
     * -1 means nothing is queued.
     */
    private static byte pendingMidiSound = -1;
    private static byte gainMIDI = 10;
    private static byte gainWAV = 10;
    /**
     * Guards the single retry in startPlayer, so the recursive call it makes cannot retry again.
     */
    private static boolean retrying;
    public static final String WAV_TYPE = "audio/x-wav";
    public static final String MIDI_TYPE = "audio/midi";

    public SoundManager() {
    }

    /**
     * names and types must have at least count entries. A player whose creation throws stays null
     * and is rebuilt on its first start.
     */
    public static void init(int count, String[] names, String[] types) {
        soundPlayers = new Player[count];
        fileNames = names;
        mediaTypes = types;
        for (int i = 0; i < soundPlayers.length; i++)
            createPlayer(i);
    }
    
    /**
     * Only stopAll checks soundPlayers for null, so init has to run again before the other methods
     * are used.
     */
    public static void release() {
        for (int i = 0; i < soundPlayers.length; i++) {
            stopPlayer(i);
            if (soundPlayers[i] != null) {
                soundPlayers[i].deallocate();
                soundPlayers[i] = null;
            }
        }
        soundPlayers = null;
        currentMidiIndex = -1;
        pendingMidiSound = -1;
    }

    public static void queueMidi( int index) {
        pendingMidiSound = (byte) index;
    }

    public static void stopTrack( int index) {
        stopPlayer(index);
    }

    /**
     * With sound off the queued index is kept, so it plays on a later call once sound is enabled.
     */
    public static void playPending() {
        if (soundEnabled) {
            if (pendingMidiSound != -1) {
                startPlayer(pendingMidiSound);
                pendingMidiSound = -1;
            }
        }
    }
    
    public static void stopAll() {
        if (soundPlayers == null)
            return;
        for (int i = 0; i < soundPlayers.length; i++)
            stopPlayer(i);
    }

    public static int getMidiVolume() {
        return gainMIDI;
    }
    
    public static int getWavVolume() {
        return gainWAV;
    }

    /**
     * Stores the level and pushes it to every MIDI player already built. The type is matched by a
     * lowercased endsWith against MIDI_TYPE.
     */
    public static void setMidiVolume( byte i) {
        gainMIDI = i;
        for (int index = 0 ; index < soundPlayers.length ; index++) {
            if (soundPlayers[index] == null) continue;
            final String type = mediaTypes[index];
            if (type.toLowerCase().endsWith(SoundManager.MIDI_TYPE)) {
                VolumeControl volumeControl = (VolumeControl) soundPlayers[index].getControl("VolumeControl");
                if (volumeControl != null)
                    volumeControl.setLevel(gainMIDI);
            }
        }
    }
    /**
     * Only stored here; WAV players pick it up the next time startPlayer runs for them.
     */
    public static void setWavVolume( byte i) {
        gainWAV = i;
    }

    private static void stopPlayer(int index) {
        if (soundPlayers[index] != null)
            try {
                soundPlayers[index].stop();
            } catch (MediaException mediaexception) {
                mediaexception.printStackTrace();
            }
    }
    
    /**
     * Rebuilds a missing player, then realizes and starts it, and sets its volume by media type. A
     * MIDI start also records currentMidiIndex.
     */
    private static void startPlayer(int index) {
        if (soundPlayers[index] == null)
            createPlayer(index);
        final Player player = soundPlayers[index];
        if (player != null)
            try {
                player.realize();
                player.start();
                VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
                if (mediaTypes[index].toLowerCase().endsWith(SoundManager.MIDI_TYPE)) {
                	currentMidiIndex = (byte) index;
                    if (volumeControl != null)
                        volumeControl.setLevel(gainMIDI);
                } else if (mediaTypes[index].toLowerCase().endsWith(SoundManager.WAV_TYPE)) {
                    if (volumeControl != null)
                        volumeControl.setLevel(gainWAV);
                }
            } catch (MediaException mediaexception) {
                System.out.println("PlaySound Err " + mediaexception + " FileName:" + fileNames[index] + " FileType:" + mediaTypes[index]);
                final String strErr = mediaexception.toString();
                // On this exact error text the player is closed and a fresh one is built and
                // started again, once.
                if (strErr.equals("javax.microedition.media.MediaException: -18") && !retrying) {
                    player.close();
                    createPlayer(index);
                    // retrying stays true during the recursive call, so a second failure there is
                    // only logged.
                    retrying = true;
                    startPlayer(index);
                    retrying = false;
                }
            }
    }
    
    private static InputStream openStream(int index) {
        // For example, a file name "a.mid" resolves to the resource "/music/a.mid", loaded through
        // the String class.
        String s = "/music/" + fileNames[index];
        return "".getClass().getResourceAsStream(s);
    }
    
    private static void createPlayer(int index) {
        InputStream inputstream = openStream(index);
        try {
            soundPlayers[index] = Manager.createPlayer(inputstream, mediaTypes[index]);
            
            final String type = mediaTypes[index];
            if (type.toLowerCase().endsWith(SoundManager.MIDI_TYPE)) {
            	// A loop count of -1 makes the MIDI player repeat until stopped.
            	soundPlayers[index].setLoopCount(-1);
            	soundPlayers[index].realize();
            }
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        } catch (MediaException mediaexception) {
            mediaexception.printStackTrace();
        }
    }
}
