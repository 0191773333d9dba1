import javax.microedition.lcdui.Graphics;

/**
 * The economy and research screen, opened from the game menu ("science") and key 7. StarGame's
 * handleEconomyInput drives it. stage 0 is the economy page: row 0 the heading, rows 1..5 the five
 * branches, row 6 the research share. stages 1..maxStage list the technologies of that level and
 * stage 10 the artifacts the player has found. The statics draw the top bar that other screens
 * share and open the main-menu help.
 */
public final class EconomyScreen {
	public static PackedImage topPanelLeft;
	public static PackedImage topPanelMiddle;
	public static PackedImage topPanelRight;
	public int stage = 0;
	/**
	 * Written by StarGame when paging: where stage 0 was entered from.
	 */
	public int prevStage;
	public int maxStage;
	public int selectedIndex = 0;
	/**
	 * On technology pages the first row shown. On stage 0 of screens 128 px wide or less, the first
	 * of the three branch rows shown (1..3).
	 */
	public int firstRow = 1;
	public int width;
	private int bottom;
	/**
	 * Research per turn and production per turn at the current research share. StarGame updates
	 * them after changing the share; paint also does when the share changed another way.
	 */
	public int researchIncome;
	public int productionIncome;
	private int shownShare;
	/**
	 * The target that the open subPanel offers to research: a technology index, or 255 plus an
	 * artifact index.
	 */
	public int researchTarget;
	/**
	 * Set by StarGame after a new target is chosen. The page rows are rebuilt on the next use.
	 */
	public boolean dirty = false;
	public Panel subPanel = null;
	public int slideOffset = 0;
	public int helpScreen = 3;
	// research target codes of the rows on the shown technology or artifact page
	private int[] rows;
	private int rowCount;
	private int shownStage = -1;
	private int visibleRows;
	private PackedImage arrowLeft;
	private PackedImage arrowRight;
	private PackedImage turnIcon;

	public EconomyScreen(int width, int height) {
		this.width = width;
		// The status bar and buttons stay visible below the screen.
		this.bottom = height - 16;
		this.maxStage = MainMidlet.gameEngine.player.getMaxLevel();
		this.prevStage = this.maxStage;
		this.arrowLeft = PackedImage.getFrame("cur_left");
		this.arrowRight = PackedImage.getFrame("cur_right");
		this.turnIcon = PackedImage.getFrame("turn_symbol");
		this.visibleRows = (this.bottom - 4 - topPanelMiddle.height - 2) / (MainMidlet.fontHeight(1) + 3);
		this.updateIncome();
	}

	/**
	 * The screen slides in from the right, 20 px per frame, and takes no input until it is in.
	 */
	public final boolean isSlidingIn() {
		return this.slideOffset < this.width;
	}

	public final void moveDown() {
		if (this.isSlidingIn()) {
			return;
		}

		if (this.subPanel != null) {
			this.subPanel.moveDown();
			return;
		}

		if (this.stage == 0) {
			// Down wraps from row 6 to the heading, as up wraps the other way. On narrow screens
			// firstRow follows the selection as in StarGame's up handler.
			if (this.selectedIndex < 6) {
				++this.selectedIndex;
			} else {
				this.selectedIndex = 0;
			}

			if (this.width <= 128) {
				this.firstRow = this.selectedIndex - 1;
				if (this.firstRow <= 0) {
					this.firstRow = 1;
				}

				if (this.firstRow > 3) {
					this.firstRow = 3;
				}
			}

			return;
		}

		this.buildRows();
		if (this.selectedIndex < this.rowCount) {
			++this.selectedIndex;
		}

		if (this.firstRow < 1) {
			this.firstRow = 1;
		}

		if (this.selectedIndex >= this.firstRow + this.visibleRows) {
			++this.firstRow;
		}
	}

