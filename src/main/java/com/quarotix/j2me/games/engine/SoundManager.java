package com.quarotix.j2me.games.engine;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Singleton audio engine using J2ME MMAPI. Keeps one prefetched Player per
 * loaded sound resource.
 */
public class SoundManager {
    /**
     * Constants CODE_21 through CODE_108 are public and unreferenced inside this class; their
     * meaning lives with the callers.
     */
    public static final int CODE_21 = 21;
    public static final int CODE_23 = 23;
    public static final int CODE_24 = 24;
    public static final int CODE_26 = 26;
    public static final int CODE_28 = 28;
    public static final int CODE_29 = 29;
    public static final int CODE_31 = 31;
    public static final int CODE_33 = 33;
    public static final int CODE_35 = 35;
    public static final int CODE_36 = 36;
    public static final int CODE_38 = 38;
    public static final int CODE_40 = 40;
    public static final int CODE_41 = 41;
    public static final int CODE_43 = 43;
    public static final int CODE_45 = 45;
    public static final int CODE_47 = 47;
    public static final int CODE_48 = 48;
    public static final int CODE_50 = 50;
    public static final int CODE_52 = 52;
    public static final int CODE_53 = 53;
    public static final int CODE_55 = 55;
    public static final int CODE_57 = 57;
    public static final int CODE_59 = 59;
    public static final int CODE_60 = 60;
    public static final int CODE_62 = 62;
    public static final int CODE_64 = 64;
    public static final int CODE_65 = 65;
    public static final int CODE_67 = 67;
    public static final int CODE_69 = 69;
    public static final int CODE_71 = 71;
    public static final int CODE_72 = 72;
    public static final int CODE_74 = 74;
    public static final int CODE_76 = 76;
    public static final int CODE_77 = 77;
    public static final int CODE_79 = 79;
    public static final int CODE_81 = 81;
    public static final int CODE_83 = 83;
    public static final int CODE_84 = 84;
    public static final int CODE_86 = 86;
    public static final int CODE_88 = 88;
    public static final int CODE_89 = 89;
    public static final int CODE_91 = 91;
    public static final int CODE_93 = 93;
    public static final int CODE_95 = 95;
    public static final int CODE_96 = 96;
    public static final int CODE_98 = 98;
    public static final int CODE_100 = 100;
    public static final int CODE_101 = 101;
    public static final int CODE_103 = 103;
    public static final int CODE_105 = 105;
    public static final int CODE_107 = 107;
    public static final int CODE_108 = 108;
    /**
     * Cleared by reset(), so the next getInstance() builds a fresh manager with default volume and
     * enabled state.
     */
    private static SoundManager instance = null;
    private int mimeCode = 0;
    private int volume = 100;
    private VolumeControl volumeControl;
    private Player[] players;
    private short playerCount = 0;
    private boolean enabled = true;
    private boolean loaded = false;
    private short[] sourceIds;

    protected SoundManager() {}

