import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The overlay over a map cell that holds ships. StarGame moves state, cursor and scrollRow and
 * toggles selections; paint keeps hasSelection and readyToMove up to date and draws the overlay.
 * state 0 is the action row, 1 "move", 2 the ship grid and 3 choosing the destination on the map.
 */
public final class Fleet {
	public int state;
	/**
	 * 0 own colony, 1 a free star with one of the player's colonist ships on it, 2 anything else.
	 */
	public int actionType = 2;
	/**
	 * One flag per ship on the cell, in getShipAt(originX, originY, n + 1) order.
	 */
	public boolean[] selections;
	public int cursor = 0;
	public int scrollRow = 0;
	public int columns;
	public int visibleRows;
	public boolean hasSelection = false;
	public boolean readyToMove = false;
	public Planet planet;
	/**
	 * The fleet's own cell. StarGame sets both right after the constructor.
	 */
	public int originX;
	public int originY;
	/**
	 * The card with the empty grid. It holds nothing that changes, so clearing it only renders it
	 * again.
	 */
	public Image cachedImage = null;
	/**
	 * How far the overlay has slid in from the right edge. It slides out again while the
	 * destination is chosen.
	 */
	public int slideOffset = 0;
	// HELP7 is the fleet window's.
	public int helpScreen = 7;
	private int ownerId;
	private PackedImage arrowUp;
	private PackedImage arrowDown;

	/**
	 * Called while the map cursor is on the fleet's cell. Without a star the overlay opens on the
	 * grid; the action row and "move" need a star.
	 */
	public Fleet(Planet planet, int shipCount, Player2 player) {
		this.planet = planet;
		this.ownerId = player.ownerId;
		this.selections = new boolean[shipCount];
		// Tall screens show a 4x3 grid and others a 3x2 grid, fewer rows when fewer ships.
		if (GameCanvas.screenHeight > 200) {
			this.columns = 4;
			this.visibleRows = 3;
		} else {
			this.columns = 3;
			this.visibleRows = 2;
		}

		int rows = (shipCount + this.columns - 1) / this.columns;
		if (rows < this.visibleRows) {
			this.visibleRows = rows;
		}

		this.arrowUp = PackedImage.getFrame("cur_up");
		this.arrowDown = PackedImage.getFrame("cur_down");
		if (planet == null) {
			this.state = 2;
			return;
		}

		if (planet.colony != null) {
			if (planet.colony.owner == this.ownerId) {
				this.actionType = 0;
			}

			return;
		}

		for (int n = 0; n < shipCount; ++n) {
			MapShip ship = MainMidlet.gameEngine.getShipAtCursor(n + 1);
			if ((byte) ship.code == this.ownerId && ship.isColonist()) {
				this.actionType = 1;
			}
		}
	}

