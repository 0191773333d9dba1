/*
 * Runs the whole MIDlet. The constructor starts a worker thread, which waits until startApp sets
 * running, then loads key-value preferences from resource "r", steps through the splash images via
 * drawLoadingFrame, loads bitmap fonts or picks the system font, applies timing and key
 * preferences, and runs a fixed-tick game loop over StarGame until running turns false. The canvas
 * and game share static state with this class: key flags written by setKeyState, preferences read
 * through the get*Pref helpers, and font tables used by drawText and textWidth. The font and
 * preference helpers only return loaded data once run has passed its setup stage.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/* Main MIDlet class */

public class MainMidlet extends MIDlet implements Runnable
{



/* Static instance */



public static MainMidlet instance;




/* Game engine and rendering canvas */



public static StarGame gameEngine;
public static GameCanvas canvas;



/* Timing */



private static Thread thread;
/**
 * Splash state advanced only by drawLoadingFrame; run keeps repainting until it reaches 9.
 */
private static int loadStep = 1;
private static long sleepTime;
private static long frameStart;
/**
 * Target length of one game-loop frame in milliseconds, replaced by the TICK preference.
 */
public static long tickMs = 60;
private static long lagLimit = 2000; // frames running later than this call StarGame.silence()
private static long splashMs = 2000;
private static long minSleepMs = 1; // a frame only sleeps when at least this much of its time is left



/* Booleans */



public static boolean running = false, paused = true;
public static boolean wapEnabled = false;
private static boolean smsEnabled = false;



/* Resources */



private static int textColor = 0, shadowColor = 0;
/**
 * Font tables are indexed [font][image], with font 0 or 1 and image 0 to 2, and are only filled
 * when the system font is not chosen.
 */
private static Image[][] fontImages;
/**
 * X position of each glyph inside its strip image, a running sum of widths: widths 5, 3, 4 give
 * offsets 0, 5, 8, 12.
 */
private static int[][][] glyphOffsets;
private static byte[][][] glyphWidths;
private static String[][] glyphChars;
private static int[][] glyphSpacing;
private static boolean useSystemFont = false;
/**
 * Per font, the widest glyph across its three images, used as the advance for a space.
 */
private static byte[] spaceWidth;



/* Cheat codes */



private static String[] cheatCodes = new String[] { "         ", "137966629", "137922466" };



/* Keys: Menu/special */



private static int[] keyMap = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
/**
 * Each soft key can match one of three codes; the third codes default to the int extremes and are
 * public so other code can set them.
 */
private static int softLeftKey = -6, softLeftKey2 = 0;
public static int softLeftKey3 = Integer.MIN_VALUE;
private static int softRightKey = -7, softRightKey2 = 0;
public static int softRightKey3 = Integer.MAX_VALUE;
private static int middleSoftKey = 0;



/* Keys: Basic */



public static boolean leftHeld = false;
public static boolean rightHeld = false;
public static boolean upHeld = false;
public static boolean fireHeld = false;
public static boolean downHeld = false;
public static boolean action3Held = false;
public static boolean action1Held = false;
public static boolean action9Held = false;
public static boolean action7Held = false;
public static boolean softLeftHeld = false;
public static boolean softRightHeld = false;
private static int lastKeyCode;



/* Preferences */



private static Hashtable prefTable = new Hashtable();



/* Main methods */



public MainMidlet()
{


/* Create canvas and start game thread */


instance = this;
// The thread starts here, but run spins in its wait loop until startApp sets running.
canvas = new GameCanvas();
thread = new Thread(this);
thread.start();
}

/**
 * The leading slash makes the name absolute against the root of the application's resources.
 */
public static DataInputStream openResource(String resource) { return new DataInputStream(instance.getClass().getResourceAsStream("/" + resource)); }
/**
 * Any interruption or other exception is swallowed, so callers always just continue after the
 * pause.
 */
public static void sleepBriefly() { try { System.gc(); Thread.yield(); Thread.sleep(300); } catch (Exception e) {} }

/**
 * Each call advances the splash by one step. Cases 3, 5 and 7 fall through, so the image shown by
 * the previous call stays up for a 300 ms pause before the next image loads. For example, if logo
 * loads, step becomes 3; the next call pauses, loads wardreams and moves to 5. A missing image
 * jumps past its pause step straight to the next load.
 */
public static void drawLoadingFrame()
{
Image img = null;
int bgColor = 0;
switch (loadStep)
	{
	case 1:
		GameCanvas.currentGraphics.setColor(0x000000);
		// Filling with the largest int covers the whole clip whatever the screen size.
		GameCanvas.currentGraphics.fillRect(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
		loadStep = 2;
		break;
	case 2:
		img = PackedImage.loadImageFromPack("logo", "dop");
		bgColor = 0xFFFFFF;
		if (img == null) loadStep = 4;
		else loadStep = 3;
		break;
	case 3:
		sleepBriefly();
	case 4:
		img = PackedImage.loadImageFromPack("wardreams", "dop");
		bgColor = 0x000000;
		if (img == null) loadStep = 6;
		else loadStep = 5;
		break;
	case 5:
		sleepBriefly();
	case 6:
		img = PackedImage.loadPngOrJpg("prov");
		// The background behind the prov image comes from the provColor preference and defaults to
		// black.
		bgColor = getIntPref("provColor", 0x000000);
		if (img == null) loadStep = 8;
		else loadStep = 7;
		break;
	case 7:
		sleepBriefly();
	case 8:
		loadStep = 9;
		break;
	}
if (img != null)
	{
	GameCanvas.currentGraphics.setColor(bgColor);
	GameCanvas.currentGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	GameCanvas.currentGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	GameCanvas.currentGraphics.drawImage(img, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
	}
else { sleepBriefly(); }
}

public final void run()
{
// Busy-waits with 300 ms pauses until startApp sets running.
while (running == false)
	{
	try { Thread.yield(); sleepBriefly(); } catch (Exception e) {}
	}
try
	{
	/* Load preferences etc. */
	try
		{
		DataInputStream dataInput = openResource("r");
		try
			{
			String s;
			int i;
			// readUTF throws EOFException at the end of the stream rather than returning null, so
			// the loop ends through the empty catch.
			while ((s = dataInput.readUTF()) != null)
				{
				// An entry such as "TICK: 40" stores key "TICK" with value "40": the value starts
				// two characters after the first colon. Entries without a colon are ignored.
				if ((i = s.indexOf(':')) >= 0) prefTable.put(s.substring(0, i), s.substring(i + 2, s.length()));
				}
			}
		catch (Exception e1) {}
		dataInput.close();
		System.gc();
		}
	catch (Exception e2) {}

	/* Read settings */
	wapEnabled = getBoolPref("WAP", wapEnabled);
	smsEnabled = getBoolPref("SMS", smsEnabled);
	if (loadStep == 1) canvas.refreshScreen();
	canvas.applySettings();
	// Only drawLoadingFrame advances loadStep, so this keeps repainting with pauses until the
	// splash sequence reaches step 9.
	while (loadStep < 9)
		{
		canvas.refreshScreen();
		sleepBriefly();
		}

	/* Create font */
	if ((useSystemFont = getBoolPref("DFVAL", useSystemFont)) == true)
		{
		/* Read color preferences */
		textColor = getIntPref("DFT", textColor);
		shadowColor = getIntPref("DFF", shadowColor);
		}
	PackedImage.loadPack();
	String[] fontPrefix = { "Z", "N" };
	if (useSystemFont == false)
		{
		/* Load font images and auxillary data */
		glyphChars = new String[2][3];
		fontImages = new Image[2][3];
		glyphOffsets = new int[2][3][];
		glyphWidths = new byte[2][3][];
		glyphSpacing = new int[2][3];
		spaceWidth = new byte[2];
		for (int c = 0; c < 2; c++)
			{
			for (int s = 0; s < 3; s++)
				{
				try
					{
					// The font images Z0 to Z2 and N0 to N2 come from the "fonts" pack, and their
					// glyph tables come from the matching .fnt resources.
					fontImages[c][s] = PackedImage.loadImageFromPack(fontPrefix[c] + s, "fonts");
					StringBuffer glyphStringBuffer = new StringBuffer();
					DataInputStream dataInput = openResource(fontPrefix[c] + s + ".fnt");
					try
						{
						// The .fnt layout is a glyph count byte, a spacing byte, then for each
						// glyph a UTF string and a width byte.
						byte numGlyphs = dataInput.readByte();
						glyphSpacing[c][s] = dataInput.readByte();
						// The arrays hold one extra slot so the offsets table also has the end
						// position of the last glyph.
						glyphOffsets[c][s] = new int[numGlyphs + 1];
						glyphWidths[c][s] = new byte[numGlyphs + 1];
						for (int i = 0; i < numGlyphs; i++)
							{
							// drawText uses the indexOf position in this string as the glyph
							// index, so each entry must be exactly one character.
							glyphStringBuffer.append(dataInput.readUTF());
							glyphWidths[c][s][i] = dataInput.readByte();
							if (spaceWidth[c] < glyphWidths[c][s][i]) spaceWidth[c] = glyphWidths[c][s][i];
							glyphOffsets[c][s][i + 1] = glyphOffsets[c][s][i] + glyphWidths[c][s][i];
							}
						dataInput.close();
						}
					catch (Exception e1) {}
					// After a read error the string keeps the glyphs read so far; the nested
					// catches stop one bad file from blocking the other images.
					glyphChars[c][s] = glyphStringBuffer.toString();
					}
				catch (Exception e2) {}
				}
			}
		}
	if (useSystemFont)
		{
		// Panel.alphabet always starts with a space, because the glyph files hold no space glyph.
		Panel.alphabet = " " + getPref("ABC");
		}
	else
		{		
		Panel.alphabet = " ";
		// The alphabet is built only from font 0's three glyph strings.
		for (int s = 0; s < 3; s++) Panel.alphabet += glyphChars[0][s];
		}
	
	/* Read global/key preferences */
	tickMs = getIntPref("TICK", (int) tickMs);
	lagLimit = getIntPref("LIMIT", (int) lagLimit);
	splashMs = getIntPref("SPLASH", (int) splashMs);
	minSleepMs = getIntPref("DEFSLP", (int) minSleepMs);;
	softLeftKey = getIntPref("LSK", softLeftKey);
	softLeftKey2 = getIntPref("LSK2", softLeftKey2);
	softRightKey = getIntPref("RSK", softRightKey);
	softRightKey2 = getIntPref("RSK2", softRightKey2);
	middleSoftKey = getIntPref("MSK", middleSoftKey);
	// ALTK holds 12 semicolon-separated ints that replace keyMap. If the key is missing, getPref
	// returns "-=ALTK=-", which splits into one piece, so the length check fails and keyMap is
	// kept.
	String[] altKeys = splitPref("ALTK", true, ';');
	if (altKeys.length == keyMap.length)
		{ for (int i = 0; i < altKeys.length; i++) keyMap[i] = Integer.parseInt(altKeys[i]); }

	/* Start sound thread and create game engine */
	SoundPlayer.startThread(getPref("SP"));
	gameEngine = new StarGame();

	/* Run game loop until game exits */
	int skipRedraw = 0;
	// When a frame overruns tickMs but stays within lagLimit, skipRedraw makes the next frame skip its
	// redraw. With tickMs 60, a 75 ms frame gives sleepTime -15 and one skipped refresh. A 2100 ms
	// frame with lagLimit 2000 gives -2040 and calls StarGame.silence().
	while (running)
		{			
		frameStart = System.currentTimeMillis();
		try
			{
			// While paused, the frame skips the update and the timing logic entirely.
			if (paused) { sleepBriefly(); continue; }
			gameEngine.update();
			if (skipRedraw == 0) canvas.refreshScreen();
			else skipRedraw = 0;
			sleepTime = tickMs - (System.currentTimeMillis() - frameStart);
			Thread.yield();
			if (sleepTime >= minSleepMs) Thread.sleep(sleepTime);
			else if (sleepTime < 0 - lagLimit) StarGame.silence();
			else if (sleepTime < 0) skipRedraw = 1;
			}
		catch (Exception e) {}
		}
	}
catch (Exception e) {}
// This is reached when running turns false or an exception escapes setup; a game in progress is
// saved to slot 0 before shutdown.
if (gameEngine != null && gameEngine.inGame) gameEngine.saveGame(0);
thread = null;
System.gc();
destroyApp(true);
notifyDestroyed();
}

/**
 * Setting running releases the wait loop at the start of run.
 */
public final void startApp()
{
running = true;
Display.getDisplay(this).setCurrent(canvas);
canvas.showNotify();
}

public final void pauseApp()
{
canvas.hideNotify();
notifyPaused();
}

/**
 * Clearing running ends the game loop; run itself calls this just before notifyDestroyed.
 */
public final void destroyApp(boolean unconditional)
{
running = false;
}



/* Font */



public static void drawText(int font, Graphics g, String text, int x, int y, int anchor)
{
// Null text draws nothing. HCENTER shifts x by half the text width and RIGHT by the full width;
// BASELINE shifts y by half the font height and BOTTOM by the full height. The text is then drawn
// at top-left, anchor 20 being TOP|LEFT.
if (text != null)
	{
	/* Draw with correct alignment */
	if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) x -= textWidth(font, text) >> 1;
	if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) x -= textWidth(font, text);
	if ((anchor & Graphics.BASELINE) == Graphics.BASELINE) y -= fontHeight(font) >> 1;
	if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) y -= fontHeight(font);
	
	/* Choose system font or custom font and draw */
	if (useSystemFont == true)
		{
		/* System font */
		try
			{
			// Drawing the text in the shadow colour at all eight neighbouring offsets, then in the
			// text colour on top, gives a one-pixel outline.
			g.setColor(shadowColor);
			g.drawString(text, x - 1, y, 20);
			g.drawString(text, x - 1, y - 1, 20);
			g.drawString(text, x, y - 1, 20);
			g.drawString(text, x + 1, y - 1, 20);
			g.drawString(text, x + 1, y, 20);
			g.drawString(text, x + 1, y + 1, 20);
			g.drawString(text, x, y + 1, 20);
			g.drawString(text, x - 1, y + 1, 20);
			g.setColor(textColor);
			g.drawString(text, x, y, 20);
			}
		catch (Exception e) {}
		}
	else
		{
		/* Custom font (glyphs spread over a list of images) */
		if (fontImages != null)
			{
			// Text is upper-cased so the glyph strings only need upper-case characters.
			text = text.toUpperCase();
			int oldClipX = g.getClipX();
			int oldClipY = g.getClipY();
			int oldClipW = g.getClipWidth();
			int oldClipH = g.getClipHeight();
			// A character found in none of the glyph strings is skipped without moving the pen.
			for (int i = 0, xT = x; i < text.length(); i++)
				{
				// A space always uses image 0's spacing, whichever image the surrounding glyphs
				// come from.
				if (text.charAt(i) == ' ') xT += spaceWidth[font] + glyphSpacing[font][0];
				else
					{
					loop2: for (int j = 0; j < glyphChars[font].length; j++)
						{

						/* Search for special custom font characters */
						int k = glyphChars[font][j].indexOf(text.charAt(i));
						if (k != -1)
							{
							// Clipping to the glyph cell and shifting the strip left by the
							// glyph's offset shows only that glyph. With offset 8 and width 4, the
							// strip is drawn at xT-8 and the clip spans xT to xT+4; the old clip
							// is then restored.
							g.clipRect(xT, y, glyphWidths[font][j][k], fontImages[font][j].getHeight());
							g.drawImage(fontImages[font][j], xT - glyphOffsets[font][j][k], y, 20);
							g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
							xT += glyphWidths[font][j][k] + glyphSpacing[font][j];
							break loop2;
							}
						}
					}
				}
			}
		}
	}
}

