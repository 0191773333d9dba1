/*
 * Implements a general screen widget for a turn-based space game on a MIDP device: the integer
 * kind chosen at construction decides the layout, the sprites loaded, how paint draws it and how
 * the four direction handlers react. The constructor fills items (selectable rows) and labels
 * (fixed text). paint then either runs a dedicated drawer for the colony, star map, ship grid,
 * event strip, main menu, tax and score screens, or draws a cached card with its rows. Panels
 * nest: a parent keeps a list from createList in subPanel, an editor from createEditor in
 * textEditor, or a dialog in popup, and moveUp, moveDown, increase and decrease hand input to
 * those children before acting on the parent. Opening animations advance openSize one step per
 * paint, so paint is expected once per frame.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Several fields change meaning with kind, as noted on each. For some kinds paint reads fields the
 * constructor never sets: kind 3 and kind 11 read player, and kind 10 in selectionMode 1 reads
 * hostileMark and design. Whoever creates those panels has to assign these fields before the first
 * paint.
 */
public class Panel {

    /**
     * Screen rectangle of the panel in absolute pixels. Item and label positions are absolute too,
     * so the constructor computes them from x and y. Kinds 6, 12 and 14 ignore the passed values
     * and center a fixed 82-pixel-wide card on the screen.
     */
    public int x;
    public int y;
    public int w;
    public int h;
    /**
     * Total pixel height of the event log measured by the last drawEvents call on the event strip.
     * moveDown compares it with the visible area to decide whether scrolling further would show
     * anything new.
     */
    private int textHeight = 0;
    /**
     * Current size of the opening animation. The default card compares it with targetSize, and the
     * ship grid and event strip grow it toward panelWidth in steps of 20. The main menu uses it as
     * a slide distance. It starts at 4, while editors, lists and popups that should appear at once
     * set it to their full size.
     */
    public int openSize = 0;
    public int color;
    /**
     * Selects the layout built by the constructor and the branch taken in paint and in the input
     * handlers. createEditor and createList use kind 0, which has no constructor case, and a list
     * footer uses kind 41.
     */
    public int kind;
    public String caption;
    /**
     * Selectable rows in insertion order, created on the first addItem. On the default card
     * selectedIndex indexes into this vector, and the highlight bar is drawn at the stored y of
     * the selected row.
     */
    public Vector items = null;
    /**
     * Fixed text drawn after the items. A label whose x is -1 is centered on its first paint, and
     * the computed x is stored back.
     */
    private Vector labels = null;
    /**
     * First visible entry, in units that depend on kind: a choice index in lists, a grid row on
     * the ship grid, and a pixel offset moved in steps of 9 on the event strip.
     */
    public int scrollOffset;
    /**
     * Meaning depends on kind: a row index on cards and menus, a zero-based ship index on the ship
     * grid, and the cursor position in an editor. On the colony screen 0 is the colony switch, 1
     * farmers, 2 workers, 3 scientists and 4 construction.
     */
    public int selectedIndex;
    public int designIndex;
    public PackedImage decoration;
    public Planet planet = null;
    /**
     * Colony chosen by increase or decrease on row 0. It is swapped into planet only at the start
     * of the next colony paint, which also resets visibleRows and moves the map cursor.
     */
    private Planet pendingPlanet = null;
    public Player2 player = null;
    public Ship design = null;
    /**
     * Decides whether the opening animation runs over the width or the height. The constructor
     * copies w or h into targetSize accordingly.
     */
    private boolean opensSideways;
    public PackedImage arrowRight;
    public PackedImage arrowLeft;
    public PackedImage arrowUp;
    public PackedImage arrowDown;
    public PackedImage scrollThumb;
    private PackedImage turnIcon;
    /**
     * Moving dots drawn behind ship previews. Each is a MenuItem whose y field holds a shade from
     * 0 to 2, x the current position, endX the position where it is removed, and rowY its fixed
     * row.
     */
    public Vector particles = null;
    public Random random = null;
    /**
     * List shown on top of this panel. While it is set, moveUp and moveDown scroll it and increase
     * and decrease do nothing. Paint draws it after the parent so it covers it.
     */
    public Panel subPanel = null;
    /**
     * Single-line editor shown on top. While it is set, up and down change the character under its
     * cursor, and left and right move that cursor.
     */
    public Panel textEditor = null;
    public Image panelImage;
    private PackedImage buttonEnd;
    public PackedImage colonyPic;
    private PackedImage peopleSprite;
    private PackedImage listFrame;
    public PackedImage panelSprite;
    private PackedImage infoIcon;
    public PackedImage pipeSprite;
    public PackedImage shipIcon;
    public PackedImage houseIcon;
    public PackedImage socialIcon;
    public PackedImage artefactIcon;
    public boolean isOpen = false;
    /**
     * On the ship grid, the number of 30-pixel rows visible at once (2 or 3). On the colony screen
     * it is passed to planet.drawInfo and reset to 0 when another colony is chosen.
     */
    public int visibleRows = 0;
    /**
     * On the event strip, whether the player has any events. On the colony screen it holds the
     * result of the last planet.drawInfo call.
     */
    public boolean hasContent = false;
    public Panel popup = null;
    /**
     * Has two uses. On the star map it holds the packed coordinates of the star that currently
     * blinks, with 0 meaning none. On the event strip it holds the full height in pixels that the
     * strip grows to.
     */
    private int marked = 0;
    /**
     * On the star map this is the blink cycle, stepped by 10 up to 200 and then reset. On the
     * setup screen it is the slide-in offset of the box, capped at the box width.
     */
    public int blinkPhase = 0;
    /**
     * Offscreen copy of the static background, built on the first paint from the current w and h
     * and reused afterwards. It is not rebuilt if those change later.
     */
    public Image cachedImage = null;
    public int targetSize;
    /**
     * Meaning depends on kind: the number of the player's ships on the ship grid, the current
     * strip height on the event strip, the ship number shown by kind 11, and the slide distance on
     * the main menu.
     */
    public int counter = 0;
    public int columns = 0;
    /**
     * Current width of the sliding ship-name banner, moved in steps of 20 between 0 and 120.
     */
    private int bannerWidth;
    private int infoTop = 0;
    private int infoWidth = 0;
    private int mapExtent = 0;
    /**
     * When 1, the ship grid marks the selected ship with one half of hostileMark, depending on
     * whether that ship can swap rank with design.
     */
    public int selectionMode;
    public PackedImage hostileMark;
    /**
     * Parallel arrays for the score screen, filled once in the constructor. They are sorted
     * together, so scores[i] always belongs to playerIds[i].
     */
    private int[] playerIds = null;
    private int[] scores = null;
    /**
     * Help page number for this panel, or -1 when none is set.
     */
    public int helpScreen = -1;
    /**
     * Width of the sliding part for kinds 9, 10 and 13: the map side in pixels, the grid width, or
     * the event strip width.
     */
    private int panelWidth;
    /**
     * Pixels per map cell on the star map: 3, or 2 when the panel is at most 160 pixels high.
     */
    private int starSize;
    /**
     * Number of character slots in an editor. createEditor pads the text to this length.
     */
    private int maxChars = 10;
    public String text;
    /**
     * Frame counter for the editor cursor blink, running from 1 to 11.
     */
    private int blinkTick;
    /**
     * Characters that moveUp and moveDown cycle through in an editor. A character not found here
     * counts as index 0.
     */
    public static String alphabet = "abc";
    /**
     * List entries stored as MenuItem records using text and value. value is what selectedValue
     * returns and what applyChoice stores.
     */
    private Vector choices;
    /**
     * Pixel bounds of the list rows. Rows start at listTop, 8 pixels apart, and stop before
     * listBottom. listLeft is where the text starts, pushed 8 pixels right when a scroll bar is
     * needed.
     */
    private int listTop;
    private int listBottom;
    private int listLeft;
    /**
     * Chooses the list columns and detail box: 1 to 5 show part stats, 10 shows build options with
     * turns left, and 40 to 44 are plain text lists without column headers. Type 11 hides the
     * scroll arrows and the footer.
     */
    public int listType;
    /**
     * Number of rows that fit or were drawn. It is recounted by addChoice and by each paintList,
     * and scrollUp and scrollDown use it to keep the selection in view.
     */
    private int visibleCount;
    /**
     * When true, the selection moves together with scrolling and is not highlighted, so the list
     * behaves like scrolling text.
     */
    private boolean pinnedScroll = false;
    /**
     * Cached description text for the build list, redrawn only when descIndex differs from
     * selectedIndex.
     */
    private Image descImage = null;
    private int descIndex = -1;
    /**
     * Small panel drawn under a list, holding the two captions set by setFooter.
     */
    public Panel footer = null;

    /**
     * Lays out the panel for kind. Each case adds selectable rows to items and fixed text to
     * labels at absolute screen positions, loads the sprites its paint needs, and sets helpScreen.
     * Kinds without a case, such as kind 0 used by the factories, keep only the defaults set
     * first. Nothing is drawn here: openSize starts at 4, and targetSize is chosen at the end.
     */
    public Panel(int kind, int x, int y, int width, int height, int color, Planet planet) {
        this.x = x;
        this.y = y;
        this.w = width;
        this.h = height;
        this.openSize = 4;
        this.kind = kind;
        this.color = color;
        items = null;
        selectedIndex = 0;
        scrollOffset = 0;
        caption = "";
        this.planet = planet;
        bannerWidth = 0;
        decoration = MainMidlet.gameEngine.formClosed;
        selectionMode = 0;
        opensSideways = true;

        switch (this.kind) {
            case 1: {
                // Captions are centered by assuming 8 pixels per character. A 5-character caption
                // is 40 pixels wide, so in a 100-pixel panel it starts at x + 30. The button sits
                // 15 pixels above the bottom edge.
                addItem(this.x + (width - (MainMidlet.getPref("close").length() << 3)) / 2, this.y + height - 15, MainMidlet.getPref("close"), true);
                // Stat rows run 7 pixels apart, with 5 extra pixels before the population row.
                // Names start at x + 13 and values at x + 66.
                int py = this.y + 15;
                if (this.planet != null) {
                    caption = this.planet.name;
                    addLabel(this.x + 13, py, MainMidlet.getPref("food") + ":", false);
                    addLabel(this.x + 66, py, "" + this.planet.getFood(), false);
                    py += 7;
                    addLabel(this.x + 13, py, MainMidlet.getPref("industry") + ":", false);
                    addLabel(this.x + 66, py, "" + this.planet.getIndustry(), false);
                    py += 7;
                    addLabel(this.x + 13, py, MainMidlet.getPref("science") + ":", false);
                    addLabel(this.x + 66, py, "" + this.planet.getScience(), false);
                    py += 7;
                    py += 5;
                    addLabel(this.x + 13, py, MainMidlet.getPref("population") + ":", false);
                    addLabel(this.x + 66, py, "" + this.planet.getCapacity(), false);
                }
                helpScreen = 16;
                break;
            }
            case 2: {
                // Tutorial mode adds a mission row on top. The panel grows by 12 pixels, and every
                // command in main_menuItem moves one place down in selectedIndex.
                if (MainMidlet.gameEngine.tutorialMode) {
                    h += 12;
                }
                opensSideways = false;
                int py = this.y + 8;
                if (MainMidlet.gameEngine.tutorialMode) {
                    addItem(this.x + (width - MainMidlet.textWidth(0, MainMidlet.getPref("mission"))) / 2, py, MainMidlet.getPref("mission"), true);
                    py += MainMidlet.fontHeight(0);
                }
                // Row order defines the selectedIndex each command gets. Each row sits one
                // large-font height plus 2 pixels below the previous one.
                String[] main_menuItem = {"turn", "save", "map", "fleet", "science", "projects", "tax", "score", "exit"};
                for (int i = 0; i < 9; i++) {
                    addItem(this.x + (width - MainMidlet.textWidth(0, MainMidlet.getPref(main_menuItem[i]))) / 2, py, MainMidlet.getPref(main_menuItem[i]), true);
                    py += MainMidlet.fontHeight(0) + 2;
                }
                helpScreen = 2;
                break;
            }
            case 3: {
                // Only a title is added here. Paint for this kind reads player.designs at
                // selectedIndex, and player is still null after construction, so it has to be
                // assigned before the first paint. random drives the preview particles.
                addLabel(this.x + (width - (MainMidlet.getPref("projects").length() << 3)) / 2, this.y + 4, MainMidlet.getPref("projects"), true);
                random = new Random();
                helpScreen = 10;
                break;
            }
            case 4: {
                // Rows are 10 pixels apart. Their indices match the part cases of loadPartList and
                // applyChoice: 0 name, 1 hull, 2 engine, 3 armor, 4 computer and 5 weapon.
                int py = this.y + 8;
                opensSideways = false;
                addItem(this.x + 5, py, MainMidlet.getPref("name"), true);
                py += 10;
                addItem(this.x + 5, py, MainMidlet.getPref("hull"), true);
                py += 10;
                addItem(this.x + 5, py, MainMidlet.getPref("engine"), true);
                py += 10;
                addItem(this.x + 5, py, MainMidlet.getPref("armor"), true);
                py += 10;
                addItem(this.x + 5, py, MainMidlet.getPref("comp"), true);
                py += 10;
                addItem(this.x + 5, py, MainMidlet.getPref("weapon"), true);
                helpScreen = 11;
                break;
            }
            case 5: {
                // YES sits two large-font heights plus 8 pixels above the bottom, and NO sits one
                // height plus 6. The rows are therefore one font height plus 2 pixels apart: with
                // a 10-pixel font, YES is at h - 28 and NO at h - 16.
                addItem(this.x + (w - MainMidlet.textWidth(0, MainMidlet.getPref("YES"))) / 2, this.y + h - (MainMidlet.fontHeight(0) << 1) - 8, MainMidlet.getPref("YES"), true);
                addItem(this.x + (w - MainMidlet.textWidth(0, MainMidlet.getPref("NO"))) / 2, this.y + h - MainMidlet.fontHeight(0) - 6, MainMidlet.getPref("NO"), true);
                int py = this.y + 15;
                if (this.planet != null) {
                    // Same stat rows as the planet card, shifted 10 pixels to the right.
                    addLabel(this.x + 13 + 10, py, MainMidlet.getPref("food") + ":", false);
                    addLabel(this.x + 66 + 10, py, "" + this.planet.getFood(), false);
                    py += 7;
                    addLabel(this.x + 13 + 10, py, MainMidlet.getPref("industry") + ":", false);
                    addLabel(this.x + 66 + 10, py, "" + this.planet.getIndustry(), false);
                    py += 7;
                    addLabel(this.x + 13 + 10, py, MainMidlet.getPref("science") + ":", false);
                    addLabel(this.x + 66 + 10, py, "" + this.planet.getScience(), false);
                    py += 7;
                    py += 5;
                    addLabel(this.x + 13 + 10, py, MainMidlet.getPref("population") + ":", false);
                    addLabel(this.x + 66 + 10, py, "" + this.planet.getCapacity(), false);
                }
                addLabel(this.x + (width - MainMidlet.textWidth(0, MainMidlet.getPref("build_colony"))) / 2 - 2, this.y + 5, MainMidlet.getPref("build_colony"), true);
                helpScreen = 15;
                break;
            }
            case 6: {
                // Fixed 82 by 46 card centered on the screen regardless of the arguments. On a
                // 176-pixel-wide screen, x becomes 47.
                this.w = 82;
                this.h = 46;
                this.x = (GameCanvas.screenWidth - this.w) / 2;
                this.y = (GameCanvas.screenHeight - this.h) / 2;
                addItem(this.x + (this.w - (MainMidlet.getPref("close").length() << 3)) / 2, this.y + this.h - 15, MainMidlet.getPref("close"), true);
                break;
            }
            case 7: {
                // Requires a planet with a colony. The player shown is the colony owner, not the
                // local player.
                player = MainMidlet.gameEngine.findPlayer(this.planet.colony.owner);
                arrowRight = PackedImage.getFrame("cur_right");
                arrowLeft = PackedImage.getFrame("cur_left");
                arrowUp = PackedImage.getFrame("cur_up");
                arrowDown = PackedImage.getFrame("cur_down");
                panelImage = PackedImage.loadImageFromPack("colbutton", "dop");
                buttonEnd = PackedImage.getFrame("colbutton_mr");
                colonyPic = PackedImage.getFrame("colpic");
                peopleSprite = PackedImage.getFrame("people");
                listFrame = PackedImage.getFrame("txtlist");
                houseIcon = PackedImage.getFrame("rhouse");
                turnIcon = PackedImage.getFrame("turn_symbol");
                // Starts with the construction row selected.
                selectedIndex = 4;
                helpScreen = 4;
                break;
            }
            case 8: {
                opensSideways = false;
                addItem(this.x + (width - (MainMidlet.getPref("research").length() << 3)) / 2, this.y + height - 22, MainMidlet.getPref("research"), true);
                addItem(this.x + (width - (MainMidlet.getPref("cancel").length() << 3)) / 2 - 2, this.y + height - 12, MainMidlet.getPref("cancel"), true);
                break;
            }
            case 9: {
                shipIcon = PackedImage.getFrame("rship");
                panelSprite = PackedImage.getFrame("rpanel");
                artefactIcon = PackedImage.getFrame("artefact");
                MainMidlet.gameEngine.moveCursorToNearestStar();
                random = new Random();
                marked = 0;
                blinkPhase = 0;
                // starSize is pixels per map cell, and panelWidth is the map side in pixels. A map
                // size of 40 gives 120 pixels at size 3, or 80 at size 2.
                starSize = 3;
                if (h <= 160) {
                    starSize = 2;
                }
                panelWidth = MainMidlet.gameEngine.mapSize * starSize;
                mapExtent = panelWidth;
                if (h <= 160) {
                    mapExtent += 10;
                }
                helpScreen = 5;
                break;
            }
            case 10: {
                panelImage = PackedImage.loadImageFromPack("colbtn", "dop");
                panelSprite = PackedImage.getFrame("rpanel");
                arrowUp = PackedImage.getFrame("cur_up");
                arrowDown = PackedImage.getFrame("cur_down");
                scrollThumb = PackedImage.getFrame("pol");
                pipeSprite = PackedImage.getFrame("tuba");
                // counter holds the number of the player's ships and is the upper bound for
                // selectedIndex on this grid.
                counter = MainMidlet.gameEngine.countShipsOf(MainMidlet.gameEngine.player.ownerId);
                // Tall screens get a 4 by 3 grid of 30-pixel cells and others a 3 by 2 grid.
                // panelWidth is 11 plus the columns, so 131 or 101 pixels.
                if (GameCanvas.screenHeight > 200) {
                    columns = 4;
                    visibleRows = 3;
                } else {
                    columns = 3;
                    visibleRows = 2;
                }
                panelWidth = 5 + 30 * columns + 6;
                player = MainMidlet.gameEngine.player;
                // infoTop places the ship description box under the grid. Two rows give 79, and on
                // tall screens three rows give 114.
                infoTop = visibleRows * 30 + 19;
                infoWidth = panelWidth;
                if (GameCanvas.screenHeight > 200) {
                    infoTop = visibleRows * 30 + 24;
                }
                helpScreen = 6;
                break;
            }
            case 11: {
                // Three buttons 10 pixels apart, starting 32 pixels above the bottom edge.
                int py = this.y + h - 32;
                addItem(this.x + (this.w - (MainMidlet.getPref("change_com").length() << 3)) / 2, py, MainMidlet.getPref("change_com"), true);
                py += 10;
                addItem(this.x + (this.w - (MainMidlet.getPref("sell").length() << 3)) / 2, py, MainMidlet.getPref("sell"), true);
                py += 10;
                addItem(this.x + (this.w - (MainMidlet.getPref("close").length() << 3)) / 2, py, MainMidlet.getPref("close"), true);
                break;
            }
            case 12: {
                this.w = 82;
                this.h = 56;
                this.x = (GameCanvas.screenWidth - this.w) / 2;
                this.y = (GameCanvas.screenHeight - this.h) / 2;
                addItem(this.x + (this.w - MainMidlet.textWidth(0, MainMidlet.getPref("YES"))) / 2, this.y + this.h - (MainMidlet.fontHeight(0) << 1) - 8, MainMidlet.getPref("YES"), true);
                addItem(this.x + (this.w - MainMidlet.textWidth(0, MainMidlet.getPref("NO"))) / 2, this.y + this.h - MainMidlet.fontHeight(0) - 6, MainMidlet.getPref("NO"), true);
                break;
            }
            case 13: {
                player = MainMidlet.gameEngine.player;
                // With no events, the strip is a 60 px stub that closes itself. Only a strip with
                // events registers helpScreen 13.
                hasContent = player.getEventCount() > 0;
                panelSprite = PackedImage.getFrame("rpanel");
                pipeSprite = PackedImage.getFrame("tuba");
                if (hasContent) {
                    infoIcon = PackedImage.getFrame("info");
                    shipIcon = PackedImage.getFrame("rship");
                    houseIcon = PackedImage.getFrame("rhouse");
                    socialIcon = PackedImage.getFrame("rsoc");
                    arrowUp = PackedImage.getFrame("cur_up");
                    arrowDown = PackedImage.getFrame("cur_down");
                    scrollThumb = PackedImage.getFrame("pol");
                }
                if (!hasContent) {
                    panelWidth = 60;
                } else {
                    panelWidth = this.w - 3;
                    // marked is the full strip height: the panel bottom minus 30, minus the top.
                    // On tall screens the top first moves down 15 and the margin grows to 40. So h
                    // 208 with y 0 gives y 15 and marked 153, with panelWidth w - 30 instead of w
                    // - 3.
                    marked = h - 30 - this.y;
                    if (GameCanvas.screenHeight > 200) {
                        this.y += 15;
                        panelWidth = this.w - 30;
                        marked = h - 40 - this.y;
                    }
                    helpScreen = 13;
                }
                counter = 0;
                break;
            }
            case 14: {
                this.w = 82;
                this.h = 46;
                this.x = (GameCanvas.screenWidth - this.w) / 2;
                this.y = (GameCanvas.screenHeight - this.h) / 2;
                addItem(this.x + (this.w - (MainMidlet.getPref("ok").length() << 3)) / 2, this.y + this.h - 15, MainMidlet.getPref("ok"), true);
                break;
            }
            case 15: {
                panelSprite = PackedImage.getFrame("rpanel");
                // Main menu rows carry x -1 and a running number as y. drawMenuBox ignores both
                // and lays the rows out itself, so only their order matters. continue is added
                // first when a save exists or a game is running, and then every later row shifts
                // by one index.
                int p = 1;

                if (MainMidlet.gameEngine.hasSave || MainMidlet.gameEngine.inGame) {
                    addItem(-1, p, MainMidlet.getPref("continue"), true);
                    p++;
                }
                String[] menu = {"tutorial", "new_game", "load", "options", "score_list", "main_help"};
                for (int i = 0; i < menu.length; i++) {
                    addItem(-1, p, MainMidlet.getPref(menu[i]), true);
                    p++;
                }
                if (MainMidlet.wapEnabled) {
                    addItem(-1, p, MainMidlet.getPref("MORE"), true);
                    p++;
                }
                addItem(-1, p, MainMidlet.getPref("exit"), true);
                selectedIndex = 0;
                break;
            }
            case 16: {
                panelSprite = PackedImage.getFrame("rpanel");
                arrowRight = PackedImage.getFrame("cur_right");
                arrowLeft = PackedImage.getFrame("cur_left");
                helpScreen = 12;
                break;
            }
            case 17: {
                panelSprite = PackedImage.getFrame("rpanel");
                // Copies each player's id and total score, then exchange-sorts both arrays
                // together, swapping whenever a later entry is larger. Scores 5, 9, 7 become 9, 7,
                // 5, and the ids move in step.
                playerIds = new int[MainMidlet.gameEngine.players.size()];
                scores = new int[playerIds.length];
                for (int i = 0; i < playerIds.length; i++) {
                    Player2 listedPlayer = (Player2) MainMidlet.gameEngine.players.elementAt(i);
                    playerIds[i] = listedPlayer.ownerId;
                    scores[i] = listedPlayer.getTotalScore();
                }
                // sort players by score, highest first
                for (int i = 0; i < playerIds.length; i++) {
                    for (int j = i + 1; j < playerIds.length; j++) {
                        if (scores[i] < scores[j]) {
                            int swapScore = scores[i];
                            scores[i] = scores[j];
                            scores[j] = swapScore;
                            int swapId = playerIds[i];
                            playerIds[i] = playerIds[j];
                            playerIds[j] = swapId;
                        }
                    }
                }
                helpScreen = 14;
                break;
            }
            case 21: {
                // The music row is vertically centered. Paint adds its on or off state at the
                // right edge.
                addItem(this.x + 6, this.y + (h - MainMidlet.fontHeight(0) >> 1), MainMidlet.getPref("music"), true);
                addItem(this.x + (this.w - MainMidlet.textWidth(0, MainMidlet.getPref("close"))) / 2, this.y + h - MainMidlet.fontHeight(0) - 6, MainMidlet.getPref("close"), true);
                break;
            }
            case 22: {
                addItem(this.x + (this.w - MainMidlet.textWidth(0, MainMidlet.getPref("YES"))) / 2, this.y + (h - MainMidlet.fontHeight(0) >> 1), MainMidlet.getPref("YES"), true);
                addItem(this.x + (this.w - MainMidlet.textWidth(0, MainMidlet.getPref("NO"))) / 2, this.y + h - MainMidlet.fontHeight(0) - 6, MainMidlet.getPref("NO"), true);
                break;
            }
            default:
                break;
        }
        // panels opening sideways animate their width, the others their height
        if (opensSideways) {
            targetSize = this.w;
            return;
        }
        targetSize = h;
    }

