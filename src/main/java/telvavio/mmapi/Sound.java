package telvavio.mmapi;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import telvavio.ISound;
import telvavio.RM;

/**
 * Sound implementation using javax.microedition.media JSR-135 API.
 */
public class Sound implements ISound, javax.microedition.media.PlayerListener {

	/** Active sound player. */
	private Player player;

	/** Active tune ID (music tunes only) */
	private int activeTune;

	/** Is active tune looped? */
	private boolean looped;

	/** Is active tune a menu tune? */
	private boolean isMenu;

	/** ID of a tune that should be restarted */
	private int restartTune = -1;

	/** Music volume */
	private int volumeMusic;

	/** Sound effect (SFX) volume */
	private int volumeSFX;

	/** ID of last tune to start playing. */
	private int lastTune;

	/**
	 * If non-zero, start this tune on next tick.
	 */
	private int delayedTune;

	/**
	 * Prefetched sounds.
	 * Key (Integer) is resource ID, Value (Player) is prefetched Player. Sounds enter the table in prepare().
	 */
	private Hashtable prefetched = new Hashtable();

	/**
	 * MIME types, indexed by sound format.
	 */
	private static String[] formats = new String[9];

	static {
		// play() and prepare() only ever pass format 0 for music tunes and 3 for sound effects.
		formats[0] = "audio/midi";
		formats[1] = "audio/x-mid";
		formats[2] = "audio/sp-midi";
		formats[4] = "audio/amr";
		formats[3] = "audio/x-wav";
		formats[6] = "audo/mmf";
	}

	/**
	 * Play a sound.
	 * @param tune resource ID
	 * @param isMusic is this a music tune or a sound effect? <i>always false for sound effects</i>
	 * @param loop should it loop?
	 */
	public void play(int tune, boolean isMusic, boolean loop) {
		// Stopping first is required: playPrefetched starts nothing while a player is still set.
		restartTune = -1;
		stop();
		looped = loop;
		// updateVolume picks the music volume for music tunes and the SFX volume for everything
		// else, based on this flag.
		isMenu = isMusic;
		playPrefetched(tune, loop, (isMusic ? volumeMusic : volumeSFX), (isMusic ? 0 : 3));
		lastTune = tune;
	}