/**
 * For bitmap fonts, the height is taken from image 0 of the font.
 */
public static int fontHeight(int font)
{
int r = 0;
if (useSystemFont == true) r = Font.getDefaultFont().getHeight();
else r = fontImages[font][0].getHeight();
return r;
}

/**
 * Uses the same advance rules as drawText, with unknown characters adding nothing, so the widths
 * used for alignment match what is drawn.
 */
public static int textWidth(int font, String text)
{
int r = 0;
if (useSystemFont == true) r = Font.getDefaultFont().stringWidth(text);
else
	{
	text = text.toUpperCase();
	for (int i = 0; i < text.length(); i++)
		{
		if (text.charAt(i) == ' ') r += spaceWidth[font] + glyphSpacing[font][0];
		else
			{
			loop2: for (int j = 0; j < glyphChars[font].length; j++)
				{

				/* Search for special custom font characters */
				int k = glyphChars[font][j].indexOf(text.charAt(i));
				if (k != -1)
					{
					r += glyphWidths[font][j][k] + glyphSpacing[font][j];
					break loop2;
					}
				}
			}
		}
	}
return r;
}

/* Keys & Cheats */



public static void clearKeys()
{
softRightHeld = false;
softLeftHeld = false;
action7Held = false;
action9Held = false;
action1Held = false;
action3Held = false;
downHeld = false;
fireHeld = false;
upHeld = false;
rightHeld = false;
leftHeld = false;
}