    /**
     * Appends a selectable row at absolute coordinates, creating items on first use. The row's
     * position in the vector is the index that selectedIndex refers to.
     */
    public final void addItem(int x, int y, String txt, boolean largeFont) {
        if (items == null) {
            items = new Vector();
        }
        MenuItem o = new MenuItem();
        o.y = y;
        o.x = x;
        o.text = txt;
        o.largeFont = largeFont;
        items.addElement(o);
    }

    /**
     * Works like addItem but for fixed text. An x of -1 asks paint to center the label.
     */
    public final void addLabel(int x, int y, String txt, boolean largeFont) {
        if (labels == null) {
            labels = new Vector();
        }
        MenuItem o = new MenuItem();
        o.y = y;
        o.x = x;
        o.text = txt;
        o.largeFont = largeFont;
        labels.addElement(o);
    }

    /**
     * Draws one frame. Kinds 7, 9, 10, 13, 15, 16 and 17 have their own drawers, and every other
     * kind uses the cached card with its items, labels and kind-specific details. Several branches
     * advance animations or blink counters, so it should run once per frame. Child panels are
     * drawn after their parent so they appear on top.
     */
    public final void paint(Graphics gc) {
        switch (kind) {
            case 7: {
                try {
                    // A colony picked with left or right on row 0 takes effect here. The map
                    // cursor follows it, taking x from the low 16 bits of coords and y from the
                    // high bits.
                    if (pendingPlanet != null) {
                        planet = pendingPlanet;
                        pendingPlanet = null;
                        visibleRows = 0;
                        MainMidlet.gameEngine.cursorX = planet.coords & 0xffff;
                        MainMidlet.gameEngine.cursorY = planet.coords >> 16;
                    }
                    // The colony screen has no opening animation.
                    openSize = 100;
                    int left = 13;
                    int top = 40;
                    int step = 19;
                    // Layout constants shrink on narrow or short screens. Rows are normally 19
                    // pixels apart from y 40, but 15 apart from y 27 when the screen is under 140
                    // pixels high.
                    if (GameCanvas.screenWidth < 140) {
                        left = 10;
                    }
                    if (GameCanvas.screenHeight < 140) {
                        top = 27;
                        step = 15;
                    }
                    int titleY = top - MainMidlet.fontHeight(0);
                    drawSelectionBox(gc, left, top, 110, selectedIndex == 1);
                    // drawPeople returns the x after the last figure. That x places the hunger
                    // warning right after the farmers when the food balance is negative.
                    int peopleEnd = drawPeople(gc, left + 5, top - 2, 55, planet.colony.getFarmers(), 0);
                    drawStatIcon(gc, left + 90, top - 4, 0, planet.getFoodBalance(), true);
                    if (planet.getFoodBalance() < 0) {
                        MainMidlet.drawText(1, gc, MainMidlet.getPref("hangry"), peopleEnd, top + 4, 0);
                    }
                    int rowY = top + step;
                    drawSelectionBox(gc, left, rowY, 110, selectedIndex == 2);
                    drawPeople(gc, left + 5, rowY - 2, 55, planet.colony.getWorkers(), 1);
                    drawStatIcon(gc, left + 90, rowY - 4, 1, planet.getNetProduction(MainMidlet.gameEngine.player), true);
                    rowY += step;
                    drawSelectionBox(gc, left, rowY, 110, selectedIndex == 3);
                    drawPeople(gc, left + 5, rowY - 2, 55, planet.colony.getScientists(), 2);
                    drawStatIcon(gc, left + 90, rowY - 4, 2, planet.getScienceYield(MainMidlet.gameEngine.player), true);
                    rowY += step;
                    // Free people have no selection box, because the colony rows 0 to 4 never
                    // point at this row. The row also shows tax income and a morale icon.
                    gc.drawImage(panelImage, left, rowY, 20);
                    drawPeople(gc, left + 5, rowY - 2, 30, planet.colony.getFreePeople(), 3);
                    drawStatIcon(gc, left + 46, rowY - 1, 3, planet.getTaxYield(MainMidlet.gameEngine.player), true);
                    Colony colony = planet.colony;
                    // Colony morale picks one of three icons: 300 or less gives 6, 900 or more
                    // gives 4, and anything between gives 5. For example, 500 gives 5.
                    drawStatIcon(gc, left + 62, rowY, 4 + (colony.morale <= 300 ? 2 : colony.morale >= 900 ? 0 : 1), 0, false);
                    rowY += step;
                    // The construction row box is only 77 pixels wide, leaving room for the framed
                    // picture at left + 78.
                    drawSelectionBox(gc, left, rowY, 77, selectedIndex == 4);

                    // frame of the current construction
                    int boxY = rowY - 19;
                    int boxX = left + 78;
                    gc.setColor(0);
                    gc.fillRect(boxX, boxY, 37, 32);
                    gc.setColor(6513507);
                    gc.drawRect(boxX, boxY, 37, 32);
                    gc.drawLine(boxX, boxY + 32, boxX - 1, boxY + 32);
                    gc.drawLine(boxX, boxY + 32 - 11, boxX - 1, boxY + 32 - 11);
                    gc.setColor(0);
                    gc.drawLine(boxX, boxY + 32 - 10, boxX, boxY + 32 - 1);
                    gc.drawLine(boxX - 1, boxY + 32 - 10, boxX - 1, boxY + 32 - 1);

                    int py = rowY - 21;
                    int px = left + 78 + 2;
                    // production codes, as added by openBuildMenu: 255 houses, 511 trade, 767 colonist
                    // ship, 4095 + i design i, and below 255 a building index.
                    if (planet.colony.production == Colony.B_HOUSES) {
                        houseIcon.draw(px + 15, py + 13, gc);
                        drawPeople(gc, px + 8, py + 10, 20, 1, 3);
                    }
                    if (planet.colony.production == Colony.B_COMMODITIES) {
                        // colonyPic is a strip of 14-pixel cells. Drawing it 98 pixels left of the
                        // clip window shows the cell that starts 98 pixels in.
                        gc.clipRect(px + 10, py + 9, 14, 17);
                        colonyPic.draw(px - 98 + 10, py + 9, gc);
                        gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                    if (planet.colony.production == Colony.B_COLONIST) {
                        MainMidlet.gameEngine.drawPartIcon(gc, px, py, 5, MainMidlet.gameEngine.player.ownerId, 35, false);
                    }
                    if (planet.colony.production >= 4095) {
                        // A design build stores 4095 plus the design index, so subtracting 4095
                        // gives the index into player.designs. Part 28 is the hull, which is drawn
                        // as the icon.
                        MainMidlet.gameEngine.drawPartIcon(gc, px, py, MainMidlet.gameEngine.player.designs[planet.colony.production - 4095].getPart(28), MainMidlet.gameEngine.player.ownerId, 35, false);
                    }
                    if (planet.colony.production < Colony.B_HOUSES) {
                        houseIcon.draw(px + 11, py + 13, gc);
                    }
                    // Turns left are capped at 99 so two digits fit in the 30-pixel box.
                    int finishCount = planet.colony.getTurnsLeft(planet.colony.production, planet.getNetProduction(MainMidlet.gameEngine.player));
                    int turnsY = rowY + 10;
                    int turnsX = left + 78 + 3;
                    if (finishCount > 99) {
                        finishCount = 99;
                    }
                    gc.setColor(0);
                    gc.fillRect(turnsX + 1, turnsY + 1, 29, 11);
                    gc.setColor(6513507);
                    gc.drawRoundRect(turnsX, turnsY, 30, 12, 2, 2);
                    String s;
                    // Trade shows half the net production, rounded down, instead of a turn count:
                    // 37 shows 18.
                    if (planet.colony.production == Colony.B_COMMODITIES) {
                        s = Player2.formatNumber(planet.getNetProduction(player) / 2);
                    } else {
                        s = "" + finishCount;
                    }
                    int k = MainMidlet.textWidth(0, s);
                    int textX;
                    if (planet.colony.production == Colony.B_COMMODITIES) {
                        // A turn count is centered together with the 12-pixel turn icon drawn
                        // right after it. Trade text is centered on its own.
                        textX = turnsX + (30 - k) / 2;
                    } else {
                        textX = turnsX + (30 - k - 12) / 2;
                        turnIcon.draw(textX + k, turnsY, gc);
                    }
                    MainMidlet.drawText(0, gc, s, textX, turnsY + 3, 0);

                    String type = planet.colony.getProductionName();
                    // Names are cut to 8 characters to fit the construction row.
                    if (type.length() > 8) {
                        type = type.substring(0, 8);
                    }
                    MainMidlet.drawText(0, gc, type, left + 6, rowY + 4, 0);

                    // sign holds the character code for '+' and switches to '-' for negative
                    // growth. The number itself is printed without its own sign.
                    char sign = 43;
                    int growth = planet.getGrowthRate();
                    String progressText = "" + planet.colony.growthProgress;
                    // growthProgress is zero-padded to three digits and shown as the fractional
                    // part. Population 4 with growthProgress 7 prints "4.007".
                    while (progressText.length() < 3) {
                        progressText = "0" + progressText;
                    }
                    if (growth < 0) {
                        sign = 45;
                    }
                    MainMidlet.drawText(0, gc, MainMidlet.getPref("pop") + ":" + planet.colony.getPopulation()
                            + "." + progressText + " (" + sign + Math.abs(growth) + ")", 16, titleY - 1, 0);

                    // Overlays are drawn after the screen in this order, so a popup covers an
                    // editor and an editor covers a list.
                    if (subPanel != null) {
                        subPanel.paintList(gc);
                    }
                    if (textEditor != null) {
                        textEditor.drawEditor(gc);
                    }
                    if (popup != null) {
                        popup.paint(gc);
                    }
                    // With isOpen set, a detail page covers the lower screen: a bar with the
                    // planet name, and a framed area that planet.drawInfo fills.
                    if (isOpen) {
                        int detailTop = h - EconomyScreen.topPanelMiddle.height - 20;
                        gc.setColor(40978);
                        gc.fillRect(10, detailTop, GameCanvas.screenWidth - 20, EconomyScreen.topPanelMiddle.height - 2);
                        EconomyScreen.drawTopBar(gc, 5, detailTop, w - 10);
                        drawTitleText(gc, 5, detailTop + (EconomyScreen.topPanelMiddle.height >> 1), planet.name);
                        drawListFrame(gc, 5, 0, detailTop, w - 10);
                        hasContent = planet.drawInfo(gc, visibleRows, 15, w - 30, detailTop - 20, w > 140);
                        gc.setStrokeStyle(0);
                    }

                    MainMidlet.gameEngine.advanceTutorial();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            case 9:
                drawStarMap(gc);
                return;
            case 10:
                drawShipGrid(gc);
                return;
            case 13: {
                // The strip is anchored at the right edge. left is where it sits when fully open,
                // and px shifts it right by the part not yet open.
                int left = w - panelWidth;
                // While openSize is below panelWidth it moves 20 per frame: outward while isOpen
                // is false, back in once it is true. Starting from 4 with panelWidth 60, it reads
                // 24, 44, then 64, which is clamped to 60.
                if (openSize < panelWidth) {
                    if (isOpen) {
                        openSize -= 20;
                    } else {
                        openSize += 20;
                    }
                }
                // The frame in which the width overshoots ends the slide. A strip with no events
                // marks itself open so that it will slide back. A strip with events sets counter
                // to 30, which starts it growing downward.
                if (openSize > panelWidth) {
                    openSize = panelWidth;
                    if (!hasContent) {
                        isOpen = true;
                    } else {
                        counter = 30;
                    }
                }
                // An empty strip stays open for 11 more frames. Then one pixel less restarts the
                // slide with isOpen set, so it retracts 20 pixels a frame.
                if (openSize == panelWidth && !hasContent) {
                    counter++;
                    if (counter > 10) {
                        openSize--;
                    }
                }
                int px = left + panelWidth - openSize;
                // counter is the strip height. It grows 20 a frame until it reaches marked, and
                // only at full height are the events drawn and scrollable.
                if (hasContent && counter >= 30) {
                    counter += 20;
                    if (counter < marked) {
                        drawInfoStrip(gc, px, y, counter);
                        return;
                    }
                    counter = marked;
                    drawInfoStrip(gc, px, y, counter);
                    // The text area leaves 25 pixels for the date header and 11 for the bottom
                    // frame. Drawing is clipped to that area and shifted up by scrollOffset.
                    int areaH = counter - 25 - 11;
                    gc.clipRect(px + 5, y + 26, panelWidth - 5, areaH);
                    textHeight = drawEvents(px + 5, y + 26 - scrollOffset);
                    gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // The thumb moves over the area height minus 15, in proportion to
                    // scrollOffset. With an area of 100, text of 190 and offset 18, it sits 18 *
                    // 85 / 90 = 17 pixels down.
                    if (textHeight > areaH) {
                        int py = scrollOffset * (areaH - 10 - 5) / (textHeight - areaH);
                        scrollThumb.draw(px + panelWidth - 6, y + 26 + 4 + py, gc);
                    }
                    return;
                }
                // Before growing starts, and always for an empty strip, only the 30-pixel header
                // with the date is shown.
                drawInfoStrip(gc, px, y, 30);
                return;
            }
            case 15:
                drawMainMenu(gc);
                return;
            case 16:
                drawTaxScreen(gc);
                return;
            case 17:
                drawScoreScreen(gc);
                return;
            default: {
                // The first frame after opening draws the card at openSize, for example 4 pixels
                // wide on a sideways card. It then jumps to full size, so the next frame uses the
                // cached image.
                if (targetSize != openSize) {
                    if (opensSideways) {
                        MainMidlet.gameEngine.drawCard(gc, x, y, openSize, h, color, decoration);
                    } else {
                        MainMidlet.gameEngine.drawCard(gc, x, y, w, openSize, color, decoration);
                    }
                    openSize = targetSize;
                    return;
                }
                // The card background is rendered once into cachedImage. Anchor 20 is TOP | LEFT
                // in MIDP.
                if (cachedImage == null) {
                    cachedImage = Image.createImage(w, h);
                    MainMidlet.gameEngine.drawCard(cachedImage.getGraphics(), 0, 0, w, h, color, decoration);
                }
                gc.drawImage(cachedImage, x, y, 20);
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        MenuItem o = (MenuItem) items.elementAt(i);
                        // The highlight bar spans the card width minus 10 at the selected row's y,
                        // and is as tall as that row's font.
                        if (selectedIndex == i) {
                            gc.setColor(39643);
                            gc.fillRect(x + 5, o.y, w - 10, MainMidlet.fontHeight(o.largeFont ? 0 : 1));
                            // Kind 3 previews the selected design beside the list. selectedIndex
                            // is also the index into player.designs, so items and designs must
                            // line up.
                            if (kind == 3) {
                                MainMidlet.gameEngine.selectedShipImage.draw(x + 6, y + 16, gc);
                                gc.setColor(0);
                                gc.fillRect(x + 7, y + 17, 26, 26);
                                // Math.abs of nextInt() % 3 is 0, 1 or 2, so a new particle
                                // appears on about one frame in three.
                                if (Math.abs(random.nextInt() % 3) == 0) {
                                    spawnParticle(x + 6, y + 17, 25, 25);
                                }
                                drawParticles(gc);
                                int ico = player.designs[selectedIndex].getPart(28);
                                MainMidlet.gameEngine.drawPartIcon(gc, x + 5, y + 15, ico, player.ownerId, 30, false);
                                int py = y + 17;
                                MainMidlet.drawText(1, gc, MainMidlet.getPref("attack") + ":", x + 37, py, 0);
                                MainMidlet.drawText(1, gc, "" + player.designs[selectedIndex].getAttack(), x + 37 + 47, py, 0);
                                py += 7;
                                MainMidlet.drawText(1, gc, MainMidlet.getPref("define") + ":", x + 37, py, 0);
                                MainMidlet.drawText(1, gc, "" + player.designs[selectedIndex].getDefence(), x + 37 + 47, py, 0);
                                py += 7;
                                MainMidlet.drawText(1, gc, MainMidlet.getPref("speed") + ":", x + 37, py, 0);
                                MainMidlet.drawText(1, gc, "" + player.designs[selectedIndex].getSpeed(), x + 37 + 47, py, 0);
                                py += 7;
                                MainMidlet.drawText(1, gc, MainMidlet.getPref("cost") + ": ", x + 37, py, 0);
                                MainMidlet.drawText(1, gc, "" + player.designs[selectedIndex].getPrice(player.ownerId), x + 37 + 47, py, 0);
                            }
                        }
                        // Kinds 20 and 30 show only the text of the selected row, on top of its
                        // highlight.
                        if (kind != 20 && kind != 30) {
                            if (kind == 21 && i == 0) {
                                // The first options row shows the sound state, right-aligned at 8
                                // pixels per character.
                                String status = MainMidlet.getPref(SoundPlayer.isEnabled() ? "on" : "off");
                                MainMidlet.drawText(0, gc, status, x + w - 5 - (status.length() << 3), o.y, 0);
                            }
                            if (o.largeFont) {
                                MainMidlet.drawText(0, gc, o.text, o.x, o.y, 0);
                            } else {
                                MainMidlet.drawText(1, gc, o.text, o.x, o.y, 0);
                            }
                        } else if (selectedIndex == i) {
                            MainMidlet.drawText(0, gc, o.text, o.x, o.y, 0);
                        }
                    }
                }

                if (labels != null) {
                    for (int i = 0; i < labels.size(); i++) {
                        MenuItem o = (MenuItem) labels.elementAt(i);
                        // x == -1 means centered
                        if (o.x == -1) {
                            if (o.largeFont) {
                                // The centered x is stored back into the label, so it is computed
                                // once and later width changes are not picked up.
                                o.x = x + (w - MainMidlet.textWidth(0, o.text)) / 2;
                            } else {
                                o.x = x + (w - MainMidlet.textWidth(1, o.text)) / 2;
                            }
                        }
                        if (o.largeFont) {
                            MainMidlet.drawText(0, gc, o.text, o.x, o.y, 0);
                        } else {
                            MainMidlet.drawText(1, gc, o.text, o.x, o.y, 0);
                        }
                    }
                }

                if (kind == 11) {
                    // The ship is looked up once, by number counter among the player's ships, and
                    // kept in design. design must therefore hold a MapShip for this kind.
                    if (design == null) {
                        design = MainMidlet.gameEngine.getShipOf(player.ownerId, counter);
                    }
                    MapShip ship = (MapShip) design;
                    if (ship != null) {
                        // This compares by reference. The caption starts as the literal "" and is
                        // filled once from the ship name and its number, which is code shifted
                        // right by 8.
                        if (caption == "") {
                            caption = "" + ship.getShipName() + " " + (ship.code >> 8);
                        }
                        int py = y + 12;
                        // Each row prints the label at x + 7 and the part name right-aligned 5
                        // pixels from the edge, with rows 8 pixels apart. Counts come before the
                        // name with a dash, so 2 engines print as 2-name.
                        MainMidlet.drawText(1, gc, MainMidlet.getPref("hull") + ":", x + 7, py, 0);
                        int hullX = x + w - MainMidlet.textWidth(1, ItemData.hulls[ship.getPart(28)].name) - 5;
                        MainMidlet.drawText(1, gc, ItemData.hulls[ship.getPart(28)].name, hullX, py, 0);
                        py += 8;
                        String engine = "" + ship.getPart(12) + "-" + ItemData.engines[ship.getPart(20)].name;
                        MainMidlet.drawText(1, gc, engine, x + w - MainMidlet.textWidth(1, engine) - 5, py, 0);
                        MainMidlet.drawText(1, gc, MainMidlet.getPref("engine") + ":", x + 7, py, 0);
                        py += 8;
                        String armor = "" + ship.getPart(0) + "-" + ItemData.armors[ship.getPart(8)].name;
                        MainMidlet.drawText(1, gc, armor, x + w - MainMidlet.textWidth(1, armor) - 5, py, 0);
                        MainMidlet.drawText(1, gc, MainMidlet.getPref("armor") + ":", x + 7, py, 0);
                        py += 8;
                        String computer = ItemData.computers[ship.getPart(24)].name;
                        MainMidlet.drawText(1, gc, computer, x + w - MainMidlet.textWidth(1, computer) - 5, py, 0);
                        MainMidlet.drawText(1, gc, MainMidlet.getPref("comp") + ":", x + 7, py, 0);
                        py += 8;
                        // weapons packs the weapon type in the high 16 bits and the weapon count in
                        // the low 16.
                        String weapon = "" + (ship.weapons & 0xffff) + "-" + ItemData.weapons[ship.weapons >> 16].name;
                        MainMidlet.drawText(1, gc, weapon, x + w - MainMidlet.textWidth(1, weapon) - 5, py, 0);
                        MainMidlet.drawText(1, gc, MainMidlet.getPref("weapon") + ":", x + 7, py, 0);
                    }
                }
                // The caption is centered on x + w / 2. Text calls whose final argument is 1 take
                // the x they are given as the center.
                if (caption != "") {
                    MainMidlet.drawText(1, gc, caption, x + w / 2, y + 4, 1);
                }

                if (kind == 21) {
                    String s = MainMidlet.getPref("options");
                    MainMidlet.drawText(0, gc, s, x + (w - MainMidlet.textWidth(0, s)) / 2, y + 5, 0);
                } else if (kind == 22) {
                    String s = MainMidlet.getPref("OPEN");
                    MainMidlet.drawText(0, gc, s, x + (w - MainMidlet.textWidth(0, s)) / 2, y + 5, 0);
                }

                // ship design details
                if (design != null && kind == 4) {
                    Ship s = design;
                    int py = y + 8;
                    // The name is right-aligned assuming 5 pixels per small-font character, unlike
                    // the measured widths used below.
                    MainMidlet.drawText(1, gc, s.shipName, x + w - s.shipName.length() * 5 - 5, py, 0);
                    py += 10;
                    MainMidlet.drawText(1, gc, ItemData.hulls[s.getPart(28)].name, x + w - MainMidlet.textWidth(1, ItemData.hulls[s.getPart(28)].name) - 5, py, 0);
                    py += 10;
                    String engine = "" + s.getPart(12) + "-" + ItemData.engines[s.getPart(20)].name;
                    MainMidlet.drawText(1, gc, engine, x + w - MainMidlet.textWidth(1, engine) - 5, py, 0);
                    py += 10;
                    String armor = "" + s.getPart(0) + "-" + ItemData.armors[s.getPart(8)].name;
                    MainMidlet.drawText(1, gc, armor, x + w - MainMidlet.textWidth(1, armor) - 5, py, 0);
                    py += 10;
                    String computer = ItemData.computers[s.getPart(24)].name;
                    MainMidlet.drawText(1, gc, computer, x + w - MainMidlet.textWidth(1, computer) - 5, py, 0);
                    py += 10;
                    String weapon = "" + (s.weapons & 0xffff) + "-" + ItemData.weapons[s.weapons >> 16].name;
                    MainMidlet.drawText(1, gc, weapon, x + w - MainMidlet.textWidth(1, weapon) - 5, py, 0);
                    gc.setColor(2565927);
                    // A 27-pixel box at the bottom holds speed and cost on its left half and
                    // attack and defence on its right half.
                    py = y + h - 40;
                    gc.fillRect(x + 5, py, w - 10, 27);
                    py += 3;
                    int px2 = x + 6;
                    MainMidlet.drawText(1, gc, MainMidlet.getPref("speed") + ":", px2, py, 0);
                    MainMidlet.drawText(1, gc, "" + s.getSpeed(), px2 + 45, py, 0);
                    py += 8;
                    MainMidlet.drawText(1, gc, MainMidlet.getPref("cost") + ":", px2, py, 0);
                    // Prices above 99 start 5 pixels further left so that three digits stay inside
                    // the box.
                    if (s.getPrice(MainMidlet.gameEngine.player.ownerId) <= 99) {
                        MainMidlet.drawText(1, gc, "" + s.getPrice(MainMidlet.gameEngine.player.ownerId), px2 + 45, py, 0);
                    } else {
                        MainMidlet.drawText(1, gc, "" + s.getPrice(MainMidlet.gameEngine.player.ownerId), px2 + 40, py, 0);
                    }
                    py += 8;
                    String free = MainMidlet.getPref("free_space") + ": " + s.getRemaining();
                    MainMidlet.drawText(1, gc, free, x + (w - MainMidlet.textWidth(1, free)) / 2, py, 0);
                    py = y + h - 4 - 5 - 2;
                    // A negative remaining space means the parts do not fit the hull, and the
                    // status line switches its text.
                    if (s.getRemaining() >= 0) {
                        MainMidlet.drawText(1, gc, MainMidlet.getPref("real"), px2, py, 0);
                    } else {
                        MainMidlet.drawText(1, gc, MainMidlet.getPref("not_real"), px2, py, 0);
                    }
                    int rightX = x + 6 + w / 2;
                    int rightY = y + h - 40 + 3;
                    MainMidlet.drawText(1, gc, MainMidlet.getPref("atk") + ":", rightX, rightY, 0);
                    MainMidlet.drawText(1, gc, "" + s.getAttack(), rightX + 25, rightY, 0);
                    rightY += 8;
                    MainMidlet.drawText(1, gc, MainMidlet.getPref("def") + ":", rightX, rightY, 0);
                    MainMidlet.drawText(1, gc, "" + s.getDefence(), rightX + 25, rightY, 0);
                    // Rows 2, 3 and 5 have counts that left and right change, so arrow hints are
                    // shown. The arrow sprites load the first time they are needed.
                    if (kind == 4 && (selectedIndex == 2 || selectedIndex == 3 || selectedIndex == 5)) {
                        if (arrowRight == null) {
                            arrowRight = PackedImage.getFrame("cur_right");
                            arrowLeft = PackedImage.getFrame("cur_left");
                        }
                        arrowLeft.draw(x + w - 17, y + h - 4 - 5 - 2, gc);
                        arrowRight.draw(x + w - 11, y + h - 4 - 5 - 2, gc);
                        MainMidlet.drawText(1, gc, MainMidlet.getPref("decadd"), x + w - 57, y + h - 3 - 5 - 2, 0);
                    }
                }

                if (subPanel != null) {
                    subPanel.paintList(gc);
                }
                if (textEditor != null) {
                    textEditor.drawEditor(gc);
                }
                return;
            }
        }
    }

    /**
     * Handles the up key. An open subPanel takes priority, then textEditor, then popup; only when
     * none is open does the panel act on its own kind.
     */
    public final void moveUp() {
        if (subPanel != null) {
            subPanel.scrollUp();
            return;
        }
        if (textEditor != null) {
            // Steps the character under the editor cursor back one place in alphabet, wrapping to
            // the last character. With alphabet "abc", 'a' becomes 'c', and so does a character
            // that is not in alphabet.
            int ind = alphabet.indexOf(textEditor.text.charAt(textEditor.selectedIndex));
            if (ind == -1) {
                ind = 0;
            }
            ind--;
            if (ind < 0) {
                ind = alphabet.length() - 1;
            }
            char replace = alphabet.charAt(ind);
            // The string is rebuilt as prefix, new character and suffix, so its length stays the
            // same.
            String s = "";
            if (textEditor.selectedIndex > 0) {
                s = textEditor.text.substring(0, textEditor.selectedIndex);
            }
            s += replace;
            if (textEditor.selectedIndex + 1 < textEditor.text.length()) {
                s += textEditor.text.substring(textEditor.selectedIndex + 1);
            }
            textEditor.text = s;
            return;
        }
        if (popup != null) {
            popup.moveUp();
            return;
        }
        if (kind == 7) {
            // Colony rows 0 to 4 wrap: up from 0 goes to the construction row.
            if (selectedIndex > 0) {
                selectedIndex--;
                return;
            }
            selectedIndex = 4;
            return;
        }
        if (kind == 9) {
            MainMidlet.gameEngine.moveCursorVertical(-1);
        }

        if (kind == 10) {
            // Moves one grid row up, undoing the move if it would leave the first row. It scrolls
            // up when the selection goes above the first visible row: with 3 columns, index 4
            // becomes 1, which is below 3, so scrollOffset 1 becomes 0.
            if (counter != 0) {
                selectedIndex -= columns;
                if (selectedIndex < 0) {
                    selectedIndex += columns;
                }
                if (selectedIndex < scrollOffset * columns) {
                    scrollOffset--;
                }
            }
        } else {
            if (kind == 13) {
                // Scrolls the event log up by one 9-pixel text line, clamped at 0.
                if (scrollOffset > 0) {
                    scrollOffset -= 9;
                }
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            }
            // The setup screen has five rows, 0 to 4, that do not depend on items, so it wraps on
            // its own.
            if (kind == 15 && MainMidlet.gameEngine.setupActive) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                    return;
                }
                selectedIndex = 4;
                return;
            }
            // Other panels wrap through items: up from row 0 selects the last row.
            if (items != null) {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = items.size() - 1;
                }
            }
        }
    }

    /**
     * Handles the down key with the same priority of children as moveUp, and mirrors its movement.
     */
    public final void moveDown() {
        if (subPanel != null) {
            subPanel.scrollDown();
            return;
        }
        if (textEditor != null) {
            // Steps the character forward through alphabet, wrapping from the last character back
            // to the first.
            int ind = alphabet.indexOf(textEditor.text.charAt(textEditor.selectedIndex));
            if (ind == -1) {
                ind = 0;
            }
            ind++;
            if (ind >= alphabet.length()) {
                ind = 0;
            }
            char replace = alphabet.charAt(ind);
            String s = "";
            if (textEditor.selectedIndex > 0) {
                s = textEditor.text.substring(0, textEditor.selectedIndex);
            }
            s += replace;
            if (textEditor.selectedIndex + 1 < textEditor.text.length()) {
                s += textEditor.text.substring(textEditor.selectedIndex + 1);
            }
            textEditor.text = s;
            return;
        }
        if (popup != null) {
            popup.moveDown();
            return;
        }
        if (kind == 7) {
            // Down from the construction row wraps to the colony switch row.
            if (selectedIndex < 4) {
                selectedIndex++;
                return;
            }
            selectedIndex = 0;
            return;
        }
        if (kind == 9) {
            MainMidlet.gameEngine.moveCursorVertical(1);
            return;
        }

        if (kind == 10) {
            // Moves one grid row down, clamped to the last ship, and scrolls when the selection
            // passes the visible rows. With counter 7, 3 columns and index 5, the index becomes 8
            // and is clamped to 6; with 2 visible rows, 6 - 0 is at least 6, so scrollOffset
            // becomes 1.
            if (counter != 0) {
                selectedIndex += columns;
                if (selectedIndex >= counter) {
                    selectedIndex = counter - 1;
                }
                if (selectedIndex - scrollOffset * columns >= columns * visibleRows) {
                    scrollOffset++;
                }
            }
        } else {
            // Scrolls only while text remains below the visible area, whose height uses the same
            // formula as paint. A textHeight of 0 means the log has not been drawn yet.
            if (kind == 13 && textHeight > 0) {
                int areaH = counter - 25 - 11;
                if (textHeight > areaH + scrollOffset) {
                    scrollOffset += 9;
                }
            }
            if (kind == 15 && MainMidlet.gameEngine.setupActive) {
                if (selectedIndex < 4) {
                    selectedIndex++;
                    return;
                }
                selectedIndex = 0;
                return;
            }
            if (items != null) {
                selectedIndex++;
                if (selectedIndex >= items.size()) {
                    selectedIndex = 0;
                }
            }
        }
    }

    /**
     * Handles the right key. In an editor it moves the cursor right, wrapping at maxChars. An open
     * list blocks it. Otherwise it changes the value of the selected row for this panel's kind.
     */
    public final void increase() {
        if (textEditor != null) {
            textEditor.selectedIndex++;
            if (textEditor.selectedIndex >= textEditor.maxChars) {
                textEditor.selectedIndex = 0;
            }
            return;
        }
        if (subPanel != null) {
            return;
        }
        if (popup != null) {
            popup.increase();
            return;
        }

        // Engine count (part 12), armor count (part 0) and weapon count each go up by one, capped
        // at 99.
        if (kind == 4 && design != null) {
            int partCount;
            if (selectedIndex == 2 && (partCount = design.getPart(12)) < 99) {
                design.setPart(12, partCount + 1);
            }
            if (selectedIndex == 3 && (partCount = design.getPart(0)) < 99) {
                design.setPart(0, partCount + 1);
            }
            if (selectedIndex == 5) {
                // weapons keeps the type in its upper bits and the count in the low 16, so
                // setWeapons is given the type again together with the new count.
                int count = design.weapons & 0xffff;
                if (count < 99) {
                    design.setWeapons(design.weapons >> 16, count + 1);
                }
            }
        }
        if (kind == 7) {
            if (selectedIndex == 0) {
                // jump to the next colony of the same owner
                Planet next;
                // The search first walks systems to the current planet by comparing both
                // coordinate halves. It then steps past it and scans forward, wrapping to index 0,
                // for the first colony with the same owner. It may come back to the current
                // planet, and after 1000 steps it keeps the current planet. With no systems,
                // pendingPlanet becomes null and paint ignores it.
                if (MainMidlet.gameEngine.systems != null) {
                    int ind = 0;
                    search:
                    while (true) {
                        if (ind < MainMidlet.gameEngine.systems.size()) {
                            Planet pl = (Planet) MainMidlet.gameEngine.systems.elementAt(ind);
                            if ((pl.coords & 0xffff) != (planet.coords & 0xffff)) {
                                ind++;
                                continue;
                            }
                            if (pl.coords >> 16 != planet.coords >> 16) {
                                ind++;
                                continue;
                            }
                            ind++;
                        }
                        for (int ii = 0; ii < 1000; ii++) {
                            if (ind >= MainMidlet.gameEngine.systems.size()) {
                                ind = 0;
                            }
                            Planet pl = (Planet) MainMidlet.gameEngine.systems.elementAt(ind);
                            if (pl.colony != null && pl.colony.owner == planet.colony.owner) {
                                next = pl;
                                break search;
                            }
                            ind++;
                        }
                        next = planet;
                        break;
                    }
                } else {
                    next = null;
                }
                pendingPlanet = next;
                return;
            }
            if (selectedIndex == 1) {
                Colony c = planet.colony;
                // A new farmer comes from free people first, then from workers, then from
                // scientists, so the total is unchanged. With no free people and 2 workers,
                // workers drop to 1 and farmers rise by 1.
                if (c.getFreePeople() > 0) {
                    c.setFarmers(c.getFarmers() + 1);
                } else if (c.getWorkers() > 0) {
                    c.setWorkers(c.getWorkers() - 1);
                    c.setFarmers(c.getFarmers() + 1);
                } else if (c.getScientists() > 0) {
                    c.setScientists(c.getScientists() - 1);
                    c.setFarmers(c.getFarmers() + 1);
                }
            }
            if (selectedIndex == 2) {
                Colony c = planet.colony;
                // A new worker comes from free people first, then from scientists, then from
                // farmers.
                if (c.getFreePeople() > 0) {
                    c.setWorkers(c.getWorkers() + 1);
                } else if (c.getScientists() > 0) {
                    c.setScientists(c.getScientists() - 1);
                    c.setWorkers(c.getWorkers() + 1);
                } else if (c.getFarmers() > 0) {
                    c.setFarmers(c.getFarmers() - 1);
                    c.setWorkers(c.getWorkers() + 1);
                }
            }
            if (selectedIndex == 3) {
                Colony c = planet.colony;
                // A new scientist comes from free people first, then from workers, then from
                // farmers.
                if (c.getFreePeople() > 0) {
                    c.setScientists(c.getScientists() + 1);
                } else if (c.getWorkers() > 0) {
                    c.setWorkers(c.getWorkers() - 1);
                    c.setScientists(c.getScientists() + 1);
                } else if (c.getFarmers() > 0) {
                    c.setFarmers(c.getFarmers() - 1);
                    c.setScientists(c.getScientists() + 1);
                }
            }
            if (selectedIndex == 4) {
                // offer to buy the current construction
                if (planet.colony.production != Colony.B_HOUSES && planet.colony.production != Colony.B_COMMODITIES) {
                    // Houses and trade cannot be bought. When money is short, a single-button kind
                    // 6 notice shows the price; otherwise a kind 12 YES/NO dialog asks. Setting
                    // openSize to the card width skips the opening frame, and the labels use x -1
                    // so paint centers them.
                    int turnprice = planet.colony.getBuyPrice();
                    if (MainMidlet.gameEngine.player.money < turnprice) {
                        popup = new Panel(6, 0, 0, 0, 0, 3158064, null);
                        popup.openSize = popup.w;
                        popup.caption = planet.colony.getProductionName();
                        popup.addLabel(-1, popup.y + 14, MainMidlet.getPref("for_buy"), false);
                        popup.addLabel(-1, popup.y + 14 + 7, MainMidlet.getPref("need") + " $" + Player2.formatNumber(turnprice), false);
                        return;
                    }
                    popup = new Panel(12, 0, 0, 0, 0, 3158064, null);
                    popup.openSize = popup.w;
                    popup.caption = planet.colony.getProductionName();
                    popup.addLabel(-1, popup.y + 15, MainMidlet.getPref("buy"), false);
                    popup.addLabel(-1, popup.y + 22, MainMidlet.getPref("for") + " $" + Player2.formatNumber(turnprice) + " ?", false);
                }
                return;
            }
        } else if (kind == 9) {
            MainMidlet.gameEngine.moveCursorHorizontal(1);
        } else if (kind == 10) {
            if (counter != 0) {
                // Moves to the next ship, stopping at the last one, and scrolls one row when the
                // selection leaves the last visible row.
                if (selectedIndex < counter - 1) {
                    selectedIndex++;
                }
                if (selectedIndex - scrollOffset * columns >= columns * visibleRows) {
                    scrollOffset++;
                }
            }
        } else if (kind == 16) {
            // Tax rises in steps of 10, up to 50.
            if (MainMidlet.gameEngine.player.tax < 50) {
                MainMidlet.gameEngine.player.tax += 10;
            }
        } else if (kind == 15 && MainMidlet.gameEngine.setupActive && selectedIndex > 0 && selectedIndex <= 3) {
            MainMidlet.gameEngine.applyMenuChoice();
        }
    }

    /**
     * Handles the left key and mirrors increase. The editor cursor moves left and wraps to the
     * last slot, an open list blocks the key, and otherwise the selected value goes down.
     */
    public final void decrease() {
        if (textEditor != null) {
            textEditor.selectedIndex--;
            if (textEditor.selectedIndex < 0) {
                textEditor.selectedIndex = textEditor.maxChars - 1;
            }
            return;
        }
        if (subPanel != null) {
            return;
        }
        if (popup != null) {
            popup.decrease();
            return;
        }

        if (kind == 4 && design != null) {
            int partCount;
            // Counts stop at 1, so a design keeps at least one engine, one armor and one weapon
            // unit.
            if (selectedIndex == 2 && (partCount = design.getPart(12)) > 1) {
                design.setPart(12, partCount - 1);
            }
            if (selectedIndex == 3 && (partCount = design.getPart(0)) > 1) {
                design.setPart(0, partCount - 1);
            }
            if (selectedIndex == 5) {
                int count = design.weapons & 0xffff;
                if ((design.weapons & 0xffff) > 1) {
                    design.setWeapons(design.weapons >> 16, count - 1);
                }
            }
        }
        if (kind == 7) {
            if (selectedIndex == 0) {
                // jump to the previous colony of the same owner
                Planet next;
                // Uses the same search as increase, but steps back from the current planet and
                // wraps to the last system. It also keeps the current planet after 1000 steps.
                if (MainMidlet.gameEngine.systems != null) {
                    int ind = 0;
                    search:
                    while (true) {
                        if (ind < MainMidlet.gameEngine.systems.size()) {
                            Planet pl = (Planet) MainMidlet.gameEngine.systems.elementAt(ind);
                            if ((pl.coords & 0xffff) != (planet.coords & 0xffff)) {
                                ind++;
                                continue;
                            }
                            if (pl.coords >> 16 != planet.coords >> 16) {
                                ind++;
                                continue;
                            }
                            ind--;
                        }
                        for (int ii = 0; ii < 1000; ii++) {
                            if (ind < 0) {
                                ind = MainMidlet.gameEngine.systems.size() - 1;
                            }
                            Planet pl = (Planet) MainMidlet.gameEngine.systems.elementAt(ind);
                            if (pl.colony != null && pl.colony.owner == planet.colony.owner) {
                                next = pl;
                                break search;
                            }
                            ind--;
                        }
                        next = planet;
                        break;
                    }
                } else {
                    next = null;
                }
                pendingPlanet = next;
                return;
            }
            // Lowering a job only decreases its count, stopping at 0; unlike increase, it moves
            // nobody into other jobs.
            if (selectedIndex == 1 && planet.colony.getFarmers() > 0) {
                planet.colony.setFarmers(planet.colony.getFarmers() - 1);
            }
            if (selectedIndex == 2 && planet.colony.getWorkers() > 0) {
                planet.colony.setWorkers(planet.colony.getWorkers() - 1);
            }
            if (selectedIndex == 3 && planet.colony.getScientists() > 0) {
                planet.colony.setScientists(planet.colony.getScientists() - 1);
            }
        } else if (kind == 9) {
            if (popup == null) {
                MainMidlet.gameEngine.moveCursorHorizontal(-1);
            }
        } else if (kind == 10) {
            // Moves to the previous ship, stopping at 0, and scrolls one row up when the selection
            // goes above the visible rows.
            if (counter != 0) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                }
                if (selectedIndex < scrollOffset * columns) {
                    scrollOffset--;
                }
            }
        } else if (kind == 16) {
            // Tax falls in steps of 10, down to 0.
            if (MainMidlet.gameEngine.player.tax > 0) {
                MainMidlet.gameEngine.player.tax -= 10;
            }
        } else if (kind == 15 && MainMidlet.gameEngine.setupActive) {
            if (selectedIndex == 1) {
                // The species index wraps from 0 to the last name in speciesNames.
                if (MainMidlet.gameEngine.newPlayer.race > 0) {
                    MainMidlet.gameEngine.newPlayer.race--;
                } else {
                    MainMidlet.gameEngine.newPlayer.race = (byte) (Player2.speciesNames.length - 1);
                }
            }
            if (selectedIndex == 2) {
                // The opponent count goes down to 1 and then wraps back to 5.
                if (MainMidlet.gameEngine.opponentCount > 1) {
                    MainMidlet.gameEngine.opponentCount--;
                } else {
                    MainMidlet.gameEngine.opponentCount = 5;
                }
            }
            if (selectedIndex == 3) {
                // Difficulty cycles 2, 1, 0, then back to 2.
                if (MainMidlet.gameEngine.difficulty > 0) {
                    MainMidlet.gameEngine.difficulty--;
                    return;
                }
                MainMidlet.gameEngine.difficulty = 2;
            }
        }
    }

    /**
     * Fills subPanel with the parts of the group chosen by selectedIndex, 1 hull to 5 weapon, that
     * the player has the technology for. Each table index is stored as the choice value for
     * applyChoice. subPanel must already exist, and the list title is added after the choices.
     */
    public final void loadPartList() {
        switch (selectedIndex) {
            case 1:
                for (int i = 0; i < ItemData.hulls.length; i++) {
                    if (MainMidlet.gameEngine.player.hasTechBit(ItemData.hulls[i].requiredTech)) {
                        subPanel.addChoice(ItemData.hulls[i].name, i);
                    }
                }
                subPanel.addCenteredText(MainMidlet.getPref("hull"), true);
                return;
            case 2:
                for (int i = 0; i < ItemData.engines.length; i++) {
                    if (MainMidlet.gameEngine.player.hasTechBit(ItemData.engines[i].requiredTech)) {
                        subPanel.addChoice(ItemData.engines[i].name, i);
                    }
                }
                subPanel.addCenteredText(MainMidlet.getPref("engine"), true);
                return;
            case 3:
                for (int i = 0; i < ItemData.armors.length; i++) {
                    if (MainMidlet.gameEngine.player.hasTechBit(ItemData.armors[i].requiredTech)) {
                        subPanel.addChoice(ItemData.armors[i].name, i);
                    }
                }
                subPanel.addCenteredText(MainMidlet.getPref("armor"), true);
                return;
            case 4:
                for (int i = 0; i < ItemData.computers.length; i++) {
                    if (MainMidlet.gameEngine.player.hasTechBit(ItemData.computers[i].requiredTech)) {
                        subPanel.addChoice(ItemData.computers[i].name, i);
                    }
                }
                subPanel.addCenteredText(MainMidlet.getPref("computer"), true);
                return;
            case 5:
                for (int i = 0; i < ItemData.weapons.length; i++) {
                    if (MainMidlet.gameEngine.player.hasTechBit(ItemData.weapons[i].requiredTech)) {
                        subPanel.addChoice(ItemData.weapons[i].name, i);
                    }
                }
                subPanel.addCenteredText(MainMidlet.getPref("weapon"), true);
                break;
            default:
                break;
        }
    }

    /**
     * Writes the list choice back. Part slots: 28 hull, 20 engine type, 12 engine count, 8 armor
     * type, 0 armor count, 24 computer. A new engine, armor or weapon resets its count to 1. On
     * the colony screen the choice becomes the colony's production.
     */
    public final void applyChoice() {
        if (kind == 4) {
            // selectedIndex is still the design row the list was opened from. selectedValue
            // returns 0 when the list has no choices.
            switch (selectedIndex) {
                case 1:
                    design.setPart(28, subPanel.selectedValue());
                    break;
                case 2:
                    design.setPart(20, subPanel.selectedValue());
                    design.setPart(12, 1);
                    break;
                case 3:
                    design.setPart(8, subPanel.selectedValue());
                    design.setPart(0, 1);
                    break;
                case 4:
                    design.setPart(24, subPanel.selectedValue());
                    break;
                case 5:
                    design.setWeapons(subPanel.selectedValue(), 1);
                    break;
                default:
                    break;
            }
        }
        if (kind == 7) {
            // On the colony screen the chosen value is a production code, as built by
            // openBuildMenu.
            planet.colony.production = subPanel.selectedValue();
        }
    }

    /**
     * Adds one dot at a random row from y to y + 24 that starts at x and is removed after moving
     * 25 pixels. The shade, 0 to 2, is stored in the y field because MenuItem is reused as the
     * record.
     */
    public final void spawnParticle(int x, int y, int width, int height) {
        if (particles == null) {
            particles = new Vector();
        }
        if (random == null) {
            random = new Random();
        }
        int rowY = Math.abs(random.nextInt() % 25) + y;
        int shade = Math.abs(random.nextInt() % 3);
        MenuItem p = new MenuItem();
        p.y = shade;
        p.x = x;
        p.endX = x + 25;
        p.rowY = rowY;
        particles.addElement(p);
    }

    /**
     * Draws each dot as one pixel and moves it right by its shade plus 1, so brighter shades move
     * faster. A shade 2 dot covers 25 pixels in 9 frames, and a shade 0 dot in 25.
     */
    public final void drawParticles(Graphics gc) {
        int shade = -1;
        if (particles != null) {
            for (int i = 0; i < particles.size(); i++) {
                MenuItem p = (MenuItem) particles.elementAt(i);
                // The colour is set only when the shade differs from the previous dot's.
                if (shade != p.y) {
                    switch (p.y) {
                        case 0:
                            gc.setColor(11513775);
                            break;
                        case 1:
                            gc.setColor(12566461);
                            break;
                        case 2:
                            gc.setColor(16777215);
                            break;
                        default:
                            break;
                    }
                    shade = p.y;
                }
                gc.drawLine(p.x, p.rowY, p.x, p.rowY);
                p.x += shade + 1;
                if (p.x >= p.endX) {
                    // Removing a finished dot shifts the rest down, so i steps back to visit the
                    // next one.
                    particles.removeElementAt(i);
                    i--;
                }
            }
        }
    }

    /**
     * Draws a colony row: a fill, highlighted when selected, under the button image and its end
     * cap. The arrows show that left and right change the row. They are left out for the
     * construction row, where right opens the buy dialog instead.
     */
    private void drawSelectionBox(Graphics gc, int x, int y, int width, boolean highlight) {
        if (!highlight) {
            gc.setColor(4408131);
            gc.fillRect(x + 3, y + 2, width - 6, panelImage.getHeight() - 3);
        } else {
            gc.setColor(40978);
            gc.fillRect(x + 3, y + 2, width - 6, panelImage.getHeight() - 3);
            if (selectedIndex != 4) {
                arrowLeft.draw(x - 7, y + 3, gc);
                arrowRight.draw(x + width + 1, y + 3, gc);
            }
        }
        gc.drawImage(panelImage, x, y, 20);
        buttonEnd.draw(x + width - buttonEnd.width, y, gc);
    }

    /**
     * Builds a border of any size from panelImage by drawing it through small clip windows. It
     * uses 30-pixel corner pieces, the top and bottom edges in 5-pixel slices, and the sides in
     * 2-pixel slices. Nothing is drawn when panelImage is null, and the clip is reset to the full
     * screen after each piece.
     */
    public final void drawFrameBorder(Graphics gc, int x, int y, int width, int height) {
        if (panelImage != null) {
            gc.clipRect(x, y, 30, 1);
            gc.drawImage(panelImage, x, y, 20);
            gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            for (int tileX = x + 30; tileX <= x + width - 30; tileX += 5) {
                gc.clipRect(tileX, y, 5, 1);
                gc.drawImage(panelImage, tileX - 30, y, 20);
                gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            int ax = x + width - 30;
            gc.clipRect(ax, y, 30, 1);
            gc.drawImage(panelImage, ax - panelImage.getWidth() + 30, y, 20);
            gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            gc.clipRect(x, y + 1, 4, 10);
            gc.drawImage(panelImage, x, y, 20);
            gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            gc.clipRect(x + width - 4, y + 1, 4, 10);
            gc.drawImage(panelImage, x - panelImage.getWidth() + width, y, 20);
            gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            gc.clipRect(x, y + height - 6, 4, 5);
            gc.drawImage(panelImage, x, y + height - panelImage.getHeight(), 20);
            gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            gc.clipRect(x + width - 4, y + height - 6, 4, 5);
            gc.drawImage(panelImage, x - panelImage.getWidth() + width, y + height - panelImage.getHeight(), 20);
            gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            for (int tileY = y + 10; tileY < y + height - 6; tileY += 2) {
                gc.clipRect(x, tileY, 4, 2);
                gc.drawImage(panelImage, x, tileY - 10, 20);
                gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                gc.clipRect(x + width - 4, tileY, 4, 2);
                gc.drawImage(panelImage, x - panelImage.getWidth() + width, tileY - 10, 20);
                gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            int ay = y + height - 1;
            gc.clipRect(x, ay, 30, 2);
            gc.drawImage(panelImage, x, ay - panelImage.getHeight() + 2, 20);
            gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            for (int tileX = x + 30; tileX <= x + width - 30; tileX += 5) {
                gc.clipRect(tileX, ay, 5, 2);
                gc.drawImage(panelImage, tileX - 30, ay - panelImage.getHeight() + 2, 20);
                gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            int ax2 = x + width - 30;
            gc.clipRect(ax2, ay, 30, 2);
            gc.drawImage(panelImage, ax2 - panelImage.getWidth() + 30, ay - panelImage.getHeight() + 2, 20);
            gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    /**
     * Draws a 14 by 17 icon: the colonyPic cell chosen by type, or the ship icon for type 10. It
     * can also draw the value, right-aligned to end 2 pixels left of the icon at 8 pixels per
     * character. Value 12 at x 103 starts at 85.
     */
    public final void drawStatIcon(Graphics gc, int x, int yPos, int type, int value, boolean showValue) {
        gc.clipRect(x, yPos, 14, 17);
        if (type == 10) {
            if (shipIcon != null) {
                shipIcon.draw(x, yPos + 4, gc);
            }
        } else {
            colonyPic.draw(x - type * 14, yPos, gc);
        }
        gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (showValue) {
            String str = "" + value;
            // The value 65535 is shown as a fixed string instead of the number.
            if (value == 65535) {
                str = "\u0420\u0490";
            }
            // Small per-type nudges line the number up with the icon.
            if (kind == 9 && type == 2) {
                x += 3;
            } else if (type <= 2) {
                yPos += 3;
            } else if (type == 3) {
                yPos += 2;
                x += 6;
            }
            MainMidlet.drawText(0, gc, str, x - (str.length() << 3) - 2, yPos + 5, 0);
        }
    }

    // draws count people figures squeezed into width, returns the x after the last one
    private int drawPeople(Graphics gc, int x, int y, int width, int count, int pat) {
        // Spacing starts at 12 and shrinks until all figures fit: 6 figures in 55 pixels get
        // 9-pixel spacing and end at x + 54. pat picks the 12-pixel column of peopleSprite. A
        // count of 0 draws nothing and returns x.
        int itemW = 12;
        while (itemW * count > width) {
            itemW--;
        }
        for (int j = 0; j < count; j++) {
            gc.clipRect(x + j * itemW, y, 12, 15);
            peopleSprite.draw(x - pat * 12 + j * itemW, y, gc);
            gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        return x + itemW * count;
    }

    public static void drawStrip(Graphics gc, int x, int y, int w) {
        gc.setColor(40978);
        gc.fillRect(x, y, w, 11);
    }

    /**
     * Opens the build list over the colony screen, and does nothing while subPanel exists. The 118
     * by 104 list sits at the right edge but never left of center: w 240 gives x 117. It is
     * vertically centered.
     */
    public final void openBuildMenu() {
        if (subPanel == null) {
            int listX = w - 118 - 5;
            if (listX < (w - 118) / 2) {
                listX = (w - 118) / 2;
            }
            if (planet != null && planet.colony != null) {
                // List type 10 adds turn counts and descriptions. The list is only created when
                // the planet has a colony.
                subPanel = createList(10, listX, (h - 104) / 2, 118, 104, 3158064);
                subPanel.planet = planet;
                subPanel.addCenteredText(MainMidlet.getPref("build"), true);
                // Choice values follow the production codes: special builds 255, 511 and 767;
                // buildings by index, if not yet built and researched; designs at 4095 + index.
                subPanel.addChoice(MainMidlet.getPref("houses"), Colony.B_HOUSES);
                subPanel.addChoice(MainMidlet.getPref("trade"), Colony.B_COMMODITIES);
                subPanel.addChoice(MainMidlet.getPref("colonist"), Colony.B_COLONIST);
                for (int i = 0; i < ItemData.buildings.length; i++) {
                    if (!planet.colony.isBuilt(i) && MainMidlet.gameEngine.player.hasTechBit(ItemData.buildings[i].requiredTech)) {
                        subPanel.addChoice(ItemData.buildings[i].name, i);
                    }
                }
                for (int i = 0; i < MainMidlet.gameEngine.player.designs.length; i++) {
                    subPanel.addChoice(MainMidlet.gameEngine.player.designs[i].shipName, i + 4095);
                }
                // preselect the current construction
                int type = planet.colony.production;
                // scrollDown runs once for every entry before the match, so scrollOffset follows
                // the selection. When the code is not in the list, the calls run through every
                // entry and the selection wraps back to the first.
                if (subPanel.choices != null) {
                    for (int i = 0; i < subPanel.choices.size() && ((MenuItem) subPanel.choices.elementAt(i)).value != type; i++) {
                        subPanel.scrollDown();
                    }
                }
            }
        }
    }

    /**
     * Fills a boxw by boxh rectangle and draws one-pixel edge lines in fixed shades. The bottom
     * and right lines lie at offy + boxh and offx + boxw, one pixel outside the filled area.
     */
    public static void drawBevelBox(Graphics gc, int offx, int offy, int boxw, int boxh) {
        gc.setColor(2171169);
        gc.fillRect(offx, offy, boxw, boxh);
        gc.setColor(789516);
        gc.drawLine(offx + 1, offy + 1, offx + boxw - 1, offy + 1);
        gc.setColor(1315860);
        gc.drawLine(offx + 1, offy + 2, offx + 1, offy + boxh - 2);
        gc.setColor(1776411);
        gc.drawLine(offx + 2, offy + 1, offx + boxw - 1, offy + 1);
        gc.setColor(1973790);
        gc.drawLine(offx + 3, offy + 2, offx + 3, offy + boxh - 2);
        gc.setColor(9868950);
        gc.drawLine(offx + 1, offy + boxh, offx + boxw, offy + boxh);
        gc.setColor(5855577);
        gc.drawLine(offx + 2, offy + boxh - 1, offx + boxw, offy + boxh - 1);
        gc.setColor(4144959);
        gc.drawLine(offx + boxw - 1, offy + 3, offx + boxw - 1, offy + boxh - 2);
        gc.setColor(5658198);
        gc.drawLine(offx + boxw, offy + 2, offx + boxw, offy + boxh - 2);
    }

    /**
     * Frames the detail page from listFrame slices. The bottom edge ends at bottom, with corners
     * and 8-pixel middle slices. Both sides are then tiled upward in 12-pixel pieces until past
     * the screen top, and finally the inside is filled from y 0 to bottom. The horizontal
     * positions are fixed at 5 and width + 5.
     */
    private void drawListFrame(Graphics gc, int px, int py, int bottom, int width) {
        int y = bottom - listFrame.height;
        gc.clipRect(5, y, 17, listFrame.height);
        listFrame.draw(5, y, gc);
        gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int tileX = 22; tileX < width + 5 - 17 - 2; tileX += 8) {
            gc.clipRect(tileX, y + listFrame.height - 3, 8, 7);
            listFrame.draw(tileX - 13, y, gc);
            gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        gc.clipRect(width + 5 - 17, y, 17, listFrame.height);
        listFrame.draw(width + 5 - 17 - 17, y, gc);
        gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        y -= 12;
        while (y > -12) {
            gc.clipRect(5, y, 10, 12);
            listFrame.draw(5, y, gc);
            gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            gc.clipRect(width + 5 - 10, y, 10, 12);
            listFrame.draw(width + 5 - 10 - 24, y, gc);
            gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            y -= 12;
        }
        gc.setColor(4473924);
        gc.fillRect(15, 0, width - 20, bottom);
    }

    /**
     * Draws the galaxy map: a framed grid cached on the first call, and one star per system placed
     * by its packed coordinates. It also shows a randomly chosen blinking unowned star and an info
     * line for the system under the cursor. The first call only builds the cached frame, so the
     * frame appears from the second call on.
     */
    private void drawStarMap(Graphics gc) {
        int frameTop = 20;
        if (h < 128) {
            frameTop = 16;
        }
        // The map is always fully open, so frameLeft is 0 and the map starts at the left edge.
        openSize = panelWidth;
        int frameLeft = 0 - panelWidth + openSize;
        if (cachedImage == null) {
            cachedImage = Image.createImage(panelWidth + 8, panelWidth + 22);
            Graphics g = cachedImage.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, panelWidth + 8, panelWidth + 22);
            drawRightFrame(g, 0, 0, panelWidth + 8, panelWidth + 22);
            g.setColor(2171169);
            // The map square starts at (1, 10) in the image, below the 10-pixel top frame, so the
            // grid lines add those offsets.
            g.drawRect(1, 10, panelWidth, panelWidth);
            g.setStrokeStyle(1);
            // grid lines at half and quarters of the map
            int midX = panelWidth / 2 + 1;
            int midY = panelWidth / 2 + 9;
            g.drawLine(midX, 10, midX, panelWidth + 10);
            g.drawLine(1, midY, 1 + panelWidth, midY);
            int qx = panelWidth / 4 + 1;
            int qy = panelWidth / 4 + 9;
            g.drawLine(qx, 10, qx, panelWidth + 10);
            g.drawLine(1, qy, panelWidth + 1, qy);
            int tx = qx + panelWidth / 2;
            int ty = qy + panelWidth / 2;
            g.drawLine(tx, 10, tx, panelWidth + 10);
            g.drawLine(1, ty, panelWidth + 1, ty);
        } else {
            gc.drawImage(cachedImage, frameLeft, frameTop, 20);
        }
        int x = frameLeft + 2;
        int y = frameTop + 10;

        for (int i = 0; i < MainMidlet.gameEngine.systems.size(); i++) {
            Planet p = (Planet) MainMidlet.gameEngine.systems.elementAt(i);
            // While no star blinks, each system has about a 1 in 29 chance per frame to be chosen,
            // since nextInt() % 15 ranges from -14 to 14.
            if (marked == 0 && random.nextInt() % 15 == 1) {
                marked = p.coords;
            }
            int starColor;
            // Stars of explored, colonized systems take the owner's colour. All other systems use
            // the default colour and are drawn from starIcons.
            if (p.isExploredBy(MainMidlet.gameEngine.player.ownerId) && p.colony != null) {
                starColor = MainMidlet.gameEngine.getPlayerColor(p.colony.owner);
            } else {
                starColor = 16777215;
            }
            // coords packs x in the low 16 bits and y in the high bits. An x of 12 with starSize 3
            // is drawn 36 pixels right of the map origin.
            int sx = x + (p.coords & 0xffff) * starSize;
            int sy = y + (p.coords >> 16) * starSize;
            boolean sel = (p.coords & 0xffff) == MainMidlet.gameEngine.cursorX && p.coords >> 16 == MainMidlet.gameEngine.cursorY;
            if (starColor != 16777215) {
                drawStar(gc, sx, sy, starColor, sel, p.coords == marked);
            } else {
                if (p.coords == marked) {
                    // blinkPhase rises by 10 a frame, and fade climbs to 100 and falls back, so
                    // one blink lasts about 20 frames. The outer cross shows only while fade is
                    // above 50. At the end, marked is cleared so another star can be picked.
                    blinkPhase += 10;
                    int fade;
                    if (blinkPhase > 100) {
                        fade = 200 - blinkPhase;
                    } else {
                        fade = blinkPhase;
                    }
                    if (blinkPhase > 200) {
                        blinkPhase = 0;
                        marked = 0;
                    }
                    if (fade > 50) {
                        gc.setColor(ColorUtil.darkenColor(ColorUtil.darkenColor(ColorUtil.darkenColor(starColor, 100), 100), 100 - fade));
                        gc.drawLine(sx, sy - 3, sx, sy + 3);
                        gc.drawLine(sx - 3, sy, sx + 3, sy);
                    }
                    gc.setColor(ColorUtil.darkenColor(ColorUtil.darkenColor(starColor, 100), 100 - fade));
                    gc.drawLine(sx, sy - 2, sx, sy + 2);
                    gc.drawLine(sx - 2, sy, sx + 2, sy);
                    gc.setColor(ColorUtil.darkenColor(ColorUtil.darkenColor(starColor, 100), 100));
                    gc.drawLine(sx - 1, sy - 1, sx + 1, sy + 1);
                    gc.drawLine(sx + 1, sy - 1, sx - 1, sy + 1);
                    gc.setColor(ColorUtil.darkenColor(starColor, 100 - fade));
                    gc.drawLine(sx, sy - 1, sx, sy + 1);
                    gc.drawLine(sx - 1, sy, sx + 1, sy);
                    gc.setColor(ColorUtil.darkenColor(starColor, -fade));
                    gc.drawLine(sx, sy, sx, sy);
                } else {
                    gc.drawImage(MainMidlet.gameEngine.starIcons[0], sx - 2, sy - 2, 20);
                }
                if (sel) {
                    MainMidlet.gameEngine.cornerImages[0].draw(sx - 3, sy - 3, gc);
                    MainMidlet.gameEngine.cornerImages[2].draw(sx - 2, sy - 2, gc);
                }
            }
        }

        // info line under the map for the system at the cursor
        if (openSize == panelWidth && GameCanvas.screenHeight > 128) {
            int py = y + panelWidth + 13;
            int px = 5;
            Planet p = MainMidlet.gameEngine.systemAt(MainMidlet.gameEngine.cursorX, MainMidlet.gameEngine.cursorY);
            if (p != null && p.colony != null && p.isExploredBy(MainMidlet.gameEngine.player.ownerId) && p.colony.artifactFlags != 0) {
                artefactIcon.draw(panelWidth - 8, py + 4, gc);
            }
            int qty;
            MapShip sh;
            if ((qty = MainMidlet.gameEngine.countShipsAt(MainMidlet.gameEngine.cursorX, MainMidlet.gameEngine.cursorY)) != 0
                    && (sh = MainMidlet.gameEngine.getShipAtCursor(1)) != null && sh.isMoving()) {
                // px moves 7 pixels per digit of the ship count, so the right-aligned number stays
                // clear of the left edge. 12 ships put the icon at 19.
                px += 7;
                if (qty > 9) {
                    px += 7;
                }
                if (qty > 99) {
                    px += 7;
                }
                drawStatIcon(gc, px, py, 10, qty, true);
                MapShip.drawFlag(gc, px, py + 4, MainMidlet.gameEngine.getPlayerColor((byte) sh.code));
            }
        }
        if (popup != null) {
            popup.paint(gc);
        }
    }

    /**
     * Draws fill rank stars from x leftward, 6 pixels apart. A fill of zero or less draws none.
     */
    public final void drawStars(Graphics gc, int x, int y, byte fill) {
        while (fill > 0) {
            drawStar(gc, x, y, 16776960, false, false);
            fill--;
            x -= 6;
        }
    }

    /**
     * Draws a star as layered crosses in shades made by darkenColor with various amounts. A
     * blinking star shares blinkPhase and marked with drawStarMap, so the end of its blink also
     * clears marked. A selected star gets the corner cursor.
     */
    private void drawStar(Graphics gc, int x, int y, int color, boolean selected, boolean blinking) {
        int fade = 0;
        if (blinking) {
            blinkPhase += 10;
            if (blinkPhase > 100) {
                fade = 200 - blinkPhase;
            } else {
                fade = blinkPhase;
            }
            if (blinkPhase > 200) {
                blinkPhase = 0;
                marked = 0;
            }
        }
        if (blinking) {
            gc.setColor(ColorUtil.darkenColor(color, 120 - fade));
        } else {
            gc.setColor(ColorUtil.darkenColor(color, 120));
        }
        gc.drawLine(x, y - 3, x, y + 3);
        gc.drawLine(x - 3, y, x + 3, y);
        gc.setColor(ColorUtil.darkenColor(color, 120));
        gc.drawLine(x - 1, y - 1, x + 1, y + 1);
        gc.drawLine(x + 1, y - 1, x - 1, y + 1);
        if (blinking) {
            gc.setColor(ColorUtil.darkenColor(color, -fade));
        } else {
            gc.setColor(color);
        }
        gc.drawLine(x, y - 2, x, y + 2);
        gc.drawLine(x - 2, y, x + 2, y);
        if (blinking) {
            gc.setColor(ColorUtil.darkenColor(color, -100 - fade));
        } else {
            gc.setColor(ColorUtil.darkenColor(color, -100));
        }
        gc.drawLine(x, y - 1, x, y + 1);
        gc.drawLine(x - 1, y, x + 1, y);
        gc.setColor(16777215);
        gc.drawLine(x, y, x, y);
        if (selected) {
            MainMidlet.gameEngine.cornerImages[0].draw(x - 3, y - 3, gc);
            MainMidlet.gameEngine.cornerImages[2].draw(x - 2, y - 2, gc);
        }
    }

    /**
     * Draws the player's ships as a grid, centered vertically, that slides in from the right edge
     * by 20 pixels a frame. Scroll arrows appear when there are more rows than fit, and a
     * description box for the selected ship goes below. The cached grid frame is built on the
     * first call and drawn from the second.
     */
    private void drawShipGrid(Graphics gc) {
        int x = w - panelWidth;
        int y = (h - visibleRows * 30 - 18) / 2;
        if (openSize < panelWidth) {
            openSize += 20;
        }
        if (openSize > panelWidth) {
            openSize = panelWidth;
        }
        int px = x + panelWidth - openSize;
        if (cachedImage == null) {
            cachedImage = Image.createImage(panelWidth, visibleRows * 30 + 18);
            Graphics g = cachedImage.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, panelWidth, visibleRows * 30 + 18);
            g.setColor(1052688);
            g.fillRect(4, 9, panelWidth - 5, visibleRows * 30);
            drawLeftFrame(g, 0, 0, panelWidth, visibleRows * 30 + 18);
            g.setColor(2171169);
            int i = 4;
            for (int col = 1; col <= columns; col++) {
                i += 30;
                g.drawLine(i, 9, i, visibleRows * 30 + 8);
            }
            i = 9;
            for (int row = 1; row < visibleRows; row++) {
                i += 30;
                g.drawLine(4, i, panelWidth - 8, i);
            }
        } else {
            gc.drawImage(cachedImage, px, y, 20);
        }

        int py = y + 9;
        // Ships are numbered from 1: row n, column col holds ship n * columns + col + 1, and
        // drawing stops after ship counter. selectedIndex is zero-based, hence the + 1 in the
        // comparisons.
        for (int n = scrollOffset; n < visibleRows + scrollOffset; n++) {
            int cx = px + 4;
            int p;
            for (int col = 0; col < columns && (p = n * columns + col + 1) <= counter; col++) {
                MapShip ship = MainMidlet.gameEngine.getShipOf(player.ownerId, p);
                if (selectedIndex + 1 == p) {
                    MainMidlet.gameEngine.selectedShipImage.draw(cx + 1, py + 1, gc);
                    gc.setColor(0);
                    gc.fillRect(cx + 2, py + 2, 26, 26);
                    if (ship != null) {
                        // Selecting a ship also moves the map cursor to its position, which is
                        // packed like planet coordinates.
                        MainMidlet.gameEngine.cursorX = ship.position & 0xffff;
                        MainMidlet.gameEngine.cursorY = ship.position >> 16;
                    }
                }
                if (ship != null) {
                    int hull = ship.getPart(28);
                    // The low byte of code goes where other calls pass an owner id, and code
                    // shifted right by 8 is the ship number drawn in the corner.
                    MainMidlet.gameEngine.drawPartIcon(gc, cx, py, hull, (byte) ship.code, 30, false);
                    MainMidlet.drawText(1, gc, "" + (ship.code >> 8), cx + 3, py + 3, 0);
                    drawBar(gc, cx + 4, py + 26, ship.damagePercent);
                    drawStars(gc, cx + 24, py + 5, ship.rank);
                    if (ship.flagBits != 0) {
                        MainMidlet.drawText(1, gc, MainMidlet.getPref("a"), cx + 5, py + 19, 0);
                    }
                    // In selection mode 1, the selected ship shows one of two halves of
                    // hostileMark, depending on whether it can swap rank with design. Both hostileMark
                    // and design must be set by whoever opens this mode.
                    if (selectionMode == 1 && selectedIndex + 1 == p) {
                        gc.clipRect(cx + 4, py + 17, 13, 7);
                        if (ship.canSwapRankWith((MapShip) design)) {
                            hostileMark.draw(cx + 4, py + 17, gc);
                        } else {
                            hostileMark.draw(cx + 4, py + 17 - 7, gc);
                        }
                        gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                }
                cx += 30;
            }
            py += 30;
        }
        int rows;
        // rows is counter divided by columns, rounded up: 7 ships in 3 columns need 3 rows.
        if ((rows = counter / columns) * columns < counter) {
            rows++;
        }
        if (rows > visibleRows) {
            arrowUp.draw(px + panelWidth - 6, y + 11, gc);
            arrowDown.draw(px + panelWidth - 6, y + visibleRows * 30 + 4, gc);
            // The thumb travels over visibleRows * 30 - 18 pixels. With 2 of 3 rows visible and
            // the grid scrolled by 1, it sits 42 pixels down.
            int thumb = scrollOffset * (visibleRows * 30 - 18) / (rows - visibleRows);
            scrollThumb.draw(px + panelWidth - 6, y + thumb + 9 + 7, gc);
        }
        MapShip sh = MainMidlet.gameEngine.getShipOf(player.ownerId, selectedIndex + 1);
        paintShipBanner(gc, sh, true);
        if (sh != null && GameCanvas.screenHeight >= 128) {
            // The description box slides with the grid. Until openSize reaches infoWidth, its left
            // edge is pushed right by the part not yet open.
            int infoLeft = w - infoWidth;
            if (infoWidth - openSize > 0) {
                infoLeft = infoLeft + infoWidth - openSize;
            }
            gc.setColor(0);
            gc.fillRect(infoLeft, y + infoTop, infoWidth, 20);
            int py2 = y + infoTop;
            pipeSprite.draw(infoLeft, py2, gc);
            for (int x2 = infoLeft + 3; x2 < infoWidth + infoLeft - 3; x2 += 2) {
                gc.clipRect(x2, py2, 2, 4);
                pipeSprite.draw(x2 - 1, py2, gc);
                gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                gc.clipRect(x2, py2 + 16, 2, 4);
                pipeSprite.draw(x2 - 1, py2, gc);
                gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            gc.clipRect(infoLeft + infoWidth - 3, py2, 3, 20);
            pipeSprite.draw(infoLeft + infoWidth - 4, py2, gc);
            pipeSprite.draw(infoLeft + infoWidth - 1, py2, gc);
            gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawInsetBox(gc, infoLeft + 3, py2 + 4, infoLeft + infoWidth - 5);
            MainMidlet.drawText(1, gc, sh.describe(), infoLeft + 7, y + infoTop + 8, 0);
        }
        if (popup != null) {
            popup.paint(gc);
        }
    }

    /**
     * damage is the ship's damage percent. The bar shows what is left: damage 40 draws 21 * 60 / 100 = 12 px.
     * It is green up to 30, yellow from 31 to 60 and red above 60.
     */
    public static void drawBar(Graphics gc, int left, int py, byte damage) {
        // Damage 100 gives a zero-length line, which draws a single pixel at left.
        if (damage <= 30) {
            gc.setColor(0, 255, 0);
        } else if (damage > 30 & damage <= 60) {
            gc.setColor(255, 255, 0);
        } else if (damage > 60) {
            gc.setColor(255, 0, 0);
        }
        gc.drawLine(left, py, left + 21 * (100 - damage) / 100, py);
    }

    /**
     * Draws a frame whose 48-pixel decorated corners are on the right. The top and bottom corners
     * come first, then 4-pixel slices leftward until x - 4, then the right edge in 3-pixel slices.
     * Offsets 45 and 13 select which slice of panelSprite is used.
     */
    public final void drawRightFrame(Graphics gc, int x, int y, int w, int h) {
        int px = x + w - 48;
        gc.clipRect(px, y, 48, 9);
        panelSprite.draw(px - panelSprite.width + 48, y, gc);
        gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        gc.clipRect(px, y + h - 9, 50, 9);
        panelSprite.draw(px - panelSprite.width + 48, y + h - panelSprite.height, gc);
        gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        while (px > x - 4) {
            gc.clipRect(px, y, 4, 9);
            panelSprite.draw(px - 45, y, gc);
            gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            gc.clipRect(px, y + h - 9, 4, 9);
            panelSprite.draw(px - 45, h + y - panelSprite.height, gc);
            gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            px -= 4;
        }

        for (int py = y + 9; py < y + h - 9; py += 3) {
            gc.clipRect(x + w - 4, py, 4, 3);
            panelSprite.draw(x + w - panelSprite.width, py - 13, gc);
            gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    /**
     * Mirrors drawRightFrame with the corners at the left. The top and bottom edges extend in
     * 4-pixel slices up to x + w, and the left edge is tiled in 3-pixel slices.
     */
    private void drawLeftFrame(Graphics gc, int x, int y, int w, int h) {
        gc.clipRect(x, y, 48, 9);
        panelSprite.draw(x, y, gc);
        gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        gc.clipRect(x, y + h - 9, 48, 9);
        panelSprite.draw(x, y + h - panelSprite.height, gc);
        gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        for (int px = x + 48; px <= x + w; px += 4) {
            gc.clipRect(px, y, 4, 9);
            panelSprite.draw(px - 45, y, gc);
            gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            gc.clipRect(px, y + h - 9, 4, 9);
            panelSprite.draw(px - 45, h + y - panelSprite.height, gc);
            gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        for (int py = y + 9; py < y + h - 9; py += 3) {
            gc.clipRect(x, py, 4, 3);
            panelSprite.draw(x, py - 13, gc);
            gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    /**
     * Slides a ship-name banner in from the left, 20 pixels a frame up to 120, and prints the name
     * and number only at full width. When it is hidden, or there is no ship, it slides back out.
     * Starting from 0, the steps land exactly on 120.
     */
    public final void paintShipBanner(Graphics gc, MapShip ship, boolean show) {
        int bannerHeight = MainMidlet.gameEngine.infoBarHeight + 5;
        // On short screens the ship grid raises the banner by 2 pixels.
        if (kind == 10 && h < 160) {
            bannerHeight -= 2;
        }
        if (show && ship != null) {
            StarGame.drawHorizontalFrame(gc, 0, bannerHeight, bannerWidth, 13, 880901, 3);
            if (bannerWidth < 120) {
                bannerWidth += 20;
            }
            if (bannerWidth == 120) {
                String string = "" + ship.getShipName() + " " + (ship.code >> 8);
                MainMidlet.drawText(0, gc, string, 120 - MainMidlet.textWidth(0, string) - 10, bannerHeight + 3, 0);
                return;
            }
        } else if (bannerWidth > 0) {
            StarGame.drawHorizontalFrame(gc, 0, bannerHeight, bannerWidth, 13, 880901, 3);
            bannerWidth -= 20;
        }
    }

    /**
     * right is the right end x of the 12 px high box.
     */
    public static void drawInsetBox(Graphics gc, int x, int y, int right) {
        gc.setColor(3092013);
        gc.drawLine(x, y, x, y + 11);
        gc.drawLine(x, y, right, y);
        gc.setColor(10066070);
        gc.drawLine(x + 1, y + 11, right, y + 11);
        gc.setColor(11250084);
        gc.drawLine(right + 1, y + 1, right + 1, y + 11);
        gc.setColor(6381403);
        gc.drawLine(x + 1, y + 1, x + 1, y + 11);
        gc.setColor(5460302);
        gc.drawLine(x + 1, y + 1, right, y + 1);
    }

    /**
     * Fills w pixels with 5-pixel slices of the blueline sprite, starting 5 pixels right of x. The
     * last slice is clipped to what is left, so w 12 draws 5, 5 and 2 pixels. A w of 0 or less
     * draws nothing.
     */
    public static void drawHighlightBar(Graphics gc, int x, int y, int w) {
        PackedImage f = PackedImage.getFrame("blueline");
        int x2 = x + 5;
        for (int i = 0; i < 1000; i++) {
            if (w < 5) {
                gc.clipRect(x2, y + 6, w, 9);
            } else {
                gc.clipRect(x2, y + 6, 5, 9);
            }
            f.draw(x2 - 25, y + 6, gc);
            gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            w -= 5;
            x2 += 5;
            if (w <= 0) {
                return;
            }
        }
    }

    /**
     * Draws the strip frame at the given height with the date as month.year. Once the strip is
     * taller than the 30-pixel header, it adds a separator under the date and the scroll track
     * with its arrows.
     */
    private void drawInfoStrip(Graphics gc, int x, int y, int height) {
        gc.setColor(0);
        gc.fillRect(x, y, panelWidth, height);
        gc.setColor(1052688);
        gc.fillRect(x + 4, y + 9, panelWidth - 4, height - 18);
        drawLeftFrame(gc, x, y, panelWidth, height);
        MainMidlet.drawText(0, gc, "" + MainMidlet.gameEngine.month + "." + MainMidlet.gameEngine.year, x + 8, y + 11, 0);
        if (height > 30) {
            gc.setColor(0);
            int py = y + 21;
            gc.drawLine(x + 4, py, x + panelWidth, py);
            py++;
            gc.setColor(3618872);
            gc.drawLine(x + 4, py, x + panelWidth, py);
            py++;
            gc.setColor(5329490);
            gc.drawLine(x + 4, py, x + panelWidth, py);
            py++;
            gc.setColor(2171169);
            gc.drawLine(x + panelWidth - 7, py, x + panelWidth - 7, y + height - 10);
            arrowUp.draw(x + panelWidth - 6, py + 1, gc);
            arrowDown.draw(x + panelWidth - 6, y + height - 10 - 4, gc);
        }
    }

    // draws the event log into the offscreen buffer at (x, y) and returns its total height
    private int drawEvents(int x, int y) {
        // Measures first, starting from 5: each event takes its line count times 9 pixels plus a
        // 3-pixel gap. That lets the background be filled for the whole log before drawing.
        int total = 5;
        // The text width leaves 19 pixels for the icon column and 13 for the margins and the
        // scroll bar. panelWidth 147 gives 115.
        int width = panelWidth - 8 - 5 - 19;
        for (int i = 0; i < player.getEventCount(); i++) {
            total += countLines(player.describeEvent(i), width) * 9;
            total += 3;
        }
        // Draws through GameCanvas.currentGraphics, translated to (x, y) and translated back at
        // the end, so everything below uses coordinates relative to the log.
        Graphics buffer = GameCanvas.currentGraphics;
        GameCanvas.currentGraphics.translate(x, y);
        buffer.setColor(1052688);
        buffer.fillRect(0, 0, width + 19, total);
        int cy = 5;
        for (int i = 0; i < player.getEventCount(); i++) {
            int type = player.getEventType(i);
            int j = cy - 3;
            // The clip is saved for each event because the icon cases narrow it, and it is
            // restored before the text is drawn.
            int clipX = buffer.getClipX();
            int clipY = buffer.getClipY();
            int clipWidth = buffer.getClipWidth();
            int clipHeight = buffer.getClipHeight();
            switch (type) {
                case 1:
                    socialIcon.draw(2, j, buffer);
                    break;
                case 2:
                case 3:
                case 4:
                case 10:
                case 11:
                case 30:
                case 31:
                    // infoIcon holds several 12 by 13 cells. Drawing it at -10 or at 2 inside the
                    // same clip picks different cells for these two groups of events.
                    buffer.clipRect(2, j, 12, 13);
                    infoIcon.draw(-10, j, buffer);
                    break;
                case 5:
                    shipIcon.draw(2, j + 2, buffer);
                    break;
                case 6:
                    houseIcon.draw(2, j, buffer);
                    break;
                case 7:
                case 8:
                case 9:
                case 20:
                case 21:
                case 22:
                    buffer.clipRect(2, j, 12, 13);
                    infoIcon.draw(2, j, buffer);
                    break;
                default:
                    break;
            }
            buffer.setClip(clipX, clipY, clipWidth, clipHeight);
            // Each event's text starts at x 19 and wraps at width + 19. cy advances by the same
            // line count used for measuring.
            drawWrapped(buffer, player.describeEvent(i), 19, cy, width + 19, total);
            cy += countLines(player.describeEvent(i), width) * 9;
            cy += 3;
        }
        buffer.translate(-x, -y);
        return total;
    }

    /**
     * Draws the title screen and its variants. Background tiles and colony art come first, then
     * either the high-score list, the new game setup box, or the title with the sliding menu. An
     * open subPanel or popup takes the place of the menu.
     */
    private void drawMainMenu(Graphics gc) {
        h = GameCanvas.screenHeight;
        for (int tx = 0; tx < GameCanvas.screenWidth; tx += MainMidlet.gameEngine.backgroundImage.width) {
            for (int ty = 0; ty < GameCanvas.screenHeight; ty += MainMidlet.gameEngine.backgroundImage.height) {
                MainMidlet.gameEngine.backgroundImage.draw(tx, ty, gc);
            }
        }
        int backgroundY = h - MainMidlet.gameEngine.colonyBackground.height;
        MainMidlet.gameEngine.colonyBackground.draw(GameCanvas.screenWidth - MainMidlet.gameEngine.colonyBackground.width >> 1, backgroundY, gc);
        int moonY = backgroundY - MainMidlet.gameEngine.colonyBackground.height;
        MainMidlet.gameEngine.colonyMoon.draw(10, moonY, gc);
        // The menu box is 10 pixels per row plus 18 for the frame. It is centered, and drawn 10
        // pixels lower on screens at least 176 wide.
        int boxH = (items == null ? 0 : items.size()) * 10 + 18;
        int boxX = (w - 100) / 2;
        int boxY = (h - boxH) / 2;
        if (GameCanvas.screenWidth >= 176) {
            boxY += 10;
        }
        // counter is set so that slideY equals openSize - 300. The box starts about 300 pixels
        // above its place and drops 5 pixels a frame until openSize reaches counter. isOpen turns
        // on once its bottom is on screen.
        counter = boxY + 300;
        int slideY = boxY - counter + openSize;
        if (openSize < counter) {
            openSize += 5;
        }
        if (slideY + boxH > 0) {
            isOpen = true;
        }
        if (MainMidlet.gameEngine.showScores) {
            String s = MainMidlet.getPref("score_list");
            int titleX = (w - (s.length() << 3)) / 2;
            int titleY = 5;
            if (GameCanvas.screenHeight >= 160) {
                titleY = 15;
            }
            MainMidlet.drawText(0, gc, s, titleX, titleY, 0);
            int rowY = titleY + 20;
            // Lists every high score except the last entry, 11 pixels apart (16 on wide screens),
            // and stops before the bottom line. Entries with amount 0 show the empty text.
            for (int i = 0; i < MainMidlet.gameEngine.highScores.length - 1; i++) {
                String entry;
                if (MainMidlet.gameEngine.highScores[i].amount > 0) {
                    entry = "" + (i + 1) + ". " + MainMidlet.gameEngine.highScores[i].name;
                } else {
                    entry = "" + (i + 1) + ". " + MainMidlet.getPref("empty");
                }
                int entryX = 5;
                if (GameCanvas.screenWidth >= 176) {
                    entryX += 10;
                }
                MainMidlet.drawText(0, gc, entry, entryX, rowY, 0);
                String points = "" + MainMidlet.gameEngine.highScores[i].amount;
                int pointsX = w - 5 - (points.length() << 3);
                if (GameCanvas.screenWidth >= 176) {
                    pointsX -= 10;
                }
                MainMidlet.drawText(0, gc, points, pointsX, rowY, 0);
                rowY += 11;
                if (GameCanvas.screenWidth >= 176) {
                    rowY += 5;
                }
                if (rowY >= h - 11) {
                    break;
                }
            }
            return;
        }
        if (MainMidlet.gameEngine.setupActive) {
            // new game setup screen
            String s = MainMidlet.getPref("new_game");
            int titleX = (w - (s.length() << 3)) / 2;
            int titleY = 5;
            if (GameCanvas.screenHeight > 160) {
                titleY = 10;
            }
            MainMidlet.drawText(0, gc, s, titleX, titleY, 0);
            MainMidlet.drawText(0, gc, MainMidlet.getPref("back"), 4, h - 10, 0);
            String next = MainMidlet.getPref("next");
            MainMidlet.drawText(0, gc, next, w - (next.length() << 3) - 4, h - 10, 0);
            // The setup box slides in from the left at 10 pixels a frame, using blinkPhase as its
            // offset until it equals boxW.
            int boxW = w - 5;
            blinkPhase += 10;
            if (blinkPhase >= boxW) {
                blinkPhase = boxW;
            }
            int px = 0 - boxW + blinkPhase;
            int py = (h - 94) / 2;
            gc.setColor(1052688);
            gc.fillRect(px, py + 9, boxW - 4, 76);
            drawRightFrame(gc, px, py, boxW, 94);
            // Rows are 11 pixels apart: a player header, name (row 0), species (row 1), an
            // opponents header, count (row 2), level (row 3) and start (row 4). The headers are
            // not selectable, which matches the five setup rows that moveUp and moveDown cycle.
            int rowY = py + 10;
            MainMidlet.drawText(0, gc, MainMidlet.getPref("player"), px + 2 + 10, rowY, 0);
            gc.setColor(2171169);
            gc.drawLine(px, rowY + 8, px + boxW - 5, rowY + 8);
            gc.setColor(5329747);
            gc.drawLine(px, rowY + 9, px + boxW - 5, rowY + 9);
            rowY += 11;
            if (selectedIndex == 0) {
                drawHighlightBar(gc, px - 4, rowY - 7, boxW - 6);
            }
            MainMidlet.drawText(1, gc, MainMidlet.getPref("name"), px + 2, rowY + 2, 0);
            gc.setColor(2171169);
            gc.drawLine(px, rowY + 9, px + boxW - 5, rowY + 9);
            int nameX = px + boxW - 10 - (MainMidlet.gameEngine.newPlayer.name.length() << 3);
            MainMidlet.drawText(0, gc, MainMidlet.gameEngine.newPlayer.name, nameX, rowY, 0);
            rowY += 11;
            if (selectedIndex == 1) {
                drawHighlightBar(gc, px - 4, rowY - 7, boxW - 6);
            }
            MainMidlet.drawText(1, gc, MainMidlet.getPref("player_spec"), px + 2, rowY + 2, 0);
            String race = Player2.speciesNames[MainMidlet.gameEngine.newPlayer.race];
            MainMidlet.drawText(0, gc, race, px + boxW - 10 - (race.length() << 3), rowY, 0);
            gc.setColor(5329747);
            gc.drawLine(px, rowY + 9, px + boxW - 5, rowY + 9);
            gc.setColor(2171169);
            gc.drawLine(px, rowY + 10, px + boxW - 5, rowY + 10);
            rowY += 11;
            MainMidlet.drawText(0, gc, MainMidlet.getPref("opponents"), px + 2 + 10, rowY, 0);
            gc.setColor(2171169);
            gc.drawLine(px, rowY + 8, px + boxW - 5, rowY + 8);
            gc.setColor(5329747);
            gc.drawLine(px, rowY + 9, px + boxW - 5, rowY + 9);
            rowY += 11;
            if (selectedIndex == 2) {
                drawHighlightBar(gc, px - 4, rowY - 7, boxW - 6);
            }
            MainMidlet.drawText(1, gc, MainMidlet.getPref("count"), px + 2, rowY + 2, 0);
            String value = "" + MainMidlet.gameEngine.opponentCount;
            MainMidlet.drawText(0, gc, value, px + boxW - 10 - (value.length() << 3), rowY, 0);
            gc.setColor(2171169);
            gc.drawLine(px, rowY + 9, px + boxW - 5, rowY + 9);
            rowY += 11;
            if (selectedIndex == 3) {
                drawHighlightBar(gc, px - 4, rowY - 7, boxW - 6);
            }
            MainMidlet.drawText(1, gc, MainMidlet.getPref("level"), px + 2, rowY + 2, 0);
            switch (MainMidlet.gameEngine.difficulty) {
                case 0:
                    value = MainMidlet.getPref("easy");
                    break;
                case 1:
                    value = MainMidlet.getPref("medium");
                    break;
                case 2:
                    value = MainMidlet.getPref("hard");
                    break;
                default:
                    break;
            }
            MainMidlet.drawText(0, gc, value, px + boxW - 10 - (value.length() << 3), rowY, 0);
            gc.setColor(5329747);
            gc.drawLine(px, rowY + 9, px + boxW - 5, rowY + 9);
            gc.setColor(2171169);
            gc.drawLine(px, rowY + 10, px + boxW - 5, rowY + 10);
            rowY += 11;
            if (selectedIndex == 4) {
                drawHighlightBar(gc, px - 4, rowY - 7, boxW - 6);
            }
            String start = MainMidlet.getPref("start_game");
            MainMidlet.drawText(0, gc, start, px + (boxW - 4 - (start.length() << 3)) / 2, rowY, 0);
            if (textEditor != null) {
                textEditor.drawEditor(gc);
            }
            return;
        }
        int shipX = (w - MainMidlet.gameEngine.spaceship.getWidth()) / 2;
        int shipY = h - MainMidlet.gameEngine.spaceship.getHeight() - 10;
        gc.drawImage(MainMidlet.gameEngine.spaceship, shipX, shipY, 20);
        int titleX = (w - MainMidlet.gameEngine.titleImage.getWidth()) / 2;
        gc.drawImage(MainMidlet.gameEngine.titleImage, titleX, 0, 20);
        // On the title screen, an open list or popup replaces the menu box.
        if (subPanel != null) {
            subPanel.paintList(gc);
            return;
        }
        if (popup != null) {
            popup.paint(gc);
            return;
        }
        if (isOpen) {
            drawMenuBox(gc, boxX, slideY, 100, boxH);
        }
    }

    /**
     * Builds the menu frame from a left frame and a 45-pixel right frame. Each item is then
     * centered in its own 10-pixel row, with the highlight under the selected one and a divider
     * below every row. Item x and y are ignored.
     */
    private void drawMenuBox(Graphics gc, int x, int y, int width, int height) {
        gc.setColor(1052688);
        gc.fillRect(x + 4, y + 9, width - 8, height - 18);
        drawLeftFrame(gc, x, y, width - 45, height);
        drawRightFrame(gc, x + width - 45, y, 45, height);
        int innerW = width - 8;
        int py = y + 9;
        int px = x + 4;
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                MenuItem o = (MenuItem) items.elementAt(i);
                if (selectedIndex == i) {
                    drawHighlightBar(gc, px - 4, py - 6, innerW - 2);
                }
                MainMidlet.drawText(0, gc, o.text, px + innerW / 2, py + 1, 1);
                py += 10;
                gc.setColor(2171169);
                gc.drawLine(px, py - 1, px + innerW - 1, py - 1);
            }
        }
    }

    /**
     * Draws the tax scale: five segments of scaleW / 5, labelled 10 to 50, with a filled part
     * showing the current rate. With w 120, scaleW is 97, a segment is 19, and tax 30 fills 57
     * pixels.
     */
    private void drawTaxScreen(Graphics gc) {
        openSize = targetSize;
        drawMenuBox(gc, x, y, w, h);
        String s = MainMidlet.getPref("tax");
        MainMidlet.drawText(0, gc, s, x + (w - (s.length() << 3)) / 2, y + 11, 0);
        gc.setColor(2171169);
        gc.drawLine(x + 4, y + 20, x + w - 5, y + 20);
        gc.drawLine(x + 6 + 5, y + 20, x + 6 + 5, y + 30);
        gc.drawLine(x + w - 5 - 7, y + 20, x + w - 5 - 7, y + 30);
        int scaleW = w - 5 - 7 - 6 - 5;
        int fill = scaleW / 5 * (MainMidlet.gameEngine.player.tax / 10);
        drawHighlightBar(gc, x + 6 + 1, y + 15, fill);
        for (int step = 1; step < 6; step++) {
            gc.drawLine(x + 6 + 5 + step * (scaleW / 5), y + 20, x + 6 + 5 + step * (scaleW / 5), y + 30);
            MainMidlet.drawText(1, gc, "" + step * 10, x + 6 + 5 + (step - 1) * (scaleW / 5) + 3, y + 23, 0);
        }
        arrowLeft.draw(x + 6, y + 12 + 11, gc);
        arrowRight.draw(x + w - 9, y + 12 + 11, gc);
    }

    /**
     * Draws one 11-pixel row per player in the sorted order of playerIds, with a divider above
     * each row and one under the last. It relies on the arrays filled by the kind 17 constructor.
     */
    private void drawScoreScreen(Graphics gc) {
        openSize = targetSize;
        drawMenuBox(gc, x, y, w, h);
        String s = MainMidlet.getPref("now_score");
        MainMidlet.drawText(0, gc, s, x + (w - MainMidlet.textWidth(0, s) >> 1), y + 11, 0);
        for (int i = 0; i < playerIds.length + 1; i++) {
            gc.setColor(2171169);
            gc.drawLine(x + 4, y + 20 + i * 11, x + w - 5, y + 20 + i * 11);
            if (i < playerIds.length) {
                MainMidlet.drawText(0, gc, MainMidlet.gameEngine.findPlayer(playerIds[i]).name, x + 6, y + 20 + i * 11 + 2, 0);
                String score = "" + scores[i];
                MainMidlet.drawText(0, gc, score, x + w - 6 - (score.length() << 3), y + 20 + i * 11 + 2, 0);
            }
        }
    }

    // word-wraps text between x and right, stops when bottom is reached
    public static boolean drawWrapped(Graphics gc, String s, int x, int y, int right, int bottom) {
        // Words are placed left to right, 5 pixels apart. A word that would cross right starts a
        // new 9-pixel line, and reaching bottom stops drawing. A space at index 0 counts as no
        // space, and at most 1000 segments are drawn.
        int pos = 0;
        int cx = x;
        int cy = y;
        for (int safetyLimit = 0; safetyLimit < 1000; safetyLimit++) {
            int spacePos = s.indexOf(' ', pos);
            int newlinePos;
            boolean newLine;
            // A newline ends the line when it comes before the next space, or no space follows.
            if ((newlinePos = s.indexOf('\n', pos)) >= 0 && (newlinePos < spacePos || spacePos < 0)) {
                spacePos = newlinePos;
                newLine = true;
            } else {
                newLine = false;
            }
            if (spacePos <= 0) {
                spacePos = s.length();
            }
            String segment = s.substring(pos, spacePos);
            int segmentWidth;
            if ((segmentWidth = MainMidlet.textWidth(1, segment)) + cx > right) {
                cy += 9;
                cx = x;
                if (cy >= bottom) {
                    return false;
                }
            }
            MainMidlet.drawText(1, gc, segment, cx, cy, 0);
            cx += segmentWidth + 5;
            pos = spacePos + 1;
            if (spacePos >= s.length()) {
                break;
            }
            if (newLine) {
                cy += 9;
                cx = x;
                if (cy >= bottom) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Counts wrapped lines using the same word widths and 5-pixel gaps as drawWrapped, but treats
     * only spaces as breaks. Three 40-pixel words in width 100 give row widths of 45, then 90,
     * then overflow on the third word: 2 lines.
     */
    private static int countLines(String s, int width) {
        int pos = 0;
        int lines = 0;
        int rowWidth = 0;
        for (int safetyLimit = 0; safetyLimit < 1000; safetyLimit++) {
            int spacePos;
            if ((spacePos = s.indexOf(' ', pos)) <= 0) {
                spacePos = s.length();
            }
            int segmentWidth;
            if ((segmentWidth = MainMidlet.textWidth(1, s.substring(pos, spacePos))) + rowWidth > width) {
                lines++;
                rowWidth = 0;
            }
            rowWidth += segmentWidth + 5;
            pos = spacePos + 1;
            if (spacePos >= s.length()) {
                break;
            }
        }
        return lines + 1;
    }

    /**
     * Builds a text editor panel: a kind 0 card, 106 by 32, that is fully open at once and has a
     * centered title label. Its text is padded with spaces to maxChars so every slot can be
     * edited. The caller keeps it in textEditor, where selectedIndex is the cursor.
     */
    public static Panel createEditor(String title, int x, int y, String value, int reserved) {
        Panel editor = new Panel(0, x, y, 106, 32, 3158064, null);
        editor.opensSideways = false;
        editor.openSize = 32;
        editor.targetSize = 32;
        editor.text = value;
        editor.addLabel(editor.x + (editor.w - (title.length() << 3)) / 2, editor.y + 4, title, true);
        editor.blinkTick = 0;
        // pad the text to the full editor length
        for (int length = editor.text.length(); length < editor.maxChars; length++) {
            editor.text = editor.text + " ";
        }
        return editor;
    }

    /**
     * Draws the card, a field, and one 9-pixel slot per character with an underline. The selected
     * slot's underline is hidden while blinkTick is 5 or less.
     */
    private void drawEditor(Graphics gc) {
        paint(gc);
        gc.setColor(2565927);
        gc.fillRect(x + 5, y + 4 + 10, w - 10, 13);
        for (int i = 0; i < maxChars; i++) {
            gc.setColor(65280);
            int cx = x + 8 + i * 9;
            // blinking cursor under the selected character
            if (i != selectedIndex || blinkTick > 5) {
                gc.drawLine(cx, y + 16 + 9, cx + 6, y + 16 + 9);
            }
            if (i < text.length()) {
                MainMidlet.drawText(0, gc, text.substring(i, i + 1), cx, y + 16, 1);
            }
            // blinkTick advances once per frame through the selected slot and wraps from 11 back
            // to 1, so the cursor is off for 5 frames and on for 6.
            if (i == selectedIndex) {
                if (blinkTick > 10) {
                    blinkTick = 0;
                }
                blinkTick++;
            }
        }
    }

    /**
     * Builds a list panel of kind 0 that is fully open at once. Rows run from y + 25 to 35 pixels
     * above the bottom, leaving room for the detail box, and type picks the right-column header.
     * Types 40 to 44 are text lists with no headers, whose rows run down to 5 pixels above the
     * bottom. Type 40 also adds the main_help title and a footer panel under the list.
     */
    public static Panel createList(int type, int x, int y, int width, int height, int color) {
        Panel list = new Panel(0, x, y, width, height, color, null);
        list.targetSize = height;
        list.listType = type;
        list.listTop = list.y + 25;
        list.listBottom = list.y + height - 35;
        list.listLeft = list.x + 5;
        list.opensSideways = false;
        list.openSize = height;
        String header = "";
        switch (list.listType) {
            case 1:
                header = MainMidlet.getPref("space");
                break;
            case 2:
                header = MainMidlet.getPref("drive");
                break;
            case 3:
                header = MainMidlet.getPref("armor_def");
                break;
            case 4:
                header = MainMidlet.getPref("speed");
                break;
            case 5:
                header = MainMidlet.getPref("power");
                break;
            case 10:
                header = MainMidlet.getPref("turns");
                list.random = new Random();
                // The build list needs random for the design preview particles, and its rows end
                // one pixel higher.
                list.listBottom--;
                break;
            case 40:
                list.listTop -= 6;
                list.listBottom = list.y + height - 5;
                list.addCenteredText(MainMidlet.getPref("main_help"), true);
                list.footer = new Panel(41, list.x, list.y + list.h + 2, list.w, 15, color, null);
                list.setFooter(MainMidlet.getPref("close"), MainMidlet.getPref("softselect"));
                return list;
            case 42:
            case 44:
                list.listTop -= 6;
                list.listBottom = list.y + height - 5;
                list.pinnedScroll = true;
                return list;
            case 43:
                list.listTop -= 6;
                list.listBottom = list.y + height - 5;
                list.helpScreen = 16;
                return list;
            default:
                break;
        }
        // Compares by reference with the literal "", which header keeps when no case sets it.
        if (header != "") {
            list.addLabel(list.x + list.w - MainMidlet.textWidth(1, header) - 5, list.listTop - 10, header, false);
        }
        list.addLabel(list.x + 5, list.listTop - 10, MainMidlet.getPref("name"), false);
        return list;
    }

    /**
     * Replaces the footer text with a left-aligned caption and a right-aligned caption. Nothing
     * happens when the list has no footer.
     */
    public final void setFooter(String left, String right) {
        if (footer != null) {
            if (footer.labels != null) {
                footer.labels.removeAllElements();
            }
            footer.addLabel(footer.x + 5, footer.y + 4, left, false);
            footer.addLabel(footer.x + footer.w - MainMidlet.textWidth(1, right) - 5, footer.y + 4, right, false);
        }
    }

    /**
     * Appends a choice and recounts how many rows fit: row i fits while listTop + 8i + 8 stays
     * above listBottom. With listTop 25 and listBottom 69 pixels below the top, rows 0 to 4 fit,
     * so five rows are visible.
     */
    public final void addChoice(String txt, int value) {
        if (choices == null) {
            choices = new Vector();
        }
        MenuItem o = new MenuItem();
        o.text = txt;
        o.value = value;
        choices.addElement(o);
        visibleCount = 0;
        for (int i = 0; i < choices.size() && listTop + (i << 3) + 5 + 3 < listBottom; i++) {
            visibleCount++;
        }
        // not everything fits: make room for the scroll bar
        if (visibleCount < choices.size()) {
            listLeft = x + 5 + 8;
            if (arrowUp == null) {
                arrowUp = PackedImage.getFrame("cur_up");
                arrowDown = PackedImage.getFrame("cur_down");
                scrollThumb = PackedImage.getFrame("pol");
            }
        }
    }

    /**
     * Draws the card, then the visible choices from scrollOffset, 8 pixels apart, each with a
     * right-hand value that depends on listType. Unless pinnedScroll is set, the selected row gets
     * a highlight, and for list types 1 to 5 and 10 a detail box below listBottom. visibleCount is
     * recounted along the way, and the scroll bar and footer are drawn last.
     */
    public final void paintList(Graphics gc) {
        paint(gc);
        int lastY = 0;
        gc.setColor(4573456);
        gc.setStrokeStyle(1);
        gc.drawLine(x + 5, listTop - 10 + 5 + 2, x + w - 5, listTop - 10 + 5 + 2);
        gc.setStrokeStyle(0);
        visibleCount = 0;
        if (choices != null) {
            for (int i = scrollOffset; i < choices.size(); i++) {
                MenuItem o = (MenuItem) choices.elementAt(i);
                int rowY;
                if ((rowY = listTop + (i - scrollOffset << 3)) + 5 + 3 >= listBottom) {
                    break;
                }
                if (selectedIndex == i && !pinnedScroll) {
                    gc.setColor(39643);
                    gc.fillRect(listLeft, rowY, w - 5 - (listLeft - x), MainMidlet.fontHeight(1));
                    int value = o.value;
                    if (listType > 0 && listType <= 5) {
                        drawBevelBox(gc, x + 5, listBottom, w - 10, 30);
                    }
                    if (listType == 10) {
                        if (value >= 4095) {
                            drawBevelBox(gc, x + 5, listBottom, w - 10 - 35, 30);
                        } else {
                            drawBevelBox(gc, x + 5, listBottom, w - 10, 30);
                        }
                    }
                    switch (listType) {
                        case 1:
                            drawKeyValue(gc, listBottom + 5, "cost", "$ " + Player2.formatNumber(ItemData.hulls[value].cost));
                            drawKeyValue(gc, listBottom + 5 + 8, "space", "" + ItemData.hulls[value].amount);
                            break;
                        case 2:
                            drawKeyValue(gc, listBottom + 5, "space", "" + ItemData.engines[value].amount);
                            drawKeyValue(gc, listBottom + 5 + 8, "cost", "$ " + Player2.formatNumber(ItemData.engines[value].cost));
                            drawKeyValue(gc, listBottom + 5 + 8 + 8, "drive", "" + ItemData.engines[value].rate);
                            break;
                        case 3:
                            drawKeyValue(gc, listBottom + 5, "space", "" + ItemData.armors[value].amount);
                            drawKeyValue(gc, listBottom + 5 + 8, "cost", "$ " + Player2.formatNumber(ItemData.armors[value].cost));
                            drawKeyValue(gc, listBottom + 5 + 8 + 8, "armor_def", "" + ItemData.armors[value].rate);
                            break;
                        case 4:
                            drawKeyValue(gc, listBottom + 5, "space", "" + ItemData.computers[value].amount);
                            drawKeyValue(gc, listBottom + 5 + 8, "cost", "$ " + Player2.formatNumber(ItemData.computers[value].cost));
                            drawKeyValue(gc, listBottom + 5 + 8 + 8, "speed", "" + ItemData.computers[value].rate);
                            break;
                        case 5:
                            drawKeyValue(gc, listBottom + 5, "space", "" + ItemData.weapons[value].amount);
                            drawKeyValue(gc, listBottom + 5 + 8, "cost", "$ " + Player2.formatNumber(ItemData.weapons[value].cost));
                            drawKeyValue(gc, listBottom + 5 + 8 + 8, "power", "" + ItemData.weapons[value].rate);
                            break;
                        case 10:
                            if (value == Colony.B_HOUSES) {
                                // Descriptions are rendered into descImage only when the selection
                                // has changed, and drawn from that cache every frame.
                                if (descIndex != selectedIndex) {
                                    prepareDescImage(w - 13, 25, 2171169);
                                    drawWrapped(descImage.getGraphics(), MainMidlet.getPref("increment_population"), 0, 0, w - 13, 25);
                                }
                            } else if (value == Colony.B_COMMODITIES) {
                                if (descIndex != selectedIndex) {
                                    prepareDescImage(w - 13, 25, 2171169);
                                    drawWrapped(descImage.getGraphics(), MainMidlet.getPref("increment_money"), 0, 0, w - 13, 25);
                                }
                            } else if (value == Colony.B_COLONIST) {
                                if (descIndex != selectedIndex) {
                                    prepareDescImage(w - 13, 25, 2171169);
                                    drawWrapped(descImage.getGraphics(), MainMidlet.getPref("about_colony_ship"), 0, 0, w - 13, 25);
                                }
                            } else {
                                if (value >= 4095) {
                                    // a ship design: stats and a picture
                                    Ship s = MainMidlet.gameEngine.player.designs[value - 4095];
                                    int px = x + 8;
                                    int py = listBottom + 5;
                                    int textW = w - 10 - 35;
                                    // A design that does not fit its hull shows two text lines in
                                    // place of its stats.
                                    if (s.getRemaining() < 0) {
                                        int ny = py + 5;
                                        MainMidlet.drawText(1, gc, MainMidlet.getPref("not_real"), px + (textW - MainMidlet.textWidth(1, MainMidlet.getPref("not_real"))) / 2, ny, 0);
                                        ny += 8;
                                        MainMidlet.drawText(1, gc, MainMidlet.getPref("project"), px + (textW - MainMidlet.textWidth(1, MainMidlet.getPref("project"))) / 2, ny, 0);
                                    } else {
                                        MainMidlet.drawText(1, gc, MainMidlet.getPref("speed") + ":", px, py, 0);
                                        MainMidlet.drawText(1, gc, "" + s.getSpeed(), px + 50, py, 0);
                                        int ny = py + 8;
                                        MainMidlet.drawText(1, gc, MainMidlet.getPref("attack") + ":", px, ny, 0);
                                        MainMidlet.drawText(1, gc, "" + s.getAttack(), px + 50, ny, 0);
                                        ny += 8;
                                        MainMidlet.drawText(1, gc, MainMidlet.getPref("define") + ":", px, ny, 0);
                                        MainMidlet.drawText(1, gc, "" + s.getDefence(), px + 50, ny, 0);
                                    }
                                    int iconX = x + 5 + w - 10 - 30;
                                    MainMidlet.gameEngine.selectedShipImage.draw(iconX, listBottom + 2, gc);
                                    gc.setColor(0);
                                    gc.fillRect(iconX + 1, listBottom + 3, 26, 26);
                                    // The preview dots need random, which createList creates for
                                    // type 10.
                                    if (Math.abs(random.nextInt() % 3) == 0) {
                                        spawnParticle(iconX + 1, listBottom + 2, 25, 25);
                                    }
                                    drawParticles(gc);
                                    int hull = MainMidlet.gameEngine.player.designs[value - 4095].getPart(28);
                                    MainMidlet.gameEngine.drawPartIcon(gc, iconX, listBottom + 1, hull, MainMidlet.gameEngine.player.ownerId, 30, false);
                                    break;
                                }
                                if (value < Colony.B_HOUSES && descIndex != selectedIndex) {
                                    prepareDescImage(w - 13, 25, 2171169);
                                    drawWrapped(descImage.getGraphics(), ItemData.buildings[value].description, 0, 0, w - 13, 25);
                                }
                            }
                            if (descImage != null) {
                                gc.drawImage(descImage, x + 8, listBottom + 5, 20);
                            }
                            break;
                        default:
                            break;
                    }
                    MainMidlet.drawText(1, gc, o.text, listLeft, rowY, 20);
                } else {
                    MainMidlet.drawText(1, gc, o.text, listLeft, rowY, 20);
                }
                int value = o.value;
                String s = "";
                switch (listType) {
                    case 1:
                        s = "" + ItemData.hulls[value].amount;
                        break;
                    case 2:
                        s = "" + ItemData.engines[value].rate;
                        break;
                    case 3:
                        s = "" + ItemData.armors[value].rate;
                        break;
                    case 4:
                        s = "" + ItemData.computers[value].rate;
                        break;
                    case 5:
                        s = "" + ItemData.weapons[value].rate;
                        break;
                    case 10:
                        if (planet == null) {
                            s = "0";
                            break;
                        }
                        // Turns left are computed from the net production for the colony owner.
                        s = "" + planet.colony.getTurnsLeft(value, planet.getNetProduction(MainMidlet.gameEngine.findPlayer(planet.colony.owner)));
                        break;
                    default:
                        break;
                }
                MainMidlet.drawText(1, gc, s, x + w - MainMidlet.textWidth(1, s) - 10, rowY, 0);
                lastY = rowY;
                visibleCount++;
            }
        }
        if (listType != 11) {
            if (arrowUp != null) {
                arrowUp.draw(x + 5, listTop, gc);
                arrowDown.draw(x + 5, lastY, gc);
                // The thumb moves over the track between the up arrow and the last row, in
                // proportion to selectedIndex over size. 10 choices, a 30-pixel track and index 3
                // give 10 pixels. With pinnedScroll, size is the number of scroll positions
                // instead.
                int track = lastY - (listTop + arrowUp.height + 2 + scrollThumb.height);
                int size = choices.size();
                if (pinnedScroll) {
                    size -= visibleCount;
                } else {
                    size--;
                }
                int thumbY = 1 + listTop + arrowUp.height + track * selectedIndex / size;
                scrollThumb.draw(x + 5, thumbY, gc);
            }
            if (footer != null) {
                footer.paint(gc);
            }
        }
    }

    /**
     * Creates descImage on first use with a fixed height of 25 and clears it. It records which
     * selection the image now holds, so paintList can skip redrawing it.
     */
    private void prepareDescImage(int width, int height, int color) {
        if (descImage == null) {
            descImage = Image.createImage(width, 25);
        }
        Graphics g = descImage.getGraphics();
        g.setColor(2171169);
        g.fillRect(0, 0, width, 25);
        descIndex = selectedIndex;
    }

    /**
     * Prints a translated key with a colon at the left and the value right-aligned, each 10 pixels
     * in from its side.
     */
    private void drawKeyValue(Graphics gc, int py, String key, String value) {
        MainMidlet.drawText(1, gc, MainMidlet.getPref(key) + ":", x + 10, py, 0);
        MainMidlet.drawText(1, gc, value, x + w - 10 - MainMidlet.textWidth(1, value), py, 0);
    }

    /**
     * Moves the list selection up. In pinned mode, selection and offset move together and stop at
     * the top. Otherwise the selection wraps to the last choice and the list scrolls so the last
     * page shows: 12 choices with 5 visible select 11 at offset 7.
     */
    public final void scrollUp() {
        if (choices != null) {
            if (pinnedScroll) {
                if (scrollOffset > 0) {
                    scrollOffset--;
                    selectedIndex--;
                }
            } else {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = choices.size() - 1;
                    scrollOffset = selectedIndex - visibleCount + 1;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }
                if (selectedIndex < scrollOffset) {
                    scrollOffset--;
                }
            }
        }
    }

    /**
     * Moves the list selection down. In pinned mode it stops once the last page is in view.
     * Otherwise, moving past the end returns to the first choice and offset 0, and the list
     * scrolls one row when the selection passes the visible rows.
     */
    public final void scrollDown() {
        if (choices != null) {
            if (pinnedScroll) {
                if (scrollOffset < choices.size() - visibleCount) {
                    scrollOffset++;
                    selectedIndex++;
                }
            } else {
                selectedIndex++;
                if (selectedIndex >= choices.size()) {
                    selectedIndex--;
                    selectedIndex = 0;
                    scrollOffset = 0;
                }
                if (selectedIndex >= scrollOffset + visibleCount) {
                    scrollOffset++;
                }
            }
        }
    }

    /**
     * Adds a title label centered over the panel width: large font at y + 4, small font at y + 6.
     */
    public final void addCenteredText(String t, boolean largeFont) {
        if (largeFont) {
            addLabel(x + (w - MainMidlet.textWidth(0, t)) / 2, y + 4, t, largeFont);
            return;
        }
        addLabel(x + (w - MainMidlet.textWidth(1, t)) / 2, y + 6, t, largeFont);
    }

    /**
     * Returns the value of the selected choice, or 0 when the list has no choices.
     */
    public final int selectedValue() {
        MenuItem o;
        if (choices != null && (o = (MenuItem) choices.elementAt(selectedIndex)) != null) {
            return o.value;
        }
        return 0;
    }

    // splits s into list rows that fit the list width
    public final void wrapText(String s) {
        // Fills the list with one choice per text line, each valued by its line number. Widths are
        // estimated at 5 pixels per character. A word that would pass width starts a new line, and
        // a newline ends the line. A list 118 wide with listLeft at x + 5 gives width 98, about 19
        // characters.
        int pos = 0;
        int row = 0;
        int rowWidth = 0;
        String line = "";
        int width = w - 15 - (listLeft - x);
        int safetyLimit = 0;
        while (safetyLimit < 1000) {
            int spacePos = s.indexOf(' ', pos);
            int newLineFlag;
            int newlinePos = s.indexOf('\n', pos);
            if (newlinePos >= 0 && (newlinePos < spacePos || spacePos < 0)) {
                spacePos = newlinePos;
                newLineFlag = 1;
            } else {
                newLineFlag = 0;
            }
            if (spacePos <= 0) {
                spacePos = s.length();
            }
            String segment = s.substring(pos, spacePos);
            int segmentWidth = (segment.length() + 1) * 5;
            if (segmentWidth + rowWidth > width) {
                addChoice(line, row);
                line = segment;
                row++;
                rowWidth = 5 * segment.length();
            } else {
                if (line.length() > 0) {
                    line += " ";
                }
                line += segment;
                rowWidth += 5 * segment.length() + 5;
            }
            if (newLineFlag != 0) {
                addChoice(line, row);
                line = "";
                row++;
                rowWidth = 0;
            }
            pos = spacePos + 1;
            if (spacePos < s.length()) {
                safetyLimit++;
                continue;
            }
            if (line.length() > 0) {
                addChoice(line, row);
                return;
            }
            break;
        }
    }

    /**
     * Draws a header centered on the screen, with arrowLeft near the left end and arrowRight near
     * the right end. The right arrow's position is computed from w and x.
     */
    public final void drawTitleText(Graphics g, int x, int y, String header) {
        int px = x + 12;
        int arrowCount = 3;
        if (GameCanvas.screenWidth <= 160) {
            arrowCount = 1;
        }
        for (int i = 0; i < arrowCount; i++) {
            arrowLeft.draw(px, y - (arrowLeft.height >> 1), g);
        }
        int rightX = w - 12 - x - arrowLeft.width;
        for (int i = 0; i < arrowCount; i++) {
            arrowRight.draw(rightX, y - (arrowLeft.height >> 1), g);
        }
        MainMidlet.drawText(0, g, header, GameCanvas.screenWidth >> 1, y - (MainMidlet.fontHeight(0) >> 1), 1);
    }
}
