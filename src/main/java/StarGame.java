/*
 * Runs a turn-based star-map strategy game on a MIDP handset. It holds the galaxy's systems, ships
 * and players, steps turns, routes key flags from MainMidlet to whichever overlay is open, draws
 * the map, HUD and menus, and stores games and settings in RMS record stores. Each frame, update()
 * consumes input and advances state before paintScreen() draws according to screenMode. A turn
 * ends through nextPlayer(), which hands over to the next player or, after the last one, resolves
 * the whole round before beginTurn(); computer players act inside beginTurn() and pass straight
 * on.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds the whole game state. update() handles input and turn logic, paintScreen() draws.
 * screenMode 1 is the map, 2 a battle, 3 the main menu.
 */
public final class StarGame {
	private String playerName = "";
	public boolean hasSave = false;
	public boolean inGame = false;
	private boolean startNewGame = false;
	private boolean showMainMenu = false;
	/**
	 * Milliseconds subtracted from keyDelay on each update that is waiting out a key delay. With
	 * keyDelay at 250 the countdown runs 210, 170 and so on and reaches -30 on the seventh frame,
	 * so a held key acts about once every seven updates.
	 */
	private int frameTime = 40;
	private boolean isCompact;
	/**
	 * Offsets of each icon inside a button, indexed in the order loadImages fills iconImages:
	 * back, help, menu, ok. drawButton adds them to the button origin, so icon 1 sits 14 px right
	 * of and 6 px above it.
	 */
	private static int[] iconOffsetX = {10, 14, 10, 10};
	private static int[] iconOffsetY = {-4, -6, -8, -6};
	/**
	 * Both update() and paintScreen() switch on this value; any value other than 1, 2 or 3 falls
	 * to their empty default branch.
	 */
	private int screenMode;
	private PackedImage smallStars;
	private PackedImage largeStars;
	public PackedImage[] cornerImages = new PackedImage[4];
	private PackedImage[] iconImages = new PackedImage[4];
	public PackedImage backgroundImage;
	public Image spaceship;
	public Image titleImage;
	private PackedImage formTop;
	private PackedImage formRight;
	private PackedImage buttonImg;
	private PackedImage buttonMirroredImg;
	public PackedImage unknownStarIcon;
	public PackedImage populationIcon;
	public PackedImage freeStarIcon;
	public PackedImage formClosed;
	public PackedImage selectedShipImage;
	/**
	 * Width of the bottom status bar. render() widens it to 70 on screens up to 128 px wide and to
	 * 80 on screens at least 176 px wide, and keeps 60 in between.
	 */
	private int panelWidth = 60;
	private int panelX = 0;
	private int panelY = 0;
	/**
	 * Width the compact status bar collapses to: twice the distance from panelX to the screen
	 * centre, so the shrunken bar stays centred. drawHud reads it only in the compact layout.
	 */
	private int statusBarWidth = 0;
	private int leftButtonX = 0;
	private int rightButtonX = 0;
	private int buttonY = 0;
	/**
	 * Current height of the top info bar. drawHud moves it 2 px per frame toward its target (14
	 * for a star, the fleet's label target in the ship grid, 0 when nothing is shown), which
	 * animates the bar sliding in and out.
	 */
	public int infoBarHeight = 0;
	private int infoBarX = 0;
	/**
	 * Nonzero while a prolog or epilog text list opened by openIntroScreen is showing. The next
	 * fire or soft key in the menu then either starts the new game or, with showingEpilog set,
	 * closes just the epilog.
	 */
	private int introShown = 0;
	/**
	 * The current modal overlay. Its kind field decides how update() routes fire and how drawHud
	 * and render draw around it. Null when the map itself has the input.
	 */
	public Panel panel = null;
	/**
	 * Screen rectangle set up by render() on layout. right and bottom are the inclusive last
	 * pixels, and scrollToSelection uses width and height to bound scrolling.
	 */
	private Rect viewport;
	/**
	 * Map scroll in pixels. A map cell is 20 px, so cell x is drawn at x × 20 − scrollX.
	 */
	private int scrollX;
	private int scrollY;
	/**
	 * Map cursor in cell units, kept within 0..mapSize-1 by handleMapInput.
	 */
	public int cursorX;
	public int cursorY;
	/**
	 * Cursor cell at which selectedStar was last looked up. render() repeats the systemAt search
	 * only after the cursor has moved away from it.
	 */
	private int lastCursorX = 0;
	private int lastCursorY = 0;
	/**
	 * Frame counter driving the cursor blink. It resets after passing 5 in fleet destination mode
	 * and after passing 10 otherwise.
	 */
	private int blinkTimer;
	/**
	 * Shared key cooldown in milliseconds. Every input handler returns early while it is positive,
	 * counting it down by frameTime. After acting on a key a handler sets it to 250, or to 150 in
	 * the help panel.
	 */
	public static int keyDelay;
	public int mapSize;
	public Vector systems = null;
	public String[] starNames;
	// Each entry packs x (bits 0-11), y (bits 12-23) and star type (bits 24+)
	private int[] starfield = new int[60];
	/**
	 * Packed starfield value of the star currently twinkling, or 0 for none. render() matches
	 * stars by this value, so the twinkling entry is identified by its content rather than by its
	 * index.
	 */
	private int twinkleStar = 0;
	/**
	 * Progress of the twinkle from 0 to 200 in steps of 5; the glow rises to 100 and then falls
	 * back.
	 */
	private int twinkleStep = 0;
	/**
	 * Loading bar progress. Values 1..100 make paintScreen draw only the bar; 101 or 0 hide it.
	 */
	private int loadProgress;
	public Vector players = null;
	public Player2 player;
	/**
	 * Set by drawHud when the compact status bar has shrunk to statusBarWidth, so it stays
	 * collapsed until the HUD goes idle again.
	 */
	private boolean statusCollapsed;
	/**
	 * All ships on the map in one vector. A ship's code holds the owner id in its low byte and the
	 * ship number above it; position and target pack x in the low 16 bits and y above them.
	 */
	public Vector ships = null;
	/**
	 * Ship group opened by fire on a cell with ships. While it is non-null and no panel is open,
	 * update() sends input to handleFleetInput.
	 */
	private Fleet fleet = null;
	/**
	 * Animation phase for route lines, cycling 0..47 once per rendered map frame.
	 */
	private int routeAnim = 0;
	/**
	 * How far the starfield is dimmed: 0..160, moved in steps of 10 per frame, raised while most
	 * modal panels are open.
	 */
	private int dimLevel = 0;
	/**
	 * Game calendar. Each resolved round increments month, and month 13 becomes month 1 of the
	 * next year.
	 */
	public int month;
	public int year;
	public boolean tutorialMode = false;
	public Random random;
	/**
	 * While false, netIncome returns cachedIncome without rescanning the map. beginTurn sets it to
	 * true, and so does every update with a panel open.
	 */
	private boolean incomeDirty = true;
	private int cachedIncome = 0;
	private boolean showingEpilog = false;
	private EconomyScreen economyScreen = null;
	private Planet selectedStar = null;
	/**
	 * Text cached by drawCredits together with the values it was built from (shownMoney,
	 * shownIncome), so the strings are rebuilt only when money or income differ.
	 */
	private String moneyText = "0";
	private int shownMoney = 0;
	private String incomeText = "0";
	private int shownIncome = 0;
	public Image[] starIcons = new Image[2];
	public Battle currentBattle = null;
	/**
	 * Set when the player ends the turn. The next update() calls nextPlayer(); until then
	 * drawCredits shows the wait text and the lamp instead of money.
	 */
	private boolean endTurnPending = false;
	/**
	 * Two-state lamp image shared by all instances and loaded with the map graphics. paintScreen
	 * flashes it while a computer player moves.
	 */
	private static PackedImage lamp = null;
	private boolean lampOn = false;
	private int lampX;
	private int lampY;
	/**
	 * Occupancy of each map cell, indexed [x][y]. rebuildStarGrid fills it so that hasStarAt
	 * answers without scanning systems.
	 */
	private boolean[][] starGrid = null;
	/**
	 * Ten best scores, highest first, as recordScore keeps them. They are saved and loaded with
	 * the common record.
	 */
	public ItemData[] highScores = new ItemData[10];
	public boolean showScores = false;
	public boolean setupActive = false;
	public Player2 newPlayer = null;
	/**
	 * Values edited on the new-game setup screen: applyMenuChoice cycles opponents through 1..5
	 * and difficulty through 0..2.
	 */
	public int opponentCount = 3;
	public int difficulty = 1;
	public PackedImage[] portraitImages = new PackedImage[6];
	/**
	 * Difficulty of the running game, copied from difficulty at game start and restored by
	 * readGameState. colonize gives computer colonies a head start when it is 2.
	 */
	private int gameDifficulty = 1;
	private String helpText = "";
	private Panel helpPanel = null;
	/**
	 * Which help page helpPanel shows. Closing page 0 opens page 1, and -1 marks a tutorial
	 * mission text.
	 */
	private int helpIndex = 0;
	public PackedImage colonyBackground = null;
	public PackedImage colonyMoon = null;
	/**
	 * Tutorial mission texts, one per missionStep, split from the MISSION preference.
	 */
	private String[] missions;
	/**
	 * Index of the current tutorial mission. advanceTutorial raises it when its goal holds, and it
	 * is stored with the game state.
	 */
	private int missionStep = 0;
	/**
	 * True once the current mission's text has been shown, so advanceTutorial tests its goal
	 * instead of showing the text again.
	 */
	private boolean missionShown = false;
	/**
	 * Cleared at the start of each human turn; the map update then opens the turn intro panel
	 * (kind 13) once.
	 */
	private boolean turnIntroShown = false;
	/**
	 * Makes render() recompute the HUD layout from the screen size on its next call. It is set
	 * after a game is started or loaded.
	 */
	private boolean layoutDirty = true;
	/**
	 * Screen mode and sound setting captured at the start of update() and compared at its end, to
	 * decide whether music keeps playing or must restart.
	 */
	private int lastScreenMode;
	/**
	 * Set when music was stopped after a mode or sound change, so it is started again on the next
	 * frame where both stay unchanged.
	 */
	private boolean restartMusic = false;
	private boolean lastSoundEnabled;

	/**
	 * Loads the frames used by menus and colony screens, the name tables, star icons and the
	 * common record, then sets showMainMenu so that the first update() opens the menu.
	 */
	public StarGame() {
		MainMidlet.clearKeys();
		this.statusCollapsed = false;
		this.formTop = PackedImage.getFrame("form_top");
		this.formRight = PackedImage.getFrame("form_right");
		this.colonyBackground = PackedImage.getFrame("colfon");
		this.colonyMoon = PackedImage.getFrame("colluna");
		this.backgroundImage = PackedImage.getFrame("background");
		this.loadTitleImages();

		for (int n = 0; n < this.portraitImages.length; ++n) {
			this.portraitImages[n] = PackedImage.getFrame("p" + n);
		}

		this.viewport = new Rect();
		this.blinkTimer = 0;
		keyDelay = 0;
		this.random = new Random();
		ItemData.loadTables();
		this.starNames = MainMidlet.splitPref("STARS", true, ';');
		Player2.scienceNames = MainMidlet.splitPref("SCIENCE", true, ';');
		Player2.speciesNames = MainMidlet.splitPref("SPEC", true, ';');
		// Renders the two icon images that render() uses for large background stars: index 0 for
		// type 3, index 1 for the other large types.
		Planet.drawIcon(this.starIcons, 0);
		Planet.drawIcon(this.starIcons, 1);
		// True when the first save store, PLAYERS0, exists and holds a record.
		this.hasSave = hasSaveRecord();
		MainMidlet.sleepBriefly();

		for (int n = 0; n < this.highScores.length; ++n) {
			this.highScores[n] = new ItemData();
			this.highScores[n].name = "";
			this.highScores[n].amount = 0;
		}

		this.playerName = MainMidlet.getPref("humans");
		// Must follow the highScores loop, because loadCommonRecord writes into the existing
		// entries' fields rather than creating them. When there is no record, playerName keeps the
		// value from the humans preference.
		this.loadCommonRecord();
		// Sound players are loaded only when sound is enabled, a setting the common record has
		// just restored.
		if (SoundPlayer.isEnabled()) {
			SoundPlayer.loadPlayers(new String[]{"0", "1", "2"});
		}

		this.showMainMenu = true;
	}

	public static void silence() {
		SoundPlayer.stopPlaying();
	}

	/**
	 * Loads the map and HUD frames lazily, on the first game started or loaded; callers check
	 * buttonImg for null first. Clearing spaceship and titleImage drops the title graphics while
	 * the map is up, and loadTitleImages reloads them for the menu.
	 */
	private void loadImages() {
		this.spaceship = null;
		this.titleImage = null;
		this.smallStars = PackedImage.getFrame("star14");
		this.largeStars = PackedImage.getFrame("star20");
		this.buttonImg = PackedImage.getFrame("button");
		this.buttonMirroredImg = PackedImage.getFrame("button_mr");
		this.iconImages[0] = PackedImage.getFrame("icon_back");
		this.iconImages[1] = PackedImage.getFrame("icon_help");
		this.iconImages[2] = PackedImage.getFrame("icon_menu");
		this.iconImages[3] = PackedImage.getFrame("icon_ok");
		this.unknownStarIcon = PackedImage.getFrame("xp");
		this.populationIcon = PackedImage.getFrame("np2");
		this.freeStarIcon = PackedImage.getFrame("fs");
		this.formClosed = PackedImage.getFrame("form_zak");
		EconomyScreen.topPanelLeft = PackedImage.getFrame("toppanel_l");
		EconomyScreen.topPanelRight = PackedImage.getFrame("toppanel_r");
		EconomyScreen.topPanelMiddle = PackedImage.getFrame("toppanel_m");
		this.selectedShipImage = PackedImage.getFrame("selship");

		for (int n = 0; n < 4; ++n) {
			this.cornerImages[n] = PackedImage.getFrame("ugol" + n);
		}

		lamp = PackedImage.getFrame("lamp");
	}

	/**
	 * Loads the title-screen images from the dop pack. It is called from the constructor and
	 * whenever the menu or a game-over screen is shown.
	 */
	private void loadTitleImages() {
		this.spaceship = PackedImage.loadImageFromPack("ship", "dop");
		this.titleImage = PackedImage.loadImageFromPack("ntitul", "dop");
	}

	/**
	 * Draws the normal or mirrored button frame, then the icon at its per-icon offset. icon is 0
	 * back, 1 help, 2 menu or 3 ok, as loaded.
	 */
	private void drawButton(Graphics graphics, int x, int y, int icon, boolean normal) {
		if (normal) {
			this.buttonImg.draw(x, y, graphics);
		} else {
			this.buttonMirroredImg.draw(x, y, graphics);
		}

		this.iconImages[icon].draw(x + iconOffsetX[icon], y + iconOffsetY[icon], graphics);
	}