/**
 * n is a pad index 0 to 11 when phoneKey is true; otherwise it is already an action index.
 */
private static void applyKeyState(int n, boolean pressed, boolean phoneKey)
{
if (phoneKey == true && pressed == true && gameEngine != null)
	{
	switch (n)
		{
		case 10:
		case 11:
			/* Only digit keys are part of cheat codes */
			break;
		default:
			// Appending a digit and dropping the first character keeps the buffer at nine
			// characters, starting from nine spaces, so endsWith tests each code against the
			// latest digits.
			cheatCodes[0] += n;
			cheatCodes[0] = cheatCodes[0].substring(1);
			for (int c = 1; c < cheatCodes.length; c++)
				{
				if (cheatCodes[0].endsWith(cheatCodes[c]))
					{
					switch (c)
						{
						case 1:
							break;
						case 2:
							// Setting both tech masks to -1 turns on every bit.
							if (gameEngine.player != null) gameEngine.player.knownTechsLow = gameEngine.player.knownTechsHigh = -1;
							break;
						}
					}
				}
			break;
		}
	}
// Only phone keys are remapped through keyMap; game-action keys skip both the mapping and the
// cheat buffer.
if (phoneKey == true) n = keyMap[n];
switch (n)
	{
	case 0: return;
	case 1: action1Held = pressed; return;
	// Pressing a direction clears its opposite, so up and down, or left and right, are never both
	// held from a press.
	case 2: upHeld = pressed; if (pressed == true) downHeld = false; return;
	case 3: action3Held = pressed; return;
	case 4: leftHeld = pressed; if (pressed == true) rightHeld = false; return;
	case 5: fireHeld = pressed; return;
	case 6: rightHeld = pressed; if (pressed == true) leftHeld = false; return;
	case 7: action7Held = pressed; return;
	case 8: downHeld = pressed; if (pressed == true) upHeld = false; return;
	case 9: action9Held = pressed; return;
	}
}