	/**
	 * On a technology not yet known whose requirements are met, or on a found artifact, asks
	 * whether to research it.
	 */
	public final void offerResearch() {
		this.buildRows();
		if (this.selectedIndex < 1 || this.selectedIndex > this.rowCount) {
			return;
		}

		int code = this.rows[this.selectedIndex - 1];
		Player2 owner = MainMidlet.gameEngine.player;
		if (code < 255 && (owner.hasTechBit(code) || !owner.meetsRequirements(ItemData.technologies[code]))) {
			return;
		}

		this.researchTarget = code;
		int lineHeight = MainMidlet.fontHeight(1);
		int panelWidth = 110;
		if (panelWidth > this.width - 10) {
			panelWidth = this.width - 10;
		}

		// Kind 8 puts its two items 22 and 12 px above the bottom; the caption and two lines go
		// above them.
		int panelHeight = 3 * lineHeight + 28;
		this.subPanel = new Panel(8, (this.width - panelWidth) / 2, (this.bottom - panelHeight) / 2, panelWidth, panelHeight, 3158064, null);
		this.subPanel.caption = targetName(code);
		this.subPanel.addLabel(-1, this.subPanel.y + 6 + lineHeight, MainMidlet.getPref("cost") + ": " + ItemData.getResearchCost(code), false);
		this.subPanel.addLabel(-1, this.subPanel.y + 6 + 2 * lineHeight, MainMidlet.getPref("turns") + ": " + StarGame.calcTurnsNeeded(owner, code, this.researchIncome), false);
	}

