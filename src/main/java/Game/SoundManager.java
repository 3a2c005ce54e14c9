package Game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {
	/**
	 * The instance registered as listener on every player.
	 */
	private static SoundManager instance;
	/**
	 * Boolean value to check whether the sound is enabled or not.
	 */
	private static boolean soundEnabled = true;
	/**
	 * Ticks left on the countdown.
	 */
	private static long delayTicks = 0;
	/**
	 * Whether the countdown is running.
	 */
	private static boolean timerActive = false;
	/**
	 * Reference value to the volume level.
	 */
	public static int volume = 50;
	/**
	 * Boolean value to determine if the sound is muted or not.
	 */
	private static boolean muted = false;
	/**
	 * Volume control of the player touched last.
	 */
	private static VolumeControl volumeControl;
	/**
	 * Number of media player slots.
	 */
	private static int playerCount = 0;
	/**
	 * Per slot: whether the sound loops.
	 */
	private static boolean[] loopFlags;
	/**
	 * Per slot: media time saved when the device became unavailable.
	 */
	private static long[] mediaTimes;
	/**
	 * Per slot: time the playback was started, or -1.
	 */
	private static long[] startTimes;
	/**
	 * Per slot: 1 while playing, otherwise 0.
	 */
	private static int[] playStates;
	/**
	 * The media players, one per slot.
	 */
	private static Player[] players = null;


	/**
	 * Constructor method.
	 * Registers this object as the shared instance.
	 */
	public SoundManager() {
		// loadSound adds this instance as listener on every player, so one SoundManager must exist
		// before the first load.
		instance = this;
	}

	/**
	 * Sets the volume level of all realized players.
	 * The level is clamped to 0..100 and remembered unless the sound is muted.
	 * @param volume
	 * @return the clamped level
	 */
	public static int setVolume( int volume ) {
		if ( volume > 100 )
			volume = 100;

		if ( volume < 0 )
			volume = 0;

		if ( !muted )
			SoundManager.volume = volume;

		for ( int i = 0; i < playerCount; ++i ) {
			// A closed player cannot hand out controls.
			if ( players[i] != null && players[i].getState() != Player.CLOSED ) {
				volumeControl = (VolumeControl) players[i].getControl( "VolumeControl" );
				// When muted, the players still get the new level but the stored volume keeps the
				// old one.
				volumeControl.setLevel( Math.max( volume, 0 ) );
			}
		}

		return volume;
	}

	/**
	 * Counts the countdown down by one tick while it is running
	 * and stops it when it reaches 0.
	 */
	private static void tickTimer() {
		if ( timerActive ) {
			if ( delayTicks <= 0 ) {
				delayTicks = 0;
				timerActive = false;
			} else {
				--delayTicks;
			}
		}
	}

	/**
	 * This method represents the updating of a timer.
	 * During this method tickTimer is called.
	 */
	public static void updateTimer() {
		tickTimer();
	}

	/**
	 * Handles player events.
	 * At the end of a non-looping sound the slot is marked as stopped.
	 * When the device becomes unavailable the media time is saved and the player stopped.
	 * When the device becomes available again and the slot is playing, the player is restarted.
	 * @param player
	 * @param state
	 * @param data
	 * @see PlayerListener
	 */
	public final void playerUpdate( Player player, String state, Object data ) {

		try {
			// A player found in no slot is treated as slot 0; with duplicates the last match wins.
			int index = 0;
			for ( int i = 0; i < players.length; ++i ) {
				if ( players[i] == player )
					index = i;
			}

			if ( state.equals( PlayerListener.END_OF_MEDIA ) && player.getState() != Player.CLOSED ) {
				// Looping sounds keep play state 1 at end of media, so a device-available event
				// restarts them.
				if ( loopFlags[index] )
					return;

				playStates[index] = 0;
				return;
			} else if ( state.equals( PlayerListener.DEVICE_UNAVAILABLE ) && player.getState() != Player.CLOSED ) {
				mediaTimes[index] = player.getMediaTime();
				player.stop();
				return;
			} else if ( state.equals( PlayerListener.DEVICE_AVAILABLE ) && player.getState() != Player.CLOSED ) {
				// Only slots still marked as playing are restarted.
				if ( playStates[index] != 1 )
					return;

				if ( loopFlags[index] ) {
					player.setLoopCount( -1 );
				} else {
					player.setLoopCount( 1 );
				}

				player.start();
			}
		} catch ( Exception e ) {
		}
	}

	/**
	 * Creates the given number of empty player slots.
	 * Nothing is done if slots already exist.
	 * @param numSlots
	 * @return 1 if the slots were created, otherwise 0
	 */
	public static int allocate( int numSlots ) {
		// Runs only while no slots exist; releaseAll resets playerCount so this can run again.
		if ( playerCount != 0 )
			return 0;

		playerCount = numSlots;
		if ( players == null || players.length <= 0 ) {
			players = new Player[playerCount];
			for ( int i = 0; i < playerCount; ++i )
				players[i] = null;

			loopFlags = new boolean[playerCount];
			for ( int i = 0; i < playerCount; ++i )
				loopFlags[i] = false;

			mediaTimes = new long[playerCount];
			for ( int i = 0; i < playerCount; ++i )
				mediaTimes[i] = 0;

			startTimes = new long[playerCount];
			for ( int i = 0; i < playerCount; ++i )
				startTimes[i] = -1;

			playStates = new int[playerCount];
			for ( int i = 0; i < playerCount; ++i )
				playStates[i] = 0;

			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Adds one empty slot to the slot arrays.
	 * If there are no slots yet, a single slot is allocated.
	 */
	private static void growPlayers() {
		if ( playerCount == 0 ) {
			allocate( 1 );
		} else {

			int itcnt;
			++playerCount;
			boolean[] newLoopFlags	= new boolean[playerCount];
			long[] newMediaTimes	= new long[playerCount];
			long[] newStartTimes	= new long[playerCount];
			int[] newPlayStates		= new int[playerCount];
			Player[] newPlayers		= new Player[playerCount];

			// After this loop itcnt equals playerCount - 1, the index of the new last slot.
			for ( itcnt = 0; itcnt < playerCount - 1; ++itcnt ) {
				newPlayers[itcnt]	 = players[itcnt];
				newLoopFlags[itcnt]	 = loopFlags[itcnt];
				newMediaTimes[itcnt] = mediaTimes[itcnt];
				newStartTimes[itcnt] = startTimes[itcnt];
				newPlayStates[itcnt] = playStates[itcnt];
			}

			newPlayers[itcnt]	  = null;
			newLoopFlags[itcnt]	  = false;
			newMediaTimes[itcnt]  = 0;
			newStartTimes[itcnt]  = -1;
			newPlayStates[itcnt]  = 0;
			players			 = null;
			loopFlags		 = null;
			mediaTimes		 = null;
			startTimes		 = null;
			playStates		 = null;
			players			 = newPlayers;
			loopFlags		 = newLoopFlags;
			mediaTimes		 = newMediaTimes;
			startTimes		 = newStartTimes;
			playStates		 = newPlayStates;
		}
	}

	/**
	 * Loads a sound into the first free slot, growing the slots if none is free.
	 * The player is realized, gets the current volume and mute state and this listener.
	 * @param data
	 * @param mimeType
	 * @return the slot index, or -2 on failure
	 */
	private static int loadSound( byte[] data, String mimeType ) {

		int ps;
		// Finds the first empty slot; ps == playerCount means every slot is taken.
		for ( ps = 0; ps < playerCount && players[ps] != null; ++ps )
			;

		// The grown slot is index ps, for example 3 full slots give ps = 3 and a fourth slot. With
		// no slots, allocate(1) makes slot 0.
		if ( ps == playerCount )
			growPlayers();

		try {
			players[ps] = Manager.createPlayer( new ByteArrayInputStream( data ), mimeType );
			players[ps].realize();
			volumeControl = (VolumeControl) players[ps].getControl( "VolumeControl" );
			volumeControl.setLevel( volume );
			volumeControl.setMute( muted );
			players[ps].addPlayerListener( instance );
			return ps;
		} catch ( Exception e ) {
			// The slot is closed and emptied again so a later load can reuse it.
			if ( players[ps] != null )
				players[ps].close();
			players[ps] = null;
			return -2;
		}
	}

	/**
	 * Loads a MIDI sound.
	 * @param data
	 * @return loadSound( data, "audio/midi" );
	 */
	public static int loadMidi( byte[] data ) {
		return loadSound( data, "audio/midi" );
	}

	/**
	 * Stops, deallocates and closes the player in the given slot and frees the slot.
	 * @param index
	 * @return 1 if released, 0 if the slot is empty, -2 on failure
	 */
	private static int releaseSound( int index ) {
		try {
			// An empty slot counts as not released and is no error.
			if ( players == null || players[index] == null ) {
				return 0;
			}
			players[index].stop();
			players[index].deallocate();
			players[index].close();
			players[index] = null;
			return 1;
		} catch ( Exception e ) {
			return -2;
		}
	}

	/**
	 * Releases every slot and drops the slot array.
	 * @return numReleased
	 */
	public static int releaseAll() {

		int numReleased = 0;
		for ( int i = 0; i < playerCount; ++i ) {
			if ( releaseSound( i ) == 1 )
				numReleased++;
		}

		// Only players is dropped; allocate rebuilds all slot arrays because players is null.
		playerCount = 0;
		players = null;

		return numReleased;
	}

	/**
	 * Plays the sound in the given slot once, without looping.
	 * @param numSlot
	 * @return see playLoaded
	 *
	 * @see #playLoaded
	 */
	public static int playSound( int numSlot ) {
		return playLoaded( numSlot, false );
	}

	/**
	 * Starts the sound in the given slot.
	 * If the sound is disabled, playLoaded returns -3.
	 * If the slot holds a player, the start time is recorded, mediaTimes is reset
	 * to 0, and the play state is set to 1.
	 * If the player is looping, loopcount is set to -1 infinitely.
	 * If the player is not looping, loopcount will be set to 1.
	 * If starting fails, all other players are deallocated and the start is retried;
	 * if that fails too, -2 is returned.
	 * @param numSlot
	 * @param looping
	 * @return 1 if started, 0 if the slot is empty, -2 or -3 on failure
	 */
	private static int playLoaded( int numSlot, boolean looping ) {
		if ( !soundEnabled )
			return -3;

		// The loop flag is stored even when the slot turns out to be empty.
		loopFlags[numSlot] = looping;
		try {
			if ( players == null || players[numSlot] == null )
				return 0;

			startTimes[numSlot] = System.currentTimeMillis();
			mediaTimes[numSlot] = 0;
			playStates[numSlot] = 1;

			// MMAPI rejects setLoopCount on a started or closed player.
			if ( players[numSlot].getState() != Player.STARTED && players[numSlot].getState() != Player.CLOSED ) {
				if ( looping ) {
					players[numSlot].setLoopCount( -1 );
				} else {
					players[numSlot].setLoopCount( 1 );
				}
			}

			players[numSlot].start();
			return 1;
		} catch ( Exception e ) {
			// Frees the resources of the other players and retries once; they are deallocated, not
			// closed, so they stay in their slots.
			try {
				for ( int i = 0; i < playerCount; ++i ) {
					if ( i == numSlot )
						continue;

					if ( players[i] != null )
						players[i].deallocate();
				}

				players[numSlot].start();
				return 1;
			} catch ( Exception e2 ) {
				return -2;
			}

		}
	}

	/**
	 * If the sound is disabled, stopLoadedSound returns -3.
	 * Otherwise, if the player or the player slot array is null, 0 is returned.
	 * The startTimes array is reinitialized to -1, mediaTimes is reinitialized
	 * to 0, and the play state is reinitialized to 0.
	 * The player is stopped and, unless it is unrealized, rewound to the saved media time.
	 * If an exception occurs, -2 is returned.
	 * @param numSlot
	 * @return 1/0/-2/-3
	 */
	public static int stopLoadedSound( int numSlot ) {
		if ( ! soundEnabled )
			return -3;
		else
			try {
				if ( players == null || players[numSlot] == null )
					return 0;

				// mediaTimes is zeroed before the setMediaTime below, so the player is rewound to
				// 0.
				startTimes[numSlot] = -1;
				mediaTimes[numSlot] = 0;
				playStates[numSlot] = 0;
				players[numSlot].stop();

				// setMediaTime is not allowed on an unrealized player.
				if ( players[numSlot].getState() != Player.UNREALIZED )
					players[numSlot].setMediaTime( mediaTimes[numSlot] );

				return 1;
			} catch ( Exception e ) {
				return -2;
			}
	}
}