/**
 * n is the raw key code. Soft-key matches are tested first, then the middle soft key, then the
 * phone pad, then game actions. A release also resets StarGame.keyDelay to 0.
 */
public static void setKeyState(int n, boolean pressed)
{
lastKeyCode = n;
if (pressed == true) System.currentTimeMillis();
else StarGame.keyDelay = 0;
if (n == softLeftKey || n == softLeftKey2 || n == softLeftKey3) softLeftHeld = pressed;
else if (lastKeyCode == softRightKey || n == softRightKey2 || n == softRightKey3) softRightHeld = pressed;
else if (lastKeyCode == middleSoftKey) fireHeld = pressed;
else
	{
	// Key codes for the digits, '*' and '#' equal their character codes; they map to pad indexes 0
	// to 9, with '*' giving 10 and '#' giving 11.
	switch (lastKeyCode)
		{
		/* Standard phone keys */
		case '0': applyKeyState(0, pressed, true); break;
		case '1': applyKeyState(1, pressed, true); break;
		case '2': applyKeyState(2, pressed, true); break;
		case '3': applyKeyState(3, pressed, true); break;
		case '4': applyKeyState(4, pressed, true); break;
		case '5': applyKeyState(5, pressed, true); break;
		case '6': applyKeyState(6, pressed, true); break;
		case '7': applyKeyState(7, pressed, true); break;
		case '8': applyKeyState(8, pressed, true); break;
		case '9': applyKeyState(9, pressed, true); break;
		case '*': applyKeyState(10, pressed, true); break;
		case '#': applyKeyState(11, pressed, true); break;

		/* Alternative phone keys */
		default:
			// Any other code is mapped through its game action to pad positions 2, 4, 5, 6 and 8.
			switch (canvas.getGameAction(lastKeyCode))
				{
				case Canvas.UP: applyKeyState(2, pressed, false); break;
				case Canvas.FIRE: applyKeyState(5, pressed, false); break;
				case Canvas.DOWN: applyKeyState(8, pressed, false); break;
				case Canvas.LEFT: applyKeyState(4, pressed, false); break;
				case Canvas.RIGHT: applyKeyState(6, pressed, false); break;
				}
			break;
		}

	}
}



