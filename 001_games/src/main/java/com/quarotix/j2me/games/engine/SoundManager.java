package com.quarotix.j2me.games.engine;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {
	
	public static final int MEDIA_TYPE_21 = 21;
	public static final int MEDIA_TYPE_23 = 23;
	public static final int MEDIA_TYPE_24 = 24;
	public static final int MEDIA_TYPE_26 = 26;
	public static final int MEDIA_TYPE_28 = 28;
	public static final int MEDIA_TYPE_29 = 29;
	public static final int MEDIA_TYPE_31 = 31;
	public static final int MEDIA_TYPE_33 = 33;
	public static final int MEDIA_TYPE_35 = 35;
	public static final int MEDIA_TYPE_36 = 36;
	public static final int MEDIA_TYPE_38 = 38;
	public static final int MEDIA_TYPE_40 = 40;
	public static final int MEDIA_TYPE_41 = 41;
	public static final int MEDIA_TYPE_43 = 43;
	public static final int MEDIA_TYPE_45 = 45;
	public static final int MEDIA_TYPE_47 = 47;
	public static final int MEDIA_TYPE_48 = 48;
	public static final int MEDIA_TYPE_50 = 50;
	public static final int MEDIA_TYPE_52 = 52;
	public static final int MEDIA_TYPE_53 = 53;
	public static final int MEDIA_TYPE_55 = 55;
	public static final int MEDIA_TYPE_57 = 57;
	public static final int MEDIA_TYPE_59 = 59;
	public static final int MEDIA_TYPE_60 = 60;
	public static final int MEDIA_TYPE_62 = 62;
	public static final int MEDIA_TYPE_64 = 64;
	public static final int MEDIA_TYPE_65 = 65;
	public static final int MEDIA_TYPE_67 = 67;
	public static final int MEDIA_TYPE_69 = 69;
	public static final int MEDIA_TYPE_71 = 71;
	public static final int MEDIA_TYPE_72 = 72;
	public static final int MEDIA_TYPE_74 = 74;
	public static final int MEDIA_TYPE_76 = 76;
	public static final int MEDIA_TYPE_77 = 77;
	public static final int MEDIA_TYPE_79 = 79;
	public static final int MEDIA_TYPE_81 = 81;
	public static final int MEDIA_TYPE_83 = 83;
	public static final int MEDIA_TYPE_84 = 84;
	public static final int MEDIA_TYPE_86 = 86;
	public static final int MEDIA_TYPE_88 = 88;
	public static final int MEDIA_TYPE_89 = 89;
	public static final int MEDIA_TYPE_91 = 91;
	public static final int MEDIA_TYPE_93 = 93;
	public static final int MEDIA_TYPE_95 = 95;
	public static final int MEDIA_TYPE_96 = 96;
	public static final int MEDIA_TYPE_98 = 98;
	public static final int MEDIA_TYPE_100 = 100;
	public static final int MEDIA_TYPE_101 = 101;
	public static final int MEDIA_TYPE_103 = 103;
	public static final int MEDIA_TYPE_105 = 105;
	public static final int MEDIA_TYPE_107 = 107;
	public static final int MEDIA_TYPE_108 = 108;
	
	private static SoundManager instance = null;
	
	private int mediaType = 0;
	private int volume = 100;
	
	private VolumeControl volumeControl;
	private Player[] players;
	private short count = 0;
	
	private boolean volumeSupported = true;
	
	private boolean loaded = false;
	private short[] soundIds;
	
	protected SoundManager() {		
	}
	
	/**
	 * Lazily creates the single shared instance; release() clears it, so the next call builds a
	 * fresh one.
	 */
	public static synchronized SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}

	/**
	 * Loads one player per id and returns how many ended up prefetched (state 300); ids whose
	 * stream is missing are skipped, and an empty array returns 0 without marking the manager
	 * loaded.
	 */
	public short loadSounds(short[] soundIds) {
		boolean created;
		int length = soundIds.length;
		count = 0;
		if (loaded)
			release();
		if (length < 1)
            return 0;
         // Set before any player exists, so a later release() runs even if every load below fails.
         loaded = true;
        players = new Player[length];
        this.soundIds = new short[length];
        	for(int i=0; i< length; i++) {
	        	try {
	        		Player p;
	        		InputStream stream;
	        		// A missing stream is skipped, but if a player already stored has left the
	        		// prefetched state, all of them are rebuilt first.
	        		if ( (stream = Registry.getInstance().openStream(soundIds[i], false)) == null) {
	        			created = !allPrepared();
	        			if (created)
	        				reloadAll(soundIds);
	        			continue;
	        		}
					// Consumes the two header bytes (media type, volume) so the stream is
					// positioned at the audio data before it reaches the player.
					readHeader(stream);
	        	    p = Manager.createPlayer(stream, getMimeType());
	        	    if (p == null)
	        	    	continue;
	        	    p.realize();
	        	    p.prefetch();
					// Prefetching one player can make a platform drop resources held by earlier
					// ones, so the stored players are rechecked after every prefetch.
					created =  !allPrepared();
					if (created) {
						closePlayer(p, stream);
						reloadAll(soundIds);
						return count;
					}
					// 300 is the Player PREFETCHED state; anything short of it stops loading and
					// returns what was gathered so far.
					if(p.getState() == 300) {
		                players[count] = p;
	                    this.soundIds[count] = soundIds[i];
	                    count++;
		                applyVolume(p, volume);
					} else {
						
						closePlayer(p, stream);
						return count;
					}
		           
	        	} catch(IOException e) {
	        		e.printStackTrace();
	        	} catch(MediaException e) {
	        		e.printStackTrace();
	        	} catch(Exception e) {
	        		created =  !allPrepared();
					if (created)
						reloadAll(soundIds);
	        	}
        	}
        	// Drops null slots so players and soundIds hold exactly count entries, which the
        	// content-type scans below need to avoid nulls.
        	compactPlayers();
        	int midiIndex = -1;
    		for (int i=0, max = players.length  ; i < max; i++) {
    			if (players[i].getContentType().indexOf("midi") != -1) {
    				midiIndex = i;
    				break;
    			}
    		}
    		int wavIndex = -1;
    		for (int i=0, max = players.length  ; i < max; i++) {
    			if (players[i].getContentType().indexOf("wav") != -1) {
    				wavIndex = i;
    				break;
    			}
    		}
    		// The volume check needs both a MIDI and a WAV player; without either pair, volume
    		// control is reported as unsupported.
    		if (wavIndex == -1 || midiIndex == -1) {
    			volumeSupported = false;
    			return count;
    		}
    		// start a midi and a wav player muted and check that both advance together
    		int volMidi = readVolume(players[midiIndex]);
    		int volWav = readVolume(players[wavIndex]);
    		applyVolume(players[midiIndex], 0);
    		applyVolume(players[wavIndex], 0);
    		try {
    			players[midiIndex].start();
    			players[wavIndex].start();
    			
    			// Half a second lets both players advance; a media time still at 0 afterwards
    			// means one of them did not really play while the other ran.
    			Thread.currentThread().sleep(500L);
    			
    			long mediaTimeMidi = players[midiIndex].getMediaTime();
    			long mediaTimeMidi2 = players[wavIndex].getMediaTime();
    			
    			if (mediaTimeMidi == 0 || mediaTimeMidi2 == 0) {
    				volumeSupported = false;
    			}
    			players[midiIndex].stop();
    			players[wavIndex].stop();
    		}catch(Exception e) {
    			
    		}
    		// Puts back the levels read before muting; a player without VolumeControl read -1 and
    		// gets no control applied.
    		applyVolume(players[midiIndex], volMidi);
    		applyVolume(players[wavIndex], volWav);
        
        	return count;
        
	}
	
	public boolean isReady(short soundId) {
		Player p;
		// True only when the player for this id is prefetched (300), not while it is playing
		// (400).
		return ( (p = findPlayer(soundId)) != null && p.getState() == 300 );
	}
	
	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Reuses the first slot whose player is neither prefetched nor started, or slot 0 when all are
	 * busy; returns false only when there are no slots at all.
	 */
	public boolean reloadSound(short soundId) {
		int i;
		if ( (i = findFreeSlot()) == -1)
			return false;
		Player p = players[i];
		// Marks the slot empty before closing, so a failed create leaves no stale id pointing at a
		// closed player.
		soundIds[i] = -1;
		if(p != null) {
	         try {
	        	 p.deallocate();
	        	 p.close();
	         } catch(IllegalStateException e) {
	        
	         }
		}
			p = createPlayer(soundId);
			if (p != null) {
				players[i] = p;
				soundIds[i] = soundId;
			}
			return p != null;
	}

	public void release() {
	      closeAll();
	      players = null;
	      soundIds = null;
	      // Clearing the singleton means the next getInstance() starts over with default state.
	      instance = null;
	}

	public boolean playTone(int note, int length) {
        boolean toneSuccess;
  	
        try {
        	toneSuccess = true;
        	// 100 is the maximum MIDP tone volume; any MediaException is reported as false.
        	Manager.playTone(note, length, 100);
        } catch(MediaException e) {
        	toneSuccess = false;
        }
        return toneSuccess;
    }
	
	public boolean play(short soundId, boolean looping) {
	     Player p = null;
	     // When no player matches, a reload is attempted, but p stays null here, so this call then
	     // returns true without starting anything.
	     if ( (p = findPlayer(soundId)) == null) {
	    	 if ( !reloadSound(soundId) )
					return false;
	     }

	      try {
	         if(p != null) {
	        	  int state;
	      		  switch(state = p.getState()) {
	      			 // 0 is CLOSED and cannot be reused; 100 (UNREALIZED) is brought up to
	      			 // prefetched; 400 (STARTED) is stopped so playback restarts from the
	      			 // beginning.
	      			 case 0:
	      				 return false;
	      			 case 100:
	      				 p.realize();
	            		 p.prefetch();
	      				break;
	      			 case 400:
	      				 p.stop();
	      				break;
	      		  }
	      		  if(state != 300)
	      			  p.prefetch();
	      		  if(looping)
	      			  p.setLoopCount(-1);
	      		  else
	      			  p.setLoopCount(1);
	      		  try {
	      			  // Some players cannot seek; playback then starts from the current position.
	      			  p.setMediaTime(0L);
		      	  } catch(MediaException e) {

		      	  }
		      	  p.start();
	         } 
	      } catch(MediaException e) {
	    	  return false;
	      }	
	      return p != null;
	}

	public boolean stop2(short soundId) {
		Player p;
	    boolean success = false;
	    if ( (p = findPlayer(soundId)) != null ) {
	    	// Only a started (400) player is stopped; otherwise the result is false.
	    	if (p.getState() == 400 ) {
	    		try {
	    			p.stop();
	    			success = true;
	    		} catch(MediaException e) {
	    			success = false;
	    		}
	    	}
	    }
	    return success;
	}

	public String getContentType2(short soundId) {
		Player p;
		String s = null;
	    if ( (p = findPlayer(soundId)) != null ) {
	    	s = null;
		    try {
	    	  	s = p.getContentType();
	      	} catch(IllegalStateException e) {
	        	s = null;
	        }
	    }
	     
	     return s;
	}

	public boolean setVolume(short soundId, int volume) {
	     return applyVolume(findPlayer(soundId), volume);
	}

	public int getVolume(short soundId) {
	     return readVolume(findPlayer(soundId));
	}

	public boolean isAnyPlaying() {
		Player p;
		boolean running = false;
		// Expects players to be non-null with no null entries, as left after loadSounds.
		for (int i=0, max = players.length; i < max; i++) {
			p = players[i];
			if ( p.getState() == 400 ) {
				running = true;
				break;
			}
		}
	    return running;
	}

	public boolean isPlaying(short soundId) {
		Player p;
		boolean running = false;
		if ( (p = findPlayer(soundId)) != null && p.getState() == 400 ) {
			running = true;
		}
	    return running;
	}

	public boolean isSupported() {
	    return true;
	}

	public boolean isVolumeControllable() {
		return volumeSupported;
	}
	
	/**
	 * True when each of the first count players exists and is prefetched (300); with count 0 it is
	 * always true.
	 */
	private boolean allPrepared() {
		for (int i = 0; i < count; i++) {
			if ( (players[i] == null) ) {
				return false;
			}
			
			if (players[i].getState() != 300) {
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Closes all players and recreates them from the given sound ids.
	 * @param soundIds
	 */
	private void reloadAll(short[] soundIds) {

		closeAll();
		// Rebuilds only indexes 0 to count-2, pairing them with the caller's ids at the same
		// index.
		for(int i = 0, max = count - 1; i < max; i++) {
			Player p = createPlayer(soundIds[i]);
			players[i] = p;
			this.soundIds[i] = soundIds[i];
		}
		
	}
	
	private void closeAll() {
	      for(int i = 0, len = players.length; i < len; i++) {
	    	  Player player = players[i];
		      try {
		    	  player.deallocate();
		    	  player.close();
		      } catch(IllegalStateException e) {
		    	 
		      }
		      players[i] = null;
	      }

	}
	
	private Player findPlayer(short soundId) {
		for (int i = 0, max = count; i < max; i++) {
			if (soundIds[i] == soundId) {
			 return players[i];
			}
		}
		return null;
	}
	
	 /**
	  * Returns false when the player is null or has no VolumeControl; also stores the control in
	  * the volumeControl field as a side effect.
	  */
	 private boolean applyVolume(Player player, int volumeLevel) {
		if (player == null)
			return false;
		volumeControl = (VolumeControl)(((Controllable) player).getControl("VolumeControl"));
		if (volumeControl != null) {
			volumeControl.setLevel(volumeLevel);
		}
		return volumeControl != null;
	}
	
	private int readVolume(Player player) {
		// -1 signals no player or no VolumeControl.
		int volumeLevel = -1;
		if (player == null)
			return volumeLevel;
		volumeControl = (VolumeControl)(((Controllable) player).getControl("VolumeControl"));
		if (volumeControl != null) {
			volumeLevel = volumeControl.getLevel();
		}
		return volumeLevel;
	}
	
	private void closePlayer(Player player, InputStream stream) {
		if(player != null) {
		         try {
		        	 player.deallocate();
		        	 player.close();
		         } catch(IllegalStateException e) {

		         }
		}
		 try {
		         	stream.close();
		          } catch(IOException e) {
		       		 
		       }
		// Compacting here keeps players sized to count after an early return from loading.
		compactPlayers();
	}
	
	private void compactPlayers() {
        // Entries are copied in order; if more non-null players exist than count, the copy
        // overruns the new arrays.
        short[] soundIds = new short[count];
        Player[] builtPlayers = new Player[count];
        int n = 0;
        
        for (int i = 0, max = players.length; i < max; i++) {
        	if (players[i] != null) {
        		soundIds[n] = this.soundIds[i];
        		builtPlayers[n] = players[i];
        		n++;
        	}
        }
        
        this.soundIds = soundIds;
        this.players = builtPlayers;
		
	}
	private Player createPlayer(short soundId) {
		Player player = null;
		try {
			InputStream stream;
			if ((stream = Registry.getInstance().openStream(soundId, false)) != null) {
				readHeader(stream);
				// A missing type byte maps to a null MIME type, which lets the platform detect the
				// content itself.
				player = Manager.createPlayer(stream, getMimeType());
				player.realize();
				player.prefetch();
				applyVolume(player, volume);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		}
		return player;
	}
	
	private boolean readHeader(InputStream in) {
		try {
			// Byte 0 selects the MIME type and byte 1 the initial volume; at end of stream read()
			// returns -1, which maps to a null type.
			mediaType = in.read();
			volume = in.read();
			return true;
		}catch(IOException e) {
			return false;
		}
	}
	
	/**
	 * Maps the header type byte to a MIME string; 0 and unknown values give null.
	 */
	private String getMimeType() {
		String name = null;
		switch(mediaType) {
		         case 0:
		      		 name = null;
		      		 break;

		         case 1:
		      		 name = "audio/aac";
		      		 break;

		         case 2:
		      		 name = "text/x-emelody";
		      		 break;

		         case 3:
		      		 name = "audio/x-ems";
		      		 break;

		         case 4:
		      		 name = "audio/imelody";
		      		 break;

		         case 5:
		      		 name = "kws-audio/x-kws";
		      		 break;

		         case 6:
		      		 name = "audio/mfi";
		      		 break;

		         case 7:
		      		 name = "audio/midi";
		      		 break;

		         case 8:
		      		 name = "audio/imelody";
		      		 break;

		         case 9:
		      		 name = "audio/nokia_ringing_tones";
		      		 break;

		         case 10:
		      		 name = "audio/mid";
		      		 break;

		         case 11:
		      		 name = "audio/rtx";
		      		 break;

		         case 12:
		      		 name = "audio/x-sagem";
		      		 break;

		         case 13:
		      		 name = "audio/x-sagem1.0";
		      		 break;

		         case 14:
		      		 name = "audio/x-sagem2.0";
		      		 break;

		         case 15:
		      		 name = "application/x-smaf";
		      		 break;

		         case 16:
		      		 name = "applicaton/vnd.yamaha.smaf-phrase";
		      		 break;

		         case 17:
		      		 name = "audio/sp-midi";
		      		 break;

		         case 18:
		      		 name = "audio/aiff";
		      		 break;

		         case 19:
		      		 name = "audio/amr";
		      		 break;

		         case 20:
		      		 name = "audio/amr-wb";
		      		 break;

		         case 21:
		      		 name = "audio/basic";
		      		 break;

		         case 22:
		      		 name = "application/x-pmd";
		      		 break;

		         case 23:
		      		 name = "application/x-shockwave-flash";
		      		 break;

		         case 24:
		      		 name = "audio/mp3";
		      		 break;

		         case 25:
		      		 name = "audio/vnd.qcelp";
		      		 break;

		         case 26:
		      		 name = "audio/x-wav";
		      		 break;

		         default:
		      		 name = null;
		}
		return name;
	}
	
	private int findFreeSlot() {
		int length = 0;
		if ( (length = players.length) == 0)
			return -1;
		int state;
	    for(int i = 0; i < length; i++) {
	    	// A slot counts as free when its player is neither prefetched (300) nor started (400).
	    	if ( (state = players[i].getState()) != 300 && state != 400)
	        	return i;
	    }
	    return 0;
	}

}
