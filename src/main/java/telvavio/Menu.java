/*
 * Runs the MIDlet's front end as one static state machine in three modes: splash and loading (0),
 * data-driven menus (1) and gameplay (2), which is handed to Game. onInput advances the current
 * mode and onDraw paints it, with the loading overlay taking precedence over both. Menus are byte
 * tables kept by RM, and changeMenu, setSelection and setMenuItemPosition keep the selection,
 * scroll offset, marquees and soft keys in step. Options and the local highscores are stored in
 * two record stores named after the MIDlet. loadJadParams must fill midletInfo, forcedLang and the
 * sound flags before the splash reaches loadRMS and init.
 */
package telvavio;

import com.ixtatec.FourWheelX2D.FourWheelX2D;

import game.Game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import telvavio.midp20.MIDP20Proxy;
import telvavio.mmapi.Sound;

public class Menu
{

	/**
	 * Every field and method is static, so no instance is needed.
	 */
	private Menu()
	{
	}

	public static void start()
	{
		// Runs a new GCanvas on its own thread; start returns without waiting for it.
		new Thread(new GCanvas()).start();
	}

	public static void stop()
	{
		// The flag guard makes a second stop do nothing; the loading text is shown before the
		// record stores are flushed and audio is stopped.
		if (GCanvas.isRunning)
		{
			startLoading(106);
			flushRMS();
			stopMusic();
			GCanvas.isRunning = false;
		}
	}

	public static final void flushRMS()
	{
		RM.flushRMS();
	}

	// Global vars
	// -----------------------------------------------------------------------------------------------------------------

	private static String	forcedLang;												// null if not forced, else e.g. "en", "de"
	/**
	 * Read from the JAD; when null, init removes the item with caption 126 from menu 0, and
	 * otherwise shellOutIplay passes it to platformRequest.
	 */
	private static String	exitURL;
	/**
	 * True only when SOUNDDEFAULTOFF is 0 or N; setInitialOptions turns it into a volume of 25 or
	 * 0.
	 */
	private static boolean	soundDefault;											// do we start with sound on?
	private static boolean	vibraDefault;											// 0 or 1
	/**
	 * When false, init removes the volume items from menu 12 and splash step 6 skips the sound
	 * question.
	 */
	private static boolean	soundPresent;
	private static String[]	midletInfo				= new String[2];				// midlet name and version

	// Data stored in RM
	protected static byte[][]		menus;
	/**
	 * One row of 6 bytes per item: [0] caption string id (read unsigned, -1 for none), [1] icon
	 * index (negative for none), [2] action, [3] argument or target, [4] enabled flag, [5]
	 * visibility condition.
	 */
	protected static byte[][][]		menuItems;
	/**
	 * drawIcon looks up icons[i][0] in iconBases to get the sprite, and passes icons[i][1] as the
	 * last drawSprite argument.
	 */
	protected static byte[]			iconBases;
	protected static byte[][]		icons;

	/**
	 * Set when a pause arrives during the splash; the next switch to the main menu uses it up
	 * instead of starting the title music.
	 */
	private static boolean			pausedOnSplash;
	/**
	 * Uptime at which the current splash image appeared; it stays 0 until advanceSplash first runs
	 * at splash step 7.
	 */
	private static long				splashStartTime;
	/**
	 * Resource id of the splash image on screen, running from 1 to finalSplashID; -1 before the
	 * splash images start.
	 */
	private static int				currentSplashID			= -1;
	private static int				finalSplashID			= 3;

	/**
	 * 0 splash, 1 menu, 2 game, as dispatched by onDraw and onInput and switched only by
	 * changeMode.
	 */
	private static int				mode;
	/**
	 * Step counter of handleSplash; onLoadingDone, the language action 23 and the sound actions 45
	 * and 46 also increment it.
	 */
	private static int				splashMode;

	private static int				currentMenu				= 26;
	/**
	 * Index into the current menu's items, or the top text line on text screens; a negative value
	 * makes FIRE perform back (action 3).
	 */
	private static int				selectedItem;
	/**
	 * Scroll offset of the item list in pixels, zero or negative; menuItemEase follows it in fixed
	 * point with 10 fraction bits.
	 */
	private static int				menuItemPosition;
	private static int				menuItemEase;
	/**
	 * Per menu, the menu that back (action 3) returns to; -2 makes back resume the game instead.
	 */
	private static byte[]			menuCaller;
	/**
	 * Selection remembered per menu, saved and restored by changeMenu.
	 */
	private static byte[]			menuSelection;
	/**
	 * Pixel width per item of the menu being entered, filled by updateMenuItemsWidths, so a menu
	 * may hold at most 24 items.
	 */
	private static int[]			menuItemWidths;
	private static boolean			paused;
	/**
	 * Clip rectangle of the item list, computed by setMenuItemPosition and used by drawMenu to
	 * draw and stop drawing items.
	 */
	private static int				menuClipTop;
	private static int				menuClipBottom;
	private static int				menuClipHeight;
	/**
	 * Largest scroll distance: content height minus the clip height.
	 */
	private static int				menuItemPositionMax;
	private static boolean			showUpArrow;
	private static boolean			showDownArrow;

	/**
	 * Gate the soft keys in processSoftKeys; setSelection re-enables both and disables the right
	 * one on the language menu during startup.
	 */
	private static boolean			lskEnabled;
	private static boolean			rskEnabled;

	private static byte[][]			textScreenItems;								// dynamically built menu containing the lines of a text screen

	// Focus menu to other menu after n frames
	private static int				delayedMenu;
	/**
	 * While it is non-negative in game mode, onInput counts it down instead of calling
	 * Game.onInput, and reaching 0 opens delayedMenu; userPause cuts the wait short.
	 */
	private static int				delayedMenuCountDown;

	// Highscore list
	private static String[]			highscoreListNames;
	private static String[]			highscoreListScores;

	private static int				localCommunityHighscore;
	/**
	 * 29 tables of one slot each; 0 marks an empty slot, and the table is stored as 29 ints in
	 * record store 1.
	 */
	private static int[][]			localHighscoreScoreTable;


	/**
	 * Filled by prepareHighscoreEntry and committed by addLocalHighscoreCandidate when the name is
	 * confirmed (action 17).
	 */
	private static int				localHighscoreCandidateTable;
	private static int				localHighscoreCandidateScore;
	private static int				localHighscoreCandidateSort;
	private static byte[]			localHighscoreCandidateData;

	/**
	 * Multi-tap mode of the focused field: 0 writes upper case letters, 1 writes the letters as
	 * listed, 2 writes only the digit; string 192 + inputType is its label.
	 */
	private static int				inputType				= 0;
	/**
	 * Mode kept for the name field (item 0) across field changes; action 58 toggles it between 0
	 * and 1.
	 */
	private static int				inputTypeName			= inputType;

	/**
	 * Cursor index into the edited buffer; enterNameMax is the highest index the cursor may reach,
	 * from getMaxPos.
	 */
	private static int				enterNamePos;
	private static int				enterNameMax;

	/**
	 * Space-padded 5-char buffers edited in place on the name entry menu; getEnterNameBuffer picks
	 * one by selectedItem.
	 */
	private static StringBuffer		connectedUserName;
	private static StringBuffer		connectedPhoneNumber;

	private static String			tmpConnectedUserName;

	/**
	 * Vertical layout bounds computed by setupLayout from font, sprite and soft key heights.
	 */
	private static int				MENU_ITEM_BOTTOM;
	private static int				MENU_SCROLLTEXT_TOP;
	private static int				MENU_SCROLLTEXT_BOTTOM;
	public static int				MENU_SEPERATOR_TOP;
	public static int				MENU_SEPERATOR_BOTTOM;
	private static int				MENU_SEPERATOR_HEIGHT;

	private static int				MENU_TEXT_WIDTH;

	/**
	 * Text drawn by drawLoading, set from a string id by startLoading.
	 */
	private static String			scrollText;
	/**
	 * Image drawn above the separator, or -1; changeMenu resets it before calling
	 * Game.onPrepareMenuChange, so it has to be set again for each menu shown.
	 */
	private static int				menuCaptionImage;
	private static int				menuCaptionOffset;

	/**
	 * Two marquee states, [0] for the title and [1] for the selected item; slots are [0] active,
	 * [1] position, [2] and [3] bounds, [4] start delay, [5] direction, as set by
	 * setMenuScrollData.
	 */
	private static final int[][]	scrInfo					= new int[2][6];

	/**
	 * 24 ints: [0] volume (0 or 25), [1] vibra, [2] language index with 5 meaning not chosen,
	 * [4..16] game options, [17..21] char codes of the saved name.
	 */
	protected static int[]			options;

	/**
	 * Set by startLoading and cleared by stopLoading; while set, input is ignored and only the
	 * loading screen is drawn; volatile so a write on one thread is seen on another.
	 */
	private static volatile boolean	showLoading;
	private static int				loadingFrame;

	/**
	 * Uptime when the sound question (menu 30) opened; soundSplashTime is the elapsed ms, and the
	 * menu closes on its own at 9999.
	 */
	private static long				soundSplashStart;
	private static int				soundSplashTime;
	private static int				soundSplashTimeHelper	= -1;

	/**
	 * Set by onLoadingDone; the last splash image cannot be left before this is true.
	 */
	private static boolean			resourceLoadingDone		= false;
	private static boolean			titleMusicStarted		= false;

	/**
	 * Created in init, so playSound, updateVolume and stopMusic check it for null during the
	 * earlier splash steps.
	 */
	private static ISound			sound;


	private static boolean			uploadingPrevHighscore		= false;
	private static boolean			tryToUploadPrevHighscore	= true;

	/**
	 * A guest fails condition 2 in evaluateCondition.
	 */
	public static boolean			isGuest;

	/**
	 * String index browsed on menu 36, wrapping at both ends through action 33.
	 */
	private static int				currentTranslationString;

	// Rendering
	// ----------------------------------------------------------------------------------------------------------------

	private static Font				textScreenFont			= GCanvas.FONT_MEDIUM;

	protected static final void onDraw(Graphics g)
	{
		// The loading overlay replaces every mode's drawing while it is shown.
		if (showLoading)
		{
			drawLoading(g);
		}
		else
		{
			switch (mode)
			{
				case 0:
					drawSplash(g);
					break;
				case 1:
					drawMenu(g, currentMenu);
					break;
				case 2:
					Game.onDraw(g);
					break;
			}
		}
	}

	/**
	 * Each step does one piece of startup work and mostly returns, so frames are drawn between
	 * steps: 1 reads the stores, 2 waits for loading, 3 and 4 initialise, 5 and 6 ask for language
	 * and sound, 7 shows the splash images, 8 jumps to 10, which opens the main menu.
	 */
	private static final void handleSplash()
	{
		if (splashMode == 0)
		{
			// show loading bar / wait 1 frame
			splashMode++;
		}

		if (splashMode == 1)
		{
			// The options must be read here, before RM.load, because the language chosen from them
			// decides which strings load.
			loadRMS();

			splashMode++;
			return;
		}

		if (splashMode == 2)
		{
			// Starts loading only when nothing is loaded yet; this step ends only when
			// onLoadingDone increments splashMode to 3.
			if (RM.getNumResources() == 0)
			{
				RM.load();
			}
		}

		if (splashMode == 3)
		{
			// init reads sizes and table 235 from RM, so it has to wait for step 2 to finish.
			GCanvas.initSprites();
			init();

			splashMode++;
			return;
		}

		if (splashMode == 4)
		{
			Game.init();

			splashMode++;
			return;
		}

		if (splashMode == 5)
		{
			// Menu 31's action 23 sets the language and increments splashMode itself, so this step
			// doesn't.
			if (options[2] == 5)
			{
				// no valid language set yet
				changeMenu(31, false);
			}
			else
			{
				// do nothing
				splashMode++;
			}

			return;
		}

		if (splashMode == 6)
		{
			if (soundPresent)
			{
				// Fills the countdown text before the first frame of menu 30; onInput keeps it up
				// to date afterwards.
				prepareSoundSplash();

				soundSplashStart = GCanvas.getUptimeMillis();
				changeMenu(30, false);
			}
			else
			{
				// do nothing
				splashMode++;
			}

			return;
		}

		// Let's show splash screen in intervals and return to main menu
		if (splashMode == 7)
		{
			// advanceSplash increments splashMode once the last image has been dismissed.
			advanceSplash(skipSplash());
			return;
		}

		if (splashMode == 8)
		{
			// Jumps straight to 10, so step 9 is passed over here.
			splashMode += 2;
		}

		if (splashMode == 9)
		{
			return;
		}

		if (splashMode == 10)
		{
			// changeMenu also switches to mode 1, so this is the last call of handleSplash.
			changeMenu(0, false);
		}

		advanceSplash(skipSplash());
	}