/* Preferences */



public static void clearPref(String pref)
{
// A null name empties the whole table.
if (pref == null) prefTable.clear();
else prefTable.remove(pref);
}

public static String getPref(String pref)
{
// A missing or null key returns the marker text "-=name=-" instead of null.
if (pref != null && prefTable.containsKey(pref)) return (String) prefTable.get(pref);
else return ("-=" + pref + "=-");
}

/**
 * Returns defaultValue when the key is missing or its value is not a decimal int.
 */
public static int getIntPref(String pref, int defaultValue)
{
if (prefTable.containsKey(pref))
	{
	try { defaultValue = Integer.parseInt((String) prefTable.get(pref)); }
	catch (Exception e) {}
	}
return defaultValue;
}

/**
 * Any non-zero integer such as "1" gives true and "0" gives false; a non-numeric value keeps the
 * default.
 */
public static boolean getBoolPref(String pref, boolean defaultValue)
{
if (prefTable.containsKey(pref))
	{
	try
		{
		if (Integer.parseInt((String) prefTable.get(pref)) != 0) defaultValue = true;
		else defaultValue = false;
		}
	catch (Exception e) {}
	}
return defaultValue;
}

/**
 * With isKey true, pref names a preference; otherwise it is the text itself. "1;2;3" split on ';'
 * gives {"1","2","3"}, and text without c gives a single piece.
 */
public static String[] splitPref(String pref, boolean isKey, char c)
{
if (isKey == true) pref = getPref(pref);
int numPieces = 1;
// The piece count is one more than the number of separators.
for (int i = 0; i < pref.length(); i++) if (pref.charAt(i) == c) numPieces++;
String[] r = new String[numPieces];
while (--numPieces > 0)
	{
	// Each pass peels the last piece off the end; empty pieces are kept, so "a;;b" gives {"a", "",
	// "b"}.
	r[numPieces] = pref.substring(pref.lastIndexOf(c) + 1);
	pref = pref.substring(0, pref.lastIndexOf(c));
	}
r[0] = pref;
return r;
}

}