	public final void paint(Graphics graphics) {
		if (this.slideOffset < this.width) {
			this.slideOffset += 20;
			if (this.slideOffset > this.width) {
				this.slideOffset = this.width;
			}
		}

		int shift = this.width - this.slideOffset;
		graphics.translate(shift, 0);
		Player2 owner = MainMidlet.gameEngine.player;
		int lineHeight = MainMidlet.fontHeight(1);
		int barHeight = topPanelMiddle.height;
		MainMidlet.gameEngine.drawCard(graphics, 0, 0, this.width, this.bottom, 3158064, null);
		// Row 0 is the heading; left and right on it page through the stages.
		if (this.selectedIndex == 0) {
			graphics.setColor(40978);
			graphics.fillRect(10, 0, this.width - 20, barHeight - 2);
		}

		drawTopBar(graphics, 5, 0, this.width - 10);
		this.arrowLeft.draw(17, (barHeight - this.arrowLeft.height) >> 1, graphics);
		this.arrowRight.draw(this.width - 17 - this.arrowRight.width, (barHeight - this.arrowRight.height) >> 1, graphics);
		String title;
		if (this.stage == 0) {
			title = MainMidlet.getPref("science");
		} else if (this.stage == 10) {
			title = MainMidlet.getPref("artefacts");
		} else {
			title = MainMidlet.getPref("level") + " " + this.stage;
		}

		MainMidlet.drawText(0, graphics, title, this.width >> 1, (barHeight - MainMidlet.fontHeight(0)) >> 1, 1);
		int y = barHeight + 2;
		// Figures end at right: the turns with their icon, and left of them the percent column.
		int right = this.width - 8;
		int percentRight = right - MainMidlet.textWidth(1, "999") - this.turnIcon.width - this.arrowRight.width - 8;
		if (this.stage == 0) {
			if (this.shownShare != owner.researchShare) {
				this.updateIncome();
			}

			int first = 1;
			int last = 5;
			if (this.width <= 128) {
				first = this.firstRow;
				last = this.firstRow + 2;
			}

			for (int row = first; row <= last; ++row) {
				int branch = row - 1;
				this.drawSelection(graphics, y, lineHeight + 4, row);
				MainMidlet.drawText(1, graphics, Player2.scienceNames[branch] + ": " + owner.levels[branch], 6, y, 0);
				this.drawPercent(graphics, percentRight, y, owner.rates[branch], row);
				this.drawTurns(graphics, right, y, owner.estimateTurns(branch, this.productionIncome));
				// The progress toward the next level, as a 2 px bar under the row.
				graphics.setColor(2171169);
				graphics.fillRect(6, y + lineHeight + 1, right - 6, 2);
				graphics.setColor(40978);
				graphics.fillRect(6, y + lineHeight + 1, (right - 6) * owner.getProgressPercent(branch) / 100, 2);
				y += lineHeight + 5;
			}

			this.drawSelection(graphics, y, 2 * lineHeight + 2, 6);
			MainMidlet.drawText(1, graphics, MainMidlet.getPref("research") + ":", 6, y, 0);
			this.drawPercent(graphics, percentRight, y, owner.researchShare, 6);
			y += lineHeight + 1;
			MainMidlet.drawText(1, graphics, MainMidlet.getPref("science") + ": " + this.researchIncome, 6, y, 0);
			String production = MainMidlet.getPref("industry") + ": " + this.productionIncome;
			MainMidlet.drawText(1, graphics, production, right - MainMidlet.textWidth(1, production), y, 0);
			y += lineHeight + 4;
			// The current research and the turns it still needs, when it fits.
			if (owner.researchTarget != 0 && y + lineHeight <= this.bottom) {
				MainMidlet.drawText(1, graphics, targetName(owner.researchTarget), 6, y, 0);
				this.drawTurns(graphics, right, y, StarGame.calcTurnsNeeded(owner, owner.researchTarget, this.researchIncome));
			}
		} else {
			this.buildRows();
			if (this.rowCount == 0) {
				String empty = MainMidlet.getPref("empty");
				MainMidlet.drawText(1, graphics, empty, (this.width - MainMidlet.textWidth(1, empty)) >> 1, y + 2, 0);
			}

			int first = this.firstRow < 1 ? 1 : this.firstRow;
			int nameX = 6 + this.arrowRight.width + 2;
			for (int row = first; row <= this.rowCount && row < first + this.visibleRows; ++row) {
				int code = this.rows[row - 1];
				this.drawSelection(graphics, y, lineHeight + 2, row);
				// The arrow marks the current research.
				if (code == owner.researchTarget) {
					this.arrowRight.draw(6, y + ((lineHeight - this.arrowRight.height) >> 1), graphics);
				}

				MainMidlet.drawText(1, graphics, targetName(code), nameX, y, 0);
				String note = null;
				if (code < 255 && owner.hasTechBit(code)) {
					note = MainMidlet.getPref("researched");
				} else if (code < 255 && !owner.meetsRequirements(ItemData.technologies[code])) {
					note = requirement(owner, ItemData.technologies[code]);
				}

				if (note != null) {
					MainMidlet.drawText(1, graphics, note, right - MainMidlet.textWidth(1, note), y, 0);
				} else {
					this.drawTurns(graphics, right, y, StarGame.calcTurnsNeeded(owner, code, this.researchIncome));
				}

				y += lineHeight + 3;
			}
		}

		if (this.subPanel != null) {
			this.subPanel.paint(graphics);
		}

		graphics.translate(-shift, 0);
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	private void updateIncome() {
		Player2 owner = MainMidlet.gameEngine.player;
		this.researchIncome = MainMidlet.gameEngine.researchIncome(owner);
		this.productionIncome = MainMidlet.gameEngine.productionIncome(owner);
		this.shownShare = owner.researchShare;
	}

	/**
	 * Collects the research codes of the page: the technologies whose level is the stage, or on
	 * stage 10 the found artifacts as 255 plus their index.
	 */
	private void buildRows() {
		if (this.shownStage == this.stage && !this.dirty) {
			return;
		}

		Player2 owner = MainMidlet.gameEngine.player;
		ItemData[] table = this.stage == 10 ? ItemData.artifacts : ItemData.technologies;
		this.rows = new int[table.length];
		this.rowCount = 0;

		for (int n = 0; n < table.length; ++n) {
			if (this.stage == 10) {
				if (owner.hasArtifact(n)) {
					this.rows[this.rowCount++] = 255 + n;
				}
			} else if (techLevel(table[n]) == this.stage) {
				this.rows[this.rowCount++] = n;
			}
		}

		this.shownStage = this.stage;
		this.dirty = false;
	}

	/**
	 * A technology's level is the highest branch level it requires: the largest decimal digit of
	 * its rate, as meetsRequirements reads them, and at least 1. Rate 1203 is level 3.
	 */
	private static int techLevel(ItemData tech) {
		int level = 1;
		int digits = tech.rate;

		for (int n = 0; n < 5; ++n) {
			if (digits % 10 > level) {
				level = digits % 10;
			}

			digits /= 10;
		}

		return level;
	}

	/**
	 * The first branch, from the last backwards as meetsRequirements checks them, whose level is
	 * below the technology's requirement, as "name level".
	 */
	private static String requirement(Player2 owner, ItemData tech) {
		int digits = tech.rate;

		for (int branch = owner.levels.length - 1; branch >= 0; --branch) {
			if (owner.levels[branch] < digits % 10) {
				return Player2.scienceNames[branch] + " " + digits % 10;
			}

			digits /= 10;
		}

		return "";
	}

	private static String targetName(int code) {
		if (code < 255) {
			return researchName(code, 0);
		}

		return researchName(code - 255, 1);
	}

	private void drawSelection(Graphics graphics, int y, int height, int row) {
		if (this.selectedIndex == row) {
			graphics.setColor(39643);
			graphics.fillRect(4, y - 1, this.width - 8, height);
		}
	}

	/**
	 * The value right-aligned at right; the selected row gets the arrows that left and right use.
	 */
	private void drawPercent(Graphics graphics, int right, int y, int value, int row) {
		String text = value + "%";
		MainMidlet.drawText(1, graphics, text, right - MainMidlet.textWidth(1, text), y, 0);
		if (this.selectedIndex == row) {
			this.arrowLeft.draw(right - MainMidlet.textWidth(1, "100%") - this.arrowLeft.width - 2, y, graphics);
			this.arrowRight.draw(right + 2, y, graphics);
		}
	}

	private void drawTurns(Graphics graphics, int right, int y, int turns) {
		String text = "" + turns;
		this.turnIcon.draw(right - this.turnIcon.width, y, graphics);
		MainMidlet.drawText(1, graphics, text, right - this.turnIcon.width - MainMidlet.textWidth(1, text), y, 0);
	}

	/**
	 * The left piece, the middle piece repeated and clipped to fit, and the right piece.
	 */
	public static void drawTopBar(Graphics graphics, int x, int y, int w) {
		int end = x + w - topPanelRight.width;
		topPanelLeft.draw(x, y, graphics);

		for (int px = x + topPanelLeft.width; px < end; px += topPanelMiddle.width) {
			graphics.clipRect(px, y, end - px, topPanelMiddle.height);
			topPanelMiddle.draw(px, y, graphics);
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}

		topPanelRight.draw(end, y, graphics);
	}

	/**
	 * kind 0 names technology index, any other kind artifact index.
	 */
	public static String researchName(int index, int kind) {
		if (kind == 0) {
			return ItemData.technologies[index].name;
		}

		return ItemData.artifacts[index].name;
	}

	/**
	 * Puts the help topic list into the main menu: the titles of TOPICS, each valued by its
	 * index.
	 */
	public static void openHelpTopics() {
		String[] topics = MainMidlet.splitPref("TOPICS", true, ';');
		// The list leaves 17 px below it for its footer.
		Panel list = Panel.createList(40, 5, 5, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 27, 3158064);

		for (int n = 0; n < topics.length; ++n) {
			list.addChoice(topics[n], n);
		}

		MainMidlet.gameEngine.panel.subPanel = list;
	}

	/**
	 * Replaces the topic list with the text of topic value, TOPIC0, TOPIC1 and so on.
	 */
	public static void showHelpTopic(int value) {
		String[] topics = MainMidlet.splitPref("TOPICS", true, ';');
		Panel text = Panel.createList(42, 5, 5, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 10, 3158064);
		text.addCenteredText(topics[value], true);
		text.wrapText(MainMidlet.getPref("TOPIC" + value));
		MainMidlet.gameEngine.panel.subPanel = text;
	}

	public static void closeHelpTopics() {
		MainMidlet.gameEngine.panel.subPanel = null;
	}
}