	private static final void prepareSoundSplash()
	{
		String status = RM.t(66);
		if (options[0] != 0)
		{
			status = RM.t(65);
		}

		// Variable text 3 gets the on or off label and GCanvas.getSecond applied to 10999 minus
		// the elapsed ms.
		RM.prepareVarText(3, status, String.valueOf(GCanvas.getSecond(10999 - soundSplashTime)));
	}

	protected static final void onInput()
	{
		// No keys are consumed while loading, so presses made during it stay queued until
		// stopLoading or stopLoadingRefresh resets the keys.
		if (showLoading)
		{
			return;
		}

		if (mode == 0)
		{
			handleSplash();
			return;
		}

		// Sound ticks
		if (sound != null)
		{
			sound.tick();
		}

		// Menu stuff
		if (processSoftKeys())
		{
			// A soft key ends the input step, so one key press never also triggers a menu or game
			// action.
			return;
		}

		// Keys
		// ---------------------------------------------------------------------------------------------
		if (mode == 2)
		{
			// The game gets input only while no delayed menu is counting down.
			if (delayedMenuCountDown < 0)
			{
				Game.onInput();
			}
			else
			{
				delayedMenuCountDown--;
				if (delayedMenuCountDown == 0)
				{
					changeMenu(delayedMenu, false);
				}
			}
		}
		// -----------------------------------------------------------------------------------------------

		if (mode == 1)
		{
			int menuType = getMenuType(currentMenu);

			if (menuType == 3)
			{
				// The name entry menu reads the keys itself, so the navigation below doesn't run
				// for it.
				enterNameInput();

				return;
			}

			// navigation keys --------------------------------------------------------------------
			if (GCanvas.consumeUP())
			{
				// Direction -1 makes setSelection skip disabled items upwards; wrapping past the
				// top is also handled there.
				setSelection(currentMenu, selectedItem - 1, -1, false);
			}
			if (GCanvas.consumeDOWN())
			{
				setSelection(currentMenu, selectedItem + 1, 1, false);
			}

			// item selectable for all Menus
			if (GCanvas.consumeFIRE())
			{
				menuItemSelected();
			}

			// sound test splash
			if (currentMenu == 30)
			{
				// The timer runs in the input step; at 9999 ms the splash moves on to step 7 as if
				// a sound choice had been made, without saving one.
				soundSplashTime = (int)(GCanvas.getUptimeMillis() - soundSplashStart);
				if (soundSplashTime >= 9999)
				{
					splashMode++;
					changeMode(0);
				}
				else
				{
					prepareSoundSplash();
					// refreshMenu rebuilds the menu so the new countdown text is drawn.
					refreshMenu();
				}
			}

			// Controlling slider editor bar ---------------------------------------

			if (menuType == 6)
			{
				if (GCanvas.consumeLEFT())
				{
					// On slider menus the item's target is the row index into table 235 that
					// designParamChange edits.
					designParamChange(getMenuItemTarget(currentMenu, selectedItem), -1);
				}
				if (GCanvas.consumeRIGHT())
				{
					designParamChange(getMenuItemTarget(currentMenu, selectedItem), +1);
				}
			}

			if (currentMenu == 36)
			{
				if (GCanvas.consumeLEFT())
				{
					// Left and right step through the strings on menu 36 by way of action 33.
					performMenuAction(33, -1);
				}
				if (GCanvas.consumeRIGHT())
				{
					performMenuAction(33, +1);
				}
			}
			// ----------------------------------------------------------------------
		}

	}

	private static final void enterNameInput()
	{
		// Key masks 1 and 4 switch fields, 32768 toggles the input method, 65536 writes an
		// underscore, 8 and 2 move the cursor, and 32 << k is digit key k.
		if (GCanvas.consumeKey(1))
		{
			setSelection(currentMenu, selectedItem - 1, -1, false);
		}
		if (GCanvas.consumeKey(4))
		{
			setSelection(currentMenu, selectedItem + 1, 1, false);
		}


		if (GCanvas.consumeKey(32768))
		{
			performMenuAction(58);
			return;
		}

		if (GCanvas.consumeKey(65536))
		{
			enterNameChar('_');
			enterNamePos(1);

			multiTapReset();

			return;
		}
		if (GCanvas.consumeKey(8))
		{
			enterNamePos(-1);

			return;
		}
		if (GCanvas.consumeKey(2))
		{
			enterNamePos(1);

			return;
		}

		// Multi-tap: number keys 0-9
		for (int k = 0; k <= 9; k++)
		{
			// Pressing the same key again within the countdown cycles through its letters; another
			// key first commits the pending letter by moving the cursor. For example, key 2
			// pressed twice in mode 0 writes A, then replaces it with B.
			if (GCanvas.consumeKey(32 << k))
			{
				// Keys with a single character commit on the next call; the others wait 12 calls
				// for another press.
				multiTapCountdown = multiTapChars[k].length > 1 ? 12 : 1;

				if (k == multiTapKey && inputType != 2)
				{
					multiTapPos++;
					multiTapPos %= multiTapChars[k].length;
				}
				else
				{
					if (multiTapChar != 0)
					{
						enterNamePos(1);
					}

					multiTapKey = k;
					multiTapPos = 0;
				}

				multiTapChar = multiTapChars[k][multiTapPos];

				if (inputType == 0)
				{
					multiTapChar = Character.toUpperCase(multiTapChar);
				}
				else if (inputType == 2)
				{
					multiTapChar = multiTapChars[k][multiTapChars[k].length - 1];
				}

				enterNameChar(multiTapChar);
			}
		}

		// When the countdown runs out, the letter is committed; multiTapReset sets the countdown
		// to -1, so it can reach 0 again only after a new press.
		if (--multiTapCountdown == 0)
		{
			enterNamePos(1);
			multiTapReset();
		}

		int right = menus[currentMenu][4];
		int left = menus[currentMenu][3];

		if (enterNameMax == 0)
		{
			// Hides the right soft key while the buffer is empty.
			right = -1;
		}

		GCanvas.setSoftButton(left, right);
	}

	// Drawing menu
	// ----------------------------------------------------------------------------------------------------------------

	private static final void drawEnterNameItem(Graphics g, Font font, String header, String nameText, int off, int x,
			int y, int w, int h)
	{
		// Draws the header, then the frame below it, then the name clipped to the frame and
		// shifted left by off so the cursor end stays visible.
		drawMenuItem(g, font, 0xFFFE9B26, header, x, y, Graphics.TOP | Graphics.LEFT);
		y += h;

		g.setColor(0xFFFE9B26);
		g.drawRect(x, y, w, h);

		GCanvas.pushClip(g);
		GCanvas.clipRect(g, x, y, w, h);

		g.setColor(0xFFFE9B26);
		g.drawString(nameText, x + 2 - off, y + 1, Graphics.TOP | Graphics.LEFT);

		GCanvas.popClip(g);
	}

	private static final void drawEntername(Graphics g, int yy, StringBuffer name, int nameIdx, int maxLength)
	{
		int h = GCanvas.FONT_MEDIUM_HEIGHT + 2;
		Font fn = GCanvas.FONT_MEDIUM;

		g.setFont(fn);

		int x = 4;
		// Places the header and name rows just above the middle of the item area.
		int y = getMenuItemTop() + ((MENU_ITEM_BOTTOM - getMenuItemTop()) >> 1) - h;
		int tx = MENU_TEXT_WIDTH - 1;

		String nameText = name.toString().trim();

		{
			// draw cursor
			int off = 0;

			char curChar = name.charAt(enterNamePos);

			int cursStart = 0;
			int i;
			for (i = 0; i < enterNamePos; i++)
			{
				// The cursor's x is the sum of the widths of the characters before it; while a tap
				// is pending, the width comes from the pending character.
				cursStart += RM.getCharWidth(name.charAt(i), fn);
			}
			cursStart += x + 1;

			int curCharWidth = multiTapCountdown < 0 ? RM.getCharWidth(name.charAt(enterNamePos), fn) : RM
					.getCharWidth(multiTapChar, fn);

			if (cursStart + curCharWidth > tx)
			{
				// Scrolls the name left by the overflow: with the cursor at x 120, a width of 8
				// and tx 120, off is 8.
				off = cursStart + curCharWidth - (tx);
			}

			cursStart -= off;

			y += h;

			// The cursor is hidden on one call in eight, which makes it blink.
			if ((GCanvas.getGlobalFrameCount() & 7) != 0)
			{
				g.setColor(0xFF0A0A0A);

				if (curChar == ' ')
				{
					g.drawLine(cursStart, y + 2, cursStart, y + h - 2);
				}
				else
				{
					g.fillRect(cursStart, y + 2, curCharWidth + 1, h - 4);
				}
			}

			drawEnterNameItem(g, fn, RM.t(getMenuItemCaption(menuItems[nameIdx][0])), nameText, off, x, y - h, tx, h);

			// String 191 is the input method label set by setSelection or action 58; the bottom
			// left shows the trimmed length against the maximum, for example 3/5.
			drawMenuItem(g, fn, 0xFFFE9B26, RM.t(191), GCanvas.width - 4, MENU_ITEM_BOTTOM - h, Graphics.RIGHT
					| Graphics.TOP);
			drawMenuItem(g, fn, 0xFFFE9B26, nameText.length() + "/" + maxLength, 4, MENU_ITEM_BOTTOM - h,
					Graphics.LEFT | Graphics.TOP);
		}
	}

	private static final boolean skipSplash()
	{
		// Any key skips the current splash image; the key is consumed.
		return GCanvas.consumeAnyKey();
	}

	private static final void advanceSplash(boolean skip)
	{
		// The first call at step 7 stamps the time and shows image 1; calls from onLoadingStep
		// before that do nothing.
		if (splashStartTime == 0 && (splashMode == 7))
		{
			splashStartTime = GCanvas.getUptimeMillis();
			currentSplashID = 1;
		}
		else if (splashStartTime > 0)
		{
			final int SHOWTIME = (int)(GCanvas.getUptimeMillis() - splashStartTime);

			// The last image stays until a key is pressed or 10000 ms pass, and in either case
			// only after loading is done.
			if (splashMode == 7 && currentSplashID == finalSplashID)
			{
				final int TIMELIMIT = 10000;

				if ((skip || (TIMELIMIT - SHOWTIME) <= 0) && resourceLoadingDone)
				{
					RM.forget(currentSplashID);
					splashMode++;
				}
			}
			else if (skip || SHOWTIME > 2000)
			{
				currentSplashID++;

				if (currentSplashID > finalSplashID)
				{
					currentSplashID = finalSplashID;
				}
				else
				{
					RM.forget(currentSplashID - 1);
				}

				// Moves the start time to now, so the next image gets its own full period.
				splashStartTime += SHOWTIME;
			}
		}

	}

	private static final void setInitialOptions(boolean full)
	{
		if (options == null)
		{
			options = new int[24];
		}

		// A full reset marks the language as unchosen and takes volume and vibra from the JAD
		// defaults; action 24 passes false and keeps those three.
		if (full)
		{
			// language
			options[2] = 5;
		}

		if (full)
		{
			// volume
			options[0] = soundDefault ? 25 : 0;

			// vibra
			options[1] = vibraDefault ? 1 : 0;
		}

		// game options
		{
			for (int i = 4; i < 17; i++)
			{
				// Options 3 and 17 to 23 are left as they are unless the array was just created,
				// in which case they are 0.
				options[i] = 0;
			}
		}

		Game.setOptionDefaults();
	}

	public static final int getOption(int idx)
	{
		return options[idx];
	}

	public static final void setOption(int idx, int val)
	{
		// Writes only in memory; saveOptions is what stores the options.
		if (val != options[idx])
		{
			options[idx] = val;
		}
	}


	/**
	 * Pads 'def' with spaces to 'len' chars; if 'startOption' is positive, the chars are also written to the options
	 * starting with 'startOption'
	 */
	private static final StringBuffer createInputBuffer(String def, int startOption, int len)
	{
		StringBuffer sb = new StringBuffer(len);

		// setLength cuts a default longer than len and pads with NUL chars, which the loop turns
		// into spaces.
		sb.insert(0, def);
		sb.setLength(len);

		for (int i = def.length(); i < len; i++)
		{
			sb.setCharAt(i, ' ');
		}

		// A startOption of 0 means nothing is written to the options; action 17 passes 17 to store
		// the name as char codes in options 17 to 21.
		if (startOption > 0)
		{
			int end = startOption + len;
			for (int i = startOption; i < end; i++)
			{
				options[i] = sb.charAt(i - startOption);
			}
		}

		return sb;
	}

	// RMS
	// -----------------------------------------------------------------------------------------------------------------