	/**
	 * Play a sound from a prefetched Player.
	 * @param tune resource ID
	 * @param loop should it loop?
	 * @param volume tune volume (0-100)
	 * @param format sound format
	 */
	private void playPrefetched(int tune, boolean loop, int volume, int format) {

		// A volume of zero or less plays nothing and leaves player null.
		if (volume > 0 && player == null) {

			try {

				// try to retrieve prefetched Player
				player = (Player) prefetched.get(new Integer(tune));

				// A player created here is not in the table, so stop() deallocates and closes it
				// after this one play.
				if (player == null) {

					// create new Player
					player = createPlayer(tune, format);

				}

				// If seeking fails, the player still starts from its current position.
				try {

					// start playing from beginning
					player.setMediaTime(0);

				} catch (Exception e) {
				}

				player.setLoopCount(loop ? -1 : 1); // this play's loop, not the one the player was prepared with
				// Volume is applied before start so playback begins at the configured level.
				updateVolume();
				player.start();

				// update tune info
				activeTune = (isMenu ? tune : -1);

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Create a new Player.
	 * @param tune resource ID
	 * @param format sound format
	 * @return the player
	 */
	private Player createPlayer(int tune, int format) {

		Player result = null;
		ByteArrayInputStream stream = null;

		try {

			// try to create the player
			stream = new ByteArrayInputStream(RM.getBytes(tune));

			// resource
			result = Manager.createPlayer(stream, formats[format]);
			// The listener lets playerUpdate stop non-looping tunes at end of media.
			result.addPlayerListener(this);

			// try to realize
			if (!realizePlayer(result)) {
				result.close();
				result = null;
			}

			// if Player was allocated, prefetch it
			if (result != null) {
				// This uses the looped flag of the latest play(); playPrefetched sets the loop
				// count again before each start.
				result.setLoopCount(looped ? -1 : 1);
				result.prefetch();
			}

		} catch (Exception e) {

			// return whatever player was created so far
			return result;

		} finally {
			// The stream is closed on every path, including failures.
			RM.closeStream(stream);
		}

		return result;
	}

	/**
	 * Realize a player; on failure, request garbage collection.
	 */
	private static final boolean realizePlayer(Player player) {

		boolean result = false;

		try {

			player.realize();

			// success
			result = true;

		} catch (MediaException e) {

			// try to free resources
			System.gc();

			result = false;

		}

		return result;

	}

	/** Stop current tune. */
	public void stop() {

		if (player != null) {

			try {
				player.stop();
			} catch (Exception e) {
			}

			// prefetched players stay ready for their next play, all others are deallocated
			if (!prefetched.contains(player)) {
				deallocate();
			}

		}

		// The active tune is reset even when nothing was playing.
		activeTune = -1;
		player = null;

	}

	/** Deallocate the current player */
	private void deallocate() {

		deallocate(player);

		player = null;
	}

	/**
	 * Deallocate and close a player
	 * @param player to deallocate
	 */
	private void deallocate(Player player) {

		if (player != null) {

			try {
				player.deallocate();
			} catch (Exception e) {
			}

			try {
				player.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Set music and SFX volume 0-100
	 * @param music music volume
	 * @param sfx sfx volume
	 */
	public void setVolume(int music, int sfx) {

		volumeMusic = music;
		volumeSFX = sfx;

		updateVolume();
	}

	/** Update volume of current tune */
	private void updateVolume() {

		if (player != null) {

			int state = player.getState();

			// only realized, prefetched or started players are adjusted
			if ((state == Player.STARTED || state != Player.UNREALIZED && state != Player.CLOSED) == false) {
				return;
			}

			int volume = (isMenu ? volumeMusic : volumeSFX);

			if (volume > 0) {
				try {
					((VolumeControl) ((Controllable) player).getControl("VolumeControl")).setLevel(volume);
				} catch (Exception e) {
				}
			} else {
				// A zero music or SFX volume stops the current tune instead of setting the level
				// to 0.
				stop();
			}

		}
	}

	/**
	 * Called by Player on media events; stops playback at end of media, unless the tune loops (a looping player posts end of media at each loop).
	 * @param player player
	 * @param event event
	 * @param eventData event data
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		if (event == PlayerListener.END_OF_MEDIA && !looped) stop();
	}

	/**
	 * Tick-tock. Sound server processes commands here.
	 */
	public void tick() {

		// start delayed sound, if any.
		if (delayedTune > 0) {
			// Only the ID is delayed; isMenu and looped come from the last play() call. IDs of
			// zero or less never start.
			play(delayedTune, isMenu, looped);
			// Cleared after playing so each delayed request starts only once.
			delayedTune = 0;
		}
	}

	/**
	 * Prepare to play a sound. Make sure the sound is ready to play, but don't actually start playing it yet.
	 * @param tune resource ID
	 * @param isMenu is it a menu music tune?
	 */
	public void prepare(int tune, boolean isMenu) {

		Player player = null;

		// determine format of sound file from tune type
		int format = (isMenu ? 0 : 3);

		Integer key = new Integer(tune);

		// Each resource ID keeps at most one prefetched Player; the old one is closed before its
		// replacement is created.
		if (prefetched.containsKey(key)) {

			// this sound is already prefetched: replace the existing player
			deallocate((Player) prefetched.remove(key));

		}

		// create and prefetch the player
		player = createPlayer(tune, format);

		// add to Hashtable
		if (player != null) {
			// Failed players are not stored, so a later play() creates a new player for that tune.
			prefetched.put(key, player);
		}
	}

}