	/**
	 * Draws the map's overlay layer: the cursor, the bottom status bar with its two buttons and
	 * money, the top info bar for the star under the cursor or the fleet label, and then the open
	 * panel, fleet and help list. Bar heights are animated here by 2 px per call, so the HUD must
	 * be drawn once per frame.
	 */
	private void drawHud(Graphics graphics, Planet star) {
		int x = this.cursorX * 20 - this.scrollX;
		int y = this.cursorY * 20 - this.scrollY;
		int size = 20;
		// In fleet state 3 (choosing a destination) with a star under the cursor, the fleet draws
		// its own cursor. It passes true on the one frame in six where blinkTimer passes 5.
		if (this.fleet != null && this.fleet.state == 3 && star != null) {
			++this.blinkTimer;
			if (this.blinkTimer > 5) {
				this.blinkTimer = 0;
				this.fleet.drawCursor(graphics, x + 10, y + 10, true);
			} else {
				this.fleet.drawCursor(graphics, x + 10, y + 10, false);
			}
		} else {
			// Otherwise the four corner brackets pulse. On counts 6..11 the box is drawn 18 px
			// wide and 1 px in, then the counter restarts, so it is shrunk for six frames and
			// full-size for five.
			++this.blinkTimer;
			if (this.blinkTimer > 5) {
				size = 18;
				++x;
				++y;
				if (this.blinkTimer > 10) {
					this.blinkTimer = 0;
				}
			}

			if (this.panel == null && this.economyScreen == null) {
				this.cornerImages[0].draw(x, y, graphics);
				this.cornerImages[1].draw(x + size - this.cornerImages[1].width, y, graphics);
				this.cornerImages[2].draw(x + size - this.cornerImages[2].width, y + size - this.cornerImages[2].height, graphics);
				this.cornerImages[3].draw(x, y + size - this.cornerImages[3].height, graphics);
			}
		}

		// If the cursor cell is off screen, scrolling runs twice this frame (up to 6 px per axis)
		// so the view catches up faster.
		if (x < 0 || y < 0 || x > GameCanvas.screenWidth || y > GameCanvas.screenHeight) {
			this.scrollToSelection();
			this.scrollToSelection();
		}

		// Idle means nothing is open, or only the turn intro panel without content. When idle the
		// buttons show the menu and ok icons; otherwise they show back and help.
		boolean idle = this.panel == null && this.fleet == null && this.economyScreen == null || this.panel != null && this.panel.kind == 13 && !this.panel.hasContent;
		// Wide screens draw the full status bar with income and the right button every frame.
		if (!this.isCompact) {
			drawVerticalFrame(graphics, this.panelX, this.panelY, this.panelWidth, 14, 880901);
			if (idle) {
				this.drawButton(graphics, this.rightButtonX, this.buttonY, 3, false);
			} else {
				this.drawButton(graphics, this.rightButtonX, this.buttonY, 1, false);
			}

			this.drawCredits(graphics, this.panelX, this.panelY, true);
		} else if (idle) {
			drawVerticalFrame(graphics, this.panelX, this.panelY, this.panelWidth, 14, 880901);
			this.statusCollapsed = false;
			this.drawCredits(graphics, this.panelX, this.panelY, true);
		} else {
			// Compact screens shrink the bar by the slide offset of whatever is open. Below
			// statusBarWidth it snaps to that width, the help button appears and statusCollapsed
			// keeps it there until idle. Example: panelWidth 70 and panel.openSize 50 give 20;
			// with statusBarWidth 48 the bar is drawn 48 wide.
			int offset = 0;
			if (this.panel != null) {
				offset = this.panel.openSize;
			} else if (this.fleet != null) {
				offset = this.fleet.slideOffset;
			} else if (this.economyScreen != null) {
				offset = this.economyScreen.slideOffset;
			}

			int barWidth = this.panelWidth - offset;
			if (this.statusCollapsed) {
				barWidth = 0;
			}

			if (barWidth < this.statusBarWidth) {
				barWidth = this.statusBarWidth;
				this.drawButton(graphics, this.rightButtonX, this.buttonY, 1, false);
				this.statusCollapsed = true;
			}

			drawVerticalFrame(graphics, this.panelX, this.panelY, barWidth, 14, 880901);
			this.drawCredits(graphics, this.panelX, this.panelY, false);
		}

		if (idle) {
			this.drawButton(graphics, this.leftButtonX, this.buttonY, 2, true);
		} else {
			this.drawButton(graphics, this.leftButtonX, this.buttonY, 0, true);
		}

		// The economy screen draws its own top bar, so the info bar logic is skipped while it is
		// open.
		if (this.economyScreen == null) {
			// In the fleet's ship grid (state 2) the info bar eases toward the fleet's label
			// height, and the label is drawn only once the height matches exactly.
			if (this.fleet != null && this.fleet.state == 2) {
				drawVerticalFrame(graphics, this.infoBarX, 0, 110, this.infoBarHeight, 880901);
				if (this.infoBarHeight < this.fleet.getLabelTarget()) {
					this.infoBarHeight += 2;
				}

				if (this.infoBarHeight > this.fleet.getLabelTarget()) {
					this.infoBarHeight -= 2;
				}

				if (this.infoBarHeight == this.fleet.getLabelTarget()) {
					this.fleet.drawLabel(graphics, this.infoBarX + 3);
				}
			} else {
				boolean showInfo = star != null;
				// On screens up to 128 px tall, the star info bar is kept for the colony screen
				// (7) and the star panel (9) and hidden for other panels.
				if (GameCanvas.screenHeight <= 128 && showInfo && this.panel != null) {
					showInfo = this.panel.kind == 7 || this.panel.kind == 9;
				}

				if (showInfo) {
					// The colony screen first collapses the info bar to 0, then draws the top bar
					// with the planet name. When row 0 is selected a fill is drawn behind the bar.
					if (this.panel != null && this.panel.kind == 7) {
						if (this.infoBarHeight > 0) {
							drawVerticalFrame(graphics, this.infoBarX, 0, 110, this.infoBarHeight, 880901);
							this.infoBarHeight -= 2;
						} else {
							if (this.panel.selectedIndex == 0) {
								graphics.setColor(40978);
								graphics.fillRect(10, 0, GameCanvas.screenWidth - 20, EconomyScreen.topPanelMiddle.height - 2);
							}

							EconomyScreen.drawTopBar(graphics, 5, 0, GameCanvas.screenWidth - 10);
							this.panel.drawTitleText(graphics, 5, EconomyScreen.topPanelMiddle.height >> 1, this.panel.planet.name);
						}
					} else {
						drawVerticalFrame(graphics, this.infoBarX, 0, 110, this.infoBarHeight, 880901);
						if (star != null) {
							int textX = this.infoBarX + 3;
							int textY = -11 + this.infoBarHeight;
							// Three cases: unexplored, explored but free, or colonised. Panel 9
							// also shows the names of unexplored stars, and panels 9 and 10 show
							// the names of explored stars in place of the generic label or the
							// owner's name.
							if (!star.isExploredBy(this.player.ownerId)) {
								this.unknownStarIcon.draw(textX, textY - 2, graphics);
								if (this.panel != null && this.panel.kind == 9) {
									MainMidlet.drawText(1, graphics, star.name, textX + 15, textY + 2, 0);
								} else {
									MainMidlet.drawText(1, graphics, MainMidlet.getPref("unknown"), textX + 15, textY + 2, 0);
								}
							} else if (star.colony == null) {
								this.freeStarIcon.draw(textX, textY - 2, graphics);
								if (this.panel != null && (this.panel.kind == 9 || this.panel.kind == 10)) {
									MainMidlet.drawText(1, graphics, star.name, textX + 15, textY + 2, 0);
								} else {
									MainMidlet.drawText(1, graphics, MainMidlet.getPref("free_star"), textX + 15, textY + 2, 0);
								}
							} else {
								PackedImage emblem = this.getPlayerImage(star.colony.owner);
								if (this.panel != null && (this.panel.kind == 9 || this.panel.kind == 10)) {
									MainMidlet.drawText(1, graphics, star.name, textX + 15, textY + 2, 0);
								} else {
									MainMidlet.drawText(1, graphics, this.getPlayerName(star.colony.owner), textX + 15, textY + 2, 0);
								}

								if (emblem != null) {
									emblem.draw(textX, textY - 2, graphics);
								}

								// Shown as "population.capacity" and right-aligned beside the icon at
								// about 5 px per character.
								String level = "" + star.colony.getPopulation() + "." + star.getCapacity();
								this.populationIcon.draw(textX + 110 - 18, textY - 2, graphics);
								MainMidlet.drawText(1, graphics, level, textX + 110 - 20 - level.length() * 5, textY + 2, 0);
							}
						}

						// Settles the height at 14 from either side in 2 px steps.
						if (this.infoBarHeight < 14) {
							this.infoBarHeight += 2;
						}

						if (this.infoBarHeight > 14) {
							this.infoBarHeight -= 2;
						}
					}
				} else if (this.infoBarHeight > 0) {
					drawVerticalFrame(graphics, this.infoBarX, 0, 110, this.infoBarHeight, 880901);
					this.infoBarHeight -= 2;
				}
			}

			if (this.panel != null) {
				this.panel.paint(graphics);
				// The in-game menu (kind 2) shows the date as month.year centred above it. The
				// width estimate grows from 42 to 49 px for two-digit months.
				if (this.panel.kind == 2) {
					int textY = this.panel.y - 12;
					int textWidth = 42;
					if (this.month >= 10) {
						textWidth = 49;
					}

					int textX = (GameCanvas.screenWidth - textWidth) / 2;
					MainMidlet.drawText(0, graphics, this.month + "." + this.year, textX, textY, 0);
				}

				// When the turn intro panel has finished closing (openSize below 0) it is dropped.
				// On a normal game's first turn the first help page opens; in the tutorial the
				// mission is checked. Returning skips the fleet and help drawing for this frame.
				if (this.panel.kind == 13 && this.panel.openSize < 0) {
					this.panel = null;
					if (!this.tutorialMode) {
						if (this.month == 1 && this.year == 2500) {
							this.showHelp(0);
							return;
						}
					} else {
						this.advanceTutorial();
					}

					return;
				}
			}

			if (this.fleet != null) {
				this.fleet.paint(graphics);
			}

			if (this.helpPanel != null) {
				this.helpPanel.paintList(graphics);
			}
		}
	}