	private static final void loadRMS()
	{
		String[] stores = new String[2];
		// Store 0 holds the options and store 1 the highscores, both named after the MIDlet-Name
		// from the JAD.
		stores[0] = midletInfo[0] + "_opt";
		stores[1] = midletInfo[0] + "_his";

		RM.initRMS(stores);

		// Stored options for this game (sound, vibra, language, etc.)
		options = RM.getRMSInts(0);
		if (RM.getRMSError() == 1)
		{
			setInitialOptions(true);
		}
		else if (options.length != 24) // invalid number of options
		{
			RM.deleteRecordStore(0);
			options = null;

			setInitialOptions(true);
			RM.setStoreDirty(0);
		}


		// Locally stored highscores
		loadHighscore();

		int lngIdx = options[2];
		// A forced language wins and is written into options[2]; otherwise an unchosen language
		// (5) displays as index 0, while options[2] stays 5 so splash step 5 asks for one.
		if (forcedLang != null)
		{
			// override language setting by reading values from jad
			RM.setLocale(forcedLang);
			options[2] = RM.languageIndex;
		}
		else
		{
			// if language wasn't identified yet, use the first one
			if (lngIdx == 5)
			{
				lngIdx = 0;
			}

			RM.setLocale(lngIdx);
		}
	}

	// Local highscore -----------------------------------------------------------------------------------------

	private static final void loadHighscore()
	{
		// Each call starts from a fresh zeroed table, so a missing store or a short read leaves
		// the remaining slots empty.
		localHighscoreScoreTable = new int[29][1];

		final byte[] b = RM.getRMS(1, false);

		if (RM.getRMSError() != 1)
		{
			final DataInputStream dis = RM.getDataInput(b);

			int i = 0, j;
			try
			{
				for (i = 0; i < 29; i++)
				{
					for (j = 0; j < 1; j++)
					{
						localHighscoreScoreTable[i][j] = dis.readInt();
					}
				}
			}
			catch (Exception ex)
			{
			}
			finally
			{
				RM.closeStream(dis);
			}
		}
	}

	protected static final void doPause()
	{
		// Keys are reset and music stopped on every call, even when already paused.
		GCanvas.resetKeys();

		stopMusic();

		// already paused
		if (paused)
		{
			return;
		}

		paused = true;

		if (mode == 0)
		{
			// game startup
			pausedOnSplash = true;
		}
		else if (mode == 2 || getMenuType(currentMenu) != 4)
		{
			// game, or a menu that doesn't leave the game
			userPause(true);
		}
	}

	/**
	 * In game mode, switches to a pending delayed menu or else to the pause menu
	 */
	public static final void userPause(boolean force)
	{
		if (mode == 2)
		{
			// Countdown values above 0 mean a menu is waiting: it is shown at once and the
			// countdown is cancelled.
			if (delayedMenuCountDown > 0)
			{
				// a delayed menu is pending
				delayedMenuCountDown = -1;
				changeMenu(delayedMenu, false);
			}
			else
			{
				// else show pause menu
				changeMenu(11, false);
			}
		}
	}

	private static final int getMaxPos(StringBuffer sb)
	{
		int p = 0;
		final int len = sb.length();

		for (int i = 0; i < len; i++)
		{
			if (sb.charAt(i) == ' ')
			{
				break;
			}

			p++;
		}

		// Counts characters up to the first space; without a space the result is len - 1, so the
		// cursor stays on the last slot. Examples: "AB   " gives 2, "ABCDE" gives 4.
		return p < len ? p : len - 1;
	}

	// Multi-tap
	// -----------------------------------------------------------------------------------------------------------------

	private static final void multiTapReset()
	{
		// A countdown of -1 means no tap is pending, so enterNameInput's decrement does not reach
		// 0 and commit anything.
		multiTapCountdown = -1;
		multiTapChar = 0;
		multiTapPos = -1;
		multiTapKey = 0;
	}

	private static int		multiTapCountdown;
	private static char		multiTapChar;
	private static int		multiTapPos;
	private static int		multiTapKey;
	/**
	 * Indexed by the digit of the key; each list ends with the digit itself, which digit mode
	 * writes directly.
	 */
	private static char[][]	multiTapChars	= new char[][] { //
			{ '0' }, //
					{ '1' }, //
					{ 'a', 'b', 'c', '2' }, //
					{ 'd', 'e', 'f', '3' }, //
					{ 'g', 'h', 'i', '4' }, //
					{ 'j', 'k', 'l', '5' }, //
					{ 'm', 'n', 'o', '6' }, //
					{ 'p', 'q', 'r', 's', '7' }, //
					{ 't', 'u', 'v', '8' }, //
					{ 'w', 'x', 'y', 'z', '9' } //
					};

	// actions and callbacks
	// ----------------------------------------------------------------------------------------------------------------

	protected static final int getMenuType(int menu)
	{
		// menus rows: [0] caption, [1] menu type, [2] icon, [3] and [4] left and right soft key
		// indexes into GCanvas.softkeys.
		return menus[menu][1];
	}

	public static final int getMenuCaption(int menu)
	{
		final byte caption = menus[menu][0];
		// Read unsigned, so caption ids 128 to 254 work, while the byte -1 (255) means no caption.
		return (caption != -1) ? (caption & 0xFF) : -1;
	}

	private static final StringBuffer getEnterNameBuffer()
	{
		// Item 0 edits the name; any other item edits the phone number buffer.
		return selectedItem == 0 ? connectedUserName : connectedPhoneNumber;
	}

	private static final void enterNameBack()
	{
		StringBuffer name = getEnterNameBuffer();

		// On a blank after the text, the character before the cursor is deleted: "AB   " with the
		// cursor at 2 becomes "A    " with the cursor at 1.
		boolean space = name.charAt(enterNamePos) == ' ' && enterNamePos > 0;

		// A pending tap is committed first so the deletion acts on settled text.
		if (multiTapCountdown >= 0)
		{
			if (enterNamePos == enterNameMax)
			{
				enterNamePos(1);
			}

			multiTapReset();
		}

		final int last = name.length() - 1;
		if (space)
		{
			enterNamePos(-1);
		}
		// Shifts the tail left one slot over the cursor position and pads the end with a space.
		for (int s = enterNamePos; s < last; s++)
		{
			name.setCharAt(s, name.charAt(s + 1));
		}
		name.setCharAt(last, ' ');

		enterNamePos(-1);
		if (space)
		{
			enterNamePos(1);
		}
	}

	private static final void enterNamePos(int delta)
	{
		enterNameMax = getMaxPos(getEnterNameBuffer());
		// The limit is recomputed from the buffer each time, so the cursor cannot move past the
		// first blank.
		enterNamePos = Math.max(0, Math.min(enterNamePos + delta, enterNameMax));
	}

	private static final void enterNameChar(char c)
	{
		StringBuffer n = getEnterNameBuffer();
		// Overwrites in place; nothing is inserted or shifted.
		n.setCharAt(enterNamePos, c);
		enterNameMax = getMaxPos(n);
	}

	private static final void menuItemSelected()
	{
		if (selectedItem >= 0)
		{
			// text screens use the first item's action
			int item = getMenuType(currentMenu) == 2 || currentMenu == -1 ? 0 : selectedItem;

			byte[] m = menuItems[currentMenu][item];

			// Both bytes are read unsigned, so an argument byte of -1 arrives as 255.
			performMenuAction(m[2] & 0xFF, m[3] & 0xFF);
		}
		else
		{
			performMenuAction(3);
		}
	}

	private static final void menuVolumeChanged(int num, int textIdx, int option)
	{
		int val = options[option];

		boolean sound = (option == 0);

		if (sound)
		{
			// Only the sound option toggles here, between 0 and 25; other options only reapply the
			// volume.
			options[option] = val == 0 ? 25 : 0;
		}

		Menu.sound.setVolume(options[0], options[0]);
		if (sound)
		{
			// volume menu opened from the pause menu
			if (currentMenu == 12 && menuCaller[12] == 11)
			{
				playSound(54);
			}
			else
			{
				playMusic(false);
			}
		}

		refreshMenu();
	}

	private static final void prepareVolumeText()
	{
		// Variable text 2 shows on or off for the volume menu.
		final String status = options[0] == 0 ? RM.t(66) : RM.t(65);
		RM.prepareVarText(2, status);
	}

	public static final void performMenuAction(int act)
	{
		performMenuAction(act, -1);
	}

	public static final void performMenuAction(int act, int arg)
	{
		// Actions handled here are navigation, startup and settings; anything not matched here or
		// in the default branch goes to Game.performMenuAction.
		switch (act)
		{
			case 0:
				break;

			case 1:
				menuItemSelected();
				break;

			case 2:
				performMenuAction(3);
				break;

			case 3:
				// Back returns to the recorded caller, or resumes the game when the caller is -2.
				if (menuCaller[currentMenu] != -2)
				{
					changeMenu(menuCaller[currentMenu], false);
				}
				else
				{
					performMenuAction(4);
				}
				break;

			case 4:
				changeMode(2);
				break;

			case 5:
				// 5 records the current menu as the caller and keeps its selection; 6 opens the
				// menu without either.
				changeMenu(arg, true);
				break;

			case 6:
				changeMenu(arg, false);
				break;

			case 7:
				// Soft buttons are cleared before Game sets up a new game in mode 2.
				GCanvas.setSoftButton(-1, -1);
				Game.initGame(true);
				changeMode(2);
				break;

			case 13:
				Game.restart(true);
				changeMode(2);
				break;

			case 15:
				performMenuAction(6, 0);
				break;

			case 16:
				stop();
				break;

			case 24:
				startLoading(107);

				// Deletes both stores, resets the options without touching volume, vibra and
				// language, then rebuilds the highscore table from the deleted store.
				RM.deleteAllRecordStores();

				setInitialOptions(false);

				localCommunityHighscore = 0;

				loadHighscore();

				stopLoadingRefresh();

				performMenuAction(3);
				break;

			case 26:
				int opt = options[arg];
				// Toggles the option given by arg between 0 and 1.
				options[arg] = opt == 0 ? 1 : 0;

				refreshMenu();
				break;

			case 32:
				openDebugMenu(36);
				break;
			case 33:
				currentTranslationString += arg;
				// Wraps in both directions, then copies the raw string into slot 200 so the menu
				// shows it.
				if (currentTranslationString < 0)
				{
					currentTranslationString = RM.getNumStrings() - 1;
				}
				if (currentTranslationString >= RM.getNumStrings())
				{
					currentTranslationString = 0;
				}

				RM.setString(200, RM.getRawString(currentTranslationString));
				updateTranslationStringCounter();

				refreshMenu();
				break;

			default:
				if (act == 34)
				{
					openDebugMenu(37);
				}
				else if (act == 23)
				{
					startLoading(105);

					RM.setLocale(arg);
					options[2] = RM.languageIndex;

					saveOptions();

					onLanguageChanged();

					stopLoadingRefresh();

					// After startup, the language menu behaves like any other and goes back;
					// during startup, onInput runs at once so the splash continues in the same
					// call.
					if (splashMode >= 10)
					{
						performMenuAction(3);
					}
					else
					{
						splashMode++;
						changeMode(0);
						onInput();
					}
				}
				else if (act == 58)
				{
					// only name input allows changing input method
					if (selectedItem == 0)
					{
						// Only the name field toggles its method; the phone field stays in digit
						// mode.
						if (inputTypeName == 0)
						{
							inputTypeName = 1;
						}
						else
						{
							inputTypeName = 0;
						}

						RM.setString(191, RM.t(192 + inputTypeName));
						inputType = inputTypeName;
						multiTapReset();
					}

				}
				else if (act == 17)
				{
					// Stores the name in options 17 to 21 and saves, then commits the highscore
					// kept by prepareHighscoreEntry.
					tmpConnectedUserName = connectedUserName.toString();

					createInputBuffer(tmpConnectedUserName, 17, 5);
					saveOptions();

					addLocalHighscoreCandidate();

					changeMenu(0, false);
				}
				else if (act == 18)
				{
					enterNameBack();
				}
				else if (act == 25)
				{
					menuVolumeChanged(1, getMenuItemCaption(currentMenu, selectedItem), arg);
				}
				else if (act == 45)
				{
					// Turning sound on keeps a non-zero volume and sets 25 only when it was 0;
					// both choices go back to splash mode 0 at the next step.
					if (options[0] == 0)
					{
						options[0] = 25;
					}

					splashMode++;
					changeMode(0);

					saveOptions();
				}
				else if (act == 46)
				{
					options[0] = 0;

					splashMode++;
					changeMode(0);

					saveOptions();
				}
				else if (act == 29)
				{
					shellOutIplay();
				}
				else if (act == 30)
				{
					shellOutSprint();
				}
				else
				{
					Game.performMenuAction(act, arg);
				}
				break;
		}
	}