	public final void paint(Graphics g) {
		StarGame engine = MainMidlet.gameEngine;
		this.readyToMove = this.state == 3 && engine.systemAt(engine.cursorX, engine.cursorY) != null && (engine.cursorX != this.originX || engine.cursorY != this.originY);
		// StarGame toggles any ship; foreign ones are dropped here again.
		this.hasSelection = false;

		for (int n = 0; n < this.selections.length; ++n) {
			MapShip ship = engine.getShipAt(this.originX, this.originY, n + 1);
			if (ship == null || (byte) ship.code != this.ownerId) {
				this.selections[n] = false;
			}

			if (this.selections[n]) {
				this.hasSelection = true;
			}
		}

		int rowHeight = MainMidlet.fontHeight(0) + 2;
		int gridTop = 5;
		if (this.planet != null) {
			gridTop += rowHeight * 2 + 2;
		}

		int w = this.columns * 30 + 14;
		int h = gridTop + this.visibleRows * 30 + 5;
		if (this.state == 3) {
			this.slideOffset -= 20;
			if (this.slideOffset <= 0) {
				this.slideOffset = 0;
				return;
			}
		} else {
			this.slideOffset += 20;
			if (this.slideOffset > w) {
				this.slideOffset = w;
			}
		}

		int x = GameCanvas.screenWidth - this.slideOffset;
		// Centred between the info bar at its label height and the 15 px status bar.
		int y = this.getLabelTarget() + (GameCanvas.screenHeight - 15 - this.getLabelTarget() - h) / 2;
		if (this.cachedImage == null) {
			this.cachedImage = Image.createImage(w, h);
			Graphics c = this.cachedImage.getGraphics();
			engine.drawCard(c, 0, 0, w, h, 3158064, null);
			c.setColor(1052688);
			c.fillRect(5, gridTop, this.columns * 30, this.visibleRows * 30);
			c.setColor(2171169);

			for (int n = 1; n < this.columns; ++n) {
				c.drawLine(5 + n * 30, gridTop, 5 + n * 30, gridTop + this.visibleRows * 30 - 1);
			}

			for (int n = 1; n < this.visibleRows; ++n) {
				c.drawLine(5, gridTop + n * 30, 4 + this.columns * 30, gridTop + n * 30);
			}
		}

		g.drawImage(this.cachedImage, x, y, 20);
		if (this.planet != null) {
			String action = MainMidlet.getPref("star_info");
			if (this.actionType == 0) {
				action = MainMidlet.getPref("colony");
			}

			if (this.actionType == 1) {
				action = MainMidlet.getPref("build_colony");
			}

			String move = MainMidlet.getPref("move");
			if (this.state < 2) {
				g.setColor(39643);
				g.fillRect(x + 5, y + 5 + this.state * rowHeight, w - 10, MainMidlet.fontHeight(0));
			}

			MainMidlet.drawText(0, g, action, x + (w - MainMidlet.textWidth(0, action)) / 2, y + 5, 0);
			// "move" is drawn in the small font while no own ship is selected, as it cannot be
			// chosen then.
			if (this.hasSelection) {
				MainMidlet.drawText(0, g, move, x + (w - MainMidlet.textWidth(0, move)) / 2, y + 5 + rowHeight, 0);
			} else {
				MainMidlet.drawText(1, g, move, x + (w - MainMidlet.textWidth(1, move)) / 2, y + 5 + rowHeight, 0);
			}
		}

		for (int row = 0; row < this.visibleRows; ++row) {
			for (int col = 0; col < this.columns; ++col) {
				int n = (this.scrollRow + row) * this.columns + col;
				MapShip ship = engine.getShipAt(this.originX, this.originY, n + 1);
				if (ship == null) {
					break;
				}

				int cx = x + 5 + col * 30;
				int cy = y + gridTop + row * 30;
				if (this.state == 2 && n == this.cursor) {
					engine.selectedShipImage.draw(cx + 1, cy + 1, g);
					g.setColor(0);
					g.fillRect(cx + 2, cy + 2, 26, 26);
				}

				engine.drawPartIcon(g, cx, cy, ship.getPart(28), (byte) ship.code, 30, false);
				MainMidlet.drawText(1, g, "" + (ship.code >> 8), cx + 3, cy + 3, 0);
				Panel.drawBar(g, cx + 4, cy + 26, ship.damagePercent);
				if (this.selections[n]) {
					g.setColor(65280);
					g.drawRect(cx + 1, cy + 1, 27, 27);
				}
			}
		}

		if (this.scrollRow > 0) {
			this.arrowUp.draw(x + w - 8, y + gridTop + 1, g);
		}

		if ((this.scrollRow + this.visibleRows) * this.columns < this.selections.length) {
			this.arrowDown.draw(x + w - 8, y + gridTop + this.visibleRows * 30 - this.arrowDown.height - 1, g);
		}
	}

	/**
	 * Four corner marks around the cell centred on (x, y), green while the fleet can be sent
	 * there. blink draws them 2 px further out for one frame.
	 */
	public final void drawCursor(Graphics g, int x, int y, boolean blink) {
		int size = 10;
		if (blink) {
			size = 12;
		}

		if (this.readyToMove) {
			g.setColor(65280);
		} else {
			g.setColor(8421504);
		}

		for (int dx = -size; dx <= size; dx += size << 1) {
			for (int dy = -size; dy <= size; dy += size << 1) {
				g.drawLine(x + dx, y + dy, x + dx * 6 / 10, y + dy);
				g.drawLine(x + dx, y + dy, x + dx, y + dy * 6 / 10);
			}
		}
	}

	/**
	 * The info bar height that fits the two label lines. It is even, since the bar moves in 2 px
	 * steps and the label shows only when the height equals it.
	 */
	public final int getLabelTarget() {
		return MainMidlet.fontHeight(1) * 2 + 6;
	}

	/**
	 * The highlighted ship's name and number, then its attack, defence and speed.
	 */
	public final void drawLabel(Graphics g, int x) {
		MapShip ship = MainMidlet.gameEngine.getShipAt(this.originX, this.originY, this.cursor + 1);
		if (ship != null) {
			MainMidlet.drawText(1, g, ship.getShipName() + " " + (ship.code >> 8), x, 3, 0);
			MainMidlet.drawText(1, g, ship.describe(), x, 3 + MainMidlet.fontHeight(1), 0);
		}
	}
}
