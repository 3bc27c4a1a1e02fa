package com.ixtatec.FourWheelX2D;

import static com.ixtatec.FourWheelX2D.Player.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import telvavio.GCanvas;
import telvavio.Menu;
import telvavio.RM;
import telvavio.mmapi.Sound;

/**
 * Job 14: title music (resource 51, MIDI) and effects (52-54, WAV) through MMAPI. Without a sound card the host
 * still runs MIDI players, silently, but refuses WAV players; the game must carry on either way.
 */
class SoundTest {

	@Test
	void musicFollowsTheSoundOption() throws Exception {
		Map<Integer, String> en = texts("en");
		// This JAD line makes the sound prompt start on "on".
		start("memory", "SOUNDDEFAULTOFF: 0");
		waitFor(() -> Menu.getMode() == 1 && Menu.getCurrentMenu() == 31, "language choice");
		key(FIRE);
		waitFor(() -> Menu.getMode() == 1 && Menu.getCurrentMenu() == 30, "sound prompt");
		// The "%2)" placeholder is dropped, and only the start of the prompt is compared.
		assertTrue(RM.t(3).startsWith(en.get(3).replace("%1", en.get(65)).replace("%2)", "")), "sound starts on");
		key(FIRE);
		skipSplash();
		waitFor(SoundTest::musicPlays, "title music");

		// Main menu item 2 is Options; its item 0 switches sound.
		key(DOWN);
		key(DOWN);
		key(FIRE);
		key(FIRE); // sound off
		assertEquals(0, Menu.getOption(0));
		assertFalse(musicPlays());
		key(FIRE); // sound on
		// Sound on is stored as 25 and off as 0.
		assertEquals(25, Menu.getOption(0));
		waitFor(SoundTest::musicPlays, "title music again");

		// A host with no sound card refuses WAV players; the effects and the music must still not
		// throw.
		assertDoesNotThrow(() -> {
			for (int effect = 52; effect <= 54; effect++) {
				Menu.playSound(effect);
			}
			Menu.playMusic(true);
		});
		// Frames going on prove the game did not stall on a refused player.
		int frame = GCanvas.getGlobalFrameCount();
		waitFor(() -> GCanvas.getGlobalFrameCount() > frame + 5, "the game going on");

		// the data a host with audio gets: a MIDI sequence and 16-bit PCM WAV files
		assertTrue(MidiSystem.getSequence(new ByteArrayInputStream(RM.getBytes(51))).getTracks().length > 0);
		for (int effect = 52; effect <= 54; effect++) {
			AudioFormat f = AudioSystem.getAudioInputStream(new ByteArrayInputStream(RM.getBytes(effect))).getFormat();
			assertEquals(AudioFormat.Encoding.PCM_SIGNED, f.getEncoding());
			assertEquals(16, f.getSampleSizeInBits());
		}

		// a prepared tune plays again after a stop
		Menu.stopMusic();
		Sound sound = new Sound();
		sound.setVolume(25, 25);
		sound.prepare(51, true);
		sound.play(51, true, true);
		assertTrue(musicPlays(), "prepared tune plays");
		sound.stop();
		// Stop must leave no MIDI player in the started state.
		assertFalse(musicPlays());
		sound.play(51, true, true);
		assertTrue(musicPlays(), "prepared tune plays again");
	}

	/** Whether the host has a started MIDI player (MicroEmulator keeps the players the MIDlet made). */
	private static boolean musicPlays() {
		try {
			// The private static list of players is read by reflection.
			Field f = MIDletBridge.class.getDeclaredField("players");
			f.setAccessible(true);
			// The array is a copy, so the emulator can add players while this loop runs.
			for (Object p : ((List<?>) f.get(null)).toArray()) {
				if (((Player) p).getState() == Player.STARTED && "audio/midi".equals(((Player) p).getContentType())) {
					return true;
				}
			}
			return false;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