	private static final void openDebugMenu(int menu)
	{
		// In game, the right soft key (entry 4) and the back item added in init (caption 37) are
		// switched from entries 1 and 3 to 4, so the debug menus can be left without going through
		// menu navigation.
		byte item = (byte)(mode == 2 ? 4 : 1);
		menus[menu][4] = item;

		int last = getMenuItemCount(menu) - 1;
		if (getMenuItemCaption(menu, last) == 37)
		{
			item = (byte)(mode == 2 ? 4 : 3);
			menuItems[menu][last][2] = item;
		}

		changeMenu(menu, true);
	}

	private static final void shellOutIplay()
	{
		try
		{
			// After the platform request the main menu opens; an exception leaves the current menu
			// as it is.
			MIDP20Proxy.platformRequest(FourWheelX2D.instance, exitURL);
			performMenuAction(6, 0);
		}
		catch (Exception ex)
		{
		}
	}

	private static final void shellOutSprint()
	{
	}

	public static final void refreshMenu()
	{
		if (mode != 1)
		{
			return;
		}

		final int lastItem = selectedItem;
		// Rebuilding the same menu with menuEffect false keeps the selection, except on menus of
		// type 4.
		changeMenu(currentMenu, false);

		boolean jumpToPrevious = true;

		// only restore the previous selection if that item still exists and is enabled
		final int menuType = getMenuType(currentMenu);
		if (menuType != 2 && menuType != 5)
		{
			// On text and highscore screens the old top line is restored as it was.
			jumpToPrevious = lastItem < menuItems[currentMenu].length && menuItems[currentMenu][lastItem][4] != 0;
		}

		if (jumpToPrevious)
		{
			setSelection(currentMenu, lastItem, 0, false);
		}
	}