    /**
     * Retrieves or creates the singleton instance of SoundManager.
     * Lazily creates the single shared instance; reset() clears it, so the next call builds a
     * fresh one.
     */
    public static synchronized SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    /**
     * Prepares audio players from sound IDs using MMAPI. Returns the number of
     * players successfully loaded.
     */
    public short loadPlayers(short[] ids) {
        // A null array throws here before any state changes; an empty one returns 0 without
        // setting loaded.
        int count = ids.length;
        playerCount = 0;
        // A second load releases the previous players first; this object stays the one
        // getInstance() returns.
        if (loaded) {
            releaseAll();
            players = null;
            sourceIds = null;
        }
        if (count < 1)
            return 0;
        // Set before any player exists, so a later reset() runs even if every load below fails.
        loaded = true;
        players = new Player[count];
        sourceIds = new short[count];
        for (int i = 0; i < count; i++) {
            try {
                InputStream stream = ResourceStore.getInstance().openStream(ids[i], true);
                if (stream == null) {
                    // A missing resource leaves its slot null; compactPlayers() later drops it, so
                    // loaded players are not aligned with ids.
                    if (!allPrepared()) {
                        reloadFrom(ids);
                    }
                    continue;
                }
                // Consumes the two header bytes so the stream handed to MMAPI starts at the audio
                // data and mimeCode matches this sound.
                readHeader(stream);
                Player player = Manager.createPlayer(stream, mimeTypeFromCode());
                if (player != null) {
                    // Realize the system so that the player can figure out everything about streaming
                    // Prefetch to get loadtime 'back' out of play as much as possible
                    player.realize();
                    player.prefetch();
                    // Prefetching one player can evict an earlier one on some devices; in that
                    // case loading stops and earlier players are rebuilt.
                    if (allPrepared() == false) {
                        releasePlayer(player, stream);
                        reloadFrom(ids);
                        return playerCount;
                    }
                    // If state isn't prefetched by now, don't bother continuing fetch, just bug out.
                    if (player.getState() == Player.PREFETCHED) {
                        players[playerCount] = player;
                        sourceIds[playerCount] = ids[i];
                        playerCount++;
                        // Uses the volume byte just read from this resource's header.
                        applyVolume(player, volume);
                    } else {
                        releasePlayer(player, stream);
                        return playerCount;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (MediaException e1) {
                e1.printStackTrace();
            } catch (Exception e) {
                if (!allPrepared()) {
                    reloadFrom(ids);
                }
            }
        }
        //Perform a test play for problems with MIDI-WAVE Conflict
        // Drops null slots so players and sourceIds hold exactly playerCount entries, which the
        // content-type scans below need to avoid nulls.
        compactPlayers();
        int loadedCount = players.length;
        int midiIndex = -1;
        for (int j = 0; j < loadedCount; j++) {
            if (players[j].getContentType().indexOf("midi") != -1) {
                midiIndex = j;
                break;
            }
        }

        int wavIndex = -1;
        for (int k = 0; k < loadedCount; k++) {
            if (players[k].getContentType().indexOf("wav") != -1) {
                wavIndex = k;
                break;
            }
        }

        // Both players are started together at zero volume; if either media time is still 0 after
        // 500 ms, sound is disabled for the session. Without both a MIDI and a WAV player the test
        // cannot run and sound is disabled too.
        if (wavIndex != -1 && midiIndex != -1) {
            int midiVolume = readVolume(players[midiIndex]);
            int wavVolume = readVolume(players[wavIndex]);
            applyVolume(players[midiIndex], 0);
            applyVolume(players[wavIndex], 0);
            try {
                players[midiIndex].start();
                players[wavIndex].start();
                Thread.currentThread().sleep(500L);
                long midiTime = players[midiIndex].getMediaTime();
                long wavTime = players[wavIndex].getMediaTime();
                if (midiTime == 0L || wavTime == 0L) {
                    enabled = false;
                }
                players[midiIndex].stop();
                players[wavIndex].stop();
            } catch (Exception e2) {
            }
            // Puts back the levels read before muting; a player without VolumeControl read -1 and
            // gets no control applied.
            applyVolume(players[midiIndex], midiVolume);
            applyVolume(players[wavIndex], wavVolume);
        } else {
            enabled = false;
        }
        return playerCount;
    }

    /**
     * Checks whether the player for a sound exists and is prefetched.
     */
    public boolean isPrepared(short soundId) {
        Player player = findPlayer(soundId);
        // True only when the player for this id is prefetched (300), not while it is playing
        // (400).
        return player != null && player.getState() == Player.PREFETCHED;
    }

    /**
     * Provides audio system status check for initialization validation.
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Replaces an idle player slot with a newly created player for the sound.
     * Reuses the first slot whose player is neither prefetched nor started, or slot 0 when all are
     * busy; returns false only when there are no slots at all.
     */
    public boolean reloadPlayer(short soundId) {
        // Reuses a slot whose player is neither PREFETCHED nor STARTED, otherwise slot 0, so a
        // reload can replace a sound already loaded under another id.
        int idx = findIdlePlayer();
        if (idx == -1) {
            return false;
        }
        Player player = players[idx];
        // Marked -1 first so a failed creation leaves the slot unfindable instead of pointing at a
        // closed player.
        sourceIds[idx] = -1;
        if (player != null) {
            try {
                player.deallocate();
                player.close();
            } catch (IllegalStateException _ex) {}
            player = null;
        }
        player = createPlayer(soundId);
        if (player != null) {
            players[idx] = player;
            sourceIds[idx] = soundId;
        }
        return player != null;
    }

    /**
     * Releases all audio players and resets cached state.
     */
    public void reset() {
        releaseAll();
        players = null;
        sourceIds = null;
        instance = null;
    }

    /**
     * Generates a basic tone using the MMAPI manager.
     */
    public boolean playTone(int frequency, int duration) {
        try {
            // 100 is the maximum MIDP tone volume; any MediaException is reported as false.
            Manager.playTone(frequency, duration, 100);
            return true;
        } catch (MediaException e) {
        }
        return false;
    }

    /**
     * Starts playback of a cached player from the beginning, optionally
     * looping.
     */
    public boolean playSound(short soundId, boolean looping) {
        // Only the local reference is checked; a successful reload does not update it, so the
        // method then returns false without playing.
        Player player = findPlayer(soundId);
        if (player == null) {
            if (!reloadPlayer(soundId))
                return false;
        }
        if (player != null) {
            try {
                int state = player.getState();
                // 0 is CLOSED and cannot be reused; 100 (UNREALIZED) is brought up to
                // prefetched; 400 (STARTED) is stopped so playback restarts from the
                // beginning.
                switch (state) {
                    case Player.CLOSED:
                        return false;
                    case Player.UNREALIZED:
                        player.realize();
                        player.prefetch();
                        break;
                    case Player.STARTED:
                        // see if this sound is up and running, if so, stop it.
                        player.stop();
                        break;
                    default:
                        break;
                }
                // Runs for every state but PREFETCHED, including just after the realize and
                // prefetch in the UNREALIZED branch.
                if (state != Player.PREFETCHED) {
                    player.prefetch();
                }
                if (looping)
                    player.setLoopCount(-1);
                else
                    player.setLoopCount(1);
                try {
                    // Rewinding is best effort; players that cannot seek start from their current
                    // position.
                    player.setMediaTime(0);
                } catch (MediaException e) {
                }
                player.start();
            } catch (MediaException ex) {
                return false;
            }
        }
        return player != null;
    }

    /**
     * Stops a cached player if it is currently started.
     */
    public boolean stopSound(short soundId) {
        boolean result = false;
        Player player = findPlayer(soundId);
        if (player != null) {
            // Only a started (400) player is stopped; otherwise the result is false.
            if (player.getState() == Player.STARTED) {
                try {
                    player.stop();
                    result = true;
                } catch (MediaException e) {
                }
            }
        }
        return result;
    }

    /**Provides query access to cached player type information. */
    public String getContentType(short soundId) {
        String s = null;
        Player player = findPlayer(soundId);
        if (player != null) {
            try {
                s = player.getContentType();
            } catch (IllegalStateException e) {
                s = null;
            }
        }
        return s;
    }

    /** Sets the volume level of the player for one sound. */
    public boolean setSoundVolume(short soundId, int volume) {
        Player player = findPlayer(soundId);
        return applyVolume(player, volume);
    }

    /**
     * Retrieves current volume level from audio player controls.
     */
    public int getSoundVolume(short soundId) {
        Player player = findPlayer(soundId);
        int vol = readVolume(player);
        return vol;
    }

    /**
     * Checks whether any player is currently started.
     */
    public boolean isAnyPlaying() {
        // Throws NullPointerException before the first load or after reset(), when players is
        // null.
        int len = players.length;
        // Expects players to be non-null with no null entries, as left after loadPlayers.
        for (int i = 0; i < len; i++) {
            if (players[i].getState() == Player.STARTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if a specific audio player is currently in playback.
     */
    public boolean isPlaying(short soundId) {
        Player player = findPlayer(soundId);
        return player != null && player.getState() == Player.STARTED;
    }

    /**
     * Reports basic audio support as present for this generic implementation.
     */
    public boolean isSupported() {
        return true;
    }

    /**
     * False once the MIDI/WAV test play during loading failed or found no such
     * pair.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Checks only the first playerCount slots; with none loaded yet it returns true.
     */
    private boolean allPrepared() {
        for (int i = 0; i < playerCount; i++) {
            if (players[i] == null) {
                return false;
            }
            if (players[i].getState() != Player.PREFETCHED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Closes all players and recreates them from the given sound ids.
     * @param sndIds
     */
    private void reloadFrom(short[] sndIds) {
        releaseAll();
        // Rebuilds slots 0 to playerCount-2 only.
        int k = playerCount - 1;
        for (int i = 0; i < k; i++) {
            Player p = createPlayer(sndIds[i]);
            players[i] = p;
            sourceIds[i] = sndIds[i];
        }
    }

    private void releaseAll() {
        // Closes every filled slot; a slot not loaded yet is null.
        int len = players.length;
        for (int i = 0; i < len; i++) {
            Player p = players[i];
            if (p == null) continue;
            try {
                p.deallocate();
                p.close();
            } catch (IllegalStateException e) {
            }
            players[i] = null;
        }
    }

    private Player findPlayer(short soundId) {
        int max = playerCount;
        for (int i = 0; i < max; i++) {
            if (sourceIds[i] == soundId) {
                return players[i];
            }
        }
        return null;
    }

    /**
     * Returns false when the player is null or has no VolumeControl; also stores the control in
     * the volumeControl field as a side effect.
     */
    private boolean applyVolume(Player player, int volume) {
        if (player == null) {
            return false;
        }
        // Caches the most recently fetched control in a field; callers use only the return value.
        volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
        if (volumeControl != null) {
            volumeControl.setLevel(volume);
        }
        return volumeControl != null;
    }

    private int readVolume(Player player) {
        if (player == null) {
            return -1;
        }
        // -1 signals no player or no VolumeControl.
        int v = -1;
        volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
        if (volumeControl != null) {
            v = volumeControl.getLevel();
        }
        return v;
    }

    private void releasePlayer(Player player, InputStream stream) {
        if (player != null) {
            try {
                player.deallocate();
                player.close();
            } catch (IllegalStateException e) {
            }
        }
        try {
            stream.close();
        } catch (IOException e) {
        }
        // Compacting here keeps players sized to playerCount after an early return from loading.
        compactPlayers();
    }

    private void compactPlayers() {
        // Sized by playerCount, so more non-null slots than playerCount would overflow the new
        // arrays.
        short[] sourceIds = new short[playerCount];
        Player[] players = new Player[playerCount];
        int i = 0;
        int len = this.players.length;
        for (int j = 0; j < len; j++) {
            if (this.players[j] != null) {
                sourceIds[i] = this.sourceIds[j];
                players[i] = this.players[j];
                i++;
            }
        }
        this.sourceIds = sourceIds;
        this.players = players;
        sourceIds = null;
        players = null;
    }

    /**
     * Creates audio player instance from resource ID using MMAPI.
     */
    private Player createPlayer(short soundId) {
        Player player = null;
        try {
            InputStream inputStream = ResourceStore.getInstance().openStream(soundId, true);
            if (inputStream != null) {
                readHeader(inputStream);
                // A missing type byte maps to a null MIME type, which lets the platform detect the
                // content itself.
                player = Manager.createPlayer(inputStream, mimeTypeFromCode());
                // Realize the system so that the player can figure out everything about streaming
                // Prefetch to get loadtime 'back' out of play as much as possible
                player.realize();
                player.prefetch();
                applyVolume(player, volume);
            } else {
                player = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MediaException e1) {
            e1.printStackTrace();
        }
        return player;
    }

    /** Reads the format code and volume bytes that precede a sound resource. */
    private boolean readHeader(InputStream inputStream) {
        try {
            // read() gives -1 at end of stream, which maps to a null type and a volume of -1.
            mimeCode = inputStream.read();
            volume = inputStream.read();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Converts internal MIME code to standard MMAPI content type strings.
     * Maps the header type byte to a MIME string; 0 and unknown values give null.
     */
    private String mimeTypeFromCode() {
        // Codes 4 and 8 share a type, and null means Manager picks the type from the data.
        String type = null;
        switch (mimeCode) {
            case 0:
                type = null;
                break;
            case 1:
                type = "audio/aac";
                break;
            case 2:
                type = "text/x-emelody";
                break;
            case 3:
                type = "audio/x-ems";
                break;
            case 4:
                type = "audio/imelody";
                break;
            case 5:
                type = "kws-audio/x-kws";
                break;
            case 6:
                type = "audio/mfi";
                break;
            case 7:
                type = "audio/midi";
                break;
            case 8:
                type = "audio/imelody";
                break;
            case 9:
                type = "audio/nokia_ringing_tones";
                break;
            case 10:
                type = "audio/mid";
                break;
            case 11:
                type = "audio/rtx";
                break;
            case 12:
                type = "audio/x-sagem";
                break;
            case 13:
                type = "audio/x-sagem1.0";
                break;
            case 14:
                type = "audio/x-sagem2.0";
                break;
            case 15:
                type = "application/x-smaf";
                break;
            case 16:
                type = "applicaton/vnd.yamaha.smaf-phrase";
                break;
            case 17:
                type = "audio/sp-midi";
                break;
            case 18:
                type = "audio/aiff";
                break;
            case 19:
                type = "audio/amr";
                break;
            case 20:
                type = "audio/amr-wb";
                break;
            case 21:
                type = "audio/basic";
                break;
            case 22:
                type = "application/x-pmd";
                break;
            case 23:
                type = "application/x-shockwave-flash";
                break;
            case 24:
                type = "audio/mp3";
                break;
            case 25:
                type = "audio/vnd.qcelp";
                break;
            case 26:
                type = "audio/x-wav";
                break;
            default:
                type = null;
                break;
        }
        return type;
    }

    /**
     * Finds an idle player for reuse to avoid reallocations.
     */
    private int findIdlePlayer() {
        // Before any load players is null and this throws; an empty array yields -1.
        int count = players.length;
        if (count == 0) {
            return -1;
        }
        for (int i = 0; i < count; i++) {
            // A slot counts as free when its player is neither prefetched (300) nor started (400).
            int state = players[i].getState();
            if (state != Player.PREFETCHED && state != Player.STARTED) {
                return i;
            }
        }
        // No idle slot found: falls back to slot 0 even if it is playing.
        return 0;
    }
}