	/**
	 * The lamp image holds two 5 px states side by side. Clipping to 5 × 9 and drawing 5 px
	 * further left shows the second state when lampOn is false. The clip is then reset to the full
	 * screen.
	 */
	private void drawLamp(Graphics graphics) {
		graphics.clipRect(this.lampX, this.lampY, 5, 9);
		if (this.lampOn) {
			lamp.draw(this.lampX, this.lampY, graphics);
		} else {
			lamp.draw(this.lampX - 5, this.lampY, graphics);
		}

		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Writes the money and, with showIncome, the signed net income right-aligned in the bar. While
	 * a turn end is pending it shows the wait text after the lamp instead.
	 */
	private void drawCredits(Graphics graphics, int x, int y, boolean showIncome) {
		if (this.endTurnPending) {
			int textX = x + 5;
			if (lamp != null) {
				this.lampX = textX;
				this.lampY = y + 3;
				this.drawLamp(graphics);
				textX += 8;
			}

			MainMidlet.drawText(1, graphics, MainMidlet.getPref("wait"), textX, y + 5, 0);
			return;
		}

		// Strings are rebuilt only when a shown value changed. A non-negative income gains a plus
		// sign, so 15 becomes +15.
		if (this.shownMoney != this.player.money || showIncome && this.netIncome(this.player) != this.shownIncome) {
			this.moneyText = "$" + Player2.formatNumber(this.player.money);
			this.shownMoney = this.player.money;
			int income = this.netIncome(this.player);
			this.incomeText = Player2.formatNumber(income);
			if (income >= 0) {
				this.incomeText = "+" + this.incomeText;
			}

			this.shownIncome = income;
		}

		MainMidlet.drawText(1, graphics, this.moneyText, x + 4, y + 5, 0);
		if (showIncome) {
			MainMidlet.drawText(1, graphics, this.incomeText, x + this.panelWidth - 5 - MainMidlet.textWidth(1, this.incomeText), y + 5, 0);
		}
	}

	/**
	 * Draws the map frame: the starfield or colony background, systems with names and owner
	 * underlines, visible ships with routes, and then the HUD. With starsOnly it stops after the
	 * starfield. It does nothing before systems exist.
	 */
	public final void render(Graphics graphics, boolean starsOnly) {
		if (this.systems != null) {
			// Layout from the screen size. On compact screens the status bar and left button are
			// centred together. With width 128, panelWidth 70 and a 20 px button, panelX is 38 / 2
			// + 21 = 40, statusBarWidth is (64 − 40) × 2 = 48, rightButtonX is 90 and leftButtonX
			// is 19.
			if (this.layoutDirty) {
				this.viewport.left = 0;
				this.viewport.top = 0;
				this.viewport.right = GameCanvas.screenWidth - 1;
				this.viewport.bottom = GameCanvas.screenHeight - 1;
				this.viewport.width = this.viewport.right - this.viewport.left;
				this.viewport.height = this.viewport.bottom - this.viewport.top;
				if (GameCanvas.screenWidth <= 128) {
					this.panelWidth = 70;
				}

				if (GameCanvas.screenWidth >= 176) {
					this.panelWidth = 80;
				}

				if (GameCanvas.screenWidth > 128) {
					this.isCompact = false;
					this.panelX = (GameCanvas.screenWidth - this.panelWidth) / 2;
					this.rightButtonX = this.panelX + this.panelWidth + 2;
				} else {
					this.isCompact = true;
					this.panelX = (GameCanvas.screenWidth - this.panelWidth - this.buttonImg.width) / 2 + this.buttonImg.width + 1;
					this.statusBarWidth = (GameCanvas.screenWidth / 2 - this.panelX) << 1;
					this.rightButtonX = this.panelX + this.statusBarWidth + 2;
				}

				this.panelY = GameCanvas.screenHeight - 14 - 1;
				this.infoBarX = (GameCanvas.screenWidth - 110) / 2;
				if (this.buttonImg != null) {
					this.leftButtonX = this.panelX - this.buttonImg.width - 1;
				}

				if (this.buttonImg != null) {
					this.buttonY = GameCanvas.screenHeight - this.buttonImg.height;
				}

				this.layoutDirty = false;
			}

			// selectedStar is refreshed only when the cursor has moved since the last lookup.
			if (this.lastCursorX != this.cursorX || this.lastCursorY != this.cursorY) {
				this.selectedStar = this.systemAt(this.cursorX, this.cursorY);
				this.lastCursorX = this.cursorX;
				this.lastCursorY = this.cursorY;
			}

			// Scrolls one step per frame, and a second step while the view is still moving with a
			// star selected.
			if (this.scrollToSelection() && this.selectedStar != null) {
				this.scrollToSelection();
			}

			// On the colony screen the map is replaced by the tiled background and the colony
			// images, placed relative to the panel height.
			if (this.panel != null && this.panel.kind == 7) {
				for (int x = 0; x < GameCanvas.screenWidth; x += this.backgroundImage.width) {
					for (int y = 0; y < GameCanvas.screenHeight; y += this.backgroundImage.height) {
						this.backgroundImage.draw(x, y, graphics);
					}
				}

				this.colonyBackground.draw(GameCanvas.screenWidth - this.colonyBackground.width >> 1, this.panel.h - this.colonyBackground.height, graphics);
				this.colonyMoon.draw(139, 32, graphics);
			} else {
				int brightColor = 16777215;
				int dimColor = 10461087;
				// Dimming lowers all three channels of the bright colour to 255 − dimLevel, and of
				// the dim colour to 159 − dimLevel clamped to 0..255. For dimLevel 60 the channels
				// are 195 and 99; at 160 the dim channel clamps from −1 to 0. The colours use this
				// frame's level before it is stepped below.
				if (this.dimLevel != 0) {
					brightColor = 255 - this.dimLevel << 16 | 255 - this.dimLevel << 8 | 255 - this.dimLevel;
					int level = 159 - this.dimLevel;
					if (level > 255) {
						level = 255;
					}

					if (level < 0) {
						level = 0;
					}

					dimColor = level | (level << 16 | level << 8);
				}

				// Panels other than the colony screen (7), panel 10 and the turn intro (13) fade
				// the stars in steps of 10 up to 160. Otherwise the stars brighten back to 0.
				if (this.panel != null && this.panel.kind != 7 && this.panel.kind != 10 && this.panel.kind != 13) {
					this.dimLevel += 10;
					if (this.dimLevel > 160) {
						this.dimLevel = 160;
					}
				} else {
					if (this.dimLevel > 0) {
						this.dimLevel -= 10;
					}

					if (this.dimLevel < 0) {
						this.dimLevel = 0;
					}
				}

				// Consecutive entries of the same type reuse the colour, so setColor runs only
				// when the type changes.
				int lastType = -1;
				boolean twinkling = false;

				for (int n = 0; n < 60; ++n) {
					int sx = this.starfield[n] & 0xfff;
					int sy = this.starfield[n] >> 12 & 0xfff;
					int type = this.starfield[n] >>> 24;
					if (type != lastType) {
						lastType = type;
						if (type == 0) {
							graphics.setColor(dimColor);
						} else {
							graphics.setColor(brightColor);
						}
					}

					// Types 0 and 1 are one-pixel stars in the dim or bright colour. Larger types
					// (3 and 4 as initStarfield and scrollToSelection generate them) use icons or
					// the twinkle drawing.
					if (type <= 1) {
						graphics.drawLine(sx, sy, sx, sy);
					} else {
						// Starts a twinkle when none is running. nextInt() % 100 equals 1 only for
						// positive values, so the chance is about one in 200 per large star per
						// frame.
						if (this.twinkleStar == 0 && this.random.nextInt() % 100 == 1) {
							this.twinkleStar = this.starfield[n];
						}

						// The glow follows twinkleStep: from 5 to 100 it equals the step, and
						// above 100 it is 200 − step, so step 150 gives 50. After 200 the twinkle
						// ends. Long rays appear only while glow exceeds 50.
						int glow = 0;
						if (this.twinkleStar == this.starfield[n]) {
							twinkling = true;
							this.twinkleStep += 5;
							if (this.twinkleStep > 100) {
								glow = 200 - this.twinkleStep;
							} else {
								glow = this.twinkleStep;
							}

							if (this.twinkleStep > 200) {
								this.twinkleStep = 0;
								this.twinkleStar = 0;
							}
						}

						if (glow == 0) {
							if (type == 3) {
								graphics.drawImage(this.starIcons[0], sx - 2, sy - 2, 20);
							} else {
								graphics.drawImage(this.starIcons[1], sx - 2, sy - 2, 20);
							}
						} else {
							int rayColor = 2695473;
							if (type == 3) {
								rayColor = 3219761;
							}

							if (glow > 50) {
								graphics.setColor(ColorUtil.darkenColor(rayColor, 100 - glow));
								graphics.drawLine(sx, sy - 3, sx, sy + 3);
								graphics.drawLine(sx - 3, sy, sx + 3, sy);
							}

							graphics.setColor(ColorUtil.darkenColor(rayColor, -glow));
							graphics.drawLine(sx - 2, sy, sx + 2, sy);
							graphics.drawLine(sx, sy - 2, sx, sy + 2);
							graphics.setColor(rayColor);
							graphics.drawLine(sx - 1, sy - 1, sx + 1, sy + 1);
							graphics.drawLine(sx + 1, sy - 1, sx - 1, sy + 1);
							int innerColor;
							if (type == 3) {
								innerColor = 6507098;
							} else {
								innerColor = 5915210;
							}

							graphics.setColor(ColorUtil.darkenColor(innerColor, -glow));
							graphics.drawLine(sx - 1, sy, sx + 1, sy);
							graphics.drawLine(sx, sy - 1, sx, sy + 1);
							int coreColor;
							if (type == 3) {
								coreColor = 16777215;
							} else {
								coreColor = 10263758;
							}

							graphics.setColor(coreColor);
							graphics.drawLine(sx, sy, sx, sy);
						}
					}
				}

				// If the twinkling star was not met this frame, for example because scrolling
				// respawned it with a new value, the twinkle is reset.
				if (!twinkling) {
					this.twinkleStep = 0;
					this.twinkleStar = 0;
				}

				if (starsOnly) {
					return;
				}

				// The economy screen hides systems and ships: the HUD is drawn with no star and
				// the screen is drawn on top.
				if (this.economyScreen != null) {
					this.drawHud(graphics, null);
					this.economyScreen.paint(graphics);
					if (this.helpPanel != null) {
						this.helpPanel.paintList(graphics);
						return;
					}

					return;
				}

				// A system is drawn when its 20 px cell overlaps the viewport, which lets a cell
				// lie up to 20 px past the top or left edge.
				for (int n = 0; n < this.systems.size(); ++n) {
					Planet star = (Planet) this.systems.elementAt(n);
					// Coordinates pack x into the low 16 bits and y into the high 16 bits
					int x = (star.coords & 0xffff) * 20 - this.scrollX;
					int y = (star.coords >> 16) * 20 - this.scrollY;
					if (x >= -20 && x <= this.viewport.right && y >= -20 && y <= this.viewport.bottom) {
						// Sizes 0..4 use 14 px frames from smallStars, inset 3 px into the cell;
						// larger sizes use 20 px frames from largeStars. The clip shows one frame
						// of the strip: size 2 draws the strip 28 px left so its third frame lands
						// in the clip, and size 6 draws largeStars 20 px left.
						int size = star.size;
						int drawY = y;
						int drawX = x;
						int cell = 20;
						if (size <= 4) {
							cell = 14;
							drawX += 3;
							drawY += 3;
						}

						graphics.clipRect(drawX, drawY, cell, cell);
						if (size <= 4) {
							this.smallStars.draw(drawX - cell * size, drawY, graphics);
						} else {
							this.largeStars.draw(drawX - cell * (size - 5), drawY, graphics);
						}

						graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
						int nameWidth = MainMidlet.textWidth(1, star.name);
						int nameX = x + (20 - nameWidth) / 2;
						int nameY = y + 20 + 2;
						int nameEnd = nameX + nameWidth;
						MainMidlet.drawText(1, graphics, star.name, nameX, nameY, 0);
						// An owner-coloured underline marks a colony, but only on stars the
						// current player has explored.
						if (star.colony != null && star.isExploredBy(this.player.ownerId)) {
							graphics.setColor(this.getPlayerColor(star.colony.owner));
							graphics.drawLine(nameX, nameY + 7, nameEnd - 2, nameY + 7);
						}
					}
				}

				// Ships at a star are drawn to its right (x + 23, y + 3); ships in open space are
				// centred in their cell (x + 7). Ships not visible to the current player are
				// skipped.
				if (this.ships != null) {
					for (int n = 0; n < this.ships.size(); ++n) {
						MapShip ship = (MapShip) this.ships.elementAt(n);
						if (ship.visible) {
							int x = (ship.position & 0xffff) * 20 - this.scrollX;
							int y = (ship.position >> 16) * 20 - this.scrollY;
							if (ship.atStar) {
								x += 23;
								y += 3;
							} else {
								x += 7;
								y += 7;
							}

							// Only the first ship of a group with the same start and target has
							// drawsRoute set by assignRouteIds, so each shared route is drawn once.
							if (ship.isMoving() && ship.drawsRoute) {
								// Route lines run from the flag to the centre of the target cell
								// (+10) and use routeAnim as their animation phase. They are drawn
								// even when the ship itself is off screen.
								int targetX = (ship.target & 0xffff) * 20 - this.scrollX + 10;
								MapShip.drawRoute(graphics, x, y, targetX, (ship.target >> 16) * 20 - this.scrollY + 10, this.routeAnim);
							}

							if (x >= -20 && x <= this.viewport.right && y >= -20 && y <= this.viewport.bottom) {
								MapShip.drawFlag(graphics, x, y, this.getPlayerColor((byte) ship.code));
							}
						}
					}
				}

				++this.routeAnim;
				if (this.routeAnim >= 48) {
					this.routeAnim = 0;
				}
			}

			this.drawHud(graphics, this.selectedStar);
		}
	}

	/**
	 * Runs the in-game menu entry at index item: 0 end turn, 1 save list, 2 and 3 full-screen
	 * panels of kinds 9 and 10, 4 economy, 5 design list, 6 and 7 fixed-size panels, 8 main menu.
	 * In tutorial mode the menu has an extra first entry, so the index is shifted down and -1
	 * shows the current mission; callers that want the design list pass 6 there.
	 */
	private void openMenuItem(int item) {
		if (this.tutorialMode) {
			--item;
		}

		switch (item) {
		case -1:
			this.showTutorialPrompt();
			return;
		case 0:
			this.panel = null;
			this.endTurnPending = true;
			return;
		case 1: {
			// The save list reuses the menu panel: the slot list becomes its subPanel, and kind 0
			// makes update() treat fire as saving into slot selectedIndex + 1. Empty slots carry
			// the value -1.
			Panel slots = Panel.createList(43, (GameCanvas.screenWidth - 104) / 2, (GameCanvas.screenHeight - 78) / 2, 104, 78, 3158064);
			slots.addCenteredText(MainMidlet.getPref("save"), true);

			for (int slot = 1; slot <= 6; ++slot) {
				String label = readSlotLabel(slot);
				if (label != null) {
					slots.addChoice(label, slot);
				} else {
					slots.addChoice(MainMidlet.getPref("empty"), -1);
				}
			}

			this.panel.subPanel = slots;
			this.panel.kind = 0;
			return;
		}
		case 2:
			this.panel = new Panel(9, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, null);
			return;
		case 3:
			this.panel = new Panel(10, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, null);
			return;
		case 4:
			this.openEconomyScreen();
			return;
		case 5:
			this.panel = null;
			this.panel = new Panel(3, (GameCanvas.screenWidth - 110) / 2, (GameCanvas.screenHeight - 97) / 2, 110, 97, 3158064, null);

			for (int n = 0; n < 5; ++n) {
				this.panel.addItem(this.panel.x + 8, this.panel.y + 50 + (n << 3), (n + 1) + "." + this.player.designs[n].shipName, false);
			}

			this.panel.player = this.player;
			return;
		case 6:
			this.panel = new Panel(16, (GameCanvas.screenWidth - 93) / 2, (GameCanvas.screenHeight - 40) / 2, 93, 40, 0, null);
			return;
		case 7: {
			// Height grows by 11 px per player over a 29 px base; four players give 73.
			int height = 29 + this.players.size() * 11;
			this.panel = new Panel(17, (GameCanvas.screenWidth - 116) / 2, (GameCanvas.screenHeight - height) / 2, 116, height, 0, null);
			return;
		}
		case 8:
			this.panel = null;
			this.showMainMenu = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Gives star a fresh colony of owner. On difficulty 2 a computer owner's colony starts with
	 * one building chosen by race: races 0 and 1 get building 0, race 2 building 2, race 3
	 * building 1. Premium owners also gain one population. A null star is ignored.
	 */
	public final void colonize(Player2 owner, Planet star) {
		if (star != null) {
			star.colony = new Colony(owner.ownerId);
			if (owner.computerControlled && this.gameDifficulty == 2) {
				switch (owner.race) {
				case 0:
				case 1:
					star.colony.markBuilt(0);
					break;
				case 2:
					star.colony.markBuilt(2);
					break;
				case 3:
					star.colony.markBuilt(1);
					break;
				default:
					break;
				}

				if (owner.isPremium) {
					star.colony.setPopulation(star.colony.getPopulation() + 1);
				}
			}
		}
	}

	/**
	 * Removes every colonist ship at the cell. countShipsAt is re-evaluated on each pass and
	 * getShipAt counts from the start again, so after a removal n is stepped back to revisit the
	 * same position.
	 */
	public final void removeSettledShipsAt(int x, int y) {
		for (int n = 0; n < this.countShipsAt(x, y); ++n) {
			MapShip ship = this.getShipAt(x, y, n + 1);
			if (ship.isColonist()) {
				this.removeShip(ship);
				--n;
			}
		}
	}

	/**
	 * Handles keys on the economy screen. Stage 0 is the budget page: rows 1..5 are the five rates
	 * and row 6 is the research share. Other stages list research, and stage 10 sits between the
	 * highest level and stage 0 in the left/right cycle.
	 */
	private void handleEconomyInput() {
		if (keyDelay > 0) {
			keyDelay -= this.frameTime;
			return;
		}

		if (MainMidlet.upHeld) {
			keyDelay = 250;
			EconomyScreen screen = this.economyScreen;
			if (!screen.isSlidingIn()) {
				if (screen.subPanel != null) {
					screen.subPanel.moveUp();
				} else {
					if (screen.selectedIndex > 0) {
						--screen.selectedIndex;
					} else if (screen.stage == 0) {
						// Moving up from the top of stage 0 wraps to the research-share row 6.
						screen.selectedIndex = 6;
					}

					if (screen.stage == 0) {
						// On narrow screens, firstRow follows the selection on stage 0, clamped to
						// 1..3.
						if (screen.width <= 128) {
							screen.firstRow = screen.selectedIndex - 1;
							if (screen.firstRow <= 0) {
								screen.firstRow = 1;
							}

							if (screen.firstRow > 3) {
								screen.firstRow = 3;
							}
						}
					} else if (screen.selectedIndex < screen.firstRow) {
						// On other stages the list scrolls up when the selection moves above
						// firstRow.
						--screen.firstRow;
					}
				}
			}
		}

		if (MainMidlet.downHeld) {
			keyDelay = 250;
			this.economyScreen.moveDown();
		}

		if (MainMidlet.leftHeld) {
			keyDelay = 250;
			EconomyScreen screen = this.economyScreen;
			if (!screen.isSlidingIn() && screen.subPanel == null) {
				// Lowering a rate takes up to 16 points (all of them if fewer remain) and hands
				// them out one at a time. other advances only when it lands on the lowered rate,
				// so all the points go to rate 4, or to rate 0 when rate 4 itself is lowered.
				// Example: with every rate at 20, lowering rate 1 leaves it at 4 and rate 4 at 36.
				if (screen.stage == 0 && screen.selectedIndex > 0) {
					if (screen.selectedIndex < 6) {
						Player2 owner = MainMidlet.gameEngine.player;
						int index = screen.selectedIndex - 1;
						int amount = 16;
						if (owner.rates[index] - 16 < 0) {
							amount = owner.rates[index];
						}

						owner.rates[index] = (byte) (owner.rates[index] - amount);
						int other = 4;

						while (amount > 0) {
							if (other == 5) {
								other = 0;
							}

							if (other != index) {
								owner.rates[other]++;
								--amount;
								continue;
							}

							++other;
						}
					} else {
						Player2 owner = MainMidlet.gameEngine.player;
						// The research share moves in steps of 10 between 0 and 100.
						if (owner.researchShare > 0) {
							owner.researchShare -= 10;
						}
					}

					// Both incomes are recomputed so the screen shows the new split at once.
					screen.researchIncome = MainMidlet.gameEngine.researchIncome(MainMidlet.gameEngine.player);
					screen.productionIncome = MainMidlet.gameEngine.productionIncome(MainMidlet.gameEngine.player);
				} else {
					// Left on any other row turns the page: stage 0 goes to 10, 10 goes to the
					// player's highest level, and the rest go down one. prevStage is set on the
					// moves into and out of stage 0.
					screen.selectedIndex = 0;
					screen.firstRow = 1;
					if (screen.stage == 10) {
						screen.stage = MainMidlet.gameEngine.player.getMaxLevel();
					} else if (screen.stage == 0) {
						screen.stage = 10;
						screen.prevStage = 1;
					} else {
						--screen.stage;
						if (screen.stage == 0) {
							screen.prevStage = screen.maxStage;
						}
					}
				}
			}
		}

		if (MainMidlet.rightHeld) {
			keyDelay = 250;
			EconomyScreen screen = this.economyScreen;
			if (!screen.isSlidingIn() && screen.subPanel == null) {
				// Raising a rate adds up to 5, capped at 100, and takes the same amount back one
				// point at a time. The search starts at the next rate and moves on only past the
				// raised rate or an empty one, so the sum of the rates is kept. Example: with
				// every rate at 20, raising rate 1 makes it 25 and rate 2 15.
				if (screen.stage == 0 && screen.selectedIndex > 0) {
					if (screen.selectedIndex < 6) {
						Player2 owner = MainMidlet.gameEngine.player;
						int index = screen.selectedIndex - 1;
						int amount = 5;
						if (owner.rates[index] + 5 > 100) {
							amount = 100 - owner.rates[index];
						}

						owner.rates[index] = (byte) (owner.rates[index] + amount);
						int other = index + 1;

						while (amount > 0) {
							if (other == 5) {
								other = 0;
							}

							if (other != index && owner.rates[other] > 0) {
								owner.rates[other]--;
								--amount;
								continue;
							}

							++other;
						}
					} else {
						Player2 owner = MainMidlet.gameEngine.player;
						if (owner.researchShare < 100) {
							owner.researchShare += 10;
						}
					}

					screen.researchIncome = MainMidlet.gameEngine.researchIncome(MainMidlet.gameEngine.player);
					screen.productionIncome = MainMidlet.gameEngine.productionIncome(MainMidlet.gameEngine.player);
				} else {
					// Right on any other row turns the page the other way: 10 goes to 0, stage 0
					// to 1, and stepping past the highest level goes to 10.
					screen.selectedIndex = 0;
					screen.firstRow = 1;
					if (screen.stage == 10) {
						screen.stage = 0;
						screen.prevStage = screen.maxStage;
					} else {
						if (screen.stage == 0) {
							screen.prevStage = 1;
						}

						++screen.stage;
						if (screen.stage > MainMidlet.gameEngine.player.getMaxLevel()) {
							screen.stage = 10;
						}
					}
				}
			}
		}

		// Fire while the screen is sliding in is swallowed. On research stages it offers the
		// selected entry. On stage 0 it puts the whole budget into the selected rate (100 there, 0
		// elsewhere), or resets the research share to 50.
		if (MainMidlet.fireHeld) {
			if (this.economyScreen.isSlidingIn()) {
				MainMidlet.fireHeld = false;
				return;
			}

			if (this.economyScreen.subPanel == null) {
				if (this.economyScreen.stage > 0 && this.economyScreen.selectedIndex > 0) {
					this.economyScreen.offerResearch();
				}

				if (this.economyScreen.stage == 0 && this.economyScreen.selectedIndex > 0) {
					if (this.economyScreen.selectedIndex <= 5) {
						Player2 owner = this.player;
						int index = this.economyScreen.selectedIndex - 1;

						for (int n = 0; n < owner.rates.length; ++n) {
							owner.rates[n] = 0;
						}

						owner.rates[index] = 100;
					}

					if (this.economyScreen.selectedIndex == 6) {
						this.player.researchShare = 50;
					}
				}
			} else {
				// With the confirmation sub-panel open, choice 0 adopts the offered research
				// target and marks the list for redrawing; any choice closes the sub-panel.
				if (this.economyScreen.subPanel.selectedIndex == 0) {
					EconomyScreen screen = this.economyScreen;
					MainMidlet.gameEngine.player.researchTarget = screen.researchTarget;
					screen.selectedIndex = 0;
					screen.firstRow = 1;
					screen.dirty = true;
				}

				this.economyScreen.subPanel = null;
			}

			MainMidlet.fireHeld = false;
		}
	}

	/**
	 * Handles keys while a ship group is selected. fleet.state is 0 on the action row, 1 on the
	 * row that starts a move, 2 in the ship grid and 3 while choosing a destination on the map; in
	 * state 3 the map cursor keys also apply.
	 */
	private void handleFleetInput() {
		if (keyDelay > 0) {
			keyDelay -= this.frameTime;
			return;
		}

		if (this.fleet.state == 3) {
			this.handleMapInput();
		}

		if (MainMidlet.upHeld) {
			keyDelay = 250;
			Fleet current = this.fleet;
			if (current.state != 3 && current.planet != null) {
				if (current.state > 0) {
					--current.state;
				}

				current.cachedImage = null;
				// State 1 is skipped in both directions while no own ship is selected.
				if (!current.hasSelection && current.state == 1) {
					current.state = 0;
				}
			}
		}

		if (MainMidlet.downHeld) {
			keyDelay = 250;
			Fleet current = this.fleet;
			if (current.state != 3 && current.planet != null) {
				if (current.state < 2) {
					++current.state;
				}

				if (!current.hasSelection && current.state == 1) {
					current.state = 2;
				}
			}
		}

		if (MainMidlet.leftHeld) {
			keyDelay = 250;
			Fleet current = this.fleet;
			if (current.state == 2) {
				if (current.cursor > 0) {
					--current.cursor;
					current.cachedImage = null;
				}

				// Keeps the grid cursor inside the visible rows: stepping left past the first
				// visible cell scrolls up one row.
				if (current.cursor < current.scrollRow * current.columns) {
					--current.scrollRow;
				}
			}
		}

		if (MainMidlet.rightHeld) {
			keyDelay = 250;
			Fleet current = this.fleet;
			if (current.state == 2) {
				if (current.cursor < current.selections.length - 1) {
					++current.cursor;
					current.cachedImage = null;
				}

				// Stepping right past the last visible cell scrolls down a row. With 4 columns and
				// 2 visible rows, cursor 8 at scrollRow 0 gives 8 ≥ 8, so scrollRow becomes 1.
				if (current.cursor - current.scrollRow * current.columns >= current.columns * current.visibleRows) {
					++current.scrollRow;
				}
			}
		}

		if (MainMidlet.fireHeld) {
			if (this.fleet.state == 3) {
				// A destination must be a star and the fleet must report readyToMove. The cursor
				// is put back on the fleet's origin before the loop because getShipAtCursor
				// numbers the ships at the cursor cell, and those numbers must match the selection
				// order. Targets pack x low and y in the upper 16 bits.
				if (this.systemAt(this.cursorX, this.cursorY) != null && this.fleet.readyToMove) {
					int destX = this.cursorX;
					int destY = this.cursorY;
					this.cursorX = this.fleet.originX;
					this.cursorY = this.fleet.originY;
					Fleet moving = this.fleet;

					for (int n = 0; n < moving.selections.length; ++n) {
						MapShip ship = MainMidlet.gameEngine.getShipAtCursor(n + 1);
						if (moving.selections[n]) {
							ship.target = destX | destY << 16;
						}
					}

					this.fleet = null;
					this.assignRouteIds();
					this.advanceTutorial();
				}

				MainMidlet.fireHeld = false;
				return;
			}

			// In the grid, fire toggles the ship under the grid cursor.
			if (this.fleet.state == 2) {
				this.fleet.selections[this.fleet.cursor] = !this.fleet.selections[this.fleet.cursor];
			}

			// Fire on the move row switches to destination picking, provided some ship is
			// selected.
			if (this.fleet.state == 1) {
				if (!this.fleet.hasSelection) {
					MainMidlet.fireHeld = false;
					return;
				}

				this.fleet.state = 3;
			}

			// Fire on the action row opens the panel for the fleet's actionType: 1 the colonise
			// confirmation, 0 the colony screen, 2 the star's info or a not-researched note. The
			// fleet is then closed.
			if (this.fleet.state == 0) {
				if (this.fleet.actionType == 1) {
					this.panel = new Panel(5, (GameCanvas.screenWidth - 82 - 30) / 2, (GameCanvas.screenHeight - 72 - 5) / 2, 112, 77, 3158064, this.fleet.planet);
				}

				if (this.fleet.actionType == 0) {
					this.panel = new Panel(7, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 3158064, this.fleet.planet);
				}

				if (this.fleet.actionType == 2) {
					if (this.fleet.planet.isExploredBy(this.player.ownerId)) {
						this.panel = new Panel(1, (GameCanvas.screenWidth - 82) / 2, (GameCanvas.screenHeight - 72) / 2, 82, 72, 3158064, this.fleet.planet);
					} else {
						this.panel = new Panel(6, 0, 0, 0, 0, 3158064, null);
						this.panel.caption = this.fleet.planet.name;
						this.panel.addLabel(-1, this.panel.y + 15, MainMidlet.getPref("not_researched"), false);
					}
				}

				this.fleet = null;
			}

			MainMidlet.fireHeld = false;
		}
	}

	/**
	 * Moves the map cursor one cell per key within 0..mapSize-1, and arms keyDelay even at an
	 * edge. Fire opens something for the cursor cell; the numbered action keys open shortcuts only
	 * when nothing else is open.
	 */
	private void handleMapInput() {
		if (keyDelay > 0) {
			keyDelay -= this.frameTime;
			return;
		}

		if (MainMidlet.upHeld) {
			if (this.cursorY > 0) {
				--this.cursorY;
			}

			keyDelay = 250;
		}

		if (MainMidlet.downHeld) {
			if (this.cursorY < this.mapSize - 1) {
				++this.cursorY;
			}

			keyDelay = 250;
		}

		if (MainMidlet.leftHeld) {
			if (this.cursorX > 0) {
				--this.cursorX;
			}

			keyDelay = 250;
		}

		if (MainMidlet.rightHeld) {
			if (this.cursorX < this.mapSize - 1) {
				++this.cursorX;
			}

			keyDelay = 250;
		}

		if (MainMidlet.fireHeld && this.fleet == null) {
			int shipCount = this.countShipsAt(this.cursorX, this.cursorY);
			Planet star = this.systemAt(this.cursorX, this.cursorY);
			// A cell with ships opens a fleet if the first ship there is visible. An empty cell
			// opens the game menu. An explored star opens its info panel, or the colony screen
			// when the player owns it. An unexplored star without ships does nothing.
			if (shipCount > 0 && this.panel == null && this.getShipAt(this.cursorX, this.cursorY, 1).visible) {
				this.fleet = new Fleet(star, shipCount, this.player);
				this.fleet.originX = this.cursorX;
				this.fleet.originY = this.cursorY;
			} else if (star == null && shipCount == 0 && this.panel == null && this.fleet == null) {
				this.panel = new Panel(2, (GameCanvas.screenWidth - 94) / 2, (GameCanvas.screenHeight - 102) / 2, 94, 102, 3158064, null);
			} else if (star != null && star.isExploredBy(this.player.ownerId)) {
				if (star.colony == null || star.colony != null && star.colony.owner != this.player.ownerId) {
					this.panel = new Panel(1, (GameCanvas.screenWidth - 82) / 2, (GameCanvas.screenHeight - 72) / 2, 82, 72, 3158064, star);
				}

				if (star.colony != null && star.colony.owner == this.player.ownerId) {
					this.panel = new Panel(7, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 3158064, star);
				}
			}

			MainMidlet.fireHeld = false;
		}

		// Action keys 3 and 1 open panels 9 and 10, key 7 the economy screen, and key 9 the design
		// list (menu entry 5, or 6 with the tutorial shift).
		if (MainMidlet.action3Held) {
			if (this.panel == null && this.fleet == null && this.economyScreen == null) {
				this.panel = new Panel(9, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, null);
			}

			MainMidlet.action3Held = false;
		}

		if (MainMidlet.action1Held) {
			if (this.panel == null && this.fleet == null && this.economyScreen == null) {
				this.panel = new Panel(10, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, null);
			}

			MainMidlet.action1Held = false;
		}

		if (MainMidlet.action7Held) {
			if (this.panel == null && this.fleet == null && this.economyScreen == null) {
				this.openEconomyScreen();
			}

			MainMidlet.action7Held = false;
		}

		if (MainMidlet.action9Held) {
			if (this.panel == null && this.fleet == null && this.economyScreen == null) {
				if (this.tutorialMode) {
					this.openMenuItem(6);
				} else {
					this.openMenuItem(5);
				}
			}

			MainMidlet.action9Held = false;
		}
	}

	/**
	 * Moves scrollX and scrollY 3 px toward centring the cursor cell, bounded by 0 and mapSize ×
	 * 20 minus the viewport size, and reports whether anything moved. Example: on a 176 px screen
	 * a cursor centre at x 100 gives 99 > 88, so scrollX grows by 3. A move also shifts and
	 * recycles the background stars.
	 */
	private boolean scrollToSelection() {
		int x = this.cursorX * 20 - this.scrollX + 10;
		int y = this.cursorY * 20 - this.scrollY + 10;
		int oldScrollX = this.scrollX;
		int oldScrollY = this.scrollY;
		if (x - 1 > GameCanvas.screenWidth / 2 && this.scrollX < this.mapSize * 20 - this.viewport.width) {
			this.scrollX += 3;
		}

		if (x + 1 < GameCanvas.screenWidth / 2 && this.scrollX > 0) {
			this.scrollX -= 3;
		}

		if (y - 1 > GameCanvas.screenHeight / 2 && this.scrollY < this.mapSize * 20 - this.viewport.height) {
			this.scrollY += 3;
		}

		if (y + 1 < GameCanvas.screenHeight / 2 && this.scrollY > 0) {
			this.scrollY -= 3;
		}

		if (this.scrollX < 0) {
			this.scrollX = 0;
		}

		if (this.scrollY < 0) {
			this.scrollY = 0;
		}

		if (this.scrollX == oldScrollX && this.scrollY == oldScrollY) {
			return false;
		}

		int dx = this.scrollX - oldScrollX;
		int dy = this.scrollY - oldScrollY;

		// Shift the background stars with parallax and respawn those leaving the screen
		for (int n = 0; n < 60; ++n) {
			int sx = this.starfield[n] & 0xfff;
			int sy = this.starfield[n] >> 12 & 0xfff;
			int type = this.starfield[n] >> 24 & 0xf;
			int newX;
			int newY;
			// Parallax with integer division: type 0 moves dx / 3, type 1 twice that, and large
			// stars dx / 3. For a 3 px scroll that is 1, 2 and 1 px.
			if (type <= 1) {
				newX = sx - dx / 3 * (type + 1);
				newY = sy - dy / 3 * (type + 1);
			} else {
				newX = sx - dx / 3;
				newY = sy - dy / 3;
			}

			// A star leaving one edge reappears at the opposite edge at a random point along it.
			// Its new type is 0 or 1, raised by 3 with a chance of about one in 15, since
			// abs(nextInt() % 15) is 1 for remainders 1 and -1.
			if (newX < 0) {
				newX = GameCanvas.screenWidth;
				newY = Math.abs(this.random.nextInt() % GameCanvas.screenHeight);
				type = Math.abs(this.random.nextInt() % 2);
				if (Math.abs(this.random.nextInt() % 15) == 1) {
					type += 3;
				}
			} else if (newY < 0) {
				newX = Math.abs(this.random.nextInt() % GameCanvas.screenWidth);
				newY = GameCanvas.screenHeight;
				type = Math.abs(this.random.nextInt() % 2);
				if (Math.abs(this.random.nextInt() % 15) == 1) {
					type += 3;
				}
			} else if (newX > GameCanvas.screenWidth) {
				newX = 0;
				newY = Math.abs(this.random.nextInt() % GameCanvas.screenHeight);
				type = Math.abs(this.random.nextInt() % 2);
				if (Math.abs(this.random.nextInt() % 15) == 1) {
					type += 3;
				}
			} else if (newY > GameCanvas.screenHeight) {
				newX = Math.abs(this.random.nextInt() % GameCanvas.screenWidth);
				newY = 0;
				type = Math.abs(this.random.nextInt() % 2);
				if (Math.abs(this.random.nextInt() % 15) == 1) {
					type += 3;
				}
			}

			// Repacks x into bits 0..11, y from bit 12 and the type from bit 24.
			this.starfield[n] = newX;
			this.starfield[n] |= newY << 12;
			this.starfield[n] |= type << 24;
		}

		return true;
	}

	/**
	 * Handles the back soft key by closing the innermost open layer: help, then the economy
	 * screen's sub-panel or the screen itself, then the panel's own layers, then the fleet. With
	 * nothing open it opens the game menu.
	 */
	private void handleBack() {
		MainMidlet.softLeftHeld = false;
		if (this.helpPanel != null) {
			this.helpPanel = null;
			if (this.helpIndex == 0) {
				this.showHelp(1);
			}

			return;
		}

		if (this.economyScreen != null) {
			if (this.economyScreen.subPanel != null) {
				this.economyScreen.subPanel = null;
				return;
			}

			this.economyScreen = null;
			return;
		}

		if (this.panel == null) {
			if (this.fleet == null) {
				this.panel = new Panel(2, (GameCanvas.screenWidth - 94) / 2, (GameCanvas.screenHeight - 102) / 2, 94, 102, 3158064, null);
				return;
			}

			// Backing out of destination picking returns to the move row and puts the cursor back
			// on the fleet's origin.
			if (this.fleet.state == 3) {
				this.fleet.state = 1;
				this.cursorX = this.fleet.originX;
				this.cursorY = this.fleet.originY;
				return;
			}

			this.fleet = null;
			return;
		}

		if (this.panel.kind == 1) {
			this.panel = null;
			return;
		}

		// The design editor closes its part list or name editor first. Otherwise it returns to the
		// design list and reselects the design it was opened from.
		if (this.panel.kind == 4) {
			int savedIndex = this.panel.designIndex;
			if (this.panel.subPanel != null) {
				this.panel.subPanel = null;
			} else {
				if (this.panel.textEditor == null) {
					if (this.tutorialMode) {
						this.openMenuItem(6);
					} else {
						this.openMenuItem(5);
					}

					this.panel.selectedIndex = savedIndex;
					return;
				}

				this.panel.textEditor = null;
			}
		} else {
			if (this.panel.kind == 7) {
				if (this.panel.popup != null) {
					this.panel.popup = null;
					return;
				}

				if (this.panel.subPanel != null) {
					this.panel.subPanel = null;
					return;
				}

				this.panel = null;
				this.advanceTutorial();
				return;
			}

			// While an artifact is being placed (selectionMode 10), back still installs it: on
			// panel 9 into the first own colony, on panel 10 into the selected ship.
			if (this.panel.kind == 9) {
				if (this.panel.selectionMode == 10) {
					this.installArtifactOnStar(0);
					return;
				}

				this.panel = null;
				return;
			}

			if (this.panel.kind == 10) {
				if (this.panel.selectionMode == 10) {
					this.installArtifactOnShip(this.panel.selectedIndex + 1);
					return;
				}

				// Leaves rank-swap mode, dropping the chosen ship and its marker.
				if (this.panel.selectionMode == 1) {
					this.panel.design = null;
					this.panel.selectionMode = 0;
					this.panel.hostileMark = null;
					return;
				}

				if (this.panel.popup != null) {
					this.panel.popup = null;
					return;
				}

				this.panel = null;
				return;
			}

			// Closing the turn intro with content runs the same steps as fire: advanceTurn(0),
			// then an artifact prompt if a slot is pending, and the economy screen if the player
			// is flagged dirty.
			if (this.panel.kind == 13) {
				if (this.panel.hasContent) {
					this.panel = null;
					this.player.advanceTurn(0);
					if (this.player.installSlot >= 0) {
						this.showArtifactPrompt();
					}

					if (this.player.dirty) {
						this.player.dirty = false;
						this.openEconomyScreen();
					}
				}

				this.advanceTutorial();
				return;
			}

			if (this.panel.kind == 14) {
				this.openArtifactTarget();
				return;
			}

			// The game-over message ends the game on victory, or on defeat once no human player is
			// left.
			if (this.panel.kind == 6 && (this.player.defeated && this.allHumansDefeated() || this.player.victorious)) {
				this.endGame(this.player.victorious);
				return;
			}

			this.advanceTutorial();
			this.panel = null;
		}
	}

	/**
	 * Draws the current frame into GameCanvas.currentGraphics. While loadProgress is in 1..100
	 * only the loading bar is drawn: 15 segments of 5 × 3 px every 6 px, of which 15 × progress /
	 * 100 are lit, so 50 lights 7.
	 */
	public final void paintScreen() {
		Graphics graphics = GameCanvas.currentGraphics;
		if (this.loadProgress > 0 && this.loadProgress <= 100) {
			Rect bar = new Rect();
			bar.top = GameCanvas.screenHeight / 2 - 3;
			bar.left = GameCanvas.screenWidth / 2 - 45;
			graphics.setColor(0);
			graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
			bar.top = (GameCanvas.screenHeight - 11) / 2 + 11;
			graphics.setColor(2171169);
			graphics.setStrokeStyle(0);
			graphics.drawRect(bar.left, bar.top, 92, 6);
			graphics.setColor(2171169);

			for (int n = 0; n < 15; ++n) {
				graphics.fillRect(bar.left + 2 + n * 6, bar.top + 2, 5, 3);
			}

			int filled = 15 * this.loadProgress / 100;
			graphics.setColor(4934475);

			for (int n = 0; n < filled; ++n) {
				graphics.fillRect(bar.left + 2 + n * 6, bar.top + 2, 5, 3);
			}

			return;
		}

		switch (this.screenMode) {
		case 1:
			// During a computer player's turn the map is not redrawn; each frame only flips and
			// draws the lamp.
			if (this.player != null && this.player.computerControlled) {
				if (lamp != null) {
					this.lampOn = !this.lampOn;
					this.drawLamp(graphics);
					return;
				}

				break;
			}

			graphics.setColor(0);
			graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
			this.render(graphics, false);
			return;
		case 2:
			this.currentBattle.paint(graphics);
			return;
		case 3:
			graphics.setColor(0);
			graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
			if (this.panel != null) {
				this.panel.paint(graphics);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs one frame of logic in a fixed order: pending new-game setup, opening the main menu, a
	 * pending turn end, battle switching, input for the current screen mode, and finally the
	 * music.
	 */
	public final void update() {
		this.lastScreenMode = this.screenMode;
		this.lastSoundEnabled = SoundPlayer.isEnabled();
		if (this.startNewGame) {
			this.startNewGame = false;
			SoundPlayer.stopPlaying();
			// Setup of a new game. The human player comes first in players, and opponents follow
			// with starting money 100 + 100 × difficulty, which is 300 on difficulty 2.
			String[] civNames = MainMidlet.splitPref("CIV", true, ';');
			this.player = null;
			this.players = null;
			this.systems = null;
			this.ships = null;
			MainMidlet.sleepBriefly();
			if (this.buttonImg == null) {
				this.loadImages();
			}

			MapShip.nameList = new Vector();
			this.players = new Vector();
			this.player = new Player2(100, 0, 0);
			this.player.race = this.newPlayer.race;
			this.player.name = this.newPlayer.name;
			this.players.addElement(this.player);
			this.gameDifficulty = this.difficulty;
			this.playerName = this.newPlayer.name;
			this.saveCommonRecord();
			Random rnd = new Random();
			int startMoney = 100 + this.gameDifficulty * 100;

			for (int n = 0; n < this.opponentCount; ++n) {
				int civ = n;
				// With fewer than 5 opponents a civilisation name is drawn at random, up to 1000
				// times, until hasPlayerNamed reports it unused; with 5, opponent n takes name n.
				// The tutorial forces name 1 and race 1.
				if (this.opponentCount < 5) {
					for (int tries = 0; tries < 1000; ++tries) {
						if (this.tutorialMode) {
							civ = 1;
						} else {
							civ = Math.abs(rnd.nextInt() % 5);
						}

						if (!this.hasPlayerNamed(civNames[civ])) {
							break;
						}
					}
				}

				this.player = new Player2(startMoney, civ + 1, n + 1);
				this.player.computerControlled = true;
				this.player.name = civNames[civ];
				if (this.tutorialMode) {
					this.player.race = 1;
				} else {
					this.player.race = (byte) Math.abs(rnd.nextInt() % 4);
				}

				// Each race 0 opponent is marked premium and notified on independent even chances.
				if (this.player.race == 0) {
					if (Math.abs(rnd.nextInt() % 2) == 0) {
						this.player.isPremium = true;
					}

					if (Math.abs(rnd.nextInt() % 2) == 0) {
						this.player.wasNotified = true;
					}
				}

				this.players.addElement(this.player);
			}

			this.scrollX = 0;
			this.scrollY = 0;
			this.cursorX = 0;
			this.cursorY = 0;
			this.screenMode = 1;
			// generateGalaxy walks this.player over every player while placing home systems, so
			// player 0 is made current again before beginTurn.
			this.generateGalaxy(30);
			this.player = (Player2) this.players.elementAt(0);
			this.month = 1;
			this.year = 2500;
			this.beginTurn();
			if (this.tutorialMode) {
				this.missions = MainMidlet.splitPref("MISSION", true, ';');
			}

			this.layoutDirty = true;
			this.inGame = true;
		}

		// Coming back to the menu from a game reloads the title graphics and marks a game as
		// resumable.
		if (this.showMainMenu) {
			if (this.inGame) {
				this.loadTitleImages();
				this.hasSave = true;
			}

			this.showMainMenu = false;
			this.openMainMenu();
		}

		if (this.endTurnPending) {
			this.nextPlayer();
			this.endTurnPending = false;
		}

		// When a battle finishes, Battle.startBattle may set up the next one in currentBattle; the
		// map returns only when none follows.
		if (this.currentBattle != null) {
			this.screenMode = 2;
			if (this.currentBattle.finished) {
				this.currentBattle = null;
				Battle.startBattle();
				if (this.currentBattle != null) {
					this.screenMode = 2;
				} else {
					this.screenMode = 1;
				}
			}
		}

		switch (this.screenMode) {
		case 1:
			// The turn intro panel starts closed (openSize 0), 20 px below the top.
			if (this.panel == null && !this.turnIntroShown) {
				this.panel = new Panel(13, 0, 20, GameCanvas.screenWidth, GameCanvas.screenHeight, 3158064, null);
				this.panel.openSize = 0;
				this.turnIntroShown = true;
			}

			// The defeat and victory panels wait until no other panel is open; victory also
			// records the score.
			if (this.player.defeated && this.panel == null) {
				this.panel = new Panel(6, 0, 0, 0, 0, 0, null);
				this.panel.caption = "";
				this.panel.addLabel(-1, this.panel.y + 15, MainMidlet.getPref("you_loser"), false);
				this.loadTitleImages();
			}

			if (this.player.victorious && this.panel == null) {
				this.panel = new Panel(6, 0, 0, 0, 0, 3158064, null);
				this.panel.caption = "";
				this.panel.addLabel(-1, this.panel.y + 15, MainMidlet.getPref("you_win"), false);
				this.recordScore(this.player);
				this.loadTitleImages();
			}

			// The right soft key closes help, ends the turn when nothing is open, or else opens
			// the help page of the open panel, fleet or economy screen when they have one.
			if (MainMidlet.softRightHeld) {
				MainMidlet.softRightHeld = false;
				if (this.helpPanel != null) {
					this.helpPanel = null;
					if (this.helpIndex == 0) {
						this.showHelp(1);
					}
				} else if (this.panel == null && this.fleet == null && this.economyScreen == null) {
					this.endTurnPending = true;
				} else {
					if (this.panel != null && this.panel.helpScreen != -1) {
						this.showHelp(this.panel.helpScreen);
					}

					if (this.fleet != null && this.fleet.helpScreen != -1) {
						this.showHelp(this.fleet.helpScreen);
					}

					if (this.economyScreen != null && this.economyScreen.helpScreen != -1) {
						this.showHelp(this.economyScreen.helpScreen);
					}
				}
			}

			if (MainMidlet.softLeftHeld) {
				this.handleBack();
			}

			// While help is shown it takes all keys: up and down scroll with a 150 ms delay, and
			// fire closes it, chaining page 0 into page 1.
			if (this.helpPanel != null) {
				if (keyDelay > 0) {
					keyDelay -= this.frameTime;
					break;
				}

				if (MainMidlet.upHeld) {
					this.helpPanel.scrollUp();
					keyDelay = 150;
				}

				if (MainMidlet.downHeld) {
					this.helpPanel.scrollDown();
					keyDelay = 150;
				}

				if (MainMidlet.fireHeld) {
					this.helpPanel = null;
					if (this.helpIndex == 0) {
						this.showHelp(1);
					}

					MainMidlet.clearKeys();
				}

				break;
			}

			// Panel input marks income for recomputation. Arrow flags are cleared after use, so a
			// held key acts once per press here.
			if (this.panel != null) {
				this.incomeDirty = true;
				if (keyDelay > 0) {
					keyDelay -= this.frameTime;
					break;
				}

				if (MainMidlet.upHeld) {
					this.panel.moveUp();
					keyDelay = 250;
					MainMidlet.upHeld = false;
				}

				if (MainMidlet.downHeld) {
					this.panel.moveDown();
					keyDelay = 250;
					MainMidlet.downHeld = false;
				}

				if (MainMidlet.rightHeld) {
					this.panel.increase();
					keyDelay = 250;
					MainMidlet.rightHeld = false;
				}

				if (MainMidlet.leftHeld) {
					this.panel.decrease();
					keyDelay = 250;
					MainMidlet.leftHeld = false;
				}

				if (MainMidlet.fireHeld) {
					switch (this.panel.kind) {
					case 0:
						if (this.panel.subPanel.listType == 43) {
							// After a successful save, the slot's label record is rewritten with
							// name, year and month, the order readSlotLabel reads them in. The
							// panel then returns to the game menu (kind 2).
							if (this.saveGame(this.panel.subPanel.selectedIndex + 1)) {
								int slot = this.panel.subPanel.selectedIndex + 1;
								try {
									RecordStore store = RecordStore.openRecordStore("SLOT" + slot, true);
									ByteArrayOutputStream bytes = new ByteArrayOutputStream();
									DataOutputStream out = new DataOutputStream(bytes);
									out.writeUTF(this.player.name);
									out.writeInt(this.year);
									out.writeInt(this.month);
									out.close();
									bytes.close();
									byte[] data = bytes.toByteArray();
									if (store.getNumRecords() != 0) {
										store.setRecord(1, data, 0, data.length);
									} else {
										store.addRecord(data, 0, data.length);
									}

									store.closeRecordStore();
								} catch (Exception e) {
								}
							}

							this.panel.subPanel = null;
							this.panel.kind = 2;
						}
						break;
					case 1:
						this.panel = null;
						break;
					case 2:
						this.openMenuItem(this.panel.selectedIndex);
						break;
					case 3: {
						int index = this.panel.selectedIndex;
						this.panel = null;
						this.panel = new Panel(4, (GameCanvas.screenWidth - 124) / 2, (GameCanvas.screenHeight - 107) / 2, 124, 107, 3158064, null);
						this.panel.design = this.player.designs[index];
						// designIndex keeps the design index so that going back from the design screen
						// reselects it in the list.
						this.panel.designIndex = index;
						break;
					}
					case 4:
						// Row 0 renames the design: the first fire opens the text editor and the
						// second stores the trimmed text. Other rows open a part list whose x is
						// the smaller of screenWidth − 94 and the panel's middle, with the row
						// number as its list type.
						if (this.panel.subPanel == null) {
							if (this.panel.selectedIndex == 0) {
								if (this.panel.textEditor == null) {
									this.panel.textEditor = Panel.createEditor(MainMidlet.getPref("project_name"), (GameCanvas.screenWidth - 106) / 2, (GameCanvas.screenHeight - 32) / 2, this.panel.design.shipName, 3158064);
									break;
								}

								this.panel.textEditor.text = this.panel.textEditor.text.trim();
								this.panel.design.shipName = this.panel.textEditor.text;
								this.panel.textEditor = null;
								break;
							}

							int listX = GameCanvas.screenWidth - 94;
							if (listX > this.panel.x + this.panel.w / 2) {
								listX = this.panel.x + this.panel.w / 2;
							}

							this.panel.subPanel = Panel.createList(this.panel.selectedIndex, listX, (GameCanvas.screenHeight - 97) / 2, 94, 97, 3158064);
							this.panel.loadPartList();
							break;
						}

						this.panel.applyChoice();
						this.panel.subPanel = null;
						break;
					case 5:
						// Row 0 confirms colonising the cursor's star and removes the colonist
						// ships there.
						if (this.panel.selectedIndex == 0) {
							this.colonize(this.player, this.systemAt(this.cursorX, this.cursorY));
							this.removeSettledShipsAt(this.cursorX, this.cursorY);
						}

						this.panel = null;
						this.advanceTutorial();
						break;
					case 6:
						this.panel = null;
						// Dismissing the game-over message ends the game on victory, or on defeat
						// once no human player is left.
						if (this.player.defeated && this.allHumansDefeated() || this.player.victorious) {
							this.endGame(this.player.victorious);
						}
						break;
					case 7:
						// Colony screen. Row 0 toggles isOpen, and rows 1..3 reassign the
						// population. On row 4 a popup is answered: a kind 6 note is dismissed,
						// and a kind 12 question buys production on choice 0. Rows from 4 up
						// without a popup open the build menu and apply its choice on the next
						// fire.
						if (this.panel.selectedIndex > 0) {
							if (this.panel.selectedIndex == 4 && this.panel.popup != null) {
								if (this.panel.popup.kind == 6) {
									this.panel.popup = null;
									break;
								}

								if (this.panel.popup.kind == 12) {
									if (this.panel.popup.selectedIndex == 0) {
										this.panel.planet.colony.buyProduction();
									}

									this.panel.popup = null;
								}
								break;
							}

							// Rows 1 to 3 put all of the colony's population into farmers, workers or scientists and
							// zero the other two.
							if (this.panel.selectedIndex < 4) {
								Colony colony = this.panel.planet.colony;
								colony.setFarmers(0);
								colony.setWorkers(0);
								colony.setScientists(0);
								if (this.panel.selectedIndex == 1) {
									this.panel.planet.colony.setFarmers(this.panel.planet.colony.getPopulation());
								}

								if (this.panel.selectedIndex == 2) {
									this.panel.planet.colony.setWorkers(this.panel.planet.colony.getPopulation());
								}

								if (this.panel.selectedIndex == 3) {
									this.panel.planet.colony.setScientists(this.panel.planet.colony.getPopulation());
								}
								break;
							}

							if (this.panel.subPanel == null) {
								this.panel.openBuildMenu();
								break;
							}

							this.panel.applyChoice();
							this.panel.subPanel = null;
							break;
						}

						if (this.panel.selectedIndex == 0) {
							this.panel.isOpen = !this.panel.isOpen;
						}
						break;
					case 9: {
						if (this.panel.popup != null) {
							this.panel.popup = null;
							break;
						}

						// Panel 9: fire acts on the star under the map cursor. In artifact mode it
						// installs into an own colony. Otherwise an explored star opens its info
						// popup, or the colony screen when the player owns it.
						Planet star = this.systemAt(this.cursorX, this.cursorY);
						if (star != null) {
							if (this.panel.selectionMode == 10) {
								if (star.colony != null && star.colony.owner == this.player.ownerId) {
									this.installArtifactOnStar(star.coords);
								}
								break;
							}

							if (star.isExploredBy(this.player.ownerId)) {
								if (star.colony == null || star.colony != null && star.colony.owner != this.player.ownerId) {
									this.panel.popup = new Panel(1, (GameCanvas.screenWidth - 82) / 2, (GameCanvas.screenHeight - 72) / 2, 82, 72, 3158064, star);
								}

								if (star.colony != null && star.colony.owner == this.player.ownerId) {
									this.panel = new Panel(7, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 3158064, star);
								}
							}
						}
						break;
					}
					case 10: {
						// Panel 10 with a popup. The actions popup (11) offers 0 swap rank, 1
						// sell, which is replaced by a kind 12 confirmation showing the sale
						// value, and 2 close. The confirmation sells on choice 0.
						if (this.panel.popup != null) {
							MapShip ship = this.getShipOf(this.player.ownerId, this.panel.selectedIndex + 1);
							switch (this.panel.popup.kind) {
							case 11:
								if (this.panel.popup.selectedIndex == 1) {
									this.panel.popup = new Panel(12, 0, 0, 0, 0, 3158064, null);
									this.panel.popup.openSize = 82;
									this.panel.popup.counter = ship.getSaleValue();
									this.panel.popup.caption = ship.getShipName() + " " + (ship.code >> 8);
									this.panel.popup.addLabel(-1, this.panel.popup.y + 15, MainMidlet.getPref("sell"), false);
									this.panel.popup.addLabel(-1, this.panel.popup.y + 22, MainMidlet.getPref("for") + " $" + Player2.formatNumber(ship.getSaleValue()) + " ?", false);
									break;
								}

								if (this.panel.popup.selectedIndex == 0) {
									this.panel.selectionMode = 1;
									this.panel.popup = null;
									this.panel.design = ship;
									this.panel.hostileMark = PackedImage.getFrame("charrow");
									break;
								}

								if (this.panel.popup.selectedIndex == 2) {
									this.panel.popup = null;
								}
								break;
							case 12:
								if (this.panel.popup.selectedIndex == 0) {
									this.sellShip(this.player, ship);
									// panel.counter counts the listed ships, so it drops with each
									// sale and the selection restarts at the top.
									this.panel.counter--;
									this.panel.selectedIndex = 0;
									this.panel.scrollOffset = 0;
									this.assignRouteIds();
								}

								this.panel.popup = null;
								break;
							default:
								break;
							}
							break;
						}

						// Without a popup, fire opens the actions popup for the selected ship with
						// choice 2 preselected; in swap mode it swaps ranks, and in artifact mode
						// it installs onto the ship.
						if (this.panel.counter > 0 && this.panel.selectionMode == 0) {
							this.panel.popup = new Panel(11, (GameCanvas.screenWidth - 110) / 2, (GameCanvas.screenHeight - 88) / 2, 110, 88, 3158064, null);
							this.panel.popup.counter = this.panel.selectedIndex + 1;
							this.panel.popup.openSize = 110;
							this.panel.popup.player = this.player;
							this.panel.popup.selectedIndex = 2;
						}

						if (this.panel.selectionMode == 1) {
							MapShip ship = this.getShipOf(this.player.ownerId, this.panel.selectedIndex + 1);
							if (ship == null) {
								break;
							}

							// When canSwapRankWith holds for the two ships, their ranks are swapped
							// and swap mode ends.
							if (ship.canSwapRankWith((MapShip) this.panel.design)) {
								MapShip other = (MapShip) this.panel.design;
								byte rank = ship.rank;
								ship.rank = other.rank;
								other.rank = rank;
								this.panel.design = null;
								this.panel.selectionMode = 0;
								this.panel.hostileMark = null;
							}
						}

						if (this.panel.selectionMode == 10) {
							this.installArtifactOnShip(this.panel.selectedIndex + 1);
						}
						break;
					}
					case 13:
						// The mission is checked before the intro closes, while the turn intro
						// panel is still set.
						this.advanceTutorial();
						if (this.panel.hasContent) {
							this.panel = null;
							this.player.advanceTurn(0);
							if (this.player.installSlot >= 0) {
								this.showArtifactPrompt();
							}

							if (this.player.dirty) {
								this.player.dirty = false;
								this.openEconomyScreen();
							}
						}
						break;
					case 14:
						this.openArtifactTarget();
						break;
					case 16:
					case 17:
						this.panel = null;
						break;
					default:
						break;
					}

					MainMidlet.fireHeld = false;
				}

				break;
			}

			if (this.fleet != null) {
				this.handleFleetInput();
				break;
			}

			if (this.economyScreen != null) {
				this.handleEconomyInput();
				break;
			}

			this.handleMapInput();
			break;
		case 2:
			this.currentBattle.update();
			break;
		case 3:
			// Main menu input. The up and down flags stay set while a sub-list is open, so holding
			// the key repeats every 250 ms there.
			if (this.panel != null) {
				if (keyDelay > 0) {
					keyDelay -= this.frameTime;
					break;
				}

				if (MainMidlet.upHeld) {
					this.panel.moveUp();
					keyDelay = 250;
					if (this.panel.subPanel == null) {
						MainMidlet.upHeld = false;
					}
				}

				if (MainMidlet.downHeld) {
					this.panel.moveDown();
					keyDelay = 250;
					if (this.panel.subPanel == null) {
						MainMidlet.downHeld = false;
					}
				}

				if (MainMidlet.rightHeld) {
					this.panel.increase();
					keyDelay = 250;
					MainMidlet.rightHeld = false;
				}

				if (MainMidlet.leftHeld) {
					this.panel.decrease();
					keyDelay = 250;
					MainMidlet.leftHeld = false;
				}

				// Any fire or soft key closes the score table without reaching the menu.
				if (this.showScores && (MainMidlet.softLeftHeld || MainMidlet.softRightHeld || MainMidlet.fireHeld)) {
					this.showScores = false;
					MainMidlet.softLeftHeld = false;
					MainMidlet.softRightHeld = false;
					MainMidlet.fireHeld = false;
					break;
				}

				if (this.introShown > 0 && (MainMidlet.fireHeld || MainMidlet.softLeftHeld || MainMidlet.softRightHeld)) {
					if (!this.showingEpilog) {
						this.panel = null;
						this.startNewGame = true;
					} else {
						this.panel.openSize = 0;
						this.showingEpilog = false;
						this.panel.subPanel = null;
					}

					MainMidlet.clearKeys();
					this.introShown = 0;
					break;
				}

				// New-game setup. The left soft key leaves setup and selects the fifth item from
				// the end, the right soft key starts the game with the prolog, and fire edits the
				// selected setting.
				if (this.setupActive) {
					if (MainMidlet.softLeftHeld) {
						this.setupActive = false;
						this.panel.selectedIndex = this.panel.items.size() - 5;
					}

					if (MainMidlet.softRightHeld) {
						this.introShown = 1;
						this.openIntroScreen(0);
						this.setupActive = false;
					}

					if (MainMidlet.fireHeld) {
						this.applyMenuChoice();
					}

					MainMidlet.softLeftHeld = false;
					MainMidlet.softRightHeld = false;
					MainMidlet.fireHeld = false;
					break;
				}

				// Sub-lists by listType: 40 is the help topic list, 42 a text list whose left key
				// opens the topics, 43 the save slots, and 44 a list both keys close. In the slot
				// list, a value of -1 marks an empty slot and is not loaded.
				if (this.panel.subPanel != null) {
					if (MainMidlet.softLeftHeld) {
						if (this.panel.subPanel.listType == 42) {
							EconomyScreen.openHelpTopics();
						} else if (this.panel.subPanel.listType == 40) {
							EconomyScreen.closeHelpTopics();
						} else if (this.panel.subPanel.listType == 43) {
							this.panel.subPanel = null;
						} else if (this.panel.subPanel.listType == 44) {
							this.panel.subPanel = null;
						}
					} else if (MainMidlet.softRightHeld || MainMidlet.fireHeld) {
						if (this.panel.subPanel.listType == 40) {
							EconomyScreen.showHelpTopic(this.panel.subPanel.selectedValue());
						} else if (this.panel.subPanel.listType == 43) {
							if (this.panel.subPanel.selectedValue() != -1) {
								int slot = this.panel.subPanel.selectedIndex + 1;
								this.panel = null;
								SoundPlayer.stopPlaying();
								this.players = new Vector();
								this.systems = new Vector();
								this.ships = new Vector();
								MainMidlet.sleepBriefly();
								this.loadGame(slot);
							}
						} else if (this.panel.subPanel.listType == 44) {
							this.panel.subPanel = null;
						}
					}

					MainMidlet.softLeftHeld = false;
					MainMidlet.softRightHeld = false;
					MainMidlet.fireHeld = false;
					break;
				}

				if (!MainMidlet.fireHeld && !MainMidlet.softLeftHeld && !MainMidlet.softRightHeld) {
					break;
				}

				keyDelay = 250;
				// Popup 21 toggles sound on choice 0, loading or releasing the players, and closes
				// on choice 1, saving the setting. Popup 22 opens the URL preference on choice 0
				// and stops the program when openUrl reports true.
				if (this.panel.popup != null) {
					if (this.panel.popup.kind == 21) {
						if (this.panel.popup.selectedIndex == 1) {
							this.panel.popup = null;
							this.saveCommonRecord();
						} else if (this.panel.popup.selectedIndex == 0) {
							SoundPlayer.setEnabled(!SoundPlayer.isEnabled());
							if (SoundPlayer.isEnabled()) {
								SoundPlayer.loadPlayers(new String[]{"0", "1", "2"});
							} else {
								SoundPlayer.release();
							}
						}

						MainMidlet.fireHeld = false;
						break;
					}

					if (this.panel.popup.kind == 22) {
						if (this.panel.popup.selectedIndex == 1) {
							this.panel.popup = null;
						} else if (this.panel.popup.selectedIndex == 0) {
							MainMidlet.running = !GameCanvas.openUrl(MainMidlet.getPref("URL"));
						}

						MainMidlet.fireHeld = false;
						break;
					}
				}

				// A closed menu first opens fully (openSize 300) instead of acting.
				if (!this.panel.isOpen) {
					this.panel.openSize = 300;
					MainMidlet.fireHeld = false;
					break;
				}

				int choice = this.panel.selectedIndex;
				// Menus without a "continue" entry are shifted by one
				if (MainMidlet.wapEnabled) {
					if (this.panel.items.size() == 8) {
						++choice;
					}
				} else if (this.panel.items.size() == 7) {
					++choice;
				}

				// Menu entries after the shift: 0 continue or load slot 0, 1 tutorial with one
				// opponent, 2 new-game setup, 3 load, 4 sound, 5 scores, 6 help topics, 7 link
				// popup or exit, 8 exit.
				switch (choice) {
				case 0: {
					this.panel = null;
					MainMidlet.fireHeld = false;
					MainMidlet.sleepBriefly();
					if (this.inGame) {
						this.loadImages();
						this.screenMode = 1;
						break;
					}

					this.loadGame(0);
					break;
				}
				case 1:
					this.newPlayer = new Player2(100, 0, 0);
					this.newPlayer.name = this.playerName;
					this.opponentCount = 1;
					this.difficulty = 1;
					this.panel = null;
					this.tutorialMode = true;
					this.startNewGame = true;
					this.missionStep = 0;
					break;
				case 2:
					this.tutorialMode = false;
					this.setupActive = true;
					MainMidlet.fireHeld = false;
					this.panel.blinkPhase = 0;
					this.newPlayer = new Player2(100, 0, 0);
					this.newPlayer.name = this.playerName;
					this.panel.selectedIndex = 4;
					this.opponentCount = 3;
					this.difficulty = 1;
					break;
				case 3:
					this.openLoadMenu();
					break;
				case 4:
					this.panel.popup = new Panel(21, 10, (GameCanvas.screenHeight - MainMidlet.fontHeight(0) * 6) >> 1, GameCanvas.screenWidth - 20, MainMidlet.fontHeight(0) * 6, 3158064, null);
					this.panel.popup.openSize = GameCanvas.screenWidth - 20;
					MainMidlet.fireHeld = false;
					this.panel.popup.selectedIndex = 0;
					break;
				case 5:
					this.showScores = true;
					MainMidlet.fireHeld = false;
					break;
				case 6:
					MainMidlet.fireHeld = false;
					EconomyScreen.openHelpTopics();
					break;
				case 7:
					if (MainMidlet.wapEnabled) {
						this.panel.popup = new Panel(22, (GameCanvas.screenWidth - MainMidlet.textWidth(0, MainMidlet.getPref("OPEN")) - 10) >> 1, (GameCanvas.screenHeight - MainMidlet.fontHeight(0) * 6) >> 1, MainMidlet.textWidth(0, MainMidlet.getPref("OPEN")) + 10, MainMidlet.fontHeight(0) * 6, 3158064, null);
						this.panel.popup.openSize = GameCanvas.screenWidth - 20;
						MainMidlet.fireHeld = false;
						this.panel.popup.selectedIndex = 0;
						break;
					}

					MainMidlet.running = false;
					break;
				case 8:
					MainMidlet.running = false;
					break;
				default:
					break;
				}
			}
			break;
		default:
			break;
		}

		// Music continues only while the screen mode and the sound setting are unchanged during
		// this update. Otherwise it is stopped and restarted on a later frame. The track is 3 -
		// screenMode: 2 on the map, 1 in a battle, 0 in the menu.
		if (this.screenMode == this.lastScreenMode && this.lastSoundEnabled == SoundPlayer.isEnabled()) {
			if (this.restartMusic || !SoundPlayer.isPlaying()) {
				this.restartMusic = false;
				SoundPlayer.play(3 - this.screenMode, true);
				return;
			}
		} else {
			SoundPlayer.stopPlaying();
			this.restartMusic = true;
		}
	}

	/**
	 * Linear search for the system at cell (x, y); returns null when there is none or before a
	 * galaxy exists.
	 */
	public final Planet systemAt(int x, int y) {
		if (this.systems == null) {
			return null;
		}

		for (int n = 0; n < this.systems.size(); ++n) {
			Planet star = (Planet) this.systems.elementAt(n);
			if ((star.coords & 0xffff) == x && star.coords >> 16 == y) {
				return star;
			}
		}

		return null;
	}

	/**
	 * Finds a system by its packed coords value.
	 */
	public final Planet systemById(int coords) {
		if (this.systems == null) {
			return null;
		}

		for (int n = 0; n < this.systems.size(); ++n) {
			Planet star = (Planet) this.systems.elementAt(n);
			if (star.coords == coords) {
				return star;
			}
		}

		return null;
	}

	public final int countSystemsOwned(Player2 owner) {
		int count = 0;
		if (this.systems == null) {
			return 0;
		}

		for (int n = 0; n < this.systems.size(); ++n) {
			Planet star = (Planet) this.systems.elementAt(n);
			if (star.colony != null && star.colony.owner == owner.ownerId) {
				++count;
			}
		}

		return count;
	}

	/**
	 * Sums the command points of owner's colonies; netIncome compares fleet upkeep against this
	 * total.
	 */
	public final int totalCommandPointsOf(int ownerId) {
		if (this.systems == null) {
			return 0;
		}

		int total = 0;

		for (int n = 0; n < this.systems.size(); ++n) {
			Planet star = (Planet) this.systems.elementAt(n);
			if (star.colony != null && star.colony.owner == ownerId) {
				total += star.getCommandPoints();
			}
		}

		return total;
	}

	/**
	 * Sums the upkeep of the owner's ships from part slot 28: a value v costs v + 1, except 5,
	 * which costs 2. So values 0, 3 and 5 cost 1, 4 and 2.
	 */
	public final int fleetUpkeepOf(int ownerId) {
		int total = 0;
		if (this.ships == null) {
			return 0;
		}

		for (int n = 0; n < this.ships.size(); ++n) {
			MapShip ship = (MapShip) this.ships.elementAt(n);
			if ((byte) ship.code == ownerId) {
				if (ship.getPart(28) == 5) {
					total += 2;
				} else {
					total += ship.getPart(28) + 1;
				}
			}
		}

		return total;
	}

	/**
	 * When a game is running, the menu panel starts fully open (openSize 300).
	 */
	private void openMainMenu() {
		this.screenMode = 3;
		this.panel = new Panel(15, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, null);
		if (this.inGame) {
			this.panel.openSize = 300;
		}
	}

	/**
	 * Applies fire on the setup screen: row 0 edits the name, row 1 cycles the race through the
	 * species names, row 2 the opponents through 1..5, row 3 the difficulty through 0..2, and row
	 * 4 starts the game through the prolog.
	 */
	public final void applyMenuChoice() {
		switch (this.panel.selectedIndex) {
		case 0:
			if (this.panel.textEditor == null) {
				this.panel.textEditor = Panel.createEditor(MainMidlet.getPref("name"), (GameCanvas.screenWidth - 106) / 2, (GameCanvas.screenHeight - 32) / 2, this.newPlayer.name, 3158064);
				return;
			}

			this.panel.textEditor.text = this.panel.textEditor.text.trim();
			this.newPlayer.name = this.panel.textEditor.text;
			this.panel.textEditor = null;
			return;
		case 1:
			if (this.newPlayer.race < Player2.speciesNames.length - 1) {
				this.newPlayer.race++;
				return;
			}

			this.newPlayer.race = 0;
			return;
		case 2:
			if (this.opponentCount < 5) {
				++this.opponentCount;
				return;
			}

			this.opponentCount = 1;
			return;
		case 3:
			if (this.difficulty < 2) {
				++this.difficulty;
				return;
			}

			this.difficulty = 0;
			return;
		case 4:
			this.introShown = 1;
			this.setupActive = false;
			this.openIntroScreen(0);
			break;
		default:
			break;
		}
	}

	private boolean hasPlayerNamed(String name) {
		for (int n = 0; n < this.players.size(); ++n) {
			if (((Player2) this.players.elementAt(n)).name == name) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Prepares the current player's turn: restores their cursor, regroups routes, recomputes
	 * visibility and every player's strength, and checks for victory. A computer player then plans
	 * and acts, and nextPlayer is called straight away, so beginTurn and nextPlayer alternate
	 * until a human player's turn begins.
	 */
	private void beginTurn() {
		this.lastCursorX = 0;
		this.lastCursorY = 0;
		this.cursorX = this.player.cursorX;
		this.cursorY = this.player.cursorY;
		this.assignRouteIds();
		Player2 current = this.player;
		// A ship is visible if it belongs to the player or stands within 6 cells of one of the
		// player's colonies, a 13 × 13 square around it.
		if (this.ships != null) {
			for (int n = 0; n < this.ships.size(); ++n) {
				MapShip ship = (MapShip) this.ships.elementAt(n);
				ship.atStar = this.systemAt(ship.position & 0xffff, ship.position >> 16) != null;
				ship.visible = false;
				if ((byte) ship.code == current.ownerId) {
					ship.visible = true;
				}
			}

			if (this.systems != null) {
				// Ships within 6 cells of an own colony are visible
				for (int n = 0; n < this.systems.size(); ++n) {
					Planet star = (Planet) this.systems.elementAt(n);
					if (star.colony != null && star.colony.owner == current.ownerId && this.ships != null) {
						for (int x = (star.coords & 0xffff) - 6; x <= (star.coords & 0xffff) + 6; ++x) {
							for (int y = (star.coords >> 16) - 6; y <= (star.coords >> 16) + 6; ++y) {
								for (int k = 0; k < this.ships.size(); ++k) {
									MapShip ship = (MapShip) this.ships.elementAt(k);
									if ((ship.position & 0xffff) == x && ship.position >> 16 == y) {
										ship.visible = true;
									}
								}
							}
						}
					}
				}
			}
		}

		// size sums the strength of each player's ships.
		for (int n = 0; n < this.players.size(); ++n) {
			Player2 other = (Player2) this.players.elementAt(n);
			other.size = 0;
			if (this.ships != null) {
				for (int k = 0; k < this.ships.size(); ++k) {
					MapShip ship = (MapShip) this.ships.elementAt(k);
					if ((byte) ship.code == other.ownerId) {
						other.size += ship.getStrength();
					}
				}
			}

			other.countTechs();
		}

		this.incomeDirty = true;
		// The player has won when no other player owns a system.
		boolean won = true;

		for (int n = 0; n < this.players.size(); ++n) {
			Player2 other = (Player2) this.players.elementAt(n);
			if (other.ownerId != this.player.ownerId && this.countSystemsOwned(other) > 0) {
				won = false;
				break;
			}
		}

		this.player.victorious = won;
		if (this.player.computerControlled) {
			if (this.systems != null) {
				this.player.militaryMode = false;
				this.player.assignColonies();
				this.player.transferFleets();
				this.player.balanceFleets();
				// With no target, the technology with the highest index that is not yet known and
				// whose requirements are met is chosen.
				if (this.player.researchTarget == 0) {
					int target = -1;

					for (int n = 0; n < ItemData.technologies.length; ++n) {
						if (!this.player.hasTechBit(n) && this.player.meetsRequirements(ItemData.technologies[n])) {
							target = n;
						}
					}

					if (target != -1) {
						this.player.researchTarget = target;
					}
				}

				// Research share: below 12 output, everything goes to research if a target exists
				// and nothing otherwise; at 12 or more, half goes to research when there is a
				// target.
				if (this.totalOutput(this.player) < 12) {
					if (this.player.researchTarget != 0) {
						this.player.researchShare = 100;
					} else {
						this.player.researchShare = 0;
					}
				} else if (this.player.researchTarget == 0) {
					this.player.researchShare = 0;
				} else {
					this.player.researchShare = 50;
				}

				for (int n = 0; n < this.systems.size(); ++n) {
					Planet star = (Planet) this.systems.elementAt(n);
					if (star.colony != null && star.colony.owner == this.player.ownerId) {
						// If militaryMode is true after the calls above, a colony not already
						// building a ship (production below 4095) switches to 4095 plus the best
						// ship choice. Otherwise, colonies building commodities or houses pick new
						// production.
						if (this.player.militaryMode) {
							if (star.colony.production < 4095) {
								star.colony.production = 4095 + star.chooseBestShip();
							}
						} else if (star.colony.production == Colony.B_COMMODITIES || star.colony.production == Colony.B_HOUSES) {
							star.chooseProduction();
						}

						star.assignWorkers();
					}
				}

				MainMidlet.canvas.refreshScreen();
			}

			this.player.advanceTurn(0);
			this.nextPlayer();
			return;
		}

		// A human turn re-arms the turn intro and marks the player defeated once they own no
		// system.
		this.turnIntroShown = false;
		if (this.countSystemsOwned(this.player) == 0) {
			this.player.defeated = true;
		}
	}

	/**
	 * True when no human player remains undefeated, which includes a game with no human players.
	 */
	private boolean allHumansDefeated() {
		int alive = 0;

		for (int n = 0; n < this.players.size(); ++n) {
			Player2 other = (Player2) this.players.elementAt(n);
			if (!other.computerControlled && !other.defeated) {
				++alive;
			}
		}

		if (alive == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Ends the game: clears the resumable flag, deletes the PLAYERS0 store, reopens the main menu
	 * and shows epilog 1 on a win or 2 on a loss. showingEpilog makes the next key close only that
	 * text.
	 */
	private void endGame(boolean won) {
		this.hasSave = false;
		this.inGame = false;
		this.openMainMenu();
		deleteRecordStore("PLAYERS0");
		this.introShown = 1;
		if (won) {
			this.openIntroScreen(1);
		} else {
			this.openIntroScreen(2);
		}

		this.showingEpilog = true;
	}

	/**
	 * Ends the current player's turn, storing their cursor, and passes to the next player in
	 * players. After the last one, the round is resolved: systems advance; ships move, explore,
	 * repair, capture or find artifacts; money and research are paid out; the month advances and
	 * battles start. beginTurn then runs for the new current player.
	 */
	private void nextPlayer() {
		if (!this.player.computerControlled) {
			this.lampOn = false;
		}

		this.player.cursorX = this.cursorX;
		this.player.cursorY = this.cursorY;
		// The finished player has read this turn's news.
		this.player.clearEvents();
		int index = 0;

		while (index < this.players.size()) {
			if (((Player2) this.players.elementAt(index)).ownerId != this.player.ownerId) {
				++index;
				continue;
			}

			if (index == this.players.size() - 1) {
				// Last player finished: process the round
				this.player = (Player2) this.players.elementAt(0);
				if (this.systems != null) {
					for (int n = 0; n < this.systems.size(); ++n) {
						((Planet) this.systems.elementAt(n)).advanceTurn();
					}
				}

				if (this.ships != null) {
					for (int n = 0; n < this.ships.size(); ++n) {
						MapShip ship = (MapShip) this.ships.elementAt(n);
						ship.moveTowardTarget();
						Planet star = this.systemAt(ship.position & 0xffff, ship.position >> 16);
						if (star != null) {
							// Reaching an unexplored star marks it explored for the ship's owner
							// and reports event 7.
							if (!star.isExploredBy((byte) ship.code)) {
								star.markExploredBy((byte) ship.code);
								Player2 owner = this.findPlayer((byte) ship.code);
								if (owner != null) {
									owner.addEvent(7, star.coords, "");
								}
							}

							if (star.colony != null) {
								if (star.colony.owner == (byte) ship.code) {
									if (ship.damagePercent > 0) {
										// Ships at their owner's colony are repaired 20 points per
										// round, clamped at 0. Special technology 4 repairs them fully.
										ship.damagePercent = (byte) (ship.damagePercent - 20);
										if (ship.damagePercent < 0) {
											ship.damagePercent = 0;
										}

										if (this.findPlayer((byte) ship.code).hasSpecialTech(4)) {
											ship.damagePercent = 0;
										}
									}
								} else {
									// At a foreign colony, the colony changes hands when the ships
									// there that belong to its owner have no strength left.
									int defenders = 0;
									int count = this.countShipsAt(star.coords & 0xffff, star.coords >> 16);

									for (int k = 0; k < count; ++k) {
										MapShip other = this.getShipAt(star.coords & 0xffff, star.coords >> 16, k + 1);
										if ((byte) other.code == star.colony.owner) {
											defenders += other.getStrength();
										}
									}

									if (defenders <= 0) {
										this.changeOwner(ship.position & 0xffff, ship.position >> 16, (byte) ship.code, star.colony.owner);
									}
								}
							}

							// An artifact lies on the star whose coords equal its bonus. Finding
							// it gives it to the ship's owner and reports event 8; bonus is then
							// set to 0 and label to the star name, so it is not found again.
							int artifact;
							for (artifact = 0; artifact < ItemData.artifacts.length && ItemData.artifacts[artifact].bonus != star.coords; ++artifact) {
							}

							if (artifact == ItemData.artifacts.length) {
								artifact = -1;
							}

							if (artifact >= 0 && artifact < ItemData.artifacts.length) {
								Player2 finder = this.findPlayer((byte) ship.code);
								if (finder != null) {
									finder.addArtifact(artifact);
									finder.addEvent(8, star.coords, "");
								}

								ItemData.artifacts[artifact].bonus = 0;
								ItemData.artifacts[artifact].label = star.name;
							}
						}
					}
				}

				for (int n = 0; n < this.players.size(); ++n) {
					Player2 other = (Player2) this.players.elementAt(n);
					// Each player is paid their net income. A player in debt without positive
					// income loses a random ship with a 1 in 5 chance; failing that, another 1 in
					// 5 chance sells one. These are reported as events 30 and 31.
					int income = this.netIncome(other);
					other.money += income;
					if (other.money < 0 && income <= 0) {
						Random rnd = new Random();
						int count = this.countShipsOf(other.ownerId);
						if (count > 0) {
							if (Math.abs(rnd.nextInt() % 5) == 0) {
								int pick = Math.abs(rnd.nextInt() % count);
								MapShip lost = this.getShipOf(other.ownerId, pick + 1);
								if (lost != null) {
									other.addEvent(30, 0, String.valueOf(lost.getShipName()) + (lost.code >> 8));
									this.removeShip(lost);
								}
							} else if (Math.abs(rnd.nextInt() % 5) == 0) {
								int pick = Math.abs(rnd.nextInt() % count);
								MapShip sold = this.getShipOf(other.ownerId, pick + 1);
								if (sold != null) {
									other.addEvent(31, 0, String.valueOf(sold.getShipName()) + (sold.code >> 8));
									this.sellShip(other, sold);
								}
							}
						}
					}

					// Research output accumulates in researchProgress, and production output goes
					// to advanceTurn.
					other.researchProgress += this.researchIncome(other);
					other.advanceTurn(this.productionIncome(other));
				}

				++this.month;
				if (this.month == 13) {
					++this.year;
					this.month = 1;
				}

				Battle.startBattle();
			} else {
				this.player = (Player2) this.players.elementAt(index + 1);
			}

			break;
		}

		this.beginTurn();
	}

	/**
	 * Hands the ships of oldOwner at the cell to newOwner, keeping each ship's number: code 0x302
	 * (ship 3 of owner 2) becomes 0x300 for owner 0. A colony of oldOwner there also changes
	 * hands, losing its stock and half its morale, and both players get an event.
	 */
	public final void changeOwner(int x, int y, int newOwner, int oldOwner) {
		int count = this.countShipsAt(x, y);

		for (int n = 0; n < count; ++n) {
			MapShip ship = this.getShipAt(x, y, n + 1);
			if ((byte) ship.code == oldOwner) {
				ship.code = newOwner | ship.code >> 8 << 8;
			}
		}

		Planet star = this.systemAt(x, y);
		if (star != null && star.colony != null && star.colony.owner == oldOwner) {
			star.colony.owner = newOwner;
			star.colony.stock = 0;
			star.colony.morale /= 2;
			Player2 gainer = this.findPlayer(newOwner);
			if (gainer != null) {
				gainer.addEvent(9, star.coords, "");
			}

			Player2 loser = this.findPlayer(oldOwner);
			if (loser != null) {
				loser.addEvent(10, star.coords, "");
			}
		}
	}

	/**
	 * Turns needed to finish tech at perTurn research points: the remaining cost divided and
	 * rounded up, at least 1, and 999 when no research flows. Example: 25 left at 10 per turn
	 * gives 2, raised to 3 because 20 < 25.
	 */
	public static int calcTurnsNeeded(Player2 owner, int tech, int perTurn) {
		int remaining = ItemData.getResearchCost(tech) - owner.researchProgress;
		if (remaining <= 0) {
			return 1;
		}

		if (perTurn == 0) {
			return 999;
		}

		int turns = remaining / perTurn;
		if (turns == 0 || turns * perTurn < remaining) {
			++turns;
		}

		return turns;
	}

	/**
	 * Splits total output by researchShare with integer division: 37 at 50 % gives 18 research and
	 * 18 production, and the remaining 1 is lost.
	 */
	public final int researchIncome(Player2 owner) {
		return this.totalOutput(owner) * owner.researchShare / 100;
	}

	public final int productionIncome(Player2 owner) {
		return this.totalOutput(owner) * (100 - owner.researchShare) / 100;
	}

	/**
	 * Total science yield of the owner's colonies, which the two methods above split between
	 * research and production.
	 */
	private int totalOutput(Player2 owner) {
		int total = 0;
		if (this.systems != null) {
			for (int n = 0; n < this.systems.size(); ++n) {
				Planet star = (Planet) this.systems.elementAt(n);
				if (star.colony != null && star.colony.owner == owner.ownerId) {
					total += star.getScienceYield(owner);
				}
			}
		}

		return total;
	}

	/**
	 * Net income is colony taxes minus colony support costs and fleet upkeep. Upkeep up to the
	 * command points costs its face value, and the excess costs triple: costs 10, upkeep 8 and 5
	 * command points give 10 + 5 + 9 = 24 expenses.
	 */
	public final int netIncome(Player2 owner) {
		if (!this.incomeDirty) {
			return this.cachedIncome;
		}

		int taxes = 0;
		if (this.systems != null) {
			for (int n = 0; n < this.systems.size(); ++n) {
				Planet star = (Planet) this.systems.elementAt(n);
				if (star.colony != null && star.colony.owner == owner.ownerId) {
					taxes += star.getTaxYield(owner);
				}
			}
		}

		int costs = 0;
		if (this.systems != null) {
			for (int n = 0; n < this.systems.size(); ++n) {
				Planet star = (Planet) this.systems.elementAt(n);
				if (star.colony != null && star.colony.owner == owner.ownerId) {
					costs += star.getSupportCost();
				}
			}
		}

		int upkeep = this.fleetUpkeepOf(owner.ownerId);
		int commandPoints = this.totalCommandPointsOf(owner.ownerId);
		int expenses;
		// Fleet upkeep above the command points costs triple
		if (upkeep <= commandPoints) {
			expenses = costs + upkeep;
		} else {
			expenses = costs + commandPoints + (upkeep - commandPoints) * 3;
		}

		this.cachedIncome = taxes - expenses;
		return this.cachedIncome;
	}

	/**
	 * Builds a new galaxy on a 30 × 30 map while updating the loading bar. Tutorial maps come from
	 * the resource t; others come from 60 random placement attempts. Artifacts are then spread
	 * over systems, and each player gets a home colony and starting ships.
	 */
	private void generateGalaxy(int size) {
		boolean[] usedNames = new boolean[36];

		for (int n = 0; n < 36; ++n) {
			usedNames[n] = false;
		}

		this.loadProgress = 1;
		MainMidlet.canvas.refreshScreen();
		this.mapSize = 30;
		Random rnd = new Random();
		this.systems = new Vector();
		this.initStarfield();
		if (this.tutorialMode) {
			try {
				// The tutorial resource holds a star count, then size, stats and coords for each
				// star, all as ints.
				DataInputStream in = MainMidlet.openResource("t");
				int count = in.readInt();

				for (int n = 0; n < count; ++n) {
					this.loadProgress = n * 100 / count;
					MainMidlet.canvas.refreshScreen();
					Planet star = new Planet(n);
					star.size = in.readInt();
					star.stats = in.readInt();
					star.coords = in.readInt();
					star.computeScore();
					this.systems.addElement(star);
				}

				in.close();
			} catch (Exception e) {
			}
		} else {
			for (int n = 0; n < 60; ++n) {
				this.loadProgress = n * 100 / 60;
				MainMidlet.canvas.refreshScreen();
				// Stars land on cells 1..28. An attempt is dropped when any system lies within 2
				// cells (a 5 × 5 square), so some attempts add nothing.
				int x = Math.abs(rnd.nextInt() % 28) + 1;
				int y = Math.abs(rnd.nextInt() % 28) + 1;
				if (x == 0) {
					++x;
				}

				if (y == 0) {
					++y;
				}

				boolean crowded = false;

				for (int nx = x - 2; nx <= x + 2; ++nx) {
					for (int ny = y - 2; ny <= y + 2; ++ny) {
						if (this.systemAt(nx, ny) != null) {
							crowded = true;
							break;
						}
					}
				}

				if (!crowded) {
					boolean allUsed = true;

					for (int k = 0; k < 36; ++k) {
						if (!usedNames[k]) {
							allUsed = false;
							break;
						}
					}

					// Names are drawn from 36 without repeats: a taken index steps forward
					// cyclically to the next free one, and once all are used the index is -1.
					int nameIndex;
					if (allUsed) {
						nameIndex = -1;
					} else {
						nameIndex = Math.abs(rnd.nextInt() % 36);

						while (usedNames[nameIndex]) {
							if (++nameIndex >= 36) {
								nameIndex = 0;
							}
						}

						usedNames[nameIndex] = true;
					}

					Planet star = new Planet(rnd.nextInt() % 9, x, y, nameIndex);
					star.computeScore();
					this.systems.addElement(star);
				}
			}
		}

		if (!this.tutorialMode) {
			// Artifact n goes on system n + the number of players, past the systems that become
			// home colonies, for as many artifacts as the systems allow.
			for (int n = 0; n < ItemData.artifacts.length && this.systems.size() > n + this.players.size(); ++n) {
				Planet star = (Planet) this.systems.elementAt(n + this.players.size());
				ItemData.artifacts[n].bonus = star.coords;
			}
		}

		// Player n's home is system n; in the tutorial the second player's home is system 6. It is
		// reset to size 0 with type 0 stats, explored, colonised, and given two ships of design 0,
		// one of design 1 and one starter ship.
		for (int n = 0; n < this.players.size(); ++n) {
			Planet home = (Planet) this.systems.elementAt(n);
			if (this.tutorialMode && n == 1) {
				home = (Planet) this.systems.elementAt(6);
			}

			this.player = (Player2) this.players.elementAt(n);
			home.markExploredBy(this.player.ownerId);
			home.colony = new Colony(this.player.ownerId);
			home.size = 0;
			home.stats = Planet.getTypeStats(0);
			home.computeScore();
			this.player.cursorX = home.coords & 0xffff;
			this.player.cursorY = home.coords >> 16;
			this.addShip(this.player, 0, home.coords & 0xffff, home.coords >> 16, false);
			this.addShip(this.player, 0, home.coords & 0xffff, home.coords >> 16, false);
			this.addShip(this.player, 1, home.coords & 0xffff, home.coords >> 16, false);
			this.addStarterShip(this.player, home.coords & 0xffff, home.coords >> 16);
		}

		this.loadProgress = 100;
		MainMidlet.canvas.refreshScreen();
		// 101 hides the loading bar again.
		this.loadProgress = 101;
		this.rebuildStarGrid();
	}

	/**
	 * The grid is allocated only at the first build; later rebuilds just refresh its cells.
	 */
	private void rebuildStarGrid() {
		if (this.starGrid == null) {
			this.starGrid = new boolean[this.mapSize][this.mapSize];
		}

		for (int x = 0; x < this.mapSize; ++x) {
			for (int y = 0; y < this.mapSize; ++y) {
				this.starGrid[x][y] = this.systemAt(x, y) != null;
			}
		}
	}

	/**
	 * Cells outside the map report no star.
	 */
	public final boolean hasStarAt(int x, int y) {
		if (x >= 0 && y >= 0 && x < this.mapSize && y < this.mapSize) {
			return this.starGrid[x][y];
		}

		return false;
	}

	/**
	 * Fills the 60 background stars with random screen positions. About one in 15 becomes a large
	 * type 3 or 4; the rest are type 0 or 1.
	 */
	private void initStarfield() {
		for (int n = 0; n < 60; ++n) {
			this.starfield[n] = Math.abs(this.random.nextInt() % GameCanvas.screenWidth);
			this.starfield[n] |= Math.abs(this.random.nextInt() % GameCanvas.screenHeight) << 12;
			if (Math.abs(this.random.nextInt() % 15) == 1) {
				this.starfield[n] |= (Math.abs(this.random.nextInt() % 2) + 3) << 24;
			} else {
				this.starfield[n] |= Math.abs(this.random.nextInt() % 2) << 24;
			}
		}
	}

	/**
	 * Draws a bar frame: solid side edges dotted every 3 px in a lighter colour, with the interior
	 * filled.
	 */
	private static void drawVerticalFrame(Graphics graphics, int x, int y, int width, int height, int color) {
		graphics.setColor(4276545);
		graphics.drawLine(x, y, x, y + height);
		graphics.drawLine(x + width, y, x + width, y + height);
		graphics.setColor(7237230);

		for (int n = 1; n < height - 2; n += 3) {
			graphics.drawLine(x, y + n, x, y + n);
			graphics.drawLine(x + width, y + n, x + width, y + n);
		}

		graphics.setColor(880901);
		graphics.fillRect(x + 2, y + 1, width - 3, height - 1);
	}

	/**
	 * Horizontal version, with its top and bottom edges at y and y + 13 and a 10 px fill between
	 * them.
	 */
	public static void drawHorizontalFrame(Graphics graphics, int x, int y, int width, int height, int color, int unused) {
		graphics.setColor(4276545);
		graphics.drawLine(x, y, x + width, y);
		graphics.drawLine(x, y + 13, x + width, y + 13);
		graphics.setColor(7237230);

		for (int n = 1; n < width - 2; n += 3) {
			graphics.drawLine(x + n, y, x + n, y);
			graphics.drawLine(x + n, y + 13, x + n, y + 13);
		}

		graphics.setColor(880901);
		graphics.fillRect(x, y + 2, width - 1, 10);
	}

	/**
	 * Draws a bordered card clipped to its rectangle: a fill inset by 2, form_top tiles along the
	 * top and bottom, form_right tiles along both sides, corner dots, and the decoration in both
	 * top corners.
	 */
	public final void drawCard(Graphics graphics, int x, int y, int width, int height, int color, PackedImage decoration) {
		int offsetX = 2;
		int offsetY = 2;
		graphics.clipRect(x, y, width, height);
		graphics.setColor(color);
		graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
		graphics.setColor(8093814);
		graphics.drawRect(x, y, 1, 1);

		for (; offsetX < width - 2; offsetX += this.formTop.width) {
			this.formTop.draw(x + offsetX, y, graphics);
			this.formTop.draw(x + offsetX, y + height - 2, graphics);
		}

		graphics.drawRect(offsetX + x, y, 1, 1);
		graphics.drawRect(offsetX + x, y + height - 2, 1, 1);
		graphics.drawRect(x, y + height - 2, 1, 1);

		for (; offsetY < height - 2; offsetY += this.formRight.height) {
			this.formRight.draw(x, y + offsetY, graphics);
			this.formRight.draw(x + width - 2, y + offsetY, graphics);
		}

		if (decoration != null) {
			decoration.draw(x + 5, y + 5, graphics);
			decoration.draw(x + width - 7, y + 5, graphics);
		}

		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Lookups by owner id scan players. For an unknown id the sprite lookup returns null, the name
	 * lookup an empty string, and the colour lookup 0.
	 */
	public final PackedImage getPlayerImage(int playerId) {
		for (int n = 0; n < this.players.size(); ++n) {
			Player2 other = (Player2) this.players.elementAt(n);
			if (other.ownerId == playerId) {
				return other.sprite;
			}
		}

		return null;
	}

	public final String getPlayerName(int playerId) {
		for (int n = 0; n < this.players.size(); ++n) {
			Player2 other = (Player2) this.players.elementAt(n);
			if (other.ownerId == playerId) {
				return other.name;
			}
		}

		return "";
	}

	public final int getPlayerColor(int playerId) {
		for (int n = 0; n < this.players.size(); ++n) {
			Player2 other = (Player2) this.players.elementAt(n);
			if (other.ownerId == playerId) {
				return other.getColor();
			}
		}

		return 0;
	}

	public final Player2 findPlayer(int playerId) {
		for (int n = 0; n < this.players.size(); ++n) {
			Player2 other = (Player2) this.players.elementAt(n);
			if (other.ownerId == playerId) {
				return other;
			}
		}

		return null;
	}

	/**
	 * Returns the lowest ship number from 1 upward that none of owner's ships uses, or 0 when no
	 * ships vector exists. With numbers 1, 2 and 4 in use it returns 3.
	 */
	private int nextFreeSlot(Player2 owner) {
		int number = 1;
		if (this.ships == null) {
			return 0;
		}

		while (true) {
			boolean taken = false;

			for (int n = 0; n < this.ships.size(); ++n) {
				MapShip ship = (MapShip) this.ships.elementAt(n);
				// Ship code: low byte is the owner id, the upper bits the ship number
				if ((byte) ship.code == owner.ownerId && ship.code >> 8 == number) {
					taken = true;
					break;
				}
			}

			if (!taken) {
				return number;
			}

			++number;
		}
	}

	public final int countShipsOf(int ownerId) {
		int count = 0;
		if (this.ships != null) {
			for (int n = 0; n < this.ships.size(); ++n) {
				MapShip ship = (MapShip) this.ships.elementAt(n);
				if ((byte) ship.code == ownerId) {
					++count;
				}
			}
		}

		return count;
	}

	/**
	 * Returns owner's index-th ship (1-based) in vector order, or null.
	 */
	public final MapShip getShipOf(int ownerId, int index) {
		int found = 0;
		if (this.ships != null) {
			for (int n = 0; n < this.ships.size(); ++n) {
				MapShip ship = (MapShip) this.ships.elementAt(n);
				if ((byte) ship.code == ownerId && ++found == index) {
					return ship;
				}
			}
		}

		return null;
	}

	/**
	 * Gives ships that share start and target cells one route id, each new group taking the lowest
	 * id no ship holds. The first ship of a group draws the route. Example: A and B from the same
	 * cell to the same target, and C elsewhere, get 1, 1 and 2, and only A draws.
	 */
	private void assignRouteIds() {
		if (this.ships != null) {
			for (int n = 0; n < this.ships.size(); ++n) {
				((MapShip) this.ships.elementAt(n)).routeId = 0;
			}

			// Ships sharing the same start and target share a route id; only the first draws the route
			for (int n = 0; n < this.ships.size(); ++n) {
				MapShip ship = (MapShip) this.ships.elementAt(n);
				int fromX = ship.position & 0xffff;
				int fromY = ship.position >> 16;
				int toX = ship.target & 0xffff;
				int toY = ship.target >> 16;
				int existing = 0;
				if (this.ships != null) {
					for (int k = 0; k < this.ships.size(); ++k) {
						MapShip other = (MapShip) this.ships.elementAt(k);
						if ((other.position & 0xffff) == fromX && other.position >> 16 == fromY && (other.target & 0xffff) == toX && other.target >> 16 == toY && other.routeId != 0) {
							existing = other.routeId;
							break;
						}
					}
				}

				if (existing == 0) {
					ship.drawsRoute = true;
					int candidate = 1;
					int free = 0;
					if (this.ships != null) {
						while (true) {
							boolean used = false;

							for (int k = 0; k < this.ships.size(); ++k) {
								if (((MapShip) this.ships.elementAt(k)).routeId == candidate) {
									used = true;
									break;
								}
							}

							if (!used) {
								free = candidate;
								break;
							}

							++candidate;
						}
					} else {
						free = 0;
					}

					ship.routeId = free;
				} else {
					ship.routeId = existing;
					ship.drawsRoute = false;
				}
			}
		}
	}

	/**
	 * Slowest speed among ships on routeId, or 0 when no ship has that id.
	 */
	public final int minSpeedOnRoute(int routeId) {
		int best = 268435455;
		if (this.ships != null) {
			for (int n = 0; n < this.ships.size(); ++n) {
				MapShip ship = (MapShip) this.ships.elementAt(n);
				if (ship.routeId == routeId && ship.getSpeed() < best) {
					best = ship.getSpeed();
				}
			}
		}

		if (best == 268435455) {
			return 0;
		}

		return best;
	}

	/**
	 * Adds a ship of owner's design at the cell with the next free number; ready ships start at
	 * rank 1.
	 */
	public final void addShip(Player2 owner, int design, int x, int y, boolean ready) {
		MapShip ship = new MapShip(owner.ownerId, this.nextFreeSlot(owner), owner.designs[design], x, y);
		if (ready) {
			ship.rank = 1;
		}

		if (this.ships == null) {
			this.ships = new Vector();
		}

		this.ships.addElement(ship);
	}

	/**
	 * Removes the ship with the same owner and number as sold and credits its sale value to owner.
	 */
	public final void sellShip(Player2 owner, MapShip sold) {
		if (this.ships != null) {
			for (int n = 0; n < this.ships.size(); ++n) {
				MapShip ship = (MapShip) this.ships.elementAt(n);
				if (sold.code >> 8 == ship.code >> 8 && (byte) sold.code == (byte) ship.code) {
					owner.money += ship.getSaleValue();
					this.ships.removeElementAt(n);
					return;
				}
			}
		}
	}

	/**
	 * Adds a ship built from a fresh design initialised from owner, rather than from one of
	 * owner's stored designs.
	 */
	public final void addStarterShip(Player2 owner, int x, int y) {
		Ship design = new Ship();
		design.initFrom(owner);
		MapShip ship = new MapShip(owner.ownerId, this.nextFreeSlot(owner), design, x, y);
		if (this.ships == null) {
			this.ships = new Vector();
		}

		this.ships.addElement(ship);
	}

	/**
	 * Counts the ships at a cell; getShipAt numbers them 1..count in vector order.
	 */
	public final int countShipsAt(int x, int y) {
		int count = 0;
		if (this.ships != null) {
			for (int n = 0; n < this.ships.size(); ++n) {
				MapShip ship = (MapShip) this.ships.elementAt(n);
				if ((ship.position & 0xffff) == x && ship.position >> 16 == y) {
					++count;
				}
			}
		}

		return count;
	}

	public final MapShip getShipAt(int x, int y, int index) {
		int found = 0;
		if (this.ships != null) {
			for (int n = 0; n < this.ships.size(); ++n) {
				MapShip ship = (MapShip) this.ships.elementAt(n);
				if ((ship.position & 0xffff) == x && ship.position >> 16 == y && ++found == index) {
					return ship;
				}
			}
		}

		return null;
	}

	/**
	 * Removes the ship with the same owner and number as target.
	 */
	public final void removeShip(MapShip target) {
		if (this.ships != null) {
			for (int n = 0; n < this.ships.size(); ++n) {
				MapShip ship = (MapShip) this.ships.elementAt(n);
				if ((byte) ship.code == (byte) target.code && ship.code >> 8 == target.code >> 8) {
					this.ships.removeElementAt(n);
					return;
				}
			}
		}
	}

	public final MapShip getShipAtCursor(int index) {
		return this.getShipAt(this.cursorX, this.cursorY, index);
	}

	/**
	 * Opens the economy screen in place of any panel, then checks the tutorial mission.
	 */
	private void openEconomyScreen() {
		if (this.economyScreen == null) {
			this.panel = null;
			this.economyScreen = new EconomyScreen(GameCanvas.screenWidth, GameCanvas.screenHeight);
			this.advanceTutorial();
		}
	}

	/**
	 * Moves the cursor to a system found in expanding squares around it. Each ring is scanned
	 * column by column from the left, so the first hit in that order wins. The first ring also
	 * covers the cursor's own cell.
	 */
	public final void moveCursorToNearestStar() {
		for (int radius = 1; radius < this.mapSize; ++radius) {
			for (int dx = -radius; dx <= radius; ++dx) {
				for (int dy = -radius; dy <= radius; ++dy) {
					if (this.systemAt(this.cursorX + dx, this.cursorY + dy) != null) {
						this.cursorX += dx;
						this.cursorY += dy;
						return;
					}
				}
			}
		}
	}

	/**
	 * Searches rows step, 2 × step and so on, up to mapSize away. In each row it tries horizontal
	 * offsets growing up to the row distance, right before left, so the search covers a widening
	 * cone. With step -1 the first tests are straight up, then up-right, then up-left.
	 */
	public final void moveCursorVertical(int step) {
		for (int dy = step; Math.abs(dy) <= this.mapSize; dy += step) {
			for (int dx = 0; dx <= Math.abs(dy); ++dx) {
				if (this.systemAt(this.cursorX + dx, this.cursorY + dy) != null) {
					this.cursorX += dx;
					this.cursorY += dy;
					return;
				}

				if (this.systemAt(this.cursorX - dx, this.cursorY + dy) != null) {
					this.cursorX -= dx;
					this.cursorY += dy;
					return;
				}
			}
		}
	}

	/**
	 * The same cone search along columns, trying the downward offset before the upward one.
	 */
	public final void moveCursorHorizontal(int step) {
		for (int dx = step; Math.abs(dx) <= this.mapSize; dx += step) {
			for (int dy = 0; dy <= Math.abs(dx); ++dy) {
				if (this.systemAt(this.cursorX + dx, this.cursorY + dy) != null) {
					this.cursorX += dx;
					this.cursorY += dy;
					return;
				}

				if (this.systemAt(this.cursorX + dx, this.cursorY - dy) != null) {
					this.cursorX += dx;
					this.cursorY -= dy;
					return;
				}
			}
		}
	}

	/**
	 * Shows the artifact placement prompt: artifacts with priority 1 ask for a colony, others for
	 * a ship. openArtifactTarget then opens the matching panel in selectionMode 10.
	 */
	private void showArtifactPrompt() {
		if (ItemData.artifacts[this.player.installSlot].priority == 1) {
			this.panel = new Panel(14, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, null);
			this.panel.addLabel(-1, this.panel.y + 13, MainMidlet.getPref("select_colony"), false);
			this.panel.addLabel(-1, this.panel.y + 13 + 7, MainMidlet.getPref("for_artefact"), false);
			return;
		}

		this.panel = new Panel(14, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, null);
		this.panel.addLabel(-1, this.panel.y + 13, MainMidlet.getPref("select_ship"), false);
		this.panel.addLabel(-1, this.panel.y + 13 + 7, MainMidlet.getPref("for_artefact"), false);
	}

	private void openArtifactTarget() {
		if (ItemData.artifacts[this.player.installSlot].priority == 1) {
			this.panel = new Panel(9, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, null);
			this.panel.selectionMode = 10;
			return;
		}

		this.panel = new Panel(10, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, null);
		this.panel.selectionMode = 10;
	}

	/**
	 * With coords 0, the first colony the player owns in systems order is used. The slot is then
	 * cleared and the economy screen opened, even if no colony was found.
	 */
	private void installArtifactOnStar(int coords) {
		Planet star;
		if (coords == 0) {
			// Default to the first own colony
			Player2 owner = this.player;
			int found = 0;
			Planet first = null;
			if (this.systems != null) {
				for (int n = 0; n < this.systems.size(); ++n) {
					Planet candidate = (Planet) this.systems.elementAt(n);
					if (candidate.colony != null && candidate.colony.owner == owner.ownerId) {
						++found;
					}

					if (found == 1) {
						first = candidate;
						break;
					}
				}
			}

			star = first;
		} else {
			star = this.systemById(coords);
		}

		if (star != null && star.colony != null) {
			// The artifact sets the bit named by installSlot on the colony or ship. Slot 9 on a
			// ship also adds 3 ranks.
			star.colony.artifactFlags |= 1 << this.player.installSlot;
		}

		this.player.installSlot = -1;
		this.openEconomyScreen();
	}

	/**
	 * Installs the pending artifact on the player's index-th ship. If there is no such ship
	 * nothing changes and the slot stays pending.
	 */
	private void installArtifactOnShip(int index) {
		MapShip ship = this.getShipOf(this.player.ownerId, index);
		if (ship != null) {
			ship.flagBits |= 1 << this.player.installSlot;
			if (this.player.installSlot == 9) {
				ship.rank += 3;
			}

			this.player.installSlot = -1;
			this.openEconomyScreen();
		}
	}

	/**
	 * Serialises all ships as one record: a version byte 1, the count, then seven ints and three
	 * bytes per ship, in the order readShips reads them. Returns false only when the store rejects
	 * the record.
	 */
	private boolean writeShips(RecordStore store) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			try {
				out.writeByte(1);
				out.writeInt(this.ships.size());

				for (int n = 0; n < this.ships.size(); ++n) {
					MapShip ship = (MapShip) this.ships.elementAt(n);
					out.writeInt(ship.weapons);
					out.writeInt(ship.parts);
					out.writeInt(ship.flagBits);
					out.writeInt(ship.code);
					out.writeInt(ship.position);
					out.writeInt(ship.target);
					out.writeInt(ship.nameIndex);
					out.writeByte(ship.damagePercent);
					out.writeByte(ship.rank);
					out.writeByte(ship.rankProgress);
				}

				out.close();
				bytes.close();
			} catch (IOException e) {
			}

			byte[] data = bytes.toByteArray();
			store.addRecord(data, 0, data.length);
			return true;
		} catch (RecordStoreException e) {
			return false;
		}
	}

	/**
	 * Reads the record written by writeShips, skipping the version byte, and appends the ships to
	 * the existing ships vector.
	 */
	private boolean readShips(byte[] data) {
		ByteArrayInputStream bytes = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(bytes);

		try {
			in.readByte();
			int count = in.readInt();

			for (int n = 0; n < count; ++n) {
				MapShip ship = new MapShip();
				ship.weapons = in.readInt();
				ship.parts = in.readInt();
				ship.flagBits = in.readInt();
				ship.code = in.readInt();
				ship.position = in.readInt();
				ship.target = in.readInt();
				ship.nameIndex = in.readInt();
				ship.damagePercent = in.readByte();
				ship.rank = in.readByte();
				ship.rankProgress = in.readByte();
				this.ships.addElement(ship);
			}

			in.close();
			bytes.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Writes the game record: version byte, ship name count, year, month, player count, map size,
	 * difficulty, tutorial flag and mission step, then the ship names.
	 */
	private boolean writeGameState(RecordStore store) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			try {
				out.writeByte(1);
				out.writeInt(MapShip.nameList.size());
				out.writeInt(this.year);
				out.writeInt(this.month);
				out.writeInt(this.players.size());
				out.writeInt(this.mapSize);
				out.writeInt(this.gameDifficulty);
				out.writeBoolean(this.tutorialMode);
				out.writeInt(this.missionStep);

				for (int n = 0; n < MapShip.nameList.size(); ++n) {
					out.writeUTF((String) MapShip.nameList.elementAt(n));
				}

				out.close();
				bytes.close();
			} catch (IOException e) {
			}

			byte[] data = bytes.toByteArray();
			store.addRecord(data, 0, data.length);
			return true;
		} catch (RecordStoreException e) {
			return false;
		}
	}

	/**
	 * Reads the game record in writeGameState's order. The player count is read and discarded
	 * because players come from their own store.
	 */
	private boolean readGameState(byte[] data) {
		ByteArrayInputStream bytes = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(bytes);

		try {
			in.readByte();
			int nameCount = in.readInt();
			this.year = in.readInt();
			this.month = in.readInt();
			in.readInt();
			this.mapSize = in.readInt();
			this.gameDifficulty = in.readInt();
			this.tutorialMode = in.readBoolean();
			this.missionStep = in.readInt();

			for (int n = 0; n < nameCount; ++n) {
				MapShip.nameList.addElement(in.readUTF());
			}

			in.close();
			bytes.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reads systems in writeStars' order. A boolean before the colony fields says whether a colony
	 * follows, and each score is recomputed after loading.
	 */
	private boolean readStars(byte[] data) {
		ByteArrayInputStream bytes = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(bytes);

		try {
			in.readByte();
			int count = in.readInt();

			for (int n = 0; n < count; ++n) {
				Planet star = new Planet(in.readInt());
				star.size = in.readInt();
				star.stats = in.readInt();
				star.exploredFlags = in.readInt();
				star.coords = in.readInt();
				if (in.readBoolean()) {
					star.colony = new Colony(0);
					star.colony.owner = in.readInt();
					star.colony.people = in.readInt();
					star.colony.builtFlags = in.readInt();
					star.colony.production = in.readInt();
					star.colony.artifactFlags = in.readInt();
					star.colony.growthProgress = in.readInt();
					star.colony.stock = in.readInt();
					star.colony.morale = in.readInt();
				}

				star.computeScore();
				this.systems.addElement(star);
			}

			in.close();
			bytes.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Writes all systems as one record, each with index, size, stats, explored flags, coords and
	 * an optional colony of eight ints.
	 */
	private boolean writeStars(RecordStore store) {
		if (this.systems == null) {
			return false;
		}

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			try {
				int count = this.systems.size();
				out.writeByte(1);
				out.writeInt(count);

				for (int n = 0; n < this.systems.size(); ++n) {
					Planet star = (Planet) this.systems.elementAt(n);
					out.writeInt(star.index);
					out.writeInt(star.size);
					out.writeInt(star.stats);
					out.writeInt(star.exploredFlags);
					out.writeInt(star.coords);
					out.writeBoolean(star.colony != null);
					if (star.colony != null) {
						out.writeInt(star.colony.owner);
						out.writeInt(star.colony.people);
						out.writeInt(star.colony.builtFlags);
						out.writeInt(star.colony.production);
						out.writeInt(star.colony.artifactFlags);
						out.writeInt(star.colony.growthProgress);
						out.writeInt(star.colony.stock);
						out.writeInt(star.colony.morale);
					}
				}

				out.close();
				bytes.close();
			} catch (IOException e) {
			}

			byte[] data = bytes.toByteArray();
			store.addRecord(data, 0, data.length);
			return true;
		} catch (RecordStoreException e) {
			return false;
		}
	}

	/**
	 * Stores the player name, the sound setting and the ten high scores as record 1 of MOGCOMMON2,
	 * replacing that record when present.
	 */
	private boolean saveCommonRecord() {
		try {
			RecordStore store = RecordStore.openRecordStore("MOGCOMMON2", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			try {
				out.writeUTF(this.playerName);
				out.writeBoolean(SoundPlayer.isEnabled());

				for (int n = 0; n < this.highScores.length; ++n) {
					out.writeUTF(this.highScores[n].name);
					out.writeInt(this.highScores[n].amount);
				}

				out.close();
				bytes.close();
			} catch (IOException e) {
			}

			byte[] data = bytes.toByteArray();
			if (store.getNumRecords() != 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}

			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Restores the player name, sound setting and high scores from MOGCOMMON2; an empty store
	 * leaves the defaults.
	 */
	private boolean loadCommonRecord() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("MOGCOMMON2", true);
			if (store.getNumRecords() != 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				this.playerName = in.readUTF();
				SoundPlayer.setEnabled(in.readBoolean());

				for (int n = 0; n < this.highScores.length; ++n) {
					this.highScores[n].name = in.readUTF();
					this.highScores[n].amount = in.readInt();
				}

				in.close();
			}

			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			// An unreadable common record is closed and deleted so the next start begins with
			// defaults.
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
			}

			deleteRecordStore("MOGCOMMON2");
			return false;
		}
	}

	/**
	 * Loads save slot slot from its four stores in order (players, stars, ships, game state),
	 * advancing the loading bar to 25, 50, 75 and 100. A store that fails to open is deleted and
	 * the load returns false, as it also does when no players are loaded. On success the first
	 * player becomes current and their turn begins.
	 */
	private boolean loadGame(int slot) {
		MapShip.nameList = new Vector();
		this.loadProgress = 1;
		MainMidlet.canvas.refreshScreen();

		try {
			RecordStore store = RecordStore.openRecordStore("PLAYERS" + slot, true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			this.players = new Vector();

			while (true) {
				if (!records.hasNextElement()) {
					store.closeRecordStore();
					break;
				}

				byte[] data = records.nextRecord();
				Player2 loaded = new Player2();
				loaded.load(data);
				this.players.addElement(loaded);
			}
		} catch (RecordStoreException e) {
			deleteRecordStore("PLAYERS" + slot);
			return false;
		}

		if (this.players.size() == 0) {
			return false;
		}

		this.loadProgress = 25;
		MainMidlet.canvas.refreshScreen();

		try {
			RecordStore store = RecordStore.openRecordStore("STARS" + slot, true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			if (records.hasNextElement()) {
				byte[] data = records.nextRecord();
				this.systems = new Vector();
				this.readStars(data);
			}

			store.closeRecordStore();
		} catch (RecordStoreException e) {
			deleteRecordStore("STARS" + slot);
			return false;
		}

		this.loadProgress = 50;
		MainMidlet.canvas.refreshScreen();

		try {
			RecordStore store = RecordStore.openRecordStore("SHIPS" + slot, true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			if (records.hasNextElement()) {
				byte[] data = records.nextRecord();
				this.ships = new Vector();
				this.readShips(data);
			}

			store.closeRecordStore();
		} catch (RecordStoreException e) {
			deleteRecordStore("SHIPS" + slot);
			return false;
		}

		this.loadProgress = 75;
		MainMidlet.canvas.refreshScreen();

		try {
			RecordStore store = RecordStore.openRecordStore("SHIPSNAME" + slot, true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			if (records.hasNextElement()) {
				this.readGameState(records.nextRecord());
			}

			store.closeRecordStore();
		} catch (RecordStoreException e) {
			deleteRecordStore("SHIPSNAME" + slot);
			return false;
		}

		if (this.buttonImg == null) {
			this.loadImages();
		}

		this.layoutDirty = true;
		this.inGame = true;
		this.player = (Player2) this.players.elementAt(0);
		this.screenMode = 1;
		this.initStarfield();
		this.rebuildStarGrid();
		this.loadProgress = 100;
		MainMidlet.canvas.refreshScreen();
		this.loadProgress = 101;
		if (this.tutorialMode) {
			this.missions = MainMidlet.splitPref("MISSION", true, ';');
		}

		this.beginTurn();
		return true;
	}

	/**
	 * Opens PLAYERS0 without creating it, so a missing store counts as no save.
	 */
	private static boolean hasSaveRecord() {
		boolean found = false;

		try {
			RecordStore store = RecordStore.openRecordStore("PLAYERS0", false);
			if (store.enumerateRecords(null, null, false).hasNextElement()) {
				found = true;
			}

			store.closeRecordStore();
			return found;
		} catch (RecordStoreException e) {
			return false;
		}
	}

	/**
	 * Writes the slot to its four stores in the order loadGame reads them. With no players nothing
	 * is written and true is returned.
	 */
	public final boolean saveGame(int slot) {
		if (this.players != null) {
			try {
				RecordStore store = RecordStore.openRecordStore("PLAYERS" + slot, true);
				// Each store is emptied and rewritten. The first store that fails is closed and
				// deleted, and the remaining ones are not written.
				clearRecords(store);
				boolean written = true;

				for (int n = 0; n < this.players.size(); ++n) {
					written &= ((Player2) this.players.elementAt(n)).save(store);
				}

				store.closeRecordStore();
				if (!written) {
					throw new RecordStoreException();
				}
			} catch (Exception e) {
				deleteRecordStore("PLAYERS" + slot);
				return false;
			}

			try {
				RecordStore store = RecordStore.openRecordStore("STARS" + slot, true);
				clearRecords(store);
				boolean written = this.writeStars(store);
				store.closeRecordStore();
				if (!written) {
					throw new RecordStoreException();
				}
			} catch (Exception e) {
				deleteRecordStore("STARS" + slot);
				return false;
			}

			try {
				RecordStore store = RecordStore.openRecordStore("SHIPS" + slot, true);
				clearRecords(store);
				boolean written = this.writeShips(store);
				store.closeRecordStore();
				if (!written) {
					throw new RecordStoreException();
				}
			} catch (Exception e) {
				deleteRecordStore("SHIPS" + slot);
				return false;
			}

			try {
				RecordStore store = RecordStore.openRecordStore("SHIPSNAME" + slot, true);
				clearRecords(store);
				boolean written = this.writeGameState(store);
				store.closeRecordStore();
				if (!written) {
					throw new RecordStoreException();
				}
			} catch (Exception e) {
				deleteRecordStore("SHIPSNAME" + slot);
				return false;
			}
		}

		return true;
	}

	/**
	 * Inserts the winner's score before the first entry it matches or beats, pushing the rest down
	 * one and dropping the last. Example: 50, 30, 10 with 40 gives 50, 40, 30, 10. Tutorial games
	 * are not recorded.
	 */
	private void recordScore(Player2 winner) {
		if (!this.tutorialMode) {
			int score = winner.getTotalScore();
			String displacedName = "";
			int displacedScore = 0;
			int rank = 0;

			while (rank < this.highScores.length) {
				if (score < this.highScores[rank].amount) {
					++rank;
					continue;
				}

				displacedName = this.highScores[rank].name;
				displacedScore = this.highScores[rank].amount;
				this.highScores[rank].name = winner.name;
				this.highScores[rank].amount = score;
				break;
			}

			for (int n = this.highScores.length - 1; n >= rank + 1; --n) {
				if (n == rank + 1) {
					this.highScores[n].name = displacedName;
					this.highScores[n].amount = displacedScore;
				} else {
					this.highScores[n].name = this.highScores[n - 1].name;
					this.highScores[n].amount = this.highScores[n - 1].amount;
				}
			}

			this.saveCommonRecord();
		}
	}

	/**
	 * Shows help page index from the preference HELP plus index: the text, then a two-letter
	 * position. The first letter, L or R, picks the side and the second, T or B, the edge, so RB
	 * means bottom right; other letters leave that axis centred.
	 */
	private void showHelp(int index) {
		String[] parts = MainMidlet.splitPref("HELP" + index, true, ';');
		this.helpText = parts[0];
		String position = parts[1];
		if (this.helpText != "") {
			int x = (GameCanvas.screenWidth - 104) / 2;
			int y = (GameCanvas.screenHeight - 106) / 2;
			if (position.length() == 2) {
				if (position.charAt(0) == 'L') {
					x = 5;
				}

				if (position.charAt(0) == 'R') {
					x = GameCanvas.screenWidth - 104 - 5;
				}

				if (position.charAt(1) == 'T') {
					y = 5;
				}

				if (position.charAt(1) == 'B') {
					y = GameCanvas.screenHeight - 106 - 5;
				}
			}

			this.helpPanel = Panel.createList(42, x, y, 104, 106, 3158064);
			this.helpPanel.addCenteredText(MainMidlet.getPref("help"), true);
			this.helpPanel.wrapText(this.helpText);
			this.helpIndex = index;
		}
	}

	/**
	 * Draws owner's icon for part centred in a size × size box.
	 */
	public final void drawPartIcon(Graphics graphics, int x, int y, int part, int ownerId, int size, boolean alternate) {
		Player2 owner = this.findPlayer(ownerId);
		if (alternate) {
			// The alternate icons are stored after the hulls.length normal ones.
			part += ItemData.hulls.length;
		}

		PackedImage icon = owner.partIcons[part];
		icon.draw(x + (size - icon.width) / 2, y + (size - icon.height) / 2, graphics);
	}

	/**
	 * Opens the slot list for loading, with a footer carrying the close and select labels.
	 */
	private void openLoadMenu() {
		int x = (GameCanvas.screenWidth - 104) / 2;
		int y = (GameCanvas.screenHeight - 78) / 2;
		Panel slots = Panel.createList(43, x, y, 104, 78, 3158064);
		slots.addCenteredText(MainMidlet.getPref("load"), true);

		for (int slot = 1; slot <= 6; ++slot) {
			String label = readSlotLabel(slot);
			if (label != null) {
				slots.addChoice(label, slot);
			} else {
				slots.addChoice(MainMidlet.getPref("empty"), -1);
			}
		}

		slots.footer = new Panel(41, x, y + slots.h + 2, slots.w, 15, slots.color, null);
		slots.setFooter(MainMidlet.getPref("close"), MainMidlet.getPref("softselect"));
		this.panel.subPanel = slots;
	}

	/**
	 * Builds a slot's label as the name followed by month.year. Returns null when the store holds
	 * no name, or when reading fails, in which case the store is also deleted.
	 */
	private static String readSlotLabel(int slot) {
		String name = "";
		int month = 0;
		int year = 0;

		try {
			RecordStore store = RecordStore.openRecordStore("SLOT" + slot, true);
			if (store.getNumRecords() != 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				name = in.readUTF();
				year = in.readInt();
				month = in.readInt();
				in.close();
			}

			store.closeRecordStore();
		} catch (Exception e) {
			deleteRecordStore("SLOT" + slot);
			return null;
		}

		if (name == "") {
			return null;
		}

		return name + " " + month + "." + year;
	}

	/**
	 * Opens the prolog (part 0) or epilog text as a sub-list. Its height is the free space rounded
	 * down to whole 9 px rows, plus 32 px: a 208 px screen gives 166, rounded to 162, plus 32 =
	 * 194.
	 */
	private void openIntroScreen(int part) {
		int width = GameCanvas.screenWidth - 10;
		int height = (GameCanvas.screenHeight - 10 - 15 - 17) / 9 * 9 + 15 + 17;
		int x = (GameCanvas.screenWidth - width) / 2;
		int y = (GameCanvas.screenHeight - height) / 2;
		this.panel.subPanel = Panel.createList(42, x, y, width, height, 3158064);
		if (part == 0) {
			this.panel.subPanel.addCenteredText(MainMidlet.getPref("prolog"), true);
		} else {
			this.panel.subPanel.addCenteredText(MainMidlet.getPref("epilog"), true);
		}

		this.panel.subPanel.wrapText(MainMidlet.getPref("INTRO" + part));
	}

	/**
	 * Shows the current mission text in the help panel and closes the game menu if it was open.
	 * helpIndex -1 stops the closing of this text from chaining into another help page.
	 */
	private void showTutorialPrompt() {
		String text = null;
		if (this.tutorialMode && this.missions != null && this.missionStep < this.missions.length) {
			text = this.missions[this.missionStep];
		}

		if (text != null) {
			int width = GameCanvas.screenWidth - 10;
			int height = (GameCanvas.screenHeight - 10 - 15 - 17) / 9 * 9 + 15 + 17;
			this.helpPanel = Panel.createList(42, (GameCanvas.screenWidth - width) / 2, (GameCanvas.screenHeight - height) / 2, width, height, 3158064);
			this.helpPanel.addCenteredText(MainMidlet.getPref("tutorial"), true);
			this.helpPanel.wrapText(text);
			if (this.panel != null && this.panel.kind == 2) {
				this.panel = null;
			}

			this.helpIndex = -1;
		}
	}

	/**
	 * In tutorial mode, checks the current mission. Once a mission has been shown, each one whose
	 * goal now holds advances missionStep, and the next is checked in the same call. A mission not
	 * yet shown is displayed and marked shown. Goals test the open panels, systems 0, 5, 6 and 16,
	 * the colonist ship, research and armed ships.
	 */
	public final void advanceTutorial() {
		while (this.tutorialMode) {
			if (this.missionShown) {
				boolean done = false;
				switch (this.missionStep) {
				case 0:
					done = this.panel != null && this.panel.kind == 7;
					break;
				case 1:
					done = this.panel != null && this.panel.kind == 7 && ((Planet) this.systems.elementAt(0)).colony.production == 0;
					break;
				case 2:
					done = this.panel == null && (((Planet) this.systems.elementAt(0)).colony.production == 0 || ((Planet) this.systems.elementAt(0)).colony.isBuilt(0)) && ((Planet) this.systems.elementAt(0)).colony.getFarmers() == 2;
					break;
				case 3: {
					MapShip ship = this.findColonyShip();
					if (ship != null) {
						done = ship.target == ((Planet) this.systems.elementAt(16)).coords;
					}
					break;
				}
				case 4: {
					MapShip ship = this.findColonyShip();
					if (ship != null) {
						done = ship.position == ((Planet) this.systems.elementAt(16)).coords;
					}
					break;
				}
				case 5:
					done = ((Planet) this.systems.elementAt(16)).colony != null;
					break;
				case 6:
					done = ((Planet) this.systems.elementAt(0)).colony.isBuilt(0);
					break;
				case 7:
					done = this.economyScreen != null;
					break;
				case 8:
					done = this.player.hasTechBit(2);
					break;
				case 9:
					done = ((Planet) this.systems.elementAt(0)).colony.isBuilt(1) && ((Planet) this.systems.elementAt(16)).colony != null && ((Planet) this.systems.elementAt(16)).colony.isBuilt(1);
					break;
				case 10:
					done = ((Planet) this.systems.elementAt(5)).colony != null;
					break;
				case 11:
					done = this.player.designs[2].weapons >> 16 == 1;
					break;
				case 12: {
					int count = 0;
					if (this.ships != null) {
						for (int n = 0; n < this.ships.size(); ++n) {
							MapShip ship = (MapShip) this.ships.elementAt(n);
							if ((byte) ship.code == this.player.ownerId && ship.weapons >> 16 == 1) {
								++count;
							}
						}
					}

					done = count >= 2;
					break;
				}
				case 13:
					done = ((Planet) this.systems.elementAt(6)).colony != null && ((Planet) this.systems.elementAt(6)).colony.owner == this.player.ownerId;
					break;
				default:
					break;
				}

				if (done) {
					++this.missionStep;
					this.missionShown = false;
					continue;
				}

				return;
			}

			this.showTutorialPrompt();
			this.missionShown = true;
			break;
		}
	}

	/**
	 * Returns the player's first colonist ship in vector order, or null.
	 */
	private MapShip findColonyShip() {
		if (this.ships != null) {
			for (int n = 0; n < this.ships.size(); ++n) {
				MapShip ship = (MapShip) this.ships.elementAt(n);
				if ((byte) ship.code == this.player.ownerId && ship.isColonist()) {
					return ship;
				}
			}
		}

		return null;
	}

	/**
	 * Deletes a store and ignores any failure, such as a missing store.
	 */
	private static void deleteRecordStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Deletes every record of store, stopping without notice at the first error.
	 */
	private static void clearRecords(RecordStore store) {
		try {
			for (RecordEnumeration records = store.enumerateRecords(null, null, false); records.hasNextElement();) {
				store.deleteRecord(records.nextRecordId());
			}
		} catch (Exception e) {
		}
	}
}