	private static final void drawSplash(final Graphics g)
	{
		// The last splash image gets a different background from the ones before it.
		g.setColor(currentSplashID != finalSplashID ? 0xFFFFFFFF : 0xFF005070);
		g.fillRect(0, 0, GCanvas.width, GCanvas.height);

		if (currentSplashID >= 1 && currentSplashID <= finalSplashID && RM.isLoaded(currentSplashID))
		{
			GCanvas.drawImage(currentSplashID, GCanvas.width >> 1, GCanvas.height >> 1, Graphics.HCENTER
					| Graphics.VCENTER);
		}

		// Loading bar
		if (splashMode >= 2 && splashMode < 7)
		{
			// Sizes are fractions of 1024 of the screen: at 240 px wide, w0 = 240 * 819 >> 10 =
			// 191, made even as 190, and x0 = 23.
			int w0 = (GCanvas.width * 819) >> 10;
			int h0 = (GCanvas.height * 41) >> 10;
			int x0 = (GCanvas.width * 102) >> 10;
			int y0 = (GCanvas.height * 921) >> 10;

			int w1 = (GCanvas.width * 798) >> 10;
			int h1 = (GCanvas.height * 20) >> 10;

			// Even sizes let the inner bar sit centred by halving the difference.
			if ((w0 & 0x1) != 0)
			{
				w0--;
			}
			if ((h0 & 0x1) != 0)
			{
				h0--;
			}
			if ((w1 & 0x1) != 0)
			{
				w1--;
			}
			if ((h1 & 0x1) != 0)
			{
				h1--;
			}

			// The inner bar stays at least 2 px smaller than the frame, and the frame is at least
			// 4 px tall.
			if (w0 - w1 < 2)
			{
				w1 = w0 - 2;
			}

			if (h0 - h1 < 2)
			{
				h1 = h0 - 2;
			}

			if (h0 < 4)
			{
				h0 = 4;
				h1 = 2;
			}

			int x1 = x0 + ((w0 - w1) >> 1);
			int y1 = y0 + ((h0 - h1) >> 1);
			// The fill is the loading value as a share of 238: with w1 = 186 and a loading value
			// of 119, (190464 / 238 = 800) * 119 >> 10 gives 92 px.
			final int l1 = ((w1 << 10) / 238) * RM.getCurrentLoading() >> 10;

			g.setColor(0xFFC0C0C0);
			g.fillRect(x0, y0, w0, h0);
			g.setColor(0xFFF2D004);
			g.fillRect(x1, y1, l1, h1);
		}
		else if (splashMode == 7 && !showLoading) // not while the loading indicator is shown
		{
			// Continue prompt
			int sy = GCanvas.getHeight() - GCanvas.FONT_SMALL_HEIGHT - 5;

			sy += 2;
			g.setFont(GCanvas.FONT_SMALL);
			final String t = RM.t(185);
			final int sx = (GCanvas.getWidth() - GCanvas.FONT_SMALL.stringWidth(t)) >> 1;
			g.setColor(0); // black
			// Four copies offset by 1 px give the prompt an outline before it is drawn on top.
			g.drawString(t, sx + 1, sy, Graphics.TOP | Graphics.LEFT);
			g.drawString(t, sx - 1, sy, Graphics.TOP | Graphics.LEFT);
			g.drawString(t, sx, sy + 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(t, sx, sy - 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xFFFE9B26);
			g.drawString(t, sx, sy, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static final void setupLayout()
	{
		MENU_SEPERATOR_HEIGHT = GCanvas.getSpriteHeight(0) + 3;
		// The title row is large font height plus 5 px.
		MENU_SEPERATOR_TOP = 2 + GCanvas.FONT_LARGE_HEIGHT + 1 + 2;

		MENU_SCROLLTEXT_BOTTOM = GCanvas.getSoftKeyAreaTop();
		// The bottom bound is the soft key area top or the screen bottom minus image 27 and 3 px,
		// whichever is higher on screen.
		MENU_SCROLLTEXT_BOTTOM = Math.min(MENU_SCROLLTEXT_BOTTOM, GCanvas.height - RM.getHeight(27) - 2 - 1);

		// The scroll text area has zero height, so items end one separator height above the bottom
		// bound.
		MENU_SCROLLTEXT_TOP = MENU_SCROLLTEXT_BOTTOM;
		MENU_ITEM_BOTTOM = MENU_SCROLLTEXT_TOP - MENU_SEPERATOR_HEIGHT;
		MENU_SEPERATOR_BOTTOM = MENU_ITEM_BOTTOM;

		MENU_TEXT_WIDTH = GCanvas.width - 8;
	}

	private static final void init()
	{
		setupLayout();

		// Both arrays are sized to the number of menus, so every menu id has a caller and a
		// remembered selection.
		menuCaller = new byte[menus.length];
		setMenuCaller(0, 28);
		setMenuCaller(6, 1);

		menuSelection = new byte[menus.length];
		menuItemWidths = new int[24];

		// no language change
		if (forcedLang != null)
		{
			// Removing items here, before any menu is shown, means the selections and widths are
			// computed on the shortened lists.
			stripMenuItem(12, 64);
		}

		// remove option menus
		if (!soundPresent)
		{
			stripMenuItem(12, 1);
			stripMenuItem(12, 2);
		}

		// no shellout to catalog -> don't show more games
		if (exitURL == null)
		{
			stripMenuItem(0, 126);
		}

		onLanguageChanged();

		// menu items for the design params editor
		final int numParams = RM.getHeight(235);
		for (int a = 0; a < numParams; a++)
		{
			// One item per row of table 235: caption from column 0, action 37 (handled by Game)
			// and the row index as the argument.
			addMenuItem(37, RM.getValue(235, a, 0), 37, a, RM.getValue(235, a, 8));
		}
		// back button
		addMenuItem(37, 37, 3, -1, 0);

		// keep only the first menu item of the translation screen
		final byte[] newLast = menuItems[34][0];
		// Menu 34 keeps only a copy of its first item.
		final byte[][] newTrans = new byte[1][6];
		for (int i = 0; i < 1; i++)
		{
			System.arraycopy(newLast, 0, newTrans[i], 0, 6);
		}

		menuItems[34] = newTrans;

		// name entry starts from the name saved last time (options 17-21)
		char[] name = new char[5];
		for (int i = 0; i < 5; i++)
		{
			name[i] = (char)options[17 + i]; // 0 when none was saved, which trim() drops
		}
		// The saved name becomes the start of the editable buffer, padded to 5 chars.
		connectedUserName = createInputBuffer(new String(name).trim(), 0, 5);

		// Sound is created last, after Game.init has run at splash step 4, so Game.prepareSounds
		// can register its sounds.
		initSound();
	}

	private static final void onLanguageChanged()
	{
		// Variable text 0 gets the MIDlet name and version, 21 the two soft key labels.
		RM.prepareVarText(0, midletInfo);

		// swapped soft keys also swap the two labels
		final boolean swap = GCanvas.swapSoftKeys;

		final String lsk = swap ? RM.t(183) : RM.t(184);
		final String rsk = swap ? RM.t(184) : RM.t(183);

		RM.prepareVarText(21, new String[] { lsk, rsk });

		// the highscore list starts with empty rows (string 189, compared by identity)
		highscoreListNames = new String[5];
		for (int i = 0; i < 5; i++)
		{
			// Every row holds the same string object, which drawHighscore compares by identity to
			// spot empty rows.
			highscoreListNames[i] = RM.t(189);
		}

		Game.onLanguageChanged();
	}

	/**
	 * Add a menu item to the end of a menu
	 */
	private static final void addMenuItem(int menu, int caption, int action, int arg, int condition)
	{
		byte items[][] = menuItems[menu];
		final int len = items.length;

		// Existing rows are copied into the new array, not shared, and the new row is enabled and
		// has no icon.
		byte[][] nItems = new byte[len + 1][6];

		for (int i = 0; i < len; i++)
		{
			System.arraycopy(items[i], 0, nItems[i], 0, 6);
		}

		nItems[len][2] = (byte)(action);
		nItems[len][3] = (byte)(arg);
		nItems[len][5] = (byte)(condition);
		nItems[len][4] = 1;
		nItems[len][1] = -1;

		// The caption is stored as a byte, so ids above 255 do not survive.
		setMenuItemCaption(nItems[len], caption);

		menuItems[menu] = nItems;
	}

	/**
	 * Removes the first item with the given caption from a menu
	 */
	private static final void stripMenuItem(int menu, int caption)
	{
		final byte[][] items = menuItems[menu];
		final int len = items.length;
		int index = -1;

		for (int i = 0; i < len; i++)
		{
			if (getMenuItemCaption(items[i]) == caption)
			{
				index = i;
				break;
			}
		}

		if (index >= 0)
		{
			// The other rows are shared with the old array, not copied.
			final byte[][] nItems = new byte[len - 1][];

			int idx = 0;
			for (int i = 0; i < len; i++)
			{
				if (i != index)
				{
					nItems[idx++] = items[i];
				}
			}

			menuItems[menu] = nItems;
		}
	}

	public static final int findMenuItem(int menu, int caption)
	{
		int count = getMenuItemCount(menu);
		int index = -1;

		for (int i = 0; i < count; i++)
		{
			if (getMenuItemCaption(menu, i) == caption)
			{
				index = i;
				break;
			}
		}

		// Returns -1 when no item has the caption.
		return index;
	}

	// Sound
	// ------------------------------------------------------------------------

	private static final void initSound()
	{
		sound = new Sound();

		// Game registers its sounds with the new player; changeMode does it again after a pause.
		Game.prepareSounds(sound);
	}

	public static final void playMusic(boolean loop)
	{
		// Music plays even at volume 0, because only playSound(int) checks the volume option.
		playSound(51, true, loop);
		titleMusicStarted = true;
	}

	public static final void playSound(int sound)
	{
		if (getOption(0) != 0)
		{
			playSound(sound, false, false);
		}
	}

	private static final void playSound(int sound, boolean background, boolean loop)
	{
		if (Menu.sound == null)
		{
			return;
		}

		// The volume is applied before each play, so option changes take effect on the next sound.
		updateVolume();

		if (sound >= 0)
		{
			Menu.sound.play(sound, background, loop);
		}
	}

	public static final void stopMusic()
	{
		try
		{
			if (sound != null)
			{
				sound.stop();
			}
		}
		catch (Exception ex)
		{
		}
		titleMusicStarted = false;
	}

	private static final void updateVolume()
	{
		if (sound == null)
		{
			return;
		}

		sound.setVolume(options[0], options[0]);
	}

	// Highscore
	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Returns true if the score ranks in the local highscore table; in that case it is kept as candidate for
	 * addLocalHighscoreCandidate()
	 */
	public static final boolean prepareHighscoreEntry(int table, int score, byte[] entry, int sort)
	{
		final int ranking = getHighscoreRanking(table, score, sort);

		// Only a score that ranks is kept as candidate; a score that doesn't rank leaves the
		// previous candidate in place.
		final boolean ranked = ranking > -1;

		if (ranked)
		{
			localHighscoreCandidateTable = table;
			localHighscoreCandidateScore = score;
			localHighscoreCandidateSort = sort;
			localHighscoreCandidateData = entry;
		}

		return ranked;
	}

	public static final int getHighscoreRanking(int table, int score, int sort)
	{
		int ranking = -1;

		for (int i = 0; i < 1; i++)
		{
			// sort is a direction factor: with 1 a higher score ranks, with -1 a lower one. For
			// stored 50, new 40 and sort -1, -50 <= -40 ranks. An empty slot (0) ranks any score.
			if (localHighscoreScoreTable[table][i] * sort == 0 || localHighscoreScoreTable[table][i] * sort <= score
					* sort)
			{
				ranking = i;
				break;
			}
		}
		return ranking;
	}

	public static final int getHighscoreScore(int table, int pos)
	{
		return localHighscoreScoreTable[table][pos];
	}


	public static final int addLocalHighscoreCandidate()
	{
		int table = localHighscoreCandidateTable;
		int score = localHighscoreCandidateScore;
		// The ranking is computed again at commit time; with one slot per table it is 0 or -1.
		int ranking = getHighscoreRanking(table, score, localHighscoreCandidateSort);
		int[] scores = localHighscoreScoreTable[table];

		if (ranking >= 0)
		{
			// With one slot, j starts below ranking 0, so the loop does not run and the score
			// replaces slot 0.
			for (int j = -1; j >= ranking; j--)
			{
				scores[j + 1] = scores[j];
			}

			scores[ranking] = score;

			saveHighscore();
		}

		return ranking;
	}

	// Loading "splash" screen
	// -----------------------------------------------------------------------------------------------------------

	private static final void drawLoading(Graphics g)
	{
		g.setColor(0xFF005070);
		g.fillRect(0, 0, GCanvas.width, GCanvas.height);

		// loadingFrame counts the frames drawn since startLoading.
		loadingFrame++;

		if (scrollText != null)
		{
			drawMenuItem(g, GCanvas.FONT_SMALL, 0xFFFFFFFF, scrollText, 5, GCanvas.height - GCanvas.FONT_SMALL_HEIGHT
					- 5, Graphics.TOP | Graphics.LEFT);
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Drawing Menu
	// -----------------------------------------------------------------------------------------------------------------

	private static final void drawMenu(Graphics g, int nr)
	{
		// Erase full frame buffer
		g.setColor(0xFF005070);
		g.fillRect(0, 0, GCanvas.width, GCanvas.height);

		int menuType = getMenuType(nr);
		byte[] menu = menus[nr];

		// Text screens draw their generated lines, which are null until prepareScrollText has run.
		byte[][] menuItems = getMenuItems(nr);
		if (menuItems == null)
		{
			return;
		}
		final int count = menuItems.length;

		int offsetY;

		// Background box for this menu
		g.drawImage(RM.getImage(30), 0, MENU_SEPERATOR_BOTTOM, Graphics.BOTTOM | Graphics.LEFT);

		// Caption image
		if (menuCaptionImage >= 0)
		{
			int ox = GCanvas.width - RM.getWidth(menuCaptionImage) - 4;
			int oy = getMenuSeperatorTop() - RM.getHeight(menuCaptionImage) - 4;
			g.drawImage(RM.getImage(menuCaptionImage), ox, oy, Graphics.TOP | Graphics.LEFT);
		}

		// Background/special elements without background
		Game.drawCustomMenuBackground(nr, selectedItem, 4, MENU_SEPERATOR_BOTTOM - 4);

		g.setColor(0xFF004050);
		g.fillRect(0, getMenuSeperatorTop(), GCanvas.width, MENU_SEPERATOR_HEIGHT);
		g.fillRect(0, MENU_SEPERATOR_BOTTOM, GCanvas.width, MENU_SEPERATOR_HEIGHT);

		// Bars above/beneath main item, above menu, below menu
		g.setColor(0xFF2C2929);
		g.drawLine(0, getMenuSeperatorTop(), GCanvas.width, getMenuSeperatorTop());
		g.drawLine(0, getMenuItemTop(), GCanvas.width, getMenuItemTop());
		g.drawLine(0, MENU_SEPERATOR_BOTTOM, GCanvas.width, MENU_SEPERATOR_BOTTOM);
		g.drawLine(0, MENU_SCROLLTEXT_BOTTOM, GCanvas.width, MENU_SCROLLTEXT_BOTTOM);


		int caption = getMenuCaption(nr);

		// Draw Icon

		int ox = 2;
		offsetY = 2;

		byte iconIndex = menu[2];
		if (iconIndex > 0)
		{
			ox += RM.getWidth(iconIndex) + 1;
			drawIcon(g, iconIndex, offsetY, 2);
		}

		// Draw menu title
		if (caption != -1)
		{
			String txt = RM.t(caption);

			if (scrInfo[0][0] != 0)
			{
				ox = GCanvas.width - updateScrolling(scrInfo[0]);
			}

			// A title wider than the screen starts at the marquee position instead of after the
			// icon.
			drawMenuItem(g, GCanvas.FONT_LARGE, 0xFFFE9B26, txt, ox, 2, Graphics.TOP | Graphics.LEFT);
		}

		if (count > 0)
		{
			// Draw items
			setMenuItemPosition(currentMenu, true, false);

			// Converts the eased position from fixed point, adding half a unit to round: 20992
			// becomes 21 px.
			offsetY = menuClipTop + (menuItemEase + (1 << (10 - 1)) >> 10);

			GCanvas.pushClip(g);
			GCanvas.clipRect(g, 4, menuClipTop, MENU_TEXT_WIDTH, menuClipHeight);

			switch (menuType)
			{
				case 3:
					// Type 3 menus draw the name buffer, with the header taken from the first item
					// of menu 35.
					drawEntername(g, offsetY, connectedUserName, 35, 5);
					break;

				case 5:
					drawHighscore(g, offsetY);
					break;
				default:
					// Menus whose first item has an icon get the icon layout; all others are
					// centred.
					if (menuItems[0][1] >= 0)
					{
						drawMenuItemsIconsLeft(g, nr, menuItems, count, offsetY);
					}
					else
					{
						drawMenuItemsCentered(g, menuType, menuItems, count, offsetY);
					}

					break;
			}

			GCanvas.popClip(g);

			// Draw Arrows indicating up/downscrolling
			final boolean showArrows = menuType != 2 && menuType != 3 && menuType != 5;

			// Without scrolling, frame 2 of the arrow sprite marks the top end and frame 3 the
			// bottom end; scrolling lists show frames 0 and 1.
			if (!showUpArrow && showArrows && selectedItem == 0)
			{
				GCanvas.drawSprite(0, GCanvas.width >> 1, getMenuSeperatorTop() + 2, 2);
			}

			if (!showDownArrow && showArrows && selectedItem == count - 1)
			{
				GCanvas.drawSprite(0, GCanvas.width >> 1, MENU_SEPERATOR_BOTTOM + 2, 3);
			}


			if (showUpArrow)
			{
				GCanvas.drawSprite(0, GCanvas.width >> 1, getMenuSeperatorTop() + 2, 0);
			}
			if (showDownArrow)
			{
				GCanvas.drawSprite(0, GCanvas.width >> 1, MENU_SEPERATOR_BOTTOM + 2, 1);
			}
		}

	}

	// Menu item positioning
	// ---------------------------------------------------------------------------------------

	private static final void setMenuItemPosition(int itemPosition)
	{
		// Keep selected item in visible range
		menuItemPosition = -selectedItem * itemPosition;

		if (menuItemPosition < -menuItemPositionMax)
		{
			menuItemPosition = -menuItemPositionMax;
		}

		if (menuItemPosition > 0)
		{
			menuItemPosition = 0;
		}
	}

	private static final void setMenuItemPosition(int menuId, boolean ease, boolean resetEase)
	{
		int offset = 0;

		showUpArrow = false;
		showDownArrow = false;

		int menuType = getMenuType(menuId);

		byte[][] items = getMenuItems(menuId);
		if (items == null)
		{
			return;
		}

		int numItems = items.length;
		if (menuId == -1)
		{
			// Text screens count 5 extra rows of scroll room.
			numItems = textScreenItems.length * 5;
		}

		int visibleArea = MENU_ITEM_BOTTOM - getMenuItemTop() - 4;
		int entireHeight = getMenuHeight(menuId);

		menuClipTop = getMenuItemTop() + 2;
		menuClipHeight = MENU_ITEM_BOTTOM - 2 - menuClipTop;

		if (menuType == 2)
		{
			// no extra offset for text screens
			offset = 0;
			menuClipTop += offset;
			menuClipHeight -= offset;
		}

		// A list that fits is centred and not scrolled.
		if (visibleArea >= entireHeight)
		{
			menuItemPosition = visibleArea - entireHeight >> 1;
			menuItemEase = menuItemPosition << 10;
			menuItemPositionMax = entireHeight - menuClipHeight;
		}
		else
		{
			// Enable scrolling, keep selected menu item visible
			int itemHeight = getMenuItemHeight(items[0]);
			int oldClipHeight = menuClipHeight;

			// The clip is cut to a whole number of items and centred in the space left over.
			int numVisible = menuClipHeight / itemHeight;
			menuClipHeight = numVisible * itemHeight;

			menuClipTop += (oldClipHeight - menuClipHeight) / 2;

			// We have enough space for this many items
			menuItemPositionMax = entireHeight - menuClipHeight;

			if (menuType != 2 && menuType != 5)
			{
				if (resetEase)
				{
					setMenuItemPosition(itemHeight);
				}

				offset = -menuItemPosition;

				// Items above/at top
				int startItem = offset / itemHeight;

				// Items above/at top + Visible Items
				int endItem = startItem + numVisible;

				// With at least 3 rows visible, the selection is kept one row away from the top
				// and bottom edges.
				if (numVisible > 2)
				{
					// With at least 3 visible items, keep the selection away from the edges
					if (selectedItem <= startItem)
					{
						offset -= itemHeight;
					}

					if (selectedItem >= endItem - 1)
					{
						offset += itemHeight;
					}
				}
				else
				{
					if (selectedItem < startItem)
					{
						offset -= itemHeight;
					}

					if (selectedItem > endItem - 1)
					{
						offset += itemHeight;
					}
				}

				// correct scrolling
				if (offset > menuItemPositionMax)
				{
					offset = menuItemPositionMax;
				}

				if (offset < 0)
				{
					offset = 0;
				}

				menuItemPosition = -offset;
			}
			else
			{
				// On text and highscore screens the selection is the top row, clamped so the last
				// page is full.
				if (selectedItem > numItems - numVisible)
				{
					selectedItem = numItems - numVisible;
				}

				setMenuItemPosition(itemHeight);
			}

			if (ease)
			{
				int delta = (menuItemPosition << 10) - menuItemEase;

				// Easing covers a quarter of the remaining distance per call and snaps within 3
				// units: from 0 toward -40 px it moves 10 px first.
				if (delta >= -3 && delta <= 3)
				{
					menuItemEase += delta;
				}
				else
				{
					menuItemEase += delta / 4;
				}
			}
			else
			{
				menuItemEase = menuItemPosition << 10;
			}

			// Shall I show the up arrow? Consider hidden items
			showUpArrow = menuItemPosition < 0;

			// Don't show arrow if all items above are hidden
			if (selectedItem > 0)
			{
				boolean hasUnvisibleUpwards = true;
				for (int i = 0; i < selectedItem; i++)
				{
					// No up arrow when every item above the selection is disabled, since there is
					// nothing to scroll up to.
					hasUnvisibleUpwards &= items[i][4] == 0;
				}
				if (hasUnvisibleUpwards)
				{
					showUpArrow = false;
				}
			}

			// Show down arrow if desired
			showDownArrow = menuItemPosition > -menuItemPositionMax;
		}

		menuClipBottom = menuClipTop + menuClipHeight;

	}

	private static final void drawMenuItemsCentered(Graphics g, int menuType, byte[][] items, int count, int offset)
	{
		int offsetX;
		int offsetY;
		int ox;

		offsetX = GCanvas.width >> 1;
		offsetY = offset;

		Font font = menuType == 2 ? textScreenFont : GCanvas.FONT_MEDIUM;

		int itemHeight = font.getHeight();

		final int[] info = scrInfo[1];

		for (int i = 0; i < count; i++)
		{
			final byte[] item = items[i];

			final boolean enabled = item[4] != 0;

			// Only plain menus (type 1) hide disabled items; other types draw them in grey.
			final boolean draw = menuType != 1 || enabled;

			if (draw)
			{
				// Rows above the clip top are not drawn but still take their height.
				if (offsetY > 0)
				{
					final int caption = getMenuItemCaption(item);

					// Caption valid?
					if (caption != -1)
					{
						int enabledColor = i == selectedItem && menuType != 2 && menuType != 5 ? 0xFFFFFFFF
								: 0xFFFE9B26;
						int color = enabled ? enabledColor : 0xFFA4A4A4;

						if (menuType != 2)
						{
							boolean cutOffRequired = menuItemWidths[i] > MENU_TEXT_WIDTH;
							if (i == selectedItem && info[0] != 0)
							{
								// A selected item too wide for the screen scrolls as a marquee;
								// other items show the fitted strings that updateMenuItemsWidths
								// prepared under their index.
								ox = GCanvas.width - updateScrolling(info);
								drawOverlay(g, i, cutOffRequired, item, RM.t(caption), ox, offsetY,
										Graphics.TOP | Graphics.LEFT);
								drawMenuItem(g, font, color, RM.t(caption), ox, offsetY, Graphics.TOP | Graphics.LEFT);
							}
							else
							{
								ox = offsetX - (RM.getStringWidth(RM.getFittedString(i), font) >> 1);
								drawOverlay(g, i, cutOffRequired, item, RM.getFittedString(i), ox, offsetY,
										Graphics.TOP | Graphics.LEFT);
								drawMenuItem(g, font, color, RM.getFittedString(i), ox, offsetY, Graphics.TOP
										| Graphics.LEFT);
							}
						}
						else
						{
							// Text screen lines are dynamic strings, looked up with RM.dt.
							drawMenuItem(g, textScreenFont, color, RM.dt(caption), offsetX, offsetY, Graphics.TOP
									| Graphics.HCENTER);
						}
					}
				}

				offsetY += itemHeight;
				offsetY += 2;
			}

			if (offsetY > menuClipBottom)
			{
				break;
			}
		}
	}

	private static final int updateScrolling(int[] data)
	{
		// Returns the position before this step. After the 20-call start delay it moves 1.5 px per
		// call (1536 / 1024) and reverses at the bounds.
		final int off = data[1] >> 10;

		// Handle scrolling
		data[4]--;

		if (data[4] < 0)
		{
			data[1] += 1536 * data[5];
			if (data[1] >= data[2] || data[1] < data[3])
			{
				data[5] *= -1;
			}
		}

		return off;
	}

	private static final void drawMenuItemsIconsLeft(Graphics g, int mId, byte[][] items, int count, int offsetY)
	{
		int offsetX;
		// Icons for all items assumed to be equal
		// We'll need to calculate with the height of one menu item
		final int itemHeight = getMenuItemHeight(items[0]);
		// Centres the medium font in a row.
		final int textOffsetY = itemHeight - GCanvas.FONT_MEDIUM_HEIGHT >> 1;

		int menuType = getMenuType(mId);

		// Find the sprite
		int iconSprite = getSpriteFromIcon(items[0][1]);

		// Icon size and offset
		int iW = GCanvas.getSpriteWidth(iconSprite);
		int iH = GCanvas.getSpriteHeight(iconSprite);
		int oy = 0;

		// Fonts are larger than icons?
		if (iH < itemHeight)
		{
			// Icons shorter than a row are centred vertically.
			oy = itemHeight - iH >> 1;
		}

		// Adjust maximum width (!) and calculate horizontal offset (assume
		// equal width everywhere)
		int w = getMaxMenuTextWidth(menuType, items) - iW - 4;
		// Centres the column of the widest caption less the icon width; when that would push text
		// under the icons, text starts at teX and is fitted to the remaining width.
		offsetX = GCanvas.width - w >> 1;

		// Slide out screen?
		int teX = iW + 8;
		if (offsetX < teX)
		{
			offsetX = teX;
			w = MENU_TEXT_WIDTH - offsetX;
		}

		final int[] info = scrInfo[1];

		boolean drawn = true;

		for (int i = 0; i < count; i++)
		{
			if (offsetY > 0)
			{
				// Get item data
				final byte[] item = items[i];
				final int caption = getMenuItemCaption(item);
				final int iconIdx = item[1];

				// Draw icon (for all options!)
				if (iconIdx >= 0)
				{
					// Icons are drawn 4 px left of the text start, even for items whose text is
					// hidden.
					drawIcon(g, iconIdx, offsetX - 4, offsetY + oy);
					drawIconOverlay(g, item, offsetX - 4, offsetY + oy);
				}

				boolean enabled = items[i][4] != 0;
				drawn = menuType != 1 || enabled;

				if (drawn)
				{
					int enabledColor = i == selectedItem ? 0xFFFFFFFF : 0xFFFE9B26;
					int color = enabled ? enabledColor : 0xFFA4A4A4;

					int ox = offsetX;

					if (i == selectedItem && info[0] != 0)
					{
						ox = GCanvas.width - updateScrolling(info);
						drawMenuItem(g, GCanvas.FONT_MEDIUM, color, RM.t(caption), ox, offsetY + textOffsetY,
								Graphics.TOP | Graphics.LEFT);
					}
					else
					{
						drawMenuItem(g, GCanvas.FONT_MEDIUM, color, RM.getFittedString(i), ox, offsetY + textOffsetY,
								Graphics.TOP | Graphics.LEFT);
					}
				}
			}

			if (offsetY > g.getClipY() + g.getClipHeight())
			{
				break;
			}

			// Only drawn items take up space
			if (drawn)
			{
				offsetY += itemHeight;
			}
		}
	}

	private static final void drawOverlay(Graphics g, int i, boolean draw, byte[] item, String name, int offsetX,
			int offsetY, int align)
	{
	}

	private static final void drawIconOverlay(Graphics g, byte[] item, int x, int y)
	{
	}

	private static final void drawHighscore(Graphics g, int offsetY)
	{
		Font font = GCanvas.FONT_MEDIUM;
		String n = RM.t(189);

		for (int i = 0; i < 5; i++)
		{
			String s = highscoreListNames[i];

			// The empty-row string is matched by identity and drawn centred; filled rows show the
			// name on the left and the score on the right.
			if (s == n)
			{
				drawMenuItem(g, font, 0xFFFE9B26, s, GCanvas.width >> 1, offsetY, Graphics.TOP | Graphics.HCENTER);
			}
			else
			{
				drawMenuItem(g, font, 0xFFFE9B26, s, 8, offsetY, Graphics.TOP | Graphics.LEFT);
				drawMenuItem(g, font, 0xFFFE9B26, highscoreListScores[i], GCanvas.width - 4, offsetY,
						Graphics.RIGHT | Graphics.TOP);
			}

			offsetY += GCanvas.FONT_MEDIUM_HEIGHT;
			offsetY += 2;
		}
	}

	public static final void drawMenuItem(Graphics g, Font f, int col, String t, int sx, int sy, int anchor)
	{
		g.setFont(f);
		// Text is drawn 2 px lower, and a shadow 1 px down and right goes first.
		sy += 2;

		g.setColor(0xFF0A0A0A);
		g.drawString(t, sx + 1, sy + 1, anchor);
		g.setColor(col);
		g.drawString(t, sx, sy, anchor);
	}

	private static final void setMenuItemCaption(byte[] item, int caption)
	{
		item[0] = (byte)caption;
	}

	public static final int getMenuItemAction(int menuID, int entryID)
	{
		return menuItems[menuID][entryID][2];
	}

	public static final boolean getMenuItemEnabled(int menuID, int entryID)
	{
		return menuItems[menuID][entryID][4] != 0;
	}

	public static final int getMenuItemCount(int menuID)
	{
		return menuItems[menuID].length;
	}

	public static final int getMenuItemTarget(int menuID, int entryID)
	{
		return menuItems[menuID][entryID][3];
	}

	private static final int getMenuItemCaption(byte[] item)
	{
		final byte caption = item[0];
		// Read unsigned as in getMenuCaption; the byte -1 means no caption.
		return (caption != -1) ? (caption & 0xFF) : -1;
	}

	public static final int getMenuItemCaption(int menu, int item)
	{
		final byte caption = (menuItems[menu][item][0]);
		return (caption != -1) ? (caption & 0xFF) : -1;
	}

	public static final void setMenuItemCaption(int menuID, int entryID, int caption)
	{
		setMenuItemCaption(menuItems[menuID][entryID], caption);
	}

	public static final void setMenuCaller(int menu, int newCaller)
	{
		// Stored as a byte, so 254 becomes -2, which back treats as resuming the game.
		menuCaller[menu] = (byte)newCaller;
	}

	public static final int getCurrentMenu()
	{
		return currentMenu;
	}

	// Icons
	// ------------------------------------------------------
	private static final int getSpriteFromIcon(int iconIndex)
	{
		return iconBases[icons[iconIndex][0]];
	}

	private static final void drawIcon(Graphics g, int iconIndex, int offsetX, int offsetY)
	{
		GCanvas.drawSprite(iconBases[icons[iconIndex][0]], offsetX, offsetY, icons[iconIndex][1]);
	}

	private static final int getMenuItemHeight(byte[] item)
	{
		final int caption = getMenuItemCaption(item);
		int h = 0;

		byte iconI = item[1];

		if (iconI >= 0)
		{
			final int iconSprite = getSpriteFromIcon(iconI);
			h = GCanvas.getSpriteHeight(iconSprite);

			if (caption != -1)
			{
				h = Math.max(GCanvas.FONT_MEDIUM_HEIGHT, h);
			}
		}
		else
		{
			h = GCanvas.FONT_MEDIUM_HEIGHT;
		}

		return h + 2;
	}

	private static final byte[][] getMenuItems(int menuId)
	{
		// Text screens use the generated lines in place of their stored items.
		return getMenuType(menuId) == 2 ? textScreenItems : menuItems[menuId];
	}

	private static final int getMenuHeight(int menuId)
	{
		byte[][] items = getMenuItems(menuId);
		if (items == null || items.length <= 0)
		{
			return GCanvas.FONT_MEDIUM_HEIGHT;
		}

		int menuType = getMenuType(menuId);

		// Plain menus count only enabled items, matching drawMenuItemsIconsLeft and
		// drawMenuItemsCentered, which skip disabled items there.
		if (menuType == 1)
		{
			// only enabled items take up space
			int count = items.length;
			int itemHeight = getMenuItemHeight(items[0]);

			int n = 0, i;

			for (i = 0; i < count; i++)
			{
				if (items[i][4] != 0)
				{
					n++;
				}
			}

			return n * itemHeight;
		}

		if (menuId == -1)
		{
			return getMenuItemHeight(items[0]) * (textScreenItems.length + 5);
		}

		return getMenuItemHeight(items[0]) * items.length;
	}

	private static final int getMenuItemTop()
	{
		return getMenuSeperatorTop() + MENU_SEPERATOR_HEIGHT;
	}

	public static final int getMenuCaptionBottom()
	{
		return MENU_SEPERATOR_TOP;
	}

	public static final int getMenuSeperatorTop()
	{
		int mst = MENU_SEPERATOR_TOP + menuCaptionOffset;

		// A caption offset or image pushes the separator and the whole list down.
		if (menuCaptionImage >= 0)
		{
			// Caption image takes the room above the separator
			mst += RM.getHeight(menuCaptionImage);
			mst += 4;
		}

		return mst;
	}

	private static final int getMaxMenuTextWidth(int menuType, byte items[][])
	{
		int i, maxWidth = 0, curWidth = 0, curCaption;
		int count = items.length;

		for (i = 0; i < count; i++)
		{
			if (menuType != 1 || items[i][4] != 0)
			{
				curCaption = getMenuItemCaption(items[i]);

				if (curCaption != -1)
				{
					curWidth = RM.getTextWidth(curCaption, GCanvas.FONT_MEDIUM);

					if (curWidth > maxWidth)
					{
						maxWidth = curWidth;
					}
				}
			}
		}

		return maxWidth;
	}

	private static final void updateMenuItemsWidths(int menuId)
	{
		int caption;
		String captionText;
		byte[][] items = menuItems[menuId];
		int count = items.length;
		int menuType = getMenuType(menuId);
		byte[] item;

		for (int i = 0; i < count; i++)
		{
			// Get item data
			item = items[i];
			int width = 4;

			if (menuType != 1 || item[4] != 0)
			{
				// The first item's icon width is used for every row, so all icons are taken to be
				// the same width.
				byte iconIndex = items[0][1];
				if (iconIndex >= 0)
				{
					width = 4 + GCanvas.getSpriteWidth(getSpriteFromIcon(iconIndex));
				}

				caption = getMenuItemCaption(item);
				captionText = RM.t(caption);
				// Stores a version of the caption fitted to the remaining width under index i, for
				// the drawing methods to use; hidden items keep a width of 4.
				RM.fitString(captionText, i, MENU_TEXT_WIDTH - width, GCanvas.FONT_MEDIUM);
				width += RM.getStringWidth(captionText, GCanvas.FONT_MEDIUM);
			}

			menuItemWidths[i] = width;
		}
	}

	// Soft keys
	// ---------------------------------------------------------------------------------------------

	private static final boolean processSoftKeys()
	{
		int key;

		if ((key = GCanvas.getSoftkeys()) != 0)
		{
			switch (mode)
			{
				case 2:
					// In game, 131072 and 524288 pause and 262144 opens menu 8 outside quickplay.
					if (key == 131072)
					{
						userPause(false);
					}

					if (!Game.isInQuickplay() && key == 262144)
					{
						changeMenu(8, false);
					}

					if (key == 524288)
					{
						userPause(false);
					}

					break;
				case 1:
					// index of the soft key entry in the menu data
					int softKey = -1;

					if (key == 131072 && lskEnabled)
					{
						softKey = 3;
					}

					if (key == 262144 && rskEnabled)
					{
						softKey = 4;
					}

					if (key == 524288 && rskEnabled)
					{
						softKey = 4;
						// On text screens without a right key, 524288 falls back to the left key's
						// entry.
						if (getMenuType(currentMenu) == 2)
						{
							if (menus[currentMenu][softKey] < 0)
							{
								softKey = 3;
							}
						}
					}

					if (softKey != -1)
					{
						softKey = menus[currentMenu][softKey];

						if (softKey >= 0)
						{
							// The menu stores a soft key index, and column 3 of that
							// GCanvas.softkeys row holds the action to perform.
							performMenuAction(GCanvas.softkeys[softKey][3]);
						}
					}
					break;

				default:
					// Returns true only for a soft key press in menu or game mode, which ends that
					// call of onInput.
					return false;
			}

			return true;
		}

		return false;
	}

	private static final void changeMode(int newMode)
	{
		GCanvas.resetKeys();

		if (newMode == 2)
		{
			// gameplay starting
			stopMusic();

			if (sound != null && paused)
			{
				// After a pause the game's sounds are registered again behind the loading screen.
				startLoading(105);
				Game.prepareSounds(sound);
				stopLoading();
			}

			paused = false;
			// Clears the pause menu's remembered selection, so the next pause starts on its first
			// item.
			menuSelection[11] = 0; // reset pause menu selection

			lskEnabled = true;
			rskEnabled = true;

			notifyGame(true);
		}
		else if (newMode == 1)
		{
			// leaving the game for a menu
			if (mode == 2)
			{
				stopMusic();
				notifyGame(false);
			}
		}
		else if (newMode == 0)
		{
			GCanvas.setSoftButton(-1, -1);
		}
		// Soft key labels are hidden in game and on the splash.
		GCanvas.hideSoftKeys = newMode == 2 || newMode == 0;

		mode = newMode;
	}

	private static final void notifyGame(boolean unpause)
	{
		Game.notify(unpause);
	}

	// Popup Windows
	// ------------------------------------------------------------------------

	private static final void prepareMessage(String head, String text, int lft, int rgt, int fromMenu)
	{
		RM.setString(207, head);
		RM.setString(208, text);
		// The soft key entries of message menu 32 are overwritten each time a message is shown.
		menus[32][3] = (byte)lft;
		menus[32][4] = (byte)rgt;
	}

	private static final void showMessage(String title, String msg, int sk1, int sk2, int fromMenu)
	{
		prepareMessage(title, msg, sk1, sk2, fromMenu);
		// The int overload sets the caller after the switch; 254 from the public showMessage
		// becomes -2, so back from the message resumes the game.
		changeMenu(32, fromMenu);
	}

	public static final void showMessage(int titleCaption, int textCaption, int sk1, int sk2)
	{
		showMessage(RM.t(titleCaption), RM.t(textCaption), sk1, sk2, 254);
	}

	public static final void changeMenu(int newMenu, int caller)
	{
		changeMenu(newMenu, false);

		// add our caller
		setMenuCaller(newMenu, caller);
	}

	public static final void changeMenu(int newMenu, boolean menuEffect)
	{
		GCanvas.resetKeys();

		// Reset menu image settings
		menuCaptionImage = -1;
		// Game.onPrepareMenuChange runs after this reset and can set both values again.
		menuCaptionOffset = 0;

		// Save last selection and reset current menu state
		if (menuEffect)
		{
			// First, save current menu selection
			int menuType = getMenuType(currentMenu);

			// With menuEffect, the selection is kept and the current menu becomes the new menu's
			// caller.
			if (menuType != 2)
			{
				menuSelection[currentMenu] = (byte)selectedItem;
			}

			if (newMenu != currentMenu)
			{
				setMenuCaller(newMenu, currentMenu);
			}
		}
		else
		{
			// Without it, leaving for another menu, or leaving a type 4 menu, resets the selection
			// to 0, while refreshing the same menu keeps it.
			byte sel = currentMenu != newMenu ? 0 : (byte)selectedItem;

			if (menus[currentMenu][1] == 4)
			{
				sel = 0;
			}

			// First, save current menu selection
			menuSelection[currentMenu] = sel;
		}

		// leaving menu 28 resets the main menu selection
		if (currentMenu == 28)
		{
			menuSelection[0] = 0;
		}

		// A new menu, or entering from another mode, counts as a fresh entry for setSelection,
		// which then wraps past disabled items instead of reverting.
		boolean fadeTo = newMenu != currentMenu || mode != 1;

		prepareMenuChange(currentMenu, newMenu);

		if (mode != 1)
		{
			changeMode(1);
		}


		boolean toMainMenu = newMenu == 0;

		textScreenItems = null;
		RM.flushDynamicStrings(0);

		// If new menu is a text screen, then fit its text to current width
		if (getMenuType(newMenu) == 2 || newMenu == -1)
		{
			// These text screens show the loading screen while their lines are built.
			boolean withLoadingScreen = newMenu == 20 || newMenu == 22 || newMenu == 23 || newMenu == 24 || newMenu == 26;

			prepareScrollText(newMenu, GCanvas.FONT_MEDIUM, MENU_TEXT_WIDTH
					- (RM.getCharWidth('X', GCanvas.FONT_MEDIUM)), withLoadingScreen);
		}

		// update item widths
		updateMenuItemsWidths(newMenu);

		// Calculate first valid selection and set up scrolling and position
		setSelection(newMenu, menuSelection[newMenu], 1, fadeTo);

		setMenuItemPosition(newMenu, false, false);

		// Init menu scrollers
		initMenuCaptionScroller(newMenu);

		// Show menu
		currentMenu = newMenu;

		// The main menu starts the title music unless it already plays; after a pause on the
		// splash this happens once without music.
		if (toMainMenu && !titleMusicStarted)
		{
			if (!pausedOnSplash)
			{
				playMusic(false);
			}
			else
			{
				pausedOnSplash = false;
			}
		}
	}

	public static final void setMenuCaptionImage(int image)
	{
		menuCaptionImage = image;
	}

	public static final void setMenuCaptionOffset(int off)
	{
		menuCaptionOffset = off;
	}


	// pre change caption update
	private static final void prepareMenuChange(int fromMenu, int newMenu)
	{
		if (forcedLang == null)
		{
			// Preselects the current language when the language menu opens.
			if (newMenu == 31 && RM.languageIndex != 5)
			{
				menuSelection[31] = (byte)RM.languageIndex;
			}
		}

		if (newMenu == 36 && newMenu != fromMenu)
		{
			currentTranslationString = -1;
			performMenuAction(33, 1);
		}

		final int menuType = getMenuType(newMenu);

		// Leaving the volume menu back to its caller saves the options.
		if (fromMenu == 12 && newMenu == menuCaller[12])
		{
			saveOptions();
		}

		if (soundPresent && newMenu == 12) // volume menu
		{
			prepareVolumeText();
		}

		if (menuType == 6)
		{
			final int count = RM.getHeight(235);

			for (int i = 0; i < count; i++)
			{
				// Columns of table 235: 0 caption, 1 resource, 2 index, 3 sub-index (0 for none);
				// the current value is written into the slider caption.
				int id = RM.getValue(235, i, 1);
				int index = RM.getValue(235, i, 2);
				int sub = RM.getValue(235, i, 3);
				int caption = RM.getValue(235, i, 0);
				final int value = sub > 0 ? RM.getValue(id, index, sub) : RM.getValue(id, index);

				// Write variable text 'X = #' to caption
				RM.prepareVarText(caption, String.valueOf(value));
			}
		}

		evaluateMenuConditions(newMenu);

		Game.onPrepareMenuChange(newMenu, fromMenu);
	}

	public static final void evaluateMenuConditions(int menuIdx)
	{
		// Evaluate all visibility conditions
		// ---------------------------------------------------------------------------------------------------------
		byte items[][] = menuItems[menuIdx];

		for (byte[] item : items)
		{
			// The condition in byte 5 and the unsigned target in byte 3 decide the enabled flag
			// that drawing, height and selection read.
			final boolean visible = evaluateCondition(item[5], item[3] & 0xFF);
			item[4] = (byte)(visible ? 1 : 0);
		}
	}

	private static final void updateTranslationStringCounter()
	{
		RM.prepareVarText(24, String.valueOf(currentTranslationString + 1), String.valueOf(RM.getNumStrings()));
	}

	private static final void saveRMS(int storeIndex)
	{
		RM.saveStore(storeIndex);
	}

	public static final void saveOptions()
	{
		RM.setRMS(0, options);
		saveRMS(0);
	}


	private static final void saveHighscore()
	{
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);

		int i, j;

		try
		{
			for (i = 0; i < 29; i++)
			{
				for (j = 0; j < 1; j++)
				{
					// Written as big-endian ints in the same order loadHighscore reads them; any
					// failure is ignored and leaves the store as it was.
					dos.writeInt(localHighscoreScoreTable[i][j]);
				}
			}

			dos.close();

			RM.setRMS(1, baos.toByteArray());
			saveRMS(1);
		}
		catch (Exception ex)
		{

		}
		finally
		{
			RM.closeStream(dos);
		}
	}

	/**
	 * Evaluates a menu item's visibility condition; items whose condition fails get disabled
	 */
	public static final boolean evaluateCondition(int cond, int trg)
	{
		switch (cond)
		{
			case -1:
			case 0:
				return true;

			case 2:
				// Condition 2 holds for non-guests while the volume menu was opened from menu 0; 3
				// holds when table trg has a score.
				return !isGuest && menuCaller[12] == 0;

			case 3:
				return localHighscoreScoreTable[trg][0] != 0;

			default:
				return Game.evaluateCondition(cond, trg);
		}
	}

	public static final void setDefaultSelection(int menu, int selection)
	{
		menuSelection[menu] = (byte)selection;
	}

	public static final void setSelectedItem(int selection)
	{
		selectedItem = selection;
	}

	private static final void setSelection(int menuID, int sel, int dir, boolean def)
	{
		byte[][] items = menuItems[menuID];

		int oldSelection = -1;

		if (!def)
		{
			oldSelection = selectedItem;
		}

		final int menuType = getMenuType(menuID);

		if (menuType == 2)
		{
			items = textScreenItems;
		}

		int itemCount = items.length;
		if (menuID == -1)
		{
			itemCount = 5 + textScreenItems.length;
		}

		// Only ordinary menus wrap around; text and highscore screens clamp to their ends.
		final boolean loop = menuType != 2 && menuType != 5 && (sel < 0 || sel >= itemCount);

		if (loop)
		{
			if (sel < 0)
			{
				sel = itemCount - 1;
			}

			if (sel >= itemCount)
			{
				sel = 0;
			}
		}

		// Simple selection range
		else
		{
			if (sel < 0)
			{
				sel = 0;
			}

			if (sel >= itemCount)
			{
				sel = itemCount - 1;
			}
		}

		// Skip disabled items
		if (menuType != 2 && menuID != -1 && sel >= 0)
		{
			// Skips disabled items in dir (0 counts as down). Leaving the range reverts to the old
			// selection, or wraps to 0 on a fresh entry: items on, off, off with DOWN at 0 stays
			// on 0, while UP wraps to 2 and then walks back to 0.
			while (items[sel][4] == 0)
			{
				if (dir == 0)
				{
					dir = 1;
				}

				sel += dir;

				if (sel < 0)
				{
					if (def)
					{
						sel = 0;
						dir = -dir;
					}
					else
					{
						sel = oldSelection;
						break;
					}
				}

				if (sel >= itemCount)
				{
					if (def)
					{
						sel = 0;
						dir = -dir;
					}
					else
					{
						sel = oldSelection;
						break;
					}
				}
			}
		}

		selectedItem = sel;

		// Immediately update item position if menu was wrapped
		if (loop || def)
		{
			// Wrapping or a fresh entry jumps the scroll at once instead of easing.
			setMenuItemPosition(menuID, false, true);
		}

		lskEnabled = true;
		rskEnabled = true;

		if (menuID == 31 && menuCaller[menuID] != 12)
		{
			// During startup the language menu offers no right key, so a language has to be
			// picked.
			rskEnabled = false;
		}

		byte[] menu = menus[menuID];
		final int keyL = lskEnabled ? menu[3] : -1;
		final int keyR = rskEnabled ? menu[4] : -1;
		GCanvas.setSoftButton(keyL, keyR);

		initMenuScroller(menuID);

		// The name field uses its saved method and the other field uses digits; the cursor goes
		// back to the start of the buffer.
		if (menuType == 3)
		{
			if (Menu.selectedItem == 0)
			{
				inputType = inputTypeName;
			}
			else
			{
				inputType = 2;
			}

			RM.setString(191, RM.t(192 + inputType));
			multiTapReset();
			enterNamePos = 0;
			enterNameMax = getMaxPos(getEnterNameBuffer());
		}
	}

	private static final void initMenuCaptionScroller(int menu)
	{
		final int caption = getMenuCaption(menu);

		if (caption != -1)
		{
			int offsetX = 2;
			byte iconIndex = menus[menu][2];
			if (iconIndex >= 0)
			{
				offsetX += RM.getWidth(iconIndex) + 1;
			}

			// Marquee of the title, measured in the large font after the menu icon.
			setMenuScrollData(scrInfo[0], RM.getTextWidth(caption, GCanvas.FONT_LARGE), offsetX);
		}
		else
		{
			scrInfo[0][0] = 0;
		}
	}

	private static final void initMenuScroller(int menu)
	{
		int menuType = getMenuType(menu);

		if (menuType != 2 && menuType != 5)
		{
			// skip icon
			int ox = 4;

			byte iconIndex = menuItems[menu][0][1];
			if (iconIndex >= 0)
			{
				ox += GCanvas.getSpriteWidth(getSpriteFromIcon(iconIndex));
			}

			// Reads the width of the selected item, so selectedItem must be below 24.
			setMenuScrollData(scrInfo[1], menuItemWidths[selectedItem], ox);
		}
		else
		{
			scrInfo[1][0] = 0;
		}
	}

	private static final void setMenuScrollData(int[] data, int textWidth, int offsetX)
	{
		data[0] = 0;

		if (textWidth > MENU_TEXT_WIDTH)
		{
			final int margin = 2;
			data[0] = 1;
			// Bounds in fixed point: at 240 px with ox 4 the text starts at x 8 and scrolls until
			// its right end is at x 234.
			data[2] = ((margin + textWidth + 8) - offsetX) << 10;
			data[3] = ((GCanvas.width - 4) - offsetX) << 10;
			data[4] = 20;
			data[1] = data[3];
			data[5] = 1;
		}
	}

	public static final void startLoading(int id)
	{
		showLoading = true;
		scrollText = RM.t(id);
		// Soft keys are cleared and hidden until stopLoading or stopLoadingRefresh.
		GCanvas.setSoftButton(-1, -1);
		GCanvas.hideSoftKeys = true;
		loadingFrame = 0;

		if (mode == 2)
		{
			notifyGame(false);
		}

		// Requests a redraw and sleeps 50 ms, so the loading screen can be painted before the
		// caller goes on.
		GCanvas.redraw();
		try
		{
			Thread.sleep(50L);
		}
		catch (Exception ex)
		{
		}
	}

	private static final void stopLoadingRefresh()
	{
		showLoading = false;
		GCanvas.resetKeys();
		GCanvas.hideSoftKeys = mode == 2;

		if (mode == 2)
		{
			notifyGame(true);
		}
		else
		{
			// Unlike stopLoading, this also rebuilds the current menu when not in game.
			refreshMenu();
		}
	}

	public static final void stopLoading()
	{
		showLoading = false;
		GCanvas.hideSoftKeys = mode == 2;
		GCanvas.resetKeys();

		if (mode == 2)
		{
			notifyGame(true);
		}
	}

	private static final int nextBreak(int orig, String txt, Font font, int width)
	{
		int start = orig;
		int nxt = orig;
		int len = txt.length();

		// Returns -1 once the text is used up, which ends prepareScrollText's loop.
		if (nxt >= len)
		{
			return -1;
		}

		do
		{
			// Moves to the end of the next word; any char up to space counts as a separator.
			while (nxt < len && txt.charAt(nxt) > ' ')
			{
				nxt++;
			}

			if (nxt < len - 1)
			{
				char nxC = txt.charAt(nxt + 1);
				// A space before !, ?, : or » is not a break, so the mark stays with its word; a
				// space after « is not one either.
				if (nxC == '!' || nxC == '?' || nxC == ':' || nxC == '\u00bb')
				{
					nxt += 2;
					continue;
				}

				if (nxt > 0)
				{
					if (txt.charAt(nxt - 1) == '\u00ab')
					{
						nxt++;
						continue;
					}
				}
			}

			int l = RM.getSubstringWidth(txt, start, nxt - start, font);

			// A first word wider than the line is cut until it fits, breaking inside the word.
			if (orig == start && l > width)
			{
				do
				{
					nxt--;
				}
				while (RM.getSubstringWidth(txt, start, nxt - start, font) >= width);

				orig = nxt;

				break;
			}

			if (l <= width)
			{
				orig = nxt;
			}

			// Words are added while they fit and no newline follows. For "ab cd ef" with room for
			// "ab cd", the result is 6, and the line "ab cd " is trimmed by the caller.
			if (l <= width && nxt < len && txt.charAt(nxt) != '\n')
			{
				nxt++;
			}
			else
			{
				break;
			}

		}
		while (true);

		// The returned index skips the separator, unless it is the end of the text.
		return orig < len ? orig + 1 : orig;
	}

	// Menu prepare = initialize scrolltext
	private static final void prepareScrollText(int menu, Font font, int destWidth, boolean withLoadingScreen)
	{
		if (withLoadingScreen)
		{
			startLoading(105);
		}

		// Asks for garbage collection before the line list is built.
		System.gc();

		textScreenFont = font;

		Vector lines = new Vector(10, 2);

		int next;
		int prev = 0;
		int prevLen = 0;

		String t;

		byte items[][] = menuItems[menu];

		for (int i = 0; i < items.length; i++)
		{
			t = RM.t(getMenuItemCaption(items[i]));

			for (prev = 0; prev >= 0 && (next = nextBreak(prev, t, font, destWidth)) >= 0; prev = next)
			{
				String ln = t.substring(prev, next).trim();

				int lnLen = ln.length();

				// Forbid multiple empty lines
				if (lnLen > 0 || prevLen > 0)
				{
					lines.addElement(ln);
				}

				prevLen = lnLen;
			}

			// End the paragraph with one empty line
			if (prevLen > 0)
			{
				lines.addElement("");
				prevLen = 0;
			}
		}

		// Template menu entry
		byte[] menuTemplate = items[0];

		int itemLength = menuTemplate.length;

		// Drop trailing empty lines
		int lineCount = lines.size();

		// Trailing blank lines are dropped.
		for (int i = lineCount - 1; i >= 0; i--)
		{
			if (((String)lines.elementAt(i)).length() > 0)
			{
				lineCount = i + 1;
				break;
			}
		}

		byte newItems[][] = new byte[lineCount][itemLength];

		// Allocate new menu items
		RM.flushDynamicStrings(lineCount);

		// Fill new menu

		for (int i = 0; i < lineCount; i++)
		{
			// Copy menu entry
			System.arraycopy(menuTemplate, 0, newItems[i], 0, itemLength);

			// Write new caption
			newItems[i][0] = (byte)(RM.createDynamicString((String)lines.elementAt(i)));
		}

		textScreenItems = newItems;

		if (withLoadingScreen)
		{
			stopLoading();
		}
	}

	// Callbacks for Loading progress bar
	// ------------------------------------------------------------------------

	protected static final void onLoadingStart(int setWaitIndicatorTime)
	{
		GCanvas.redraw();
	}

	protected static final void onLoadingStep(int step)
	{
		// Keeps the splash images moving during loading; the redraw happens every eighth step and
		// on steps 2 up to finalSplashID - 1.
		advanceSplash(false);

		// Redraw after each 8th resource loaded and while the splash screens change
		if ((step & 0x07) == 0 || step > 1 && step < finalSplashID)
		{
			GCanvas.redraw();
		}

		GCanvas.idleTick();
	}

	protected static final void onLoadingDone()
	{
		// Loading finished!
		resourceLoadingDone = true;


		// Moves splash step 2 on to 3.
		splashMode++;
	}

	// -----------------------------------------------------------------------------------------------------------------

	public static final void loadJadParams()
	{
		// Midlet name and version
		midletInfo[0] = readJad("MIDlet-Name") + "";
		// Concatenation turns a missing property into the text null rather than a null reference.
		midletInfo[1] = readJad("MIDlet-Version") + "";
		// Force usage of specific language?
		forcedLang = readJad("UNITYFORCELANGUAGE");
		// UNITYLANGUAGE is read only without UNITYFORCELANGUAGE; any value that isn't exactly two
		// letters is dropped.
		if (forcedLang == null)
		{
			forcedLang = readJad("UNITYLANGUAGE");
		}

		// Two letter language code (e.g. "de")
		if (forcedLang != null && forcedLang.length() != 2)
		{
			forcedLang = null;
		}
		else if (forcedLang != null)
		{
			forcedLang = forcedLang.toUpperCase(); // RM.locales are upper case
		}

		final int screenWidth = GCanvas.width;
		// Default forced size: the current width and a height of 416, unless the JAD gives others.
		final int screenHeight = 416;

		// URL for more games
		exitURL = readJad("UNITYGAMECATALOGURL");

		// Sound off by default?
		soundDefault = readJadInt("SOUNDDEFAULTOFF", 1) == 0;
		soundPresent = readJadInt("SOUNDNOTPRESENT", 0) == 0;

		// Optional forced screen size from jad
		GCanvas.setForcedSize(readJadInt("FORCEDSCREENWIDTH", screenWidth), readJadInt("FORCEDSCREENHEIGHT",
				screenHeight));

		// Soft keys in reverse order
		GCanvas.swapSoftKeys = readJadInt("SOFTKEYSWAP", 0) != 0;
	}

	public static final String readJad(String field)
	{
		String value = FourWheelX2D.instance.getAppProperty(field);

		if (value != null)
		{
			value = value.trim();
		}

		return value;
	}

	public static final int readJadInt(String field, int def)
	{
		final String temp = readJad(field);

		int value = def;

		if (temp != null)
		{
			try
			{
				// Accepts a number, Y (1) or N (0); any other text keeps the default.
				value = Integer.parseInt(temp);
			}
			catch (NumberFormatException ex)
			{
				if (temp.equals("Y"))
				{
					value = 1;
				}
				else if (temp.equals("N"))
				{
					value = 0;
				}
			}
		}

		return value;
	}

	// background/slider -------------------------------------------------------------------
	public static final void designParamChange(int id, int dir)
	{
		// Row id of table 235: 1 resource, 2 index, 3 sub-index, 4 min, 5 max, 6 step, 0 caption,
		// 7 action.
		int res = RM.getValue(235, id, 1);
		int index = RM.getValue(235, id, 2);
		int sub = RM.getValue(235, id, 3);
		int min = RM.getValue(235, id, 4);
		int max = RM.getValue(235, id, 5);
		int step = RM.getValue(235, id, 6);
		int caption = RM.getValue(235, id, 0);
		int action = RM.getValue(235, id, 7);

		final int oldValue = sub > 0 ? RM.getValue(res, index, sub) : RM.getValue(res, index);
		int value = oldValue + step * dir;

		// Clamps to the range: value 10, step 5, dir -1 and min 8 give 8.
		if (value < min)
		{
			value = min;
		}

		if (value > max)
		{
			value = max;
		}

		if (sub > 0)
		{
			// Type 2 tables store bytes and type 3 shorts, so the value is cast to fit.
			switch (RM.getType(res))
			{
				case 2:
					RM.setValue(res, index, sub, (byte)value);
					break;

				case 3:
					RM.setValue(res, index, sub, (short)value);
					break;

				default:
					RM.setValue(res, index, sub, value);
					break;
			}

		}
		else
		{
			switch (RM.getType(res))
			{
				case 2:
					RM.setValue(res, index, (byte)value);
					break;

				case 3:
					RM.setValue(res, index, (short)value);
					break;

				default:
					RM.setValue(res, index, value);
					break;
			}
		}

		RM.prepareVarText(caption, String.valueOf(value));

		// The row's action runs and the menu is rebuilt only when the value changed.
		if (oldValue != value)
		{
			performMenuAction(action);
			refreshMenu();
		}
	}

	public static final void setOptionBit(int id, int bit)
	{
		// Bits from 32 up move to the option before: setOptionBit(10, 40) sets bit 8 of option 9.
		while (bit >= 32)
		{
			bit -= 32; // int
			id--;
		}

		setOption(id, getOption(id) | (1 << bit));
	}

	public static final boolean isOptionBitSet(int id, int bit)
	{
		// Same index mapping as setOptionBit, so both address the same bit.
		while (bit >= 32)
		{
			bit -= 32; // int
			id--;
		}

		return 0 != (getOption(id) & (1 << bit));
	}

	public static int getMode()
	{
		return Menu.mode;
	}

}
