/*
 * Runs the menus and the management screens around each race. goToScreen builds a panel for a
 * numbered screen and sets the static screenKind. update reads the key fields GameMain fills,
 * turns soft keys and fire into dialogResult and calls handleSelection, which maps the current
 * screen and choice to the next goToScreen. render draws according to screenKind, and screen 24
 * (kind 5) steps through a chain of sub-panels, each pending while its static state byte is not
 * -1, sharing screenPhase for a one-frame setup and stepCounter for a 30-frame loading splash.
 * Most of those sub-panels read GameMain.keyStates and clear the key fields inside render itself,
 * while money, stage index, rider stats and best scores live in GameMain statics that these
 * methods read and write.
 */
package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
	/**
	 * Shared by most sub-panels and by the sponsor choice: at 0 the next frame only runs that
	 * panel's one-time setup, clears the keys and sets 1; a panel puts it back to 0 when it exits
	 * so the following panel also gets its setup frame.
	 */
	public static byte screenPhase = 0;
	/**
	 * The eight sub-panel bytes use -1 for finished or skipped and any other value for pending.
	 * render case 5 shows the first pending one in the order staff, continue, team bonus, finance,
	 * fitness, stage map, equipment, start prompt. update blocks kind 5 while any of them except
	 * stageMapState is pending, and handleSelection for screen 24 waits for all eight.
	 */
	public static byte financeState = -1;
	public static byte teamBonusState = -1;
	public static byte continueState = -1;
	public static byte fitnessState = -1;
	/**
	 * Besides marking the panel as pending, equipmentState names the purchase category 1 to 3 that
	 * drawEquipment shows; each buy or skip raises it, and leaving the third category sets -1.
	 */
	public static byte equipmentState = 1;
	public static byte startPromptState = 1;
	/**
	 * staffState 2 means drawStaff is on its confirmation page; key bit 64 there sets it back to
	 * 1.
	 */
	public static byte staffState = 1;
	public static byte stageMapState = 1;
	/**
	 * One cursor for two panels: 0 to 6 without wrapping in drawTeamSelect for the sponsor, and 0
	 * to 5 with wrapping in drawEquipment for the item within a category. drawTeamSelect resets it
	 * to 0 after a purchase.
	 */
	public static byte teamIndex = 0;
	/**
	 * Counts frames of the loading splash: the sub-panels draw drawLoading on frame 0 and return
	 * until it reaches 30, while the ranking screen redraws the splash on each of those frames.
	 */
	public static byte stepCounter = 0;
	/**
	 * Price just paid for a sponsor team; drawTeamSelect adds it back to money and clears it
	 * whenever the team choice is shown again, so backing out of the rider panel undoes the
	 * purchase.
	 */
	private int spentAmount = 0;
	/**
	 * Exit code a sub-panel writes when it finishes (1 stage map, 2 equipment, 3 finance, 4 team
	 * bonus, 5 staff, 6 start prompt, 7 continue) and resets to 0 when drawn; render case 5 checks
	 * it before drawing the next panel.
	 */
	private byte nextScreenCode = 0;
	/**
	 * Timestamp from GameMain.currentTime that paces the scrolling text, the timed splash and the
	 * rider panel tick.
	 */
	private long lastTickTime;
	/**
	 * Only ever increased, by the rider panel's tick in update.
	 */
	private int elapsedCounter;
	/**
	 * -1 means no answer yet, 0 the left soft key, fire or the timed splash ending, 1 the right
	 * soft key or the end of a text scroll; handleSelection branches on it.
	 */
	public int dialogResult;
	private String leftText;
	private String rightText;
	private boolean hasFooter;
	private boolean footerVisible;
	/**
	 * Height of the soft-key band, set by initDefaults and subtracted from the free height by the
	 * layout code.
	 */
	public int footerHeight;
	private int idleTicks;
	public int itemCount = 0;
	public int maxItems;
	public int selectedIndex = 0;
	/**
	 * drawY is the running vertical cursor written by drawHeader and the render cases; layoutItems
	 * reads it as the top of the free space.
	 */
	public int itemX, drawY;
	public Image backgroundImage;
	public Image itemFrameImage;
	public String title;
	private Image contentImage;
	private Image secondaryImage;
	private Image offscreenImage;
	/**
	 * One flag per possible item; addItem clears it and the selection methods step over true
	 * entries.
	 */
	public boolean[] itemDisabled;
	public boolean ready;
	public boolean itemsEnabled;
	/**
	 * Picks update and render behaviour: 0 text list, 1 image strip, 2 ranking table, 3 scrolling
	 * text, 4 rider panel, 5 team setup sub-panels, 7 timed splash, 8 message with image.
	 */
	public static int screenKind;
	private String[] itemLabels;
	/**
	 * visibleItems is how many list rows show at once; scrollOffset is the index of the first
	 * shown row.
	 */
	private int visibleItems;
	private int scrollOffset;
	private int itemSpacing;
	/**
	 * In grid mode only the selected frame of the strip is drawn and update does not move the
	 * selection.
	 */
	public boolean gridLayout;
	/**
	 * Ranking view code: 0 stage times, 1 overall times, 2 sprint points, 3 climb points.
	 */
	private int pendingAction = -1;
	/**
	 * Position in sortedIndices of the top row in the ranking table.
	 */
	private int listScroll;
	private int canvasWidth;
	private int canvasHeight;
	private int listTop;
	private int listBottom;
	private int rowHeight;
	private int listHeight;
	private int highlightColor = -15584;
	private int gridLineColor = -5396331;
	/**
	 * Rider indexes in ranking order, produced by GameMain.sortIndices from rowValues.
	 */
	private int[] sortedIndices;
	/**
	 * Refers to one of GameMain's per-rider arrays, not a copy, so the table always shows the
	 * current values.
	 */
	private int[] rowValues;
	/**
	 * True when rowValues are milliseconds to format as times; it also inverts the flag passed to
	 * sortIndices.
	 */
	private boolean timeSorted;
	public int scrollY;
	/**
	 * Wrapped text reused by many panels; drawHeader overwrites it whenever the panel has a title.
	 */
	public String[] wrappedLines;
	/**
	 * currentScreen is the number passed to the last goToScreen; previousScreen the one before it.
	 */
	private static int currentScreen;
	private static int previousScreen;
	/**
	 * Source of the jersey frame per team drawn in the rider panel.
	 */
	private GameMain teamAssets;
	/**
	 * 1 is the multi-stage tour, 0 a single race (quick or classic); nextStage, getStageName and
	 * the ranking navigation branch on it.
	 */
	public static int gameMode = 1;
	/**
	 * While 0, drawTable recomputes GameMain.stagePrize; drawTable sets it to 1 at its end.
	 */
	public byte needsRedraw = 0;
	/**
	 * Frame count of the rider panel intro; the intro ends at 650, and a key jumps it to 1000.
	 */
	public short introTimer = 0;
	/**
	 * Working counters shared by two panels: drawStaff uses A to C as staff levels 0 to 3,
	 * drawFitness uses A to E as points per rider 0 to 17. Both zero them on their setup frame.
	 */
	public byte upgradeLevelA = 0;
	public byte upgradeLevelB = 0;
	public byte upgradeLevelC = 0;
	public byte upgradeLevelD = 0;
	public byte upgradeLevelE = 0;
	/**
	 * Last staff levels drawStaff found affordable, restored when the player overspends.
	 */
	public byte savedLevelA = 0;
	public byte savedLevelB = 0;
	public byte savedLevelC = 0;
	/**
	 * Highlighted row in the staff and fitness panels.
	 */
	public byte cursorRow = 0;
	/**
	 * Frames drawStaff waits before restoring the saved levels after an overspend.
	 */
	public byte repeatDelay = 0;
	/**
	 * Working copy of the five riders' fitness values used by drawFitness; only indexes 0 to 4 are
	 * read or written here.
	 */
	public static int[] savedStats = { 0, 0, 0, 0, 0, 0 };
	/**
	 * blinkCounter paces the stage map marker; tickerOffset is how far the stage title has
	 * scrolled left.
	 */
	public short blinkCounter = 0;
	public short tickerOffset = 0;

	/**
	 * Must run after TDF2007.gameCore is set, since the rider panel reads jerseyFrames from it; it
	 * then opens the screen GameMain.pendingScreen names.
	 */
	public final void initScreen()
	{
		this.teamAssets = TDF2007.gameCore;
		goToScreen(GameMain.pendingScreen);
	}

	/**
	 * Zeroes the overall times and both points tables for every index of overallTimes, so
	 * sprintPoints and climbPoints must be at least that long; stageTimes is left untouched.
	 */
	private static void resetStats()
	{
		for (int i = 0; i < GameMain.overallTimes.length; i++)
		{
			GameMain.overallTimes[i] = 0;
			GameMain.sprintPoints[i] = 0;
			GameMain.climbPoints[i] = 0;
		}
	}

	/**
	 * In mode 1 a stageIndex below 20 is raised and 0 returned, e.g. 19 becomes 20 with result 0,
	 * while at 20 nothing changes and 1 is returned; any other mode returns 2 without touching the
	 * index.
	 */
	private static int nextStage()
	{
		int result = 2;
		switch (gameMode)
		{
			case 1:
				if (GameMain.stageIndex < 20)
				{
					GameMain.stageIndex++;
					result = 0;
				}
				else
				{
					result = 1;
				}
				break;
		}
		return result;
	}

	/**
	 * Common reset for every panel kind: clears items and selection, allocates one disabled flag
	 * per possible item, loads the two shared images and resets the footer state through
	 * initDefaults. Callers set screenKind before and ready after, so render skips a half-built
	 * panel.
	 */
	private void initPanel(int maxCount, String leftLabel, String rightLabel, String title)
	{
		this.ready = false;
		this.itemsEnabled = true;
		this.maxItems = maxCount;
		this.itemCount = 0;
		this.selectedIndex = 0;
		this.itemDisabled = new boolean[maxCount];
		this.title = title;
		this.backgroundImage = GameMain.getImage(146);
		this.itemFrameImage = GameMain.getImage(142);
		initDefaults();
		// A footer exists when at least one label is non-null; an empty string still counts, which
		// the single-race ranking uses for a blank left side that still answers the left soft key.
		if (leftLabel == null && rightLabel == null)
		{
			setHasFooter(false);
		}
		else
		{
			setHasFooter(true);
		}
		setFooterText(leftLabel, rightLabel);
	}

	/**
	 * Vertical text menu (kind 0): labels come from addItem afterwards, at most six rows show at
	 * once, and pageScroll moves through them.
	 */
	private void initListPanel(int count, String leftLabel, String rightLabel, String title)
	{
		screenKind = 0;
		initPanel(count, leftLabel, rightLabel, title);
		this.itemLabels = new String[count];
		this.contentImage = GameMain.getImage(151);
		this.scrollOffset = 0;
		this.visibleItems = 6;
		// initPanel has just reset itemCount to 0, so this test is always true here and the image
		// is always loaded.
		if (this.visibleItems > this.itemCount)
		{
			this.secondaryImage = GameMain.getImage(154);
		}
		this.ready = true;
	}

	private void addItem(String item)
	{
		// Labels beyond the capacity given to initListPanel are dropped without notice.
		if (this.itemCount >= this.maxItems)
		{
			return;
		}
		this.itemLabels[this.itemCount] = item;
		this.itemDisabled[this.itemCount] = false;
		this.itemCount++;
	}

	/**
	 * Image-strip panel (kind 1): contentImage holds count frames side by side, every item exists
	 * at once, selection starts at the given index and spacing is the gap in pixels between
	 * frames.
	 */
	private void initSpecialPanel(int count, boolean gridFlag, int imageId, int selection, String leftLabel, String rightLabel,
			String title, int spacing)
	{
		screenKind = 1;
		initPanel(count, leftLabel, rightLabel, title);
		this.itemCount = this.maxItems;
		this.gridLayout = gridFlag;
		this.selectedIndex = selection;
		this.itemSpacing = spacing;
		this.contentImage = GameMain.getImage(imageId);
		this.ready = true;
	}

	/**
	 * Ranking table panel (kind 2): every item exists, and setRankingView(0) fills in title,
	 * values and geometry for the stage-time view before ready is set.
	 */
	private void initRankingPanel(int count, String leftLabel, String rightLabel)
	{
		screenKind = 2;
		initPanel(count, leftLabel, rightLabel, null);
		this.itemCount = this.maxItems;
		this.contentImage = GameMain.getImage(153);
		this.secondaryImage = GameMain.getImage(152);
		setRankingView(0);
		this.ready = true;
	}

	/**
	 * Sorts rider indexes by the current view's values, finds where GameMain.playerTeam sits and
	 * sets listScroll so that row is centred, clamped to the list ends. It needs rowValues,
	 * listHeight and rowHeight from setRankingView.
	 */
	private void computeVisibleRange()
	{
		this.sortedIndices = GameMain.sortIndices(this.rowValues, !this.timeSorted);

		// find the player's team in the ranking
		int playerIndex = 0;
		// When the value is not found the loop ends with playerIndex equal to the length, and the
		// clamp below pushes the window to the last rows.
		while (playerIndex < this.sortedIndices.length)
		{
			if (this.sortedIndices[playerIndex] == GameMain.playerTeam)
			{
				break;
			}
			playerIndex++;
		}

		// center the visible rows on the player's team
		int visibleRows = this.listHeight / this.rowHeight;
		// E.g. 11 visible rows and the player at index 3 give 3 - 5 = -2, clamped to 0; at index
		// 33 of 35 they give 28, clamped to 35 - 11 = 24.
		int startIndex = playerIndex - visibleRows / 2;

		if (startIndex < 0)
		{
			startIndex = 0;
		}
		else if (startIndex > this.sortedIndices.length - visibleRows)
		{
			startIndex = this.sortedIndices.length - visibleRows;
		}
		this.listScroll = startIndex;
	}

	/**
	 * Paints the ranking into the given Graphics (the offscreen image, with top 0) from row
	 * listScroll on: a tinted rank column, a white name column, one row per rider with rank, name
	 * and a time or points value, and grid lines every rowHeight. goToScreen calls it once per
	 * ranking screen and update again after each scroll key.
	 */
	private void drawTable(Graphics graphics, int top)
	{
		int playerIndex;
		// stagePrize is recomputed only while needsRedraw is 0; the last line sets it to 1, so
		// scroll redraws and the later views keep the total taken from the first table painted
		// after a reset.
		if (this.needsRedraw == 0)
		{
			GameMain.stagePrize = 0;
			// Each rider of the sponsored team adds (35 - p) * 100 for his place p in this
			// ranking, e.g. 3500 for the first place and 100 for the 35th, whether his row is on
			// screen or not.
			for (int p = 0; p < 35; p++)
			{
				// Riders come in fives, so index / 5 + 1 is the team number: rider 12 belongs to
				// team 3, which is compared with GameMain.sponsorTeam.
				if ((this.sortedIndices[p] / 5) + 1 == GameMain.sponsorTeam)
				{
					GameMain.stagePrize += (35 - p) * 100;
				}
			}
		}

		boolean truncateNames = false;
		graphics.setFont(GameMain.font);
		// The rank cell is the width of a two-digit number plus 2 pixels, and the name column
		// starts 2 pixels after it.
		int rankWidth = GameMain.font.stringWidth("20") + 2;
		int rankColWidth = rankWidth + 2;
		int rankColX = 0;
		int nameColX = rankColX + rankColWidth;
		// draw rank bg
		int rowY = top;
		int listH = this.listHeight;
		graphics.setColor(this.highlightColor);
		graphics.fillRect(rankColX, rowY, rankColWidth, listH);
		graphics.setColor(0xffffff);
		graphics.fillRect(nameColX, rowY, this.canvasWidth - rankColWidth, listH);

		int rowDrawY = top;
		graphics.setColor(0x0);
		// Runs from listScroll to the last of the 35 rows; rows below listHeight land outside the
		// offscreen image, which is only listHeight tall, and are clipped.
		int rowCount = 35 - this.listScroll;
		// A sample name with a full time is measured; if that row is wider than the screen, every
		// name is cut to its first six characters and a dot.
		int rowWidth = rankColWidth + 2 + GameMain.font.stringWidth("Y. Mussawu 88:88:88");

		if (rowWidth > GameMain.screenWidth)
		{
			truncateNames = true;
		}

		int climbLeader = 0;
		int sprintLeader = 0;
		int overallLeader = 0;

		// find the leaders of each classification
		for (int k = 0; k < 35; k++)
		{
			int player = this.sortedIndices[k];
			if (GameMain.climbPoints[player] > GameMain.climbPoints[climbLeader])
			{
				climbLeader = player;
			}
			if (GameMain.sprintPoints[player] > GameMain.sprintPoints[sprintLeader])
			{
				sprintLeader = player;
			}
			if (GameMain.overallTimes[player] < GameMain.overallTimes[overallLeader])
			{
				overallLeader = player;
			}
		}
		// A classification with no points yet gets leader 36, outside the 0 to 34 rider range used
		// by the rider panel, so no rank cell is tinted for it.
		if (GameMain.climbPoints[climbLeader] == 0)
		{
			climbLeader = 36;
		}
		if (GameMain.sprintPoints[sprintLeader] == 0)
		{
			sprintLeader = 36;
		}

		for (int i = 0; i < rowCount; i++)
		{
			playerIndex = this.sortedIndices[i + this.listScroll];

			// clear rank hint
			graphics.setColor(13421772);
			// Each rank cell is cleared grey, then gets at most one tint: the overall leader's
			// yellow wins over sprint green, and sprint wins over climb white.
			graphics.fillRect(rankColX + 1, rowDrawY + 1, rankWidth, this.rowHeight - 1);
			// draw rank hint
			if (playerIndex == overallLeader)
			{
				graphics.setColor(0xffff00);
				graphics.fillRect(rankColX + 1, rowDrawY + 1, rankWidth, this.rowHeight - 1);
			}
			else if (playerIndex == sprintLeader)
			{
				graphics.setColor(0x00ff00);
				graphics.fillRect(rankColX + 1, rowDrawY + 1, rankWidth, this.rowHeight - 1);
			}
			else if (playerIndex == climbLeader)
			{
				graphics.setColor(0xffffff);
				graphics.fillRect(rankColX + 1, rowDrawY + 1, rankWidth, this.rowHeight - 1);
			}
			String rankLabel = String.valueOf(i + this.listScroll + 1);
			graphics.setColor(0x0);
			GameMain.drawText(graphics, rankLabel, rankColX
					+ ((rankWidth - GameMain.font.stringWidth(rankLabel)) >> 1) + 2, rowDrawY + 2, 20);

			// playerTeam holds the rider index chosen in the rider panel, so this band marks that
			// single row across the name column.
			if (playerIndex == GameMain.playerTeam)
			{
				graphics.setColor(0x208fcf);
				graphics.fillRect(nameColX, rowDrawY, this.canvasWidth - rankColWidth, this.rowHeight);
			}

			String playerName;
			int nameX = nameColX + 2;
			if (truncateNames)
			{
				playerName = GameMain.riderName(playerIndex).substring(0, 6)
						+ ".";
			}
			else
			{
				playerName = GameMain.riderName(playerIndex);
			}
			// Every rider of the sponsored team gets the same blue band, starting 2 pixels further
			// right than the player's band.
			if ((playerIndex / 5) + 1 == GameMain.sponsorTeam)
			{
				// riders of the player's team are highlighted; their prize is counted above
				graphics.setColor(0x208fcf);
				graphics.fillRect(nameX, rowDrawY, this.canvasWidth - rankColWidth, this.rowHeight);
			}
			graphics.setColor(0);
			GameMain.drawText(graphics, playerName, nameX, rowDrawY + 2, 20);
			String valueString;
			if (this.timeSorted)
			{
				// The last field counts whole 16 ms steps, capped at 59. E.g. 125500 gives 2
				// minutes, 5 seconds and 500 ms, and 500 holds 31 steps of 16 with 4 left, so the
				// cell reads 2:05:31.
				int totalMillis = this.rowValues[playerIndex];
				int minutes = totalMillis / 60000;
				int seconds = (totalMillis - minutes * 60000) / 1000;
				int millis = totalMillis - minutes * 60000 - seconds * 1000;
				int sixtieths = 0;
				while (millis > 15)
				{
					sixtieths++;
					millis -= 16;
				}
				if (sixtieths > 59)
				{
					sixtieths = 59;
				}
				valueString = minutes + ":" + (seconds < 10 ? "0" : "") + seconds + ":"
						+ (sixtieths < 10 ? "0" : "") + sixtieths;
			}
			else
			{
				valueString = String.valueOf(this.rowValues[playerIndex]);
			}
			// Anchor 24 is TOP|RIGHT in MIDP, so the value ends one pixel from the right edge.
			GameMain.drawText(graphics, valueString, this.canvasWidth - 1, rowDrawY + 2, 24);

			rowDrawY += this.rowHeight;
		}

		int lineY = top;
		int lineX = rankColWidth;
		int lineWidth = this.canvasWidth - rankColWidth;
		graphics.setColor(this.gridLineColor);

		// One line below each row, the last on the bottom edge: listHeight 154 and rowHeight 14
		// give 11 lines at 14, 28 and so on up to 154.
		do
		{
			lineY += this.rowHeight;
			graphics.drawLine(lineX, lineY, lineX + lineWidth, lineY);
		}
		while (lineY - top < this.listHeight);

		this.needsRedraw = 1;
	}

	/**
	 * Switches the ranking to a view code, choosing title, the GameMain array to show and whether
	 * values are times, then recomputes the layout: title lines at the top, rows of lineHeight + 2
	 * between listTop and a bottom area of footer plus one line, and a new offscreen image the
	 * size of the list.
	 */
	private void setRankingView(int code)
	{
		this.pendingAction = code;
		// A view above 0 needs a tour still running: once stageIndex is past 20, or in single-race
		// mode, the menu opens instead and the fields below keep their old values.
		if (this.pendingAction > 0 && (GameMain.stageIndex > 20 || gameMode == 0))
		{
			goToScreen(5);
			return;
		}
		switch (this.pendingAction)
		{
			case 0:
				this.title = GameMain.getString(41) + "\n"
						+ getStageName(GameMain.stageIndex);
				this.rowValues = GameMain.stageTimes;
				this.timeSorted = true;
				break;
			case 1:
				this.title = GameMain.getString(42);
				this.rowValues = GameMain.overallTimes;
				this.timeSorted = true;
				break;
			case 2:
				this.title = GameMain.getString(43);
				this.rowValues = GameMain.sprintPoints;
				this.timeSorted = false;
				break;
			case 3:
				this.title = GameMain.getString(44);
				this.rowValues = GameMain.climbPoints;
				this.timeSorted = false;
				break;
		}
		this.canvasWidth = GameMain.screenWidth;
		this.canvasHeight = GameMain.screenHeight;
		this.wrappedLines = GameMain.wrapText(this.title, GameMain.screenWidth - 4);
		// E.g. a 208-pixel screen, lineHeight 12, two title lines and footerHeight 14: topLine 25,
		// listTop 26, bottom area 26, so 208 - 26 - 27 = 155, cut to 11 rows of 14 = 154, and
		// listBottom 180.
		int topLine = 1 + GameMain.lineHeight * this.wrappedLines.length;
		int bottomBar = this.footerHeight + GameMain.lineHeight;
		this.listTop = topLine + 1;
		this.rowHeight = GameMain.lineHeight + 2;
		this.listHeight = this.canvasHeight - this.listTop - (bottomBar + 1);
		// Rounding down to whole rows keeps the grid lines and the scroll limit in update exact.
		this.listHeight = this.rowHeight * (this.listHeight / this.rowHeight);
		this.listBottom = this.listTop + this.listHeight;
		// A new image on every call replaces the old one, so drawTable must paint again before the
		// next render.
		this.offscreenImage = Image.createImage(this.canvasWidth, this.listHeight);
	}

	/**
	 * Scrolling text panel (kind 3): the text starts just above the footer and update moves it up
	 * one pixel per 20 ms tick until it has left the top, then answers as the right key would.
	 */
	private void initSimplePanel(int count, String leftLabel, String rightLabel, String text)
	{
		screenKind = 3;
		initPanel(count, leftLabel, rightLabel, null);
		this.lastTickTime = GameMain.currentTime();
		this.scrollY = 0;
		// No title is set, so drawHeader reserves no title space.
		this.wrappedLines = GameMain.wrapText(text, GameMain.screenWidth - 4);
		this.ready = true;
	}

	/**
	 * Rider panel (kind 4): each of the count riders is an item, render keeps the selection inside
	 * the sponsored team, and offscreenImage here holds a still picture rather than a drawing
	 * surface.
	 */
	private void initRiderPanel(int count, String leftLabel, String rightLabel)
	{
		screenKind = 4;
		initPanel(count, leftLabel, rightLabel, null);
		this.itemCount = this.maxItems;
		this.contentImage = GameMain.getImage(153);
		this.secondaryImage = GameMain.getImage(152);
		this.offscreenImage = GameMain.getImage(122);
		this.ready = true;
	}

	/**
	 * Team setup panel (kind 5) keeps no items; render shows whichever sub-panel is pending, and
	 * those panels read the keys themselves.
	 */
	private void initTeamSetupPanel(int count, String leftLabel, String rightLabel)
	{
		screenKind = 5;
		initPanel(count, leftLabel, rightLabel, null);
		this.itemCount = this.maxItems;
		this.ready = true;
	}

	/**
	 * Timed splash (kind 7): a centred image with a footer that exists but is never drawn, so the
	 * left soft key can skip it while update also ends it by time.
	 */
	private void initDelayPanel(int imageId)
	{
		screenKind = 7;
		initPanel(0, GameMain.getString(19), null, null);
		this.footerVisible = false;
		this.idleTicks = 0;
		this.lastTickTime = GameMain.currentTime();
		this.contentImage = GameMain.getImage(imageId);
		this.ready = true;
	}

	/**
	 * Message panel (kind 8): the wrapped text is placed below an image by layoutItems, with the
	 * footer shown.
	 */
	private void initMessagePanel(String message)
	{
		screenKind = 8;
		initPanel(0, GameMain.getString(19), null, null);
		this.footerVisible = true;
		this.wrappedLines = GameMain.wrapText(message, GameMain.screenWidth - 4);
		this.idleTicks = 0;
		this.lastTickTime = GameMain.currentTime();
		this.contentImage = GameMain.getImage(156);
		this.ready = true;
	}

	// takes (height, order) pairs and returns how many fit, their total height and each one's offset
	private int[] layoutItems(int[] sizes)
	{
		// Items are taken in input order while their heights fit the space below drawY less the
		// footer; each fitting item's offset is the sum of heights of fitting items with a smaller
		// order key. E.g. {26,4, 10,1, 20,0} with room for all gives [3, 56, 30, 20, 0]: the
		// 20-high item goes first, the 10-high next, the 26-high last.
		int count = 0;
		int used = 0;
		int available = GameMain.screenHeight - this.drawY;
		if (this.hasFooter)
		{
			available -= this.footerHeight;
		}
		for (int i = 0; i < sizes.length; i += 2)
		{
			used += sizes[i];
			// The first item that does not fit ends the scan, so later and smaller items are not
			// tried.
			if (used > available)
			{
				used -= sizes[i];
				break;
			}
			count++;
		}
		// Index 0 holds the count, index 1 the used height, then one offset per fitting item in
		// input order.
		int[] result = new int[count + 2];
		for (int i = 0; i < count; i++)
		{
			for (int j = 0; j < count; j++)
			{
				if (sizes[(j << 1) + 1] < sizes[(i << 1) + 1])
				{
					result[2 + i] += sizes[j << 1];
				}
			}
		}
		result[0] = count;
		result[1] = used;
		return result;
	}

	/**
	 * Clears the key fields so the press that caused the change is not seen again by the new
	 * screen, records the old screen and builds the panel for the new number. A number without a
	 * case only changes currentScreen.
	 */
	private void goToScreen(int screen)
	{
		GameMain.keyPressed = 0;
		GameMain.keyStates = 0;
		GameMain.heldKey = 127;
		// previousScreen is read as a back target by screens 9, 13 and 39 and as a view offset by
		// screen 25.
		previousScreen = currentScreen;
		currentScreen = screen;
		switch (screen)
		{
			case 0:
				// Screens 0 and 2 are timed splashes; handleSelection chains 0 to 2 and 2 to 12.
				initDelayPanel(145);
				break;
			case 2:
				initDelayPanel(148);
				secondaryImage = GameMain.getImage(146);
				break;
			case 5:
				// The item order must match handleSelection case 5, which maps indexes 0 to 4 to a
				// quick race and screens 21, 30, 7 and 8.
				initListPanel(5, GameMain.getString(19), GameMain.getString(13), null);
				addItem(GameMain.getString(30));
				addItem(GameMain.getString(31));
				addItem(getText(60));
				addItem(GameMain.getString(5));
				addItem(GameMain.getString(6));
				// start the menu music once
				if (GameMain.menuMusicStarted == 0)
				{
					// menuMusicStarted is also set by the sound choice on screen 13, so coming
					// back to the menu does not restart the track.
					GameMain.releaseSound();
					GameMain.loadSound(84);
					GameMain.playSound();
					GameMain.menuMusicStarted = 1;
				}
				break;
			case 7:
				initListPanel(4, GameMain.getString(19), GameMain.getString(18), null);
				addItem(GameMain.getString(21));
				addItem(getText(5));
				addItem(GameMain.getString(22));
				addItem(GameMain.getString(20));
				break;
			case 8:
				initSimplePanel(0, GameMain.getString(19), null, getHelpText(2));
				break;
			case 9:
				// Two-label confirmation with a title and no items; handleSelection case 9 sets
				// GameMain.requestedScreen to 3 on the left answer and goes back on the right.
				initListPanel(0, GameMain.getString(7), GameMain.getString(8), GameMain.getString(57));
				break;
			case 10:
				initListPanel(4, GameMain.getString(19), GameMain.getString(18), null);
				String speed = getText(5);
				// speedSetting 4, 3, 2, 1 belong to the items x1, x2, x4, x8, and the current one
				// is wrapped in angle marks; handleSelection case 10 writes back the same mapping.
				if (GameMain.speedSetting == 4)
				{
					addItem("> " + speed + " x1 <");
				}
				else
				{
					addItem(speed + " x1");
				}

				if (GameMain.speedSetting == 3)
				{
					addItem("> " + speed + " x2 <");
				}
				else
				{
					addItem(speed + " x2");
				}

				if (GameMain.speedSetting == 2)
				{
					addItem("> " + speed + " x4 <");
				}
				else
				{
					addItem(speed + " x4");
				}

				if (GameMain.speedSetting == 1)
				{
					addItem("> " + speed + " x8 <");
				}
				else
				{
					addItem(speed + " x8");
				}
				break;
			case 11:
				initListPanel(1, GameMain.getString(19), GameMain.getString(18), null);
				addItem(GameMain.getString(15));
				break;
			case 12:
				// Six frames without grid mode; moveSelection treats them as two rows of three,
				// and render draws at most three per row.
				initSpecialPanel(6, false, 150, 0, GameMain.getString(19), GameMain.getString(13), null, 2);
				break;
			case 13:
				// A single frame in grid mode, so only the two soft keys decide.
				initSpecialPanel(1, true, 149, 0, GameMain.getString(23), GameMain.getString(24), GameMain.getString(25), 0);
				break;
			case 14:
				// getAppProperty returns null when the attribute is missing, and string
				// concatenation then inserts the text null.
				String info = getHelpText(0) + "\n\n"
						+ "(v" + GameMain.midlet.getAppProperty("MIDlet-Version") + ")";
				initSimplePanel(0, GameMain.getString(19), null, info);
				break;
			case 15:
				initListPanel(3, GameMain.getString(19), getText(57), null);
				addItem(GameMain.getString(53));
				addItem(GameMain.getString(54));
				addItem(GameMain.getString(55));
				break;
			case 16:
				// The best tables are loaded from storage into GameMain before they are listed.
				GameMain.loadData(1);
				initListPanel(5, GameMain.getString(19), null, null);
				for (int i = 0; i < 5; i++)
				{
					int time = GameMain.bestTimes[i];
					// Stored milliseconds shown as m:ss:t, e.g. 125500 gives 2:05:5.
					int minutes = time / 60000;
					int seconds = (time % 60000) / 1000;
					int tenths = (time % 1000) / 100;
					addItem(" " + minutes + ":"
							+ (seconds < 10 ? "0" : "") + seconds + ":" + tenths);
				}
				break;
			case 17:
				GameMain.loadData(1);
				// The scores are sorted in place before the first five are listed.
				GameMain.sortScores(GameMain.bestClimbScores);
				initListPanel(5, GameMain.getString(19), null, null);
				for (int i = 0; i < 5; i++)
				{
					addItem(String.valueOf(GameMain.bestClimbScores[i]));
				}
				break;
			case 18:
				GameMain.loadData(1);
				GameMain.sortScores(GameMain.bestSprintScores);
				initListPanel(5, GameMain.getString(19), null, null);
				for (int i = 0; i < 5; i++)
				{
					addItem(String.valueOf(GameMain.bestSprintScores[i]));
				}
				break;
			case 20:
				initListPanel(1, GameMain.getString(19), GameMain.getString(18), null);
				addItem(GameMain.getString(18));
				break;
			case 21:
				gameMode = 1;
				// With a record in slot 1, resume and best scores are offered besides a new tour;
				// otherwise only the new-tour item.
				if (GameMain.hasRecord(1))
				{
					initListPanel(3, GameMain.getString(19), GameMain.getString(18), null);
					addItem(GameMain.getString(2));
					addItem(GameMain.getString(32));
					addItem(GameMain.getString(14));
				}
				else
				{
					initListPanel(1, GameMain.getString(19), GameMain.getString(18), null);
					addItem(GameMain.getString(2));
				}
				break;
			case 23:
				initRiderPanel(35, GameMain.getString(19), GameMain.getString(18));
				break;
			case 24:
				// overallTimes[0] still 0 marks that no stage has been raced yet; once it is not,
				// the right label changes and handleSelection case 24 goes to screen 39 instead of
				// the rider panel.
				if (GameMain.overallTimes[0] == 0)
				{
					initTeamSetupPanel(21, GameMain.getString(19), GameMain.getString(18));
				}
				else
				{
					initTeamSetupPanel(21, GameMain.getString(19), GameMain.getString(56));
				}
				break;
			case 25:
				// Shows the title of the ranking view open before: previousScreen 27 to 29 give
				// views 1 to 3, and the title then scrolls as text.
				setRankingView(previousScreen - 26);
				initSimplePanel(0, GameMain.getString(19), GameMain.getString(18),
						this.title);
				break;
			case 26:
			case 27:
			case 28:
			case 29:
				String rightLabel;
				// Screen 26 (stage times) gets its own right label, the other three views a common
				// one.
				if (currentScreen == 26)
				{
					rightLabel = getText(59);
				}
				else
				{
					rightLabel = GameMain.getString(18);
				}
				String leftLabel = getText(3);
				// In single-race mode the left label is an empty string and the right one changes;
				// handleSelection then sends the right answer to the menu.
				if (gameMode == 0)
				{
					leftLabel = "";
					rightLabel = GameMain.getString(4);
				}
				initRankingPanel(21, leftLabel, rightLabel);
				// Called again after initRankingPanel's own view 0 so screens 27 to 29 show their
				// view. computeVisibleRange needs rowValues and listHeight from it. The table is
				// painted once here and later only when scrolled.
				setRankingView(currentScreen - 26);
				computeVisibleRange();
				drawTable(this.offscreenImage.getGraphics(), 0);
				break;
			case 30:
				initListPanel(4, GameMain.getString(19), GameMain.getString(18), null);
				// Four classic races; handleSelection case 30 maps items 0 to 3 to stage indexes
				// 21 to 24.
				addItem("Paris-Lille");
				addItem("Paris-Roubaix");
				addItem("Li" + '\u00e8' + "ge-Bastogne");
				addItem("La Fl" + '\u00e8' + "che Wallone");
				break;
			case 31:
				initListPanel(0, GameMain.getString(19), GameMain.getString(18),
						GameMain.getString(33));
				break;
			case 34:
				String info1 = GameMain.getString(20) + "\n" + getHelpText(1);
				initSimplePanel(0, GameMain.getString(19), null, info1);
				break;
			case 36:
				// Only the tour (mode 1) builds an end screen; other modes leave the previous
				// panel's fields in place.
				switch (gameMode)
				{
					case 1:
						GameMain.loadData(1);
						// The player's totals are offered to the three best-score tables, which
						// are then written back by saveData(1).
						GameMain.insertScore(GameMain.bestTimes, GameMain.overallTimes[GameMain.playerTeam]);
						GameMain.insertScore(GameMain.bestClimbScores, GameMain.climbPoints[GameMain.playerTeam]);
						GameMain.insertScore(GameMain.bestSprintScores, GameMain.sprintPoints[GameMain.playerTeam]);
						GameMain.saveData(1);
						String text = GameMain.getString(48) + " "
								+ getText(16) + " 70000" + '\u20ac' + ".";
						// The message starts from a default and is replaced by the sprint, then
						// climb, then overall test, so when the player tops several tables the
						// overall one decides.
						if (GameMain.playerTeam == GameMain.sortIndices(GameMain.sprintPoints, true)[0])
						{
							text = GameMain.getString(50) + " "
									+ getText(16) + " 70000" + '\u20ac' + ".";
						}
						if (GameMain.playerTeam == GameMain.sortIndices(GameMain.climbPoints, true)[0])
						{
							text = GameMain.getString(51) + " "
									+ getText(16) + " 70000" + '\u20ac' + ".";
						}
						if (GameMain.playerTeam == GameMain.sortIndices(GameMain.overallTimes, false)[0])
						{
							text = GameMain.getString(49) + " "
									+ getText(16) + " 70000" + '\u20ac' + ".";
						}

						// When reached through handleMenuAction, money already includes the 70000
						// added there.
						text = text + getText(15) + ": " + GameMain.money + '\u20ac'
								+ ".";
						initMessagePanel(text);
						break;
				}
				break;
			case 39:
				initListPanel(0, GameMain.getString(19), GameMain.getString(18),
						GameMain.getString(57));
				break;
			case 40:
				initListPanel(0, GameMain.getString(19), null, GameMain.getString(3));
				break;
		}
	}

	/**
	 * Acts on a choice for currentScreen, with dialogResult as the answer and selectedIndex as the
	 * highlighted item. Most branches end in goToScreen, whose initPanel resets dialogResult to
	 * -1; branches that change nothing leave it set.
	 */
	private void handleSelection()
	{
		switch (currentScreen)
		{
			case 0:
			{
				// The splashes move on for any answer set by a key or by the timer in update.
				if (this.dialogResult != -1)
				{
					goToScreen(2);
				}
				break;
			}
			case 2:
			{
				if (this.dialogResult != -1)
				{
					goToScreen(12);
				}
				break;
			}
			case 5:
			{
				// Any answer other than 0 is the right key, which asks for confirmation on screen
				// 9.
				if (this.dialogResult != 0)
				{
					goToScreen(9);
					break;
				}
				switch (this.selectedIndex)
				{
					case 0:
					{
						// A quick race: stepCounter and mode are reset, then resetGame(127) picks
						// a random stage and opens screen 24.
						stepCounter = 0;
						gameMode = 0;
						resetGame(127);
						break;
					}
					case 1:
					{
						goToScreen(21);
						break;
					}
					case 2:
						goToScreen(30);
						break;
					case 3:
						goToScreen(7);
						break;
					case 4:
						goToScreen(8);
						break;
				}
				break;
			}
			case 7:
				if (this.dialogResult == 0)
				{
					switch (this.selectedIndex)
					{
						case 0:
						{
							goToScreen(13);
							break;
						}
						case 1:
						{
							goToScreen(10);
							break;
						}
						case 2:
						{
							goToScreen(14);
							break;
						}
						case 3:
						{
							goToScreen(34);
							break;
						}
					}
					break;
				}
				goToScreen(5);
				break;
			case 8:
			{
				goToScreen(5);
				break;
			}
			case 9:
			{
				if (this.dialogResult == 0)
				{
					// Screen 3 is handed to GameMain through requestedScreen instead of
					// goToScreen.
					GameMain.requestedScreen = 3;
				}
				else
				{
					goToScreen(previousScreen);
				}
				break;
			}
			case 10:
			{
				if (this.dialogResult == 0)
				{
					switch (this.selectedIndex)
					{
						case 0:
							GameMain.speedSetting = 4;
							GameMain.settingsChanged = 1;
							goToScreen(7);
							break;
						case 1:
							GameMain.speedSetting = 3;
							GameMain.settingsChanged = 1;
							goToScreen(7);
							break;
						case 2:
							GameMain.speedSetting = 2;
							GameMain.settingsChanged = 1;
							goToScreen(7);
							break;
						case 3:
							GameMain.speedSetting = 1;
							GameMain.settingsChanged = 1;
							goToScreen(7);
							break;
					}
					break;
				}
				goToScreen(7);
			}
			break;
			case 11:
			{
				if (this.dialogResult == 0)
				{
					switch (this.selectedIndex)
					{
						case 0:
							goToScreen(15);
							break;
					}
				}
				break;
			}
			case 12:
			{
				if (this.dialogResult == 0)
				{
					// The selected frame index becomes GameMain.language, the value getText
					// switches on, and is passed to GameSettings.applyLanguage.
					GameMain.language = (byte)this.selectedIndex;
					GameSettings.applyLanguage(this.selectedIndex);
					goToScreen(13);
				}
				else
				{
					goToScreen(9);
				}
				break;
			}
			case 13:
			{
				// Left turns sound on and starts the menu track at once, marking it started; right
				// turns sound off and stops playback.
				if (this.dialogResult == 0)
				{
					GameMain.soundEnabled = 1;
					GameMain.releaseSound();
					GameMain.loadSound(84);
					GameMain.playSound();
					GameMain.menuMusicStarted = 1;
				}
				else
				{
					GameMain.soundEnabled = 0;
					GameMain.stopSound();
				}
				// Coming from the options list (screen 7) returns there; the first-run path from
				// screen 12 goes on to the menu.
				if (previousScreen == 7)
				{
					goToScreen(7);
					break;
				}
				goToScreen(5);
				break;
			}
			case 14:
				goToScreen(7);
				break;
			case 15:
				if (this.dialogResult == 0)
				{
					switch (this.selectedIndex)
					{
						case 0:
							goToScreen(16);
							break;
						case 1:
							goToScreen(17);
							break;
						case 2:
							goToScreen(18);
							break;
					}
				}
				else
				{
					goToScreen(5);
				}
				break;
			case 16:
			case 17:
			case 18:
			{
				if (this.dialogResult != -1)
				{
					goToScreen(15);
				}
				break;
			}
			case 20:
			{
				if (this.dialogResult == 0)
				{
					goToScreen(36);
				}
				else
				{
					goToScreen(5);
				}
				break;
			}
			case 21:
			{
				if (this.dialogResult == 0)
				{
					switch (this.selectedIndex)
					{
						case 0:
						{
							// A new tour: statistics, money, fitness, sponsor and every sub-panel
							// state return to their start values. Staff, equipment, start prompt
							// and stage map start pending and the rest off, so the first stage
							// shows staff, stage map, equipment and start prompt.
							resetStats();
							// 69000 is the starting budget; sponsors in drawTeamSelect cost 40000
							// to 70000.
							GameMain.money = 69000;
							this.spentAmount = 0;
							GameMain.saveProgress();
							this.introTimer = 0;
							GameMain.riderFitness[0] = 0;
							GameMain.riderFitness[1] = 0;
							GameMain.riderFitness[2] = 0;
							GameMain.riderFitness[3] = 0;
							GameMain.riderFitness[4] = 0;
							GameMain.firstRider = 0;
							GameMain.sponsorTeam = -1;
							staffState = 1;
							equipmentState = 1;
							startPromptState = 1;
							financeState = -1;
							teamBonusState = -1;
							continueState = -1;
							fitnessState = -1;
							stageMapState = 1;
							screenPhase = 0;
							stepCounter = 0;
							needsRedraw = 0;
							// selectedIndex is 0 in this branch, so the tour starts at stage index
							// 0.
							GameMain.stageIndex = this.selectedIndex;
							goToScreen(23);
							break;
						}
						case 1:
						{
							goToScreen(31);
							break;
						}
						case 2:
						{
							goToScreen(15);
						}
					}
				}
				else
				{
					goToScreen(5);
				}
				break;
			}
			case 23:
			{
				if (this.dialogResult == 0)
				{
					// The rider highlighted in the rider panel becomes GameMain.playerTeam, which
					// drawTable and the end screen compare with rider indexes.
					GameMain.playerTeam = this.selectedIndex;
					switch (gameMode)
					{
						case 1:
							GameMain.stageIndex = 0;
							break;
					}
					goToScreen(24);
				}
				else
				{
					switch (gameMode)
					{
						case 0:
						case 1:
							goToScreen(5);
							break;
					}
				}
				break;
			}
			case 24:
			{
				// While any sub-panel is pending nothing happens; dialogResult keeps its value, so
				// update calls back in here once the last one finishes.
				if (startPromptState != -1)
				{
					break;
				}
				if (equipmentState != -1)
				{
					break;
				}
				if (fitnessState != -1)
				{
					break;
				}
				if (staffState != -1)
				{
					break;
				}
				if (stageMapState != -1)
				{
					break;
				}
				if (teamBonusState != -1)
				{
					break;
				}
				if (continueState != -1)
				{
					break;
				}
				if (financeState != -1)
				{
					break;
				}
				if (this.dialogResult == 0)
				{
					// The left answer with all panels done starts the race.
					GameMain.startRace(1, false);
					break;
				}
				switch (gameMode)
				{
					case 0:
						goToScreen(5);
						break;
					case 1:
						// The right answer before the first tour stage goes back to the rider
						// panel; later it asks on screen 39 whether to leave.
						if (GameMain.overallTimes[0] == 0)
						{
							goToScreen(23);
							break;
						}
						goToScreen(39);
						break;
					default:
						goToScreen(5);
						break;
				}
				break;
			}
			case 26:
			{
				// The right answer on the stage view moves on: in the tour to the next stage
				// through handleMenuAction, in a single race back to the menu.
				if (this.dialogResult != 0)
				{
					if (gameMode != 0)
					{
						handleMenuAction();
					}
					else
					{
						goToScreen(5);
					}
					break;
				}
				// The left answer walks to the next view; a single race has only the stage view,
				// so it reloads screen 26.
				if (gameMode != 0)
				{
					goToScreen(27);
				}
				else
				{
					goToScreen(26);
				}
				break;
			}
			case 27:
				// Left goes forward through 27, 28 and 29, and right steps back one view.
				if (this.dialogResult == 0)
				{
					goToScreen(28);
				}
				else
				{
					goToScreen(26);
				}
				break;
			case 28:
			{
				if (this.dialogResult == 0)
				{
					goToScreen(29);
					break;
				}
				goToScreen(27);
				break;
			}
			case 29:
			{
				if (this.dialogResult == 0)
				{
					// On the last view the left answer continues the tour or ends the single race.
					if (gameMode == 0)
					{
						goToScreen(5);
						break;
					}
					handleMenuAction();
				}
				else
				{
					goToScreen(28);
				}
				break;
			}
			case 30:
			{
				if (this.dialogResult == 0)
				{
					// Classic races run as single races on stage indexes 21 to 24.
					gameMode = 0;
					switch (this.selectedIndex)
					{
						case 0:
							resetGame(21);
							break;
						case 1:
							resetGame(22);
							break;
						case 2:
							resetGame(23);
							break;
						case 3:
							resetGame(24);
							break;
					}
				}
				else
				{
					goToScreen(5);
				}
				break;
			}
			case 31:
			{
				if (this.dialogResult == 0)
				{
					GameMain.loadData(1);
					// If sponsorIndex is -1 after loadData, no tour is in progress and this starts
					// over exactly like a new tour.
					if (GameMain.sponsorIndex == -1)
					{
						resetStats();
						this.spentAmount = 0;
						this.introTimer = 0;
						GameMain.riderFitness[0] = 0;
						GameMain.riderFitness[1] = 0;
						GameMain.riderFitness[2] = 0;
						GameMain.riderFitness[3] = 0;
						GameMain.riderFitness[4] = 0;
						GameMain.firstRider = 0;
						GameMain.sponsorTeam = -1;
						staffState = 1;
						equipmentState = 1;
						startPromptState = 1;
						financeState = -1;
						teamBonusState = -1;
						continueState = -1;
						fitnessState = -1;
						stageMapState = 1;
						screenPhase = 0;
						stepCounter = 0;
						needsRedraw = 0;
						GameMain.stageIndex = this.selectedIndex;
						goToScreen(23);
					}
					else
					{
						// Resuming between stages: staff and the continue prompt stay off, and
						// the other panels run again before the next stage.
						staffState = -1;
						stageMapState = 1;
						teamBonusState = 1;
						continueState = -1;
						financeState = 1;
						fitnessState = 1;
						equipmentState = 1;
						startPromptState = 1;
						screenPhase = 0;
						stepCounter = 0;
						needsRedraw = 0;
						// Opening 23 first leaves previousScreen at 23 and keeps the rider panel's
						// three images, which initTeamSetupPanel does not replace, before the
						// setup screen opens.
						goToScreen(23);
						goToScreen(24);
					}
				}
				else
				{
					goToScreen(21);
				}
				break;
			}
			case 34:
			{
				goToScreen(7);
				break;
			}
			case 36:
			{
				if (this.dialogResult == 0)
				{
					goToScreen(5);
				}
				break;
			}
			case 39:
			{
				if (this.dialogResult == 0)
				{
					goToScreen(5);
				}
				else
				{
					goToScreen(previousScreen);
				}
				break;
			}
			case 40:
			{
				if (this.dialogResult == 0)
				{
					goToScreen(5);
				}
				break;
			}
		}
	}

	private void handleMenuAction()
	{
		// nextStage returns 0 when the tour continues, 1 after the last stage and 2 in any
		// mode other than the tour.
		int result = nextStage();
		switch (result)
		{
			case 0:
				// More stages remain: the tour data is saved and the setup chain for the next
				// stage opens.
				GameMain.saveData(1);
				goToScreen(24);
				break;

			case 1:
				// After the last stage the 70000 named in the end message is added, and
				// sponsorIndex is set to -1 before saveData(1), the value screen 31 reads as no
				// tour to resume.
				GameMain.money += 70000;
				GameMain.saveProgress();
				GameMain.sponsorIndex = -1;
				GameMain.saveData(1);
				goToScreen(36);
				break;
			case 2:
				// Single races end on screen 40 and also clear the stored sponsor.
				goToScreen(40);
				GameMain.sponsorIndex = -1;
				GameMain.saveData(1);
				break;
		}
	}

	/**
	 * List navigation for kind 0 on keyPressed 4 and 8: the selection moves to the next enabled
	 * item that way, and scrollOffset follows by one row when the selection leaves the window of
	 * visibleItems rows.
	 */
	private void pageScroll()
	{
		if (!this.itemsEnabled)
		{
			return;
		}
		if (this.maxItems > 1)
		{
			int previous = this.selectedIndex;
			if (GameMain.keyPressed == 4)
			{
				// Steps back until an enabled item is found or index 0 is reached.
				while (this.selectedIndex > 0)
				{
					this.selectedIndex--;
					if (!this.itemDisabled[this.selectedIndex])
					{
						break;
					}
				}
				if (this.selectedIndex < 0)
				{
					this.selectedIndex = previous;
				}
				if (this.selectedIndex - this.scrollOffset < 0)
				{
					this.scrollOffset--;
					if (this.scrollOffset < 0)
					{
						this.scrollOffset = 0;
					}
				}
			}
			else if (GameMain.keyPressed == 8)
			{
				while (this.selectedIndex < this.itemCount - 1)
				{
					this.selectedIndex++;
					if (!this.itemDisabled[this.selectedIndex])
					{
						break;
					}
				}
				// Reaching the end on a disabled item keeps the old selection.
				if (this.itemDisabled[this.selectedIndex])
				{
					this.selectedIndex = previous;
				}
				// E.g. with 6 visible rows and scrollOffset 0, moving to index 6 raises
				// scrollOffset to 1.
				if (this.selectedIndex - this.scrollOffset >= this.visibleItems)
				{
					this.scrollOffset++;
					if (this.scrollOffset >= this.itemCount)
					{
						this.scrollOffset = this.itemCount - 1;
					}
				}
			}
		}
	}

	/**
	 * Selection for kind 1. With more than five items, keys 4 and 8 jump by three between the
	 * upper row (0 to 2) and the lower row (3 to 5), e.g. 4 moves from 4 to 1. Keys 1 and 2 step
	 * by one and wrap, e.g. 0 with key 1 becomes itemCount - 1.
	 */
	private void moveSelection()
	{
		if (!this.itemsEnabled)
		{
			return;
		}
		if (this.maxItems > 5)
		{
			if ((GameMain.keyPressed == 4) && (this.selectedIndex > 2))
			{
				this.selectedIndex -= 3;
				return;
			}
			if ((GameMain.keyPressed == 8) && (this.selectedIndex < 3))
			{
				this.selectedIndex += 3;
				return;
			}
		}
		if (this.maxItems <= 1)
		{
			return;
		}
		if (GameMain.keyPressed == 1)
		{
			this.selectedIndex--;
			if (this.selectedIndex < 0)
			{
				this.selectedIndex = this.itemCount - 1;
			}
			// Only one disabled neighbour is stepped over.
			if (this.itemDisabled[this.selectedIndex])
			{
				this.selectedIndex--;
			}
			if (this.selectedIndex < 0)
			{
				this.selectedIndex = this.itemCount - 1;
			}
		}
		else if (GameMain.keyPressed == 2)
		{
			this.selectedIndex++;
			if (this.selectedIndex >= this.itemCount)
			{
				this.selectedIndex = 0;
			}
			if (this.itemDisabled[this.selectedIndex])
			{
				this.selectedIndex++;
			}
			if (this.selectedIndex >= this.itemCount)
			{
				this.selectedIndex = 0;
			}
		}
	}

	/**
	 * Soft keys go first, then nothing else runs during a GameMain transition, while the sponsor
	 * choice is open, or while any of the seven checked sub-panels is pending, since those panels
	 * read keys in render. Key 16 or a stored answer then calls handleSelection, and last the
	 * panel kind does its own movement or timing.
	 */
	public final void update()
	{
		if (GameMain.resumeFlag == 1)
		{
			GameMain.resumeFlag = 0;
		}
		handleSoftKeys();
		if (GameMain.transitionState != -1)
		{
			return;
		}
		if ((GameMain.sponsorTeam == -1) && (screenKind == 4))
		{
			return;
		}
		if ((equipmentState != -1) && (screenKind == 5))
		{
			return;
		}
		if ((startPromptState != -1) && (screenKind == 5))
		{
			return;
		}
		if ((teamBonusState != -1) && (screenKind == 5))
		{
			return;
		}
		if ((continueState != -1) && (screenKind == 5))
		{
			return;
		}
		if ((financeState != -1) && (screenKind == 5))
		{
			return;
		}
		if ((fitnessState != -1) && (screenKind == 5))
		{
			return;
		}
		if ((staffState != -1) && (screenKind == 5))
		{
			return;
		}
		// Key 16 always answers 0. An answer already set by the timed splash in case 7, or left
		// over from a soft key while the sub-panels were pending, also lands here and is forced to
		// 0.
		if ((GameMain.keyPressed == 16) || (this.hasFooter && (this.dialogResult != -1)))
		{
			this.dialogResult = 0;
			handleSelection();
		}
		if (!this.ready)
		{
			return;
		}
		switch (screenKind)
		{
			case 0:
				pageScroll();
				break;
			case 1:
				if (!this.gridLayout)
				{
					moveSelection();
				}
				break;
			case 2:
			{
				boolean moved = false;
				// Scrolls by one row; listScroll stops when the last of the 35 rows is at the
				// bottom, e.g. 11 visible rows allow 0 to 24. The table is repainted on every up
				// or down press, even at the limit.
				if (GameMain.keyPressed == 4)
				{
					if (this.listScroll > 0)
					{
						this.listScroll--;
					}
					moved = true;
				}
				else if (GameMain.keyPressed == 8)
				{
					if (this.listScroll + this.listHeight / this.rowHeight < 35)
					{
						this.listScroll++;
					}
					moved = true;
				}
				if (moved)
				{
					drawTable(this.offscreenImage.getGraphics(), 0);
				}
				break;
			}
			case 3:
			{
				// E.g. 10 lines of 12 pixels on a 208-pixel screen with drawY 0 and footer 14 end
				// the scroll at -314, at least 6.3 seconds at the 20 ms pace.
				if (GameMain.currentTime() >= this.lastTickTime + 20L)
				{
					this.lastTickTime = GameMain.currentTime();
					this.scrollY--;
					if (this.scrollY <= -(this.wrappedLines.length
							* GameMain.lineHeight
							+ GameMain.screenHeight - this.drawY - this.footerHeight))
					{
						this.dialogResult = 1;
						handleSelection();
					}
				}
				break;
			}
			case 4:
			{
				if (GameMain.sponsorTeam == -1)
				{
					break;
				}
				moveSelection();
				// The tick interval shrinks with the highlighted rider's sprint value: sprint 40
				// needs more than 60 ms between ticks.
				if (GameMain.currentTime() > this.lastTickTime + 100L
						- GameMain.riderSprint[this.selectedIndex])
				{
					this.lastTickTime = GameMain.currentTime();
					this.elapsedCounter += 1;
				}
				break;
			}
			case 5:
				break;
			case 7:
			{
				// Elapsed time in tenths of a second: under 0.5 s nothing happens, from 0.5 s key
				// 16 ends the splash, and from 1.5 s it ends by itself by setting dialogResult for
				// the next update.
				this.idleTicks = (int)(GameMain.currentTime() - this.lastTickTime) / 100;
				if (this.idleTicks < 5)
				{
					break;
				}
				if ((this.idleTicks < 15) && (GameMain.keyPressed != 16))
				{
					break;
				}

				this.lastTickTime = GameMain.currentTime();
				this.dialogResult = 0;
				break;
			}
		}
	}

	/**
	 * Only kinds 2 and 8 reach the footer call at the end; the others return on their own, some
	 * after drawing their footer through drawHeader.
	 */
	public final void render(Graphics graphics)
	{
		if (!this.ready)
		{
			return;
		}
		this.drawY = 0;
		switch (screenKind)
		{
			case 0:
			{
				// drawHeader gets the height of at most six rows so the list is centred; rows are
				// then drawn 23 pixels apart in a 140-pixel frame centred on the screen.
				int displayItems = this.visibleItems;
				if (this.visibleItems > this.itemCount)
				{
					displayItems = this.itemCount;
				}
				int itemHeight = (GameMain.lineHeight + 1) * displayItems + 2;
				drawHeader(graphics, itemHeight);
				this.drawY++;
				for (int o = this.scrollOffset; (o < this.itemCount)
						&& (o - this.scrollOffset < this.visibleItems); o++)
				{
					graphics.drawImage(this.itemFrameImage,
							(GameMain.screenWidth >> 1) - 70, this.drawY - 1, 0);
					graphics.setColor(11974326);
					// The selected row is filled and written in white, enabled rows in black, and
					// disabled rows keep the grey set above.
					if (o == this.selectedIndex)
					{
						graphics.fillRect((GameMain.screenWidth >> 1) - 68, this.drawY,
								136, 21);
						graphics.setColor(16777215);
					}
					else if (!this.itemDisabled[o])
					{
						graphics.setColor(0);
					}
					if (this.itemLabels[o] != null)
					{
						GameMain.drawText(graphics, this.itemLabels[o],
								GameMain.screenWidth >> 1, this.drawY
										- 2
										+ 0
										+ (17 - GameMain.lineHeight), 17);
					}
					this.drawY += 23;
				}
				return;
			}
			case 1:
			{
				if (this.contentImage == null)
				{
					return;
				}
				// Frames are equal slices of contentImage, itemCount of them side by side.
				this.itemX = this.itemSpacing + this.contentImage.getWidth()
						/ this.itemCount;
				this.drawY += 3;
				// Grid mode draws only the selected frame, centred.
				if (this.gridLayout)
				{
					drawHeader(graphics, this.contentImage.getHeight());
					this.itemX = (GameMain.screenWidth - this.contentImage.getWidth()
							/ this.itemCount) >> 1;
					GameMain.drawFrame(graphics, this.contentImage, this.itemCount,
							this.selectedIndex, 0, this.itemX, this.drawY, 20);
					return;
				}
				int itemWidth = this.contentImage.getWidth() / this.itemCount;
				// E.g. six 20-pixel frames with spacing 2 on a 176-pixel screen: (176 - 4) / 20 =
				// 8 per row, capped at 3, so 2 rows, each starting at x = (176 - 3 * 22) / 2 = 55.
				int itemsPerRow = (GameMain.screenWidth - (this.itemSpacing << 1))
						/ itemWidth;
				if (itemsPerRow > 3)
				{
					itemsPerRow = 3;
				}
				int rowCount = this.itemCount / itemsPerRow;
				if (this.itemCount % itemsPerRow != 0)
				{
					rowCount++;
				}
				drawHeader(graphics, this.contentImage.getHeight() * rowCount);
				int index = 0;
				for (int r = 0; r < rowCount; r++)
				{
					// The last row holds whatever items remain, e.g. 7 items at 3 per row leave 1.
					if (r == rowCount - 1)
					{
						itemsPerRow = this.itemCount - r * itemsPerRow;
					}
					this.itemX = (GameMain.screenWidth - itemsPerRow
							* (itemWidth + this.itemSpacing)) >> 1;
					for (int c = 0; c < itemsPerRow; c++)
					{
						GameMain.drawFrame(graphics, this.contentImage,
								this.itemCount, index, 0, this.itemX,
								this.drawY, 20);
						if (index == this.selectedIndex)
						{
							graphics.setColor(16777215);
							graphics.drawRect(this.itemX, this.drawY,
									this.contentImage.getWidth()
											/ this.itemCount - 1,
									this.contentImage.getHeight() - 1);
						}
						this.itemX += itemWidth + this.itemSpacing;
						index++;
					}
					this.drawY += this.contentImage.getHeight() + this.itemSpacing;
				}
				return;
			}
			case 2:
			{
				// For the first 30 frames only the loading splash shows, and a sound is loaded and
				// started on frame 0.
				if (stepCounter < 30)
				{
					if (stepCounter == 0)
					{
						GameMain.releaseSound();
						GameMain.loadSound(86);
						GameMain.playSound();
					}
					stepCounter++;
					drawLoading(graphics, 3);
					return;
				}
				// Once the ranking is on screen, every panel except staff is re-armed for
				// the way to the next stage.
				teamBonusState = 1;
				continueState = 1;
				financeState = 1;
				equipmentState = 1;
				startPromptState = 1;
				fitnessState = 1;
				stageMapState = 1;
				graphics.setColor(this.highlightColor);
				graphics.fillRect(0, 0, this.canvasWidth,
						this.canvasHeight - this.footerHeight);
				graphics.setColor(11184810);
				graphics.fillRect(0, this.canvasHeight - this.footerHeight,
						this.canvasWidth, this.footerHeight);
				graphics.setColor(0);
				// The title is centred in the band above listTop: listTop 26 with two 12-pixel
				// lines gives y 1.
				int textY = (this.listTop - this.wrappedLines.length
						* GameMain.lineHeight) >> 1;
				GameMain.drawLines(graphics, this.wrappedLines, GameMain.screenWidth >> 1,
						textY, 17);
				int bannerY = this.listTop;
				// The table itself comes from offscreenImage, painted by drawTable.
				graphics.drawImage(this.offscreenImage, 0, bannerY, 20);
				graphics.setColor(this.gridLineColor);
				int lineY = this.listTop;
				graphics.drawLine(0, lineY, this.canvasWidth, lineY);
				int bottomY = this.listBottom;
				graphics.drawLine(0, bottomY, this.canvasWidth, bottomY);
				// Centres contentImage in the gap between the list bottom and the footer; two of
				// its four frames go at a quarter and three quarters of the free width.
				int gapY = (GameMain.screenHeight
						- this.footerHeight
						- (this.listTop + this.listHeight + 2 + this.contentImage
								.getHeight())) >> 1;
				int imageY = gapY + (this.listTop + this.listHeight + 1);
				GameMain.drawFrame(graphics, this.contentImage, 4, 0, 0,
						(GameMain.screenWidth - (this.contentImage.getWidth() >> 2)) >> 2,
						imageY, 20);
				GameMain.drawFrame(graphics, this.contentImage, 4, 1, 0,
						((GameMain.screenWidth - (this.contentImage.getWidth() >> 2)) * 3) >> 2,
						imageY, 20);
				break;
			}
			case 3:
			{
				drawHeader(graphics, 0);
				// Clips to the area between header and footer so the rising text vanishes at both
				// ends; its y is screenHeight - footerHeight + scrollY.
				graphics.setClip(0, this.drawY, GameMain.screenWidth, GameMain.screenHeight
						- this.drawY - this.footerHeight);
				graphics.setColor(0);
				GameMain.drawLines(graphics, this.wrappedLines, GameMain.screenWidth >> 1,
						GameMain.screenHeight - this.footerHeight + this.scrollY,
						17);
				return;
			}
			case 4:
			{
				// Intro: the help text rises one pixel per frame from the bottom for 650 frames,
				// or until key bit 16 or 32 jumps the timer to 1000.
				if (this.introTimer < 650)
				{
					drawBackground(graphics);
					graphics.setColor(0);
					// On the first intro frame the keys are cleared and the help text wrapped
					// once; later frames reuse wrappedLines.
					if (this.introTimer == 0)
					{
						GameMain.keyPressed = 0;
						GameMain.keyStates = 0;
						GameMain.heldKey = 127;
						this.wrappedLines = GameMain.wrapText(getHelpText(3),
								GameMain.screenWidth - 4);
					}
					GameMain.drawLines(graphics, this.wrappedLines, GameMain.screenWidth >> 1,
							GameMain.screenHeight - (this.introTimer + 12), 17);
					graphics.setColor(14540253);
					graphics.fillRect(0, GameMain.screenHeight - (GameMain.lineHeight + 3),
							GameMain.screenWidth, GameMain.lineHeight + 3);
					graphics.setColor(0x0);
					this.introTimer += 1;
					drawFooterTexts(graphics, GameMain.getString(19), "");
					if (((GameMain.keyStates & 16) == 0)
							&& ((GameMain.keyStates & 32) == 0))
					{
						return;
					}
					this.introTimer = 1000;
					GameMain.keyPressed = 0;
					GameMain.keyStates = 0;
					GameMain.heldKey = 127;
					return;
				}
				// Without a sponsor the team choice is drawn instead and handles its own keys.
				if (GameMain.sponsorTeam == -1)
				{
					drawTeamSelect(graphics);
					return;
				}
				if (GameMain.firstRider >= 29)
				{
					if (this.selectedIndex >= 35)
					{
						this.selectedIndex = 35;
					}
					if (this.selectedIndex < GameMain.firstRider)
					{
						this.selectedIndex = 34;
					}
				}
				else
				{
					// Keeps the selection within the five riders of the sponsored team, firstRider
					// to firstRider + 4; a selection of 34 or more goes back to firstRider.
					if (this.selectedIndex >= 34)
					{
						this.selectedIndex = GameMain.firstRider;
					}
					if (this.selectedIndex < GameMain.firstRider)
					{
						this.selectedIndex = GameMain.firstRider;
					}
					if (this.selectedIndex > GameMain.firstRider + 4)
					{
						this.selectedIndex = GameMain.firstRider + 4;
					}
				}
				this.wrappedLines = GameMain.wrapText("-", GameMain.screenWidth - 4);
				// Five (height, order) pairs: arrows, rider name, a dash line that is not drawn,
				// three lines of stats and the jersey image. The order keys stack them as dash
				// line, name, jersey, stats, arrows, while the loop below draws by input index.
				int[] sizes = layoutItems(new int[] { 26, 4, GameMain.lineHeight, 1,
						GameMain.lineHeight * this.wrappedLines.length, 0,
						GameMain.lineHeight * 3, 3,
						this.secondaryImage.getHeight(), 2 });
				// drawHeader centres the total height and returns where content starts.
				int headerOffset = drawHeader(graphics, sizes[1]);
				drawBackground(graphics);
				// Wide screens also draw the background image and push content 8 pixels lower.
				if (GameMain.screenWidth > 130)
				{
					headerOffset += 8;
					graphics.drawImage(this.backgroundImage, 0, 0, 0);
				}
				graphics.setColor(0);
				drawFooterTexts(graphics, GameMain.getString(19),
						GameMain.getString(18));
				graphics.setColor(0);
				graphics.fillRect(0, GameMain.screenHeight - 33 + 0, GameMain.screenWidth, 16);
				graphics.setColor(15712256);
				graphics.fillRect(0, GameMain.screenHeight - 32 + 0, GameMain.screenWidth, 14);
				for (int i = 0; i < sizes[0]; i++)
				{
					this.drawY = headerOffset + sizes[2 + i];
					switch (i)
					{
						case 0:
							this.drawY += 13;
							// The left arrow frame hides only on the team's first rider and always
							// shows for the last team; the right arrow hides on the fifth rider.
							if (GameMain.firstRider >= 29)
							{
								GameMain.drawFrame(graphics, this.contentImage, 4, 2, 0,
										8, GameMain.screenHeight - 30 + 0, 20);
							}
							else if (this.selectedIndex != GameMain.firstRider)
							{
								GameMain.drawFrame(graphics, this.contentImage, 4, 2, 0,
										8, GameMain.screenHeight - 30 + 0, 20);
							}
							if (this.selectedIndex != GameMain.firstRider + 4)
							{
								GameMain.drawFrame(graphics, this.contentImage, 4, 3, 0,
										GameMain.screenWidth - 18, GameMain.screenHeight - 30
												+ 0, 20);
							}
							break;
						case 1:
							graphics.setColor(0x0);
							String label = "" + GameMain.riderName(this.selectedIndex);
							this.drawY += 0;
							GameMain.drawText(graphics, label, GameMain.screenWidth >> 1,
									this.drawY - 12, 17);
							// The jersey frame comes from teamAssets for the rider's team,
							// selectedIndex / 5, out of six frames in the strip.
							GameMain.drawFrame(graphics, this.secondaryImage, 6,
									this.teamAssets.jerseyFrames[this.selectedIndex / 5], 0,
									(GameMain.screenWidth >> 1) - 30, GameMain.screenHeight - 29
											+ 0, 20);
							break;
						case 3:
							this.drawY = this.drawY - 13;
							// Five bars: recovery, sprint and endurance as stored, then sprint / 2
							// + 20 and endurance / 2 + 30; sprint 40 gives 40 for both sprint
							// bars. Each is drawn as a percentage of its bar width.
							int[] values = { GameMain.riderRecovery[this.selectedIndex],
									GameMain.riderSprint[this.selectedIndex],
									GameMain.riderEndurance[this.selectedIndex],
									(GameMain.riderSprint[this.selectedIndex] >> 1) + 20,
									(GameMain.riderEndurance[this.selectedIndex] >> 1) + 30 };
							// The label column is as wide as the widest of the five labels plus 4,
							// so every bar starts right after it.
							int labelW = 0;
							for (int k = 0; k < 5; k++)
							{
								int t = GameMain.font.stringWidth(getText(22 + k)) + 4;
								if (t > labelW)
								{
									labelW = t;
								}
							}
							for (int k = 0; k < 5; k++)
							{
								graphics.setColor(0);
								GameMain.drawText(graphics, getText(22 + k), labelW,
										this.drawY - 8, 24);
								drawProgressBar(graphics, labelW + 4,
										this.drawY + 1 - 8, GameMain.screenWidth - labelW
												- 8, GameMain.lineHeight - 2, values[k]);
								this.drawY += GameMain.lineHeight;
							}
							break;
						case 4:
							// The rating badge shows the sponsor's index.
							drawRatingBar(graphics, GameMain.screenWidth - 6 >> 1,
									GameMain.screenHeight - 43 + 0,
									((byte)GameMain.sponsorIndex));
							break;
						default:
							break;
					}
				}
				return;
			}
			// Shows the first pending sub-panel; when a panel has just reported its own exit code
			// through nextScreenCode, this frame ends without drawing it.
			case 5:
			{
				if (staffState != -1)
				{
					if (this.nextScreenCode == 5)
					{
						staffState = -1;
						return;
					}
					drawStaff(graphics);
					return;
				}
				if (continueState != -1)
				{
					if (this.nextScreenCode == 7)
					{
						staffState = -1;
						return;
					}
					drawContinuePrompt(graphics);
					return;
				}
				if (teamBonusState != -1)
				{
					if (this.nextScreenCode == 4)
					{
						teamBonusState = -1;
						return;
					}
					drawTeamBonus(graphics);
					return;
				}
				if (financeState != -1)
				{
					if (this.nextScreenCode == 3)
					{
						financeState = -1;
						return;
					}
					drawFinancialResult(graphics);
					return;
				}
				// drawFitness sets no exit code, so it is drawn until fitnessState turns -1.
				if (fitnessState != -1)
				{
					drawFitness(graphics);
					return;
				}
				if (stageMapState != -1)
				{
					if (this.nextScreenCode == 1)
					{
						stageMapState = -1;
						return;
					}
					drawStageMap(graphics);
					return;
				}
				if (equipmentState != -1)
				{
					if (this.nextScreenCode == 2)
					{
						equipmentState = -1;
						return;
					}
					drawEquipment(graphics);
					return;
				}
				if (startPromptState != -1)
				{
					if (this.nextScreenCode == 6)
					{
						startPromptState = -1;
						return;
					}
					drawStartPrompt(graphics);
					return;
				}
				return;
			}
			case 7:
			{
				drawBackground(graphics);
				// The image is centred on the gradient, and no footer is drawn.
				graphics.drawImage(this.contentImage,
						GameMain.screenWidth - this.contentImage.getWidth() >> 1,
						GameMain.screenHeight - this.contentImage.getHeight() >> 1, 0);
				return;
			}
			case 8:
			{
				// The image (order 0) sits above the wrapped message (order 1), both centred
				// vertically by drawHeader.
				int[] sizes = layoutItems(new int[] {
						this.wrappedLines.length * GameMain.lineHeight, 1,
						this.contentImage.getHeight(), 0 });
				int headerOffset = drawHeader(graphics, sizes[1]);
				for (int i = 0; i < sizes[0]; i++)
				{
					this.drawY = headerOffset + sizes[2 + i];
					int n = i;
					switch (n)
					{
						case 0:
						{
							graphics.setColor(0);
							GameMain.drawLines(graphics, this.wrappedLines,
									GameMain.screenWidth >> 1, this.drawY, 17);
							break;
						}
						case 1:
						{
							graphics.drawImage(this.contentImage,
									GameMain.screenWidth - this.contentImage.getWidth() >> 1,
									this.drawY, 20);
							break;
						}
					}
				}
				break;
			}
			default:
				return;
		}

		drawFooter(graphics, 0);
	}

	/**
	 * Starts from the screen height, subtracts content height, title lines, footer and a 10-pixel
	 * top band on screens with the background image, then splits the rest into equal gaps, 2 for
	 * content or title alone and 3 for both. E.g. 208 high, height 100, one 12-pixel title, footer
	 * 14 and the band: 72 left, gaps of 24, title at 34, content at 70, which is returned.
	 */
	private int drawHeader(Graphics graphics, int height)
	{
		int headerOffset = 0;
		drawBackground(graphics);
		drawY = GameMain.screenHeight;
		int divisor;
		if (height != 0)
		{
			divisor = 2;
			drawY -= height;
		}
		else
		{
			divisor = 0;
		}
		if (title != null)
		{
			if (divisor == 0)
			{
				divisor = 2;
			}
			else
			{
				divisor += 1;
			}
			// Wrapping the title here overwrites wrappedLines, which other panels also use for
			// their own text.
			wrappedLines = GameMain.wrapText(title, GameMain.screenWidth - 4);
			drawY -= wrappedLines.length * GameMain.lineHeight;
		}
		if (hasFooter)
		{
			drawY -= footerHeight;
		}
		switch (currentScreen)
		{
			case 5:
				graphics.drawImage(backgroundImage, 0, 0, 0);
				headerOffset = 10;
				drawY -= 10;
				break;
			case 7:
			case 9:
			case 10:
			case 12:
			case 13:
			case 31:
			case 39:
				graphics.drawImage(backgroundImage, 0, 0, 0);
				headerOffset = 10;
				drawY -= 10;
				break;
		}
		if (divisor != 0)
		{
			int slot = drawY / divisor;
			drawY = headerOffset + slot;
			if (title != null)
			{
				graphics.setColor(0);
				GameMain.drawLines(graphics, wrappedLines, GameMain.screenWidth >> 1,
						drawY, 17);
				drawY = drawY + wrappedLines.length * GameMain.lineHeight;
				drawY = drawY + slot;
			}
		}
		else
		{
			drawY = headerOffset;
		}
		// The footer is drawn from here, so panels using drawHeader need no second call.
		drawFooter(graphics, 0);
		return drawY;
	}

	/**
	 * A black box with a light fill of (w - 2) * percent / 100 pixels, e.g. w 100 and 50 give 49.
	 */
	private static void drawProgressBar(Graphics graphics, int x, int y, int w, int h,
		int percent)
	{
		graphics.setColor(0);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(0xffdaaa);
		graphics.fillRect(x + 1, y + 1, ((w - 2) * percent) / 100, h - 2);
	}

	private void initDefaults()
	{
		this.hasFooter = false;
		this.footerVisible = true;
		this.dialogResult = -1;
		// The footer band is the font height plus 2 pixels.
		int fontHeight = GameMain.font.getHeight() + 2;
		this.footerHeight = fontHeight;
	}

	/**
	 * For panels with a footer, key 32 answers 0 and key 64 answers 1 when that side has a label.
	 * In the rider panel key 64 instead clears the sponsor, so render shows the team choice again
	 * and drawTeamSelect refunds the purchase.
	 */
	private void handleSoftKeys()
	{
		if (!this.hasFooter)
		{
			return;
		}
		if ((GameMain.sponsorTeam == -1) && (screenKind == 4))
		{
			return;
		}
		if ((GameMain.keyPressed == 64) && (screenKind == 4))
		{
			GameMain.sponsorTeam = -1;
			return;
		}
		switch (GameMain.keyPressed)
		{
			case 32:
				if (this.leftText != null)
				{
					this.dialogResult = 0;
					handleSelection();
				}
				break;
			case 64:
				if (this.rightText != null)
				{
					this.dialogResult = 1;
					handleSelection();
				}
				break;
		}
	}

	private void drawFooter(Graphics graphics, int color)
	{
		// Draws both labels in the given colour one line above the bottom; the timed splash hides
		// them.
		if ((!this.hasFooter) || (!this.footerVisible))
		{
			return;
		}
		int y = GameMain.screenHeight - GameMain.lineHeight;
		graphics.setColor(color);
		if (this.leftText != null)
		{
			GameMain.drawText(graphics, this.leftText, 4, y, 20);
		}
		if (this.rightText != null)
		{
			GameMain.drawText(graphics, this.rightText, GameMain.screenWidth - 4, y, 24);
		}
	}

	private void setHasFooter(boolean visible)
	{
		this.hasFooter = visible;
		if (visible)
		{
			// A new footer clears any previous answer.
			this.dialogResult = -1;
		}
	}

	private void setFooterText(String left, String right)
	{
		this.leftText = left;
		this.rightText = right;
	}

	/**
	 * Asks whether to continue: key bit 64 returns to the menu, 16 or 32 reopen screen 24 and
	 * rebuild its panel, and either way the panel ends with code 7.
	 */
	private void drawContinuePrompt(Graphics graphics)
	{
		stepCounter = 0;
		// The setup frame swallows the key that led here.
		if (screenPhase == 0)
		{
			GameMain.keyPressed = 0;
			GameMain.keyStates = 0;
			screenPhase = 1;
			return;
		}

		this.nextScreenCode = 0;
		drawBackground(graphics);
		graphics.drawImage(this.backgroundImage, 0, 0, 0);
		graphics.setColor(0x0);
		this.wrappedLines = GameMain.wrapText(GameMain.getString(26),
				GameMain.screenWidth - 4);
		GameMain.drawLines(graphics, this.wrappedLines, GameMain.screenWidth >> 1,
				(GameMain.screenHeight >> 1) - 8, 17);
		graphics.setColor(0x0);
		drawFooterTexts(graphics, GameMain.getString(19),
				GameMain.getString(13));
		if ((GameMain.keyStates & 64) != 0)
		{
			goToScreen(5);
			continueState = -1;
			screenPhase = 0;
			this.nextScreenCode = 7;
		}
		if (((GameMain.keyStates & 16) != 0) || ((GameMain.keyStates & 32) != 0))
		{
			goToScreen(24);
			continueState = -1;
			screenPhase = 0;
			this.nextScreenCode = 7;
		}
		GameMain.keyPressed = 0;
		GameMain.keyStates = 0;
		GameMain.heldKey = 127;
	}

	/**
	 * After a 30-frame splash, shows GameMain.stagePrize as computed in drawTable; key bit 16 or
	 * 32 ends it with code 4.
	 */
	private void drawTeamBonus(Graphics graphics)
	{
		if (stepCounter < 30)
		{
			if (stepCounter == 0)
			{
				drawLoading(graphics, 6);
			}
			stepCounter++;
			return;
		}

		if (screenPhase == 0)
		{
			GameMain.keyPressed = 0;
			GameMain.keyStates = 0;
			screenPhase = 1;
			return;
		}

		this.nextScreenCode = 0;
		drawBackground(graphics);
		graphics.drawImage(this.backgroundImage, 0, 0, 0);

		graphics.setColor(0);
		GameMain.drawText(graphics, getText(16), GameMain.screenWidth >> 1,
				(GameMain.screenHeight >> 1) - 8, 17);
		GameMain.drawText(graphics, "" + GameMain.stagePrize + '\u20ac', GameMain.screenWidth >> 1,
				(GameMain.screenHeight >> 1) + 8 + 0, 17);
		graphics.setColor(0x0);
		drawFooterTexts(graphics, GameMain.getString(19), "");
		if (((GameMain.keyStates & 16) != 0) || ((GameMain.keyStates & 32) != 0))
		{
			this.nextScreenCode = 4;
			teamBonusState = -1;
			screenPhase = 0;
			stepCounter = 0;
		}
		GameMain.keyPressed = 0;
		GameMain.keyStates = 0;
		GameMain.heldKey = 127;
	}

	/**
	 * Finance summary: its setup frame adds stagePrize to money, then equipment spending, prize
	 * and new balance are listed until bit 16 or 32 ends it with code 3.
	 */
	private void drawFinancialResult(Graphics graphics)
	{
		if (stepCounter < 30)
		{
			if (stepCounter == 0)
			{
				drawLoading(graphics, 5);
			}
			stepCounter++;
			return;
		}

		this.nextScreenCode = 0;
		if (screenPhase == 0)
		{
			GameMain.keyPressed = 0;
			GameMain.keyStates = 0;
			screenPhase = 1;
			// Adding on the single setup frame keeps the prize from being paid on every redraw.
			GameMain.money += GameMain.stagePrize;
			return;
		}

		drawBackground(graphics);
		int lineH = GameMain.lineHeight;
		int y = 14;
		// Tall screens start the text 50 pixels lower, below the background image.
		if (GameMain.screenHeight > 200)
		{
			y = 50;
		}
		y += 0;
		graphics.drawImage(this.backgroundImage, 0, 0, 0);
		graphics.setColor(0x0);
		GameMain.drawText(graphics, getText(37), GameMain.screenWidth >> 1,
				y + lineH * 1, 17);
		GameMain.drawText(graphics, getText(38) + "" + GameMain.equipmentSpent + '\u20ac', GameMain.screenWidth >> 1, y
				+ lineH * 2, 17);
		GameMain.drawText(graphics, getText(39), GameMain.screenWidth >> 1, y + 5
				+ lineH * 3, 17);
		GameMain.drawText(graphics, getText(40) + "" + GameMain.stagePrize + '\u20ac', GameMain.screenWidth >> 1,
				y + 5 + lineH * 4, 17);
		GameMain.drawText(graphics, getText(36) + "" + GameMain.money + '\u20ac', GameMain.screenWidth >> 1,
				y + 10 + lineH * 5, 17);
		graphics.setColor(0x0);
		drawFooterTexts(graphics, GameMain.getString(19), "");
		if (((GameMain.keyStates & 16) != 0) || ((GameMain.keyStates & 32) != 0))
		{
			financeState = -1;
			screenPhase = 0;
			stepCounter = 0;
			this.nextScreenCode = 3;
		}
		GameMain.keyPressed = 0;
		GameMain.keyStates = 0;
		GameMain.heldKey = 127;
	}

	/**
	 * Staff hiring in three rows at levels 0 to 3: key bit 2 raises and bit 1 lowers the
	 * highlighted row, bits 4 and 8 move the row, and 16 or 32 open a confirmation page
	 * (staffState 2) when the total is affordable.
	 */
	private void drawStaff(Graphics graphics)
	{
		if (stepCounter < 30)
		{
			if (stepCounter == 0)
			{
				drawLoading(graphics, 1);
			}
			stepCounter++;
			return;
		}

		this.nextScreenCode = 0;
		// physio, dietician and logistics cost per level
		int[] costs = { 0, 5000, 10000, 15000, 0, 3000, 6000, 9000, 0, 4000,
				8000, 12000 };
		if (screenPhase == 0)
		{
			this.upgradeLevelA = 0;
			this.upgradeLevelB = 0;
			this.upgradeLevelC = 0;
			this.cursorRow = 0;
			GameMain.keyPressed = 0;
			GameMain.keyStates = 0;
			screenPhase = 1;
			return;
		}

		int lineH = GameMain.lineHeight + 1;
		drawBackground(graphics);
		// Confirmation page: bit 64 returns to editing, 16 or 32 pay, store the levels and end the
		// panel with code 5.
		if (staffState == 2)
		{
			graphics.drawImage(this.backgroundImage, 0, 0, 0);
			graphics.setColor(0x0);
			drawFooterTexts(graphics, GameMain.getString(19),
					GameMain.getString(18));
			if ((GameMain.keyStates & 64) != 0)
			{
				staffState = 1;
			}
			if (((GameMain.keyStates & 16) != 0) || ((GameMain.keyStates & 32) != 0))
			{
				// Pays costs[level + 4 * row] for each row: levels 2, 1 and 3 cost 10000 + 3000 +
				// 12000 = 25000.
				GameMain.money -= costs[this.upgradeLevelA]
						+ costs[this.upgradeLevelB + 4]
						+ costs[this.upgradeLevelC + 8];
				GameMain.physioLevel = this.upgradeLevelA;
				GameMain.dieticianLevel = this.upgradeLevelB;
				GameMain.logisticsLevel = this.upgradeLevelC;
				staffState = -1;
				screenPhase = 0;
				stepCounter = 0;
				this.nextScreenCode = 5;
			}

			graphics.setColor(0x0);
			GameMain.drawText(graphics, getText(50), GameMain.screenWidth >> 1,
					GameMain.screenHeight >> 1, 17);

			GameMain.keyPressed = 0;
			GameMain.keyStates = 0;
			GameMain.heldKey = 127;
			return;
		}

		int topY = 0;
		graphics.drawImage(this.backgroundImage, 0, 0, 0);
		if (GameMain.screenHeight > 200)
		{
			topY = 50;
		}
		topY += 0;
		graphics.setColor(0xefc000);
		graphics.fillRect(0, topY + 6 + lineH * (3 + this.cursorRow) - 2,
				GameMain.screenWidth, lineH + 1);
		graphics.setColor(0x0);
		GameMain.drawText(graphics,
				getText(19) + " (" + costs[this.upgradeLevelA] + '\u20ac' + ")", 2, topY + 6
						+ lineH * 3, 0);
		GameMain.drawText(graphics, getText(20) + " (" + costs[this.upgradeLevelB + 4] + '\u20ac'
				+ ")", 2, topY + 6 + lineH * 4, 0);
		GameMain.drawText(graphics, getText(21) + " (" + costs[this.upgradeLevelC + 8] + '\u20ac'
				+ ")", 2, topY + 6 + lineH * 5, 0);
		GameMain.drawText(graphics, "<" + this.upgradeLevelA + ">", GameMain.screenWidth - 25, topY + 6
				+ lineH * 3, 0);
		GameMain.drawText(graphics, "<" + this.upgradeLevelB + ">", GameMain.screenWidth - 25, topY + 6
				+ lineH * 4, 0);
		GameMain.drawText(graphics, "<" + this.upgradeLevelC + ">", GameMain.screenWidth - 25, topY + 6
				+ lineH * 5, 0);

		boolean canAfford;
		// An unaffordable total turns the text red and the shown remainder negative.
		if (GameMain.money >= (costs[this.upgradeLevelA]
				+ costs[this.upgradeLevelB + 4] + costs[this.upgradeLevelC + 8]))
		{
			canAfford = true;
			graphics.setColor(0x0);
		}
		else
		{
			canAfford = false;
			graphics.setColor(0xff0000);
		}
		// remaining budget
		GameMain.drawText(graphics,
				getText(17)
						+ (GameMain.money - (costs[this.upgradeLevelA]
								+ costs[this.upgradeLevelB + 4] + costs[this.upgradeLevelC + 8]))
						+ '\u20ac', GameMain.screenWidth - 4, topY + 10 + lineH * 6, 24);
		graphics.setColor(0x0);
		graphics.drawLine(0, topY + 6 + lineH * 6, GameMain.screenWidth,
				topY + 6 + lineH * 6);
		if (canAfford)
		{
			graphics.setColor(0x0);
		}
		else
		{
			graphics.setColor(0xff0000);
		}

		drawFooterTexts(graphics,
				GameMain.getString(19), "");
		if (!canAfford)
		{
			// after a short delay, fall back to the last affordable choice
			if (this.repeatDelay > 0)
			{
				this.repeatDelay = (byte)(this.repeatDelay - 1);
			}
			else
			{
				this.repeatDelay = 16;
				this.upgradeLevelA = this.savedLevelA;
				this.upgradeLevelB = this.savedLevelB;
				this.upgradeLevelC = this.savedLevelC;
			}
		}
		else
		{
			// While affordable, the current levels become the fallback and the delay is rearmed to
			// 16 frames.
			this.repeatDelay = 16;
			this.savedLevelA = this.upgradeLevelA;
			this.savedLevelB = this.upgradeLevelB;
			this.savedLevelC = this.upgradeLevelC;

			switch (this.cursorRow)
			{
				case 0:
					if (((GameMain.keyStates & 2) != 0) && (this.upgradeLevelA < 3))
					{
						this.upgradeLevelA += 1;
					}
					if (((GameMain.keyStates & 1) != 0) && (this.upgradeLevelA > 0))
					{
						this.upgradeLevelA -= 1;
					}
					break;
				case 1:
					if (((GameMain.keyStates & 2) != 0) && (this.upgradeLevelB < 3))
					{
						this.upgradeLevelB += 1;
					}
					if (((GameMain.keyStates & 1) != 0) && (this.upgradeLevelB > 0))
					{
						this.upgradeLevelB -= 1;
					}
					break;
				case 2:
					if (((GameMain.keyStates & 2) != 0) && (this.upgradeLevelC < 3))
					{
						this.upgradeLevelC += 1;
					}
					if (((GameMain.keyStates & 1) != 0) && (this.upgradeLevelC > 0))
					{
						this.upgradeLevelC -= 1;
					}
					break;
			}
			drawFooterTexts(graphics,
					GameMain.getString(19), "");
			// level * 5000 + level * 3000 + level * 4000 equals the table sum, since each row
			// costs 5000, 3000 or 4000 per level.
			if ((((GameMain.keyStates & 16) != 0) || ((GameMain.keyStates & 32) != 0))
					&& (GameMain.money >= this.upgradeLevelA * 5000 + this.upgradeLevelB
							* 3000 + this.upgradeLevelC * 4000))
			{
				staffState = 2;
			}
		}
		if ((GameMain.keyStates & 4) != 0)
		{
			if (this.cursorRow > 0)
			{
				this.cursorRow = (byte)(this.cursorRow - 1);
			}
		}
		if ((GameMain.keyStates & 8) != 0)
		{
			if (this.cursorRow < 2)
			{
				this.cursorRow = (byte)(this.cursorRow + 1);
			}
		}
		GameMain.keyPressed = 0;
		GameMain.keyStates = 0;
		GameMain.heldKey = 127;
	}

	/**
	 * After a 30-frame splash, distributes fitness over the five riders of the sponsored team,
	 * working on the static copy savedStats with bars of at most 44 pixels. Key bit 2 adds and bit
	 * 1 removes a point on the highlighted rider, bits 4 and 8 move the row, 16 or 32 confirm the
	 * step.
	 */
	private void drawFitness(Graphics graphics)
	{
		if (stepCounter < 30)
		{
			if (stepCounter == 0)
			{
				drawLoading(graphics, 4);
			}
			stepCounter++;
			return;
		}

		if (screenPhase == 0)
		{
			// Setup frame: copies the five stored fitness values, zeroes the per-rider counters
			// and loads the image for the budget strip.
			savedStats[0] = GameMain.riderFitness[0];
			savedStats[1] = GameMain.riderFitness[1];
			savedStats[2] = GameMain.riderFitness[2];
			savedStats[3] = GameMain.riderFitness[3];
			savedStats[4] = GameMain.riderFitness[4];
			this.upgradeLevelA = 0;
			this.upgradeLevelB = 0;
			this.upgradeLevelC = 0;
			this.upgradeLevelD = 0;
			this.upgradeLevelE = 0;
			this.cursorRow = 0;
			GameMain.keyPressed = 0;
			GameMain.keyStates = 0;
			screenPhase = 1;
			this.secondaryImage = GameMain.getImage(113);
			return;
		}

		int topY = 0;
		int lineH = GameMain.lineHeight + 1 + 0;
		drawBackground(graphics);
		// fitnessState runs 1 to 3 through the three staff steps, then 4 asks for confirmation.
		// Confirming copies savedStats into riderFitness. The right key starts again at step 1.
		if (fitnessState == 4)
		{
			// With no staff at all the confirmation is skipped.
			if ((GameMain.dieticianLevel + GameMain.physioLevel + GameMain.logisticsLevel) == 0)
			{
				fitnessState = -1;
				return;
			}
			graphics.drawImage(this.backgroundImage, 0, 0, 0);
			graphics.setColor(0x0);
			GameMain.drawText(graphics, getText(50), GameMain.screenWidth >> 1,
					GameMain.screenHeight >> 1, 17);
			graphics.setColor(0x0);
			drawFooterTexts(graphics, GameMain.getString(19),
					GameMain.getString(18));
			if ((GameMain.keyStates & 64) != 0)
			{
				fitnessState = 1;
				screenPhase = 0;
				stepCounter = 0;
				this.secondaryImage = null;
				this.contentImage = null;
			}
			if (((GameMain.keyStates & 16) != 0) || ((GameMain.keyStates & 32) != 0))
			{
				fitnessState = -1;
				screenPhase = 0;
				stepCounter = 0;
				this.secondaryImage = null;
				this.contentImage = null;
				GameMain.riderFitness[0] = savedStats[0];
				GameMain.riderFitness[1] = savedStats[1];
				GameMain.riderFitness[2] = savedStats[2];
				GameMain.riderFitness[3] = savedStats[3];
				GameMain.riderFitness[4] = savedStats[4];
			}
			GameMain.keyPressed = 0;
			GameMain.keyStates = 0;
			GameMain.heldKey = 127;
			return;
		}
		else if (((GameMain.dieticianLevel == 0) && (fitnessState == 1))
				|| ((GameMain.physioLevel == 0) && (fitnessState == 2))
				|| ((GameMain.logisticsLevel == 0) && (fitnessState == 3)))
		{
			// A step whose staff level is 0 shows that step's message and moves on when bit 16 or
			// 32 is seen.
			graphics.drawImage(this.backgroundImage, 0, 0, 0);
			graphics.setColor(0x0);
			switch (fitnessState)
			{
				case 1:
					this.wrappedLines = GameMain.wrapText(
							getText(46), GameMain.screenWidth - 4);
					break;
				case 2:
					this.wrappedLines = GameMain.wrapText(
							getText(48), GameMain.screenWidth - 4);
					break;
				case 3:
					this.wrappedLines = GameMain.wrapText(
							getText(47), GameMain.screenWidth - 4);
					break;
			}
			GameMain.drawLines(graphics, this.wrappedLines, GameMain.screenWidth >> 1,
					(GameMain.screenHeight >> 1) - 8, 17);
			graphics.setColor(0x0);
			drawFooterTexts(graphics, GameMain.getString(19),
					"");
			if (((GameMain.keyStates & 16) != 0) || ((GameMain.keyStates & 32) != 0))
			{
				fitnessState = (byte)(fitnessState + 1);
			}
			GameMain.keyPressed = 0;
			GameMain.keyStates = 0;
			GameMain.heldKey = 127;
			return;
		}
		else
		{
			if (GameMain.screenHeight > 200)
			{
				graphics.drawImage(this.backgroundImage, 0, 0, 0);
				topY = 50;
			}
			else if (GameMain.screenHeight > 140)
			{
				graphics.drawImage(this.backgroundImage, 0, 0, 0);
				topY = 25;
			}
			topY += 0;
			graphics.setColor(0x0);
			drawFooterTexts(graphics, GameMain.getString(19), "");
			// Step 1 highlights all five riders, since the dietician's bonus applies to each;
			// later steps highlight the cursor row.
			graphics.setColor(0xefc000);
			if (fitnessState != 1)
			{
				graphics.fillRect(0, topY + 6 + lineH * (this.cursorRow + 1)
						- 2 + 0, GameMain.screenWidth, lineH + 1);
			}
			else
			{
				graphics.fillRect(0, topY + lineH + 6 + 0, GameMain.screenWidth,
						lineH * 5 + 1);
			}
			graphics.setColor(0x0);
			GameMain.drawText(graphics, getText(41 + (fitnessState - 1)), 2, topY + 6
					+ lineH * 0 + 0, 0);
			GameMain.drawText(graphics,
					"1) " + GameMain.riderName(GameMain.firstRider + 1 - 1),
					2, topY + 6 + lineH * 1 + 0, 0);
			GameMain.drawText(graphics,
					"2) " + GameMain.riderName(GameMain.firstRider + 2 - 1),
					2, topY + 6 + lineH * 2 + 0, 0);
			GameMain.drawText(graphics,
					"3) " + GameMain.riderName(GameMain.firstRider + 3 - 1),
					2, topY + 6 + lineH * 3 + 0, 0);
			GameMain.drawText(graphics,
					"4) " + GameMain.riderName(GameMain.firstRider + 4 - 1),
					2, topY + 6 + lineH * 4 + 0, 0);
			GameMain.drawText(graphics,
					"5) " + GameMain.riderName(GameMain.firstRider + 5 - 1),
					2, topY + 6 + lineH * 5 + 0, 0);

			graphics.setColor(0x0);
			graphics.fillRect(GameMain.screenWidth - 48, topY + 6 + lineH * 1 + 0,
					46, 7);
			graphics.fillRect(GameMain.screenWidth - 48, topY + 6 + lineH * 2 + 0,
					46, 7);
			graphics.fillRect(GameMain.screenWidth - 48, topY + 6 + lineH * 3 + 0,
					46, 7);
			graphics.fillRect(GameMain.screenWidth - 48, topY + 6 + lineH * 4 + 0,
					46, 7);
			graphics.fillRect(GameMain.screenWidth - 48, topY + 6 + lineH * 5 + 0,
					46, 7);

			for (byte row = 0; row < 5; row = (byte)(row + 1))
			{
				byte level = this.upgradeLevelA;
				if (row == 1)
				{
					level = this.upgradeLevelB;
				}
				if (row == 2)
				{
					level = this.upgradeLevelC;
				}
				if (row == 3)
				{
					level = this.upgradeLevelD;
				}
				if (row == 4)
				{
					level = this.upgradeLevelE;
				}

				// Bar length is the stored value plus 2 per point given in this step, capped at
				// 44: 20 with 5 points gives 30.
				int w = savedStats[row] + level * 2;
				if (w > 44)
				{
					w = 44;
				}
				if (fitnessState == 1 && GameMain.dieticianLevel > 0)
				{
					// preview of the dietician's extra energy
					int bonusW = w + GameMain.dieticianLevel * 6;
					if (bonusW > 44)
					{
						bonusW = 44;
					}
					graphics.setColor(0xffff);
					graphics.fillRect(GameMain.screenWidth - 47, topY + 7 + lineH * (1 + row)
							+ 0, bonusW, 5);
				}
				// Drawn in three layers, full length yellow, up to 32 orange and up to 16 red, so
				// 30 shows red to 16 and orange beyond.
				int w1 = w;
				int w2 = w;
				if (w1 > 32)
				{
					w1 = 32;
				}
				if (w2 > 16)
				{
					w2 = 16;
				}
				graphics.setColor(0xffff00);
				graphics.fillRect(GameMain.screenWidth - 47, topY + 7 + lineH * (1 + row)
						+ 0, w, 5);
				graphics.setColor(0xff8000);
				graphics.fillRect(GameMain.screenWidth - 47, topY + 7 + lineH * (1 + row)
						+ 0, w1, 5);
				graphics.setColor(0xff0000);
				graphics.fillRect(GameMain.screenWidth - 47, topY + 7 + lineH * (1 + row)
						+ 0, w2, 5);
			}

			// Points per step are level * 6 + 1 for the physio in step 2 or logistics in step 3.
			// Level-0 steps take the message branch above, so budget - 1 is at least 6 here and
			// the width division never divides by zero.
			int budget = GameMain.physioLevel * 6 + 1;
			if (fitnessState == 3)
			{
				budget = GameMain.logisticsLevel * 6 + 1;
			}
			if (fitnessState != 1)
			{
				graphics.setColor(0xff00);
				// E.g. physio level 2 gives budget 13: a point may be added while left is above 1,
				// so at most 11 are spent, the text shows 11 minus the points given, and the green
				// strip is (12 - points) * 4 pixels.
				if (budget - 2 - (this.upgradeLevelA + this.upgradeLevelB
						+ this.upgradeLevelC + this.upgradeLevelD + this.upgradeLevelE) > 0)
				{
					graphics.fillRect(6, topY + 7 + lineH * 6 + 0,
							(budget - 1 - (this.upgradeLevelA
									+ this.upgradeLevelB
									+ this.upgradeLevelC
									+ this.upgradeLevelD + this.upgradeLevelE))
									* (55 / (budget - 1)), 5);
				}
				graphics.drawImage(this.secondaryImage, 0, topY + 4 + lineH * 6
						+ 0, 0);
				graphics.setColor(0x0);
				GameMain.drawText(graphics, getText(45) + (budget - 2 - (this.upgradeLevelA
						+ this.upgradeLevelB + this.upgradeLevelC
						+ this.upgradeLevelD + this.upgradeLevelE)) + "h", GameMain.screenWidth,
						topY + 4 + lineH * 6 + 0, 24);

				// how many points are left to distribute
				int left = budget
						- (this.upgradeLevelA + this.upgradeLevelB
								+ this.upgradeLevelC + this.upgradeLevelD + this.upgradeLevelE + 1);
				switch (this.cursorRow)
				{
					case 0:
						if (((GameMain.keyStates & 2) != 0) && (this.upgradeLevelA < 17)
								&& (left > 1))
						{
							this.upgradeLevelA += 1;
						}
						if (((GameMain.keyStates & 1) != 0) && (this.upgradeLevelA > 0))
						{
							this.upgradeLevelA -= 1;
						}
						break;
					case 1:
						if (((GameMain.keyStates & 2) != 0) && (this.upgradeLevelB < 17)
								&& (left > 1))
						{
							this.upgradeLevelB += 1;
						}
						if (((GameMain.keyStates & 1) != 0) && (this.upgradeLevelB > 0))
						{
							this.upgradeLevelB -= 1;
						}
						break;
					case 2:
						if (((GameMain.keyStates & 2) != 0) && (this.upgradeLevelC < 17)
								&& (left > 1))
						{
							this.upgradeLevelC += 1;
						}
						if (((GameMain.keyStates & 1) != 0) && (this.upgradeLevelC > 0))
						{
							this.upgradeLevelC -= 1;
						}
						break;
					case 3:
						if (((GameMain.keyStates & 2) != 0) && (this.upgradeLevelD < 17)
								&& (left > 1))
						{
							this.upgradeLevelD += 1;
						}
						if (((GameMain.keyStates & 1) != 0) && (this.upgradeLevelD > 0))
						{
							this.upgradeLevelD -= 1;
						}
						break;
					case 4:
						if (((GameMain.keyStates & 2) != 0) && (this.upgradeLevelE < 17)
								&& (left > 1))
						{
							this.upgradeLevelE += 1;
						}
						if (((GameMain.keyStates & 1) != 0) && (this.upgradeLevelE > 0))
						{
							this.upgradeLevelE -= 1;
						}
						break;
				}
				if ((GameMain.keyStates & 4) != 0)
				{
					if (this.cursorRow > 0)
					{
						this.cursorRow = (byte)(this.cursorRow - 1);
					}
				}
				if ((GameMain.keyStates & 8) != 0)
				{
					if (this.cursorRow < 4)
					{
						this.cursorRow = (byte)(this.cursorRow + 1);
					}
				}
			}
			else
			{
				graphics.setColor(0x0);
				// Step 1 shows the dietician's extra as 10 per level followed by a text.
				this.wrappedLines = GameMain.wrapText("" + (10 * GameMain.dieticianLevel)
						+ getText(49), GameMain.screenWidth - 4);
				GameMain.drawLines(graphics, this.wrappedLines, 0, topY - 4 + lineH * 7
						+ 0 + 0, 20);
			}
			// Confirming writes this step into savedStats: each rider gets 2 per point, plus 6 per
			// dietician level in step 1, capped at 44; then the counters reset and fitnessState
			// moves to the next step.
			if (((GameMain.keyStates & 16) != 0) || ((GameMain.keyStates & 32) != 0))
			{
				int w = savedStats[0] + this.upgradeLevelA * 2;
				if ((GameMain.dieticianLevel > 0) && (fitnessState == 1))
				{
					w += GameMain.dieticianLevel * 6;
				}
				if (w > 44)
				{
					w = 44;
				}
				savedStats[0] = w;
				w = savedStats[1] + this.upgradeLevelB * 2;
				if ((GameMain.dieticianLevel > 0) && (fitnessState == 1))
				{
					w += GameMain.dieticianLevel * 6;
				}
				if (w > 44)
				{
					w = 44;
				}
				savedStats[1] = w;
				w = savedStats[2] + this.upgradeLevelC * 2;
				if ((GameMain.dieticianLevel > 0) && (fitnessState == 1))
				{
					w += GameMain.dieticianLevel * 6;
				}
				if (w > 44)
				{
					w = 44;
				}
				savedStats[2] = w;
				w = savedStats[3] + this.upgradeLevelD * 2;
				if ((GameMain.dieticianLevel > 0) && (fitnessState == 1))
				{
					w += GameMain.dieticianLevel * 6;
				}
				if (w > 44)
				{
					w = 44;
				}
				savedStats[3] = w;
				w = savedStats[4] + this.upgradeLevelE * 2;
				if ((GameMain.dieticianLevel > 0) && (fitnessState == 1))
				{
					w += GameMain.dieticianLevel * 6;
				}
				if (w > 44)
				{
					w = 44;
				}
				savedStats[4] = w;
				fitnessState = (byte)(fitnessState + 1);
				this.upgradeLevelA = 0;
				this.upgradeLevelB = 0;
				this.upgradeLevelC = 0;
				this.upgradeLevelD = 0;
				this.upgradeLevelE = 0;
				this.cursorRow = 0;
			}
		}
		GameMain.keyPressed = 0;
		GameMain.keyStates = 0;
		GameMain.heldKey = 127;
	}

	/**
	 * Sponsor choice among seven teams priced 40000 to 70000 in steps of 5000: key bits 1 and 2
	 * move teamIndex without wrapping, 64 returns to the menu, 16 or 32 buy the shown team when
	 * money covers it.
	 */
	private void drawTeamSelect(Graphics graphics)
	{
		// refund a purchase that was undone
		if (this.spentAmount != 0)
		{
			GameMain.money += this.spentAmount;
			this.spentAmount = 0;
		}
		if (stepCounter < 30)
		{
			if (stepCounter == 0)
			{
				drawLoading(graphics, 0);
			}
			stepCounter++;
			return;
		}

		String[] names = { "Cr\u00e9dit Arco", "D-Network", "Phonehack", "E-Euskalpi", "PradoBank", "Team SCS", "T-Lekom" };
		int[] prices = { 40000, 45000, 50000, 55000, 60000, 65000, 70000 };
		if (screenPhase == 0)
		{
			// The setup frame resets team data and all three staff levels to 0.
			GameMain.resetTeamData();
			GameMain.physioLevel = 0;
			GameMain.dieticianLevel = 0;
			GameMain.logisticsLevel = 0;
			GameMain.keyPressed = 0;
			GameMain.keyStates = 0;
			screenPhase = 1;
			return;
		}

		int screenW = GameMain.screenWidth;
		drawBackground(graphics);
		int topY = 0;
		if (GameMain.screenHeight > 200)
		{
			graphics.drawImage(this.backgroundImage, 0, 0, 0);
			topY = (GameMain.screenHeight >> 1) - 24;
		}
		else if (GameMain.screenHeight > 127)
		{
			graphics.drawImage(this.backgroundImage, 0, 0, 0);
			topY = 25;
		}
		topY += 0;
		graphics.setColor(0x0);
		GameMain.drawText(graphics, getText(10), screenW >> 1,
				topY + 2, 17);
		graphics.setColor(0x0);
		// The arrows show that more teams exist on that side.
		if (teamIndex > 0)
		{
			graphics.drawString("<", 2, topY + 16, 0);
		}
		if (teamIndex < 6)
		{
			graphics.drawString(">", screenW - 8, topY + 16, 0);
		}
		topY += 4;
		// Unaffordable prices are written in red, e.g. with 69000 the 70000 team is red and cannot
		// be bought.
		if (GameMain.money >= prices[teamIndex])
		{
			graphics.setColor(0x0);
		}
		else
		{
			graphics.setColor(0xff0000);
		}
		GameMain.drawText(graphics, names[teamIndex] + "-"
				+ prices[teamIndex] + '\u20ac',
				screenW >> 1, topY + 15 + 28, 17);
		graphics.setColor(0x0);
		graphics.fillRect(0, GameMain.screenHeight - 40 + 0, screenW, 20);
		graphics.setColor(0xefc000);
		graphics.fillRect(0, GameMain.screenHeight - 39 + 0, screenW, 18);
		graphics.setColor(0xffffff);
		GameMain.drawText(graphics, getText(17) + GameMain.money + '\u20ac',
				screenW >> 1, GameMain.screenHeight - 40 + 0 + 0, 17);
		drawRatingBar(graphics, (screenW >> 1) - 12, topY + 15 + 0, teamIndex);
		if (((GameMain.keyStates & 2) != 0) && (teamIndex < 6))
		{
			teamIndex += 1;
		}
		if (((GameMain.keyStates & 1) != 0) && (teamIndex > 0))
		{
			teamIndex -= 1;
		}
		graphics.setColor(0x0);
		drawFooterTexts(graphics,
				GameMain.getString(19), getText(57));
		if ((GameMain.keyStates & 64) != 0)
		{
			goToScreen(5);
			screenPhase = 0;
		}
		if ((((GameMain.keyStates & 16) != 0) || ((GameMain.keyStates & 32) != 0))
				&& (GameMain.money >= prices[teamIndex]))
		{
			// Buying sets the first rider to 5 * teamIndex, so team index 2 owns riders 10 to 14;
			// that rider is selected and the price kept for a possible refund.
			GameMain.firstRider = (byte)(5 * teamIndex);
			this.selectedIndex = GameMain.firstRider;
			this.spentAmount = prices[teamIndex];
			GameMain.money -= this.spentAmount;
			GameMain.sponsorIndex = teamIndex;
			GameMain.sponsorTeam = (byte)(teamIndex + 1);
			teamIndex = 0;
			screenPhase = 0;
			stepCounter = 0;
		}
		GameMain.keyPressed = 0;
		GameMain.keyStates = 0;
		GameMain.heldKey = 127;
	}

	/**
	 * Final ready prompt: bit 64 returns to the menu, 16 or 32 end it with code 6. Unlike the
	 * other sub-panels it leaves the key fields as they are.
	 */
	private void drawStartPrompt(Graphics graphics)
	{
		this.nextScreenCode = 0;
		stepCounter = 0;
		drawBackground(graphics);
		graphics.drawImage(this.backgroundImage, 0, 0, 0);
		graphics.setColor(0x0);
		GameMain.drawText(graphics, GameMain.getString(9),
				GameMain.screenWidth >> 1, GameMain.screenHeight >> 1, 17);
		graphics.setColor(0x0);
		drawFooterTexts(graphics, GameMain.getString(19),
				getText(57));
		if ((GameMain.keyStates & 64) != 0)
		{
			startPromptState = -1;
			goToScreen(5);
		}
		if (((GameMain.keyStates & 32) != 0) || ((GameMain.keyStates & 16) != 0))
		{
			this.nextScreenCode = 6;
			startPromptState = -1;
		}
	}

	/**
	 * Three purchase categories of six items, with parallel tables indexed by 6 * (equipmentState
	 * - 1) + teamIndex: category 2, item 3 is entry 9, 800 per unit, and five units cost 4000. The
	 * third category buys ten units.
	 */
	private void drawEquipment(Graphics graphics)
	{
		if (stepCounter < 30)
		{
			if (stepCounter == 0)
			{
				drawLoading(graphics, 2);
			}
			stepCounter++;
			return;
		}

		int[] costs = { 100, 140, 200, 60, 70, 120, 400, 800, 1500, 800, 2500,
				2500, 100, 600, 1000, 350, 400, 1000 };
		String[] names = { "Gimo Monia", "Gimo Poumo", "Gimo Atnos",
				"Ball Altera", "Ball Furia", "Ball Ghiselle",
				"Obrea Spaceship", "Obrea Globular", "Obrea Orqua",
				"Kool 461", "Kool 486", "Kool 585", "Shinano WR55",
				"Shinano WH78", "Shinano WH77C", "Campagnala Euro",
				"Campagnala Neutro", "Campagnala Borah" };
		String s = getText(61);
		String s1 = getText(62);
		String[] kinds = { s, s, s, s, s, s, s1, s, s, s, s, s, s1, s1, s, s1,
				s1, s };
		int[] speeds = { 300, 300, 200, 300, 300, 300, 1300, 1600, 1200, 2000,
				1900, 1900, 1000, 800, 800, 900, 900, 900 };
		String[] stars = { "***", "*****", "***", "***", "*****", "***", "**",
				"***", "******", "***", "******", "****", "***", "*****",
				"****", "****", "***", "******" };
		String[] stars1 = { "*****", "***", "******", "**", "***", "******",
				"**", "****", "***", "**", "***", "******", "***", "****",
				"******", "*", "*****", "****" };
		String[] stars2 = { "*", "***", "****", "*", "*", "*", "**", "*",
				"***", "*", "****", "*", "*", "**", "**", "**", "*", "**" };
		this.nextScreenCode = 0;
		if (screenPhase == 0)
		{
			// Runs once per category; equipmentSpent is reset only when entering the first
			// category, so it sums all three.
			GameMain.skippedPurchases = 0;
			GameMain.keyPressed = 0;
			GameMain.keyStates = 0;
			screenPhase = 1;
			if (equipmentState == 1)
			{
				GameMain.equipmentSpent = 0;
			}
			GameMain.mountainBonus = 0;
			GameMain.plainBonus = 0;
			GameMain.timeTrialBonus = 0;
		}
		drawBackground(graphics);
		int startY = 0;
		// Row height is a tenth of the screen; tall screens leave 40 pixels and start the rows 37
		// lower.
		int lineH = GameMain.screenHeight / 10 + 0;
		if (GameMain.screenHeight > 200)
		{
			startY = 37;
			lineH = (GameMain.screenHeight - 40) / 10 + 0;
		}
		graphics.setColor(0x0);
		GameMain.drawText(graphics, getText(27 + equipmentState), 2, 2, 0);
		if (GameMain.screenHeight > 175)
		{
			GameMain.drawText(graphics, getText(17), 2, 2 + lineH * 1
					+ 0, 0);
			GameMain.drawText(graphics, GameMain.money + "\u20ac", 2, 2 + lineH * 2
					+ 0, 0);
		}
		else
		{
			GameMain.drawText(graphics, getText(17) + GameMain.money + '\u20ac', 2,
					2 + lineH * 1 + 0, 0);
		}
		int iconX = 32;
		if (GameMain.screenWidth > 159)
		{
			iconX = 80;
		}
		switch (equipmentState)
		{
			case 1:
				graphics.drawImage(GameMain.getImage(143),
						GameMain.screenWidth - iconX, 0, 0);
				break;
			case 2:
				graphics.drawImage(GameMain.getImage(136),
						GameMain.screenWidth - iconX, 0, 0);
				break;
			case 3:
				graphics.drawImage(GameMain.getImage(144),
						GameMain.screenWidth - iconX, 0, 0);
				break;
		}
		graphics.setColor(0x0);
		GameMain.drawText(graphics, names[((6 * equipmentState) - 6 + teamIndex)],
				GameMain.screenWidth >> 1, startY + 1 + lineH * 2 + 0, 17);
		graphics.setColor(0xefc000);
		graphics.fillRect(0, startY + lineH * 3 + 0, GameMain.screenWidth, lineH);
		String prefix = "5 x ";
		if (equipmentState == 3)
		{
			prefix = "10 x ";
		}
		graphics.setColor(0x0);
		GameMain.drawText(graphics, "< " + prefix
				+ costs[((6 * equipmentState) - 6 + teamIndex)] + " "
				+ '\u20ac' + " >", GameMain.screenWidth >> 1, startY + 2 + lineH * 3
				+ 0 + 0, 17);
		graphics.setColor(0x0);
		graphics.drawString(getText(31), 2, startY + 2 + lineH * 4
				+ 0, 0);
		graphics.drawString(getText(32), 2, startY + 2 + lineH * 5
				+ 0, 0);
		graphics.drawString(getText(33), 2, startY + 2 + lineH * 6
				+ 0, 0);
		graphics.drawString("******", GameMain.screenWidth - 50, startY + 2 + lineH * 4
				+ 0, 0);
		graphics.drawString("******", GameMain.screenWidth - 50, startY + 2 + lineH * 5
				+ 0, 0);
		graphics.drawString("******", GameMain.screenWidth - 50, startY + 2 + lineH * 6
				+ 0, 0);
		graphics.setColor(0xffff00);
		graphics.drawString(stars[((6 * equipmentState) - 6 + teamIndex)],
				GameMain.screenWidth - 50, startY + 2 + lineH * 4 + 0, 0);
		graphics.drawString(stars1[((6 * equipmentState) - 6 + teamIndex)],
				GameMain.screenWidth - 50, startY + 2 + lineH * 5 + 0, 0);
		graphics.drawString(stars2[((6 * equipmentState) - 6 + teamIndex)],
				GameMain.screenWidth - 50, startY + 2 + lineH * 6 + 0, 0);
		if (GameMain.screenHeight > lineH * 10)
		{
			graphics.setColor(0x0);
			graphics.drawString(kinds[((6 * equipmentState) - 6 + teamIndex)],
					GameMain.screenWidth - 60, startY + 2 + lineH * 7 + 0, 0);
			graphics.setColor(0x0);
			graphics.drawString(getText(34), 2, startY + 2 + lineH * 7, 0);
			graphics.drawString(getText(35), 2, startY + 2 + lineH * 8, 0);
			graphics.drawString(speeds[((6 * equipmentState) - 6 + teamIndex)] + " Gr",
					GameMain.screenWidth - 60, startY + 2 + lineH * 8 + 0, 0);
		}
		// Here the cursor wraps from 5 to 0 and back.
		if ((GameMain.keyStates & 2) != 0)
		{
			teamIndex += 1;
			if (teamIndex > 5)
			{
				teamIndex = 0;
			}
		}
		if ((GameMain.keyStates & 1) != 0)
		{
			teamIndex -= 1;
			if (teamIndex < 0)
			{
				teamIndex = 5;
			}
		}
		int quantity = 5;
		if (equipmentState == 3)
		{
			quantity = 10;
		}
		int total = costs[((6 * equipmentState) - 6 + teamIndex)] * quantity;
		graphics.setColor(0x0);
		drawFooterTexts(graphics, "", getText(3));
		// The left label appears only when the total is affordable, the right one always.
		if (total <= GameMain.money)
		{
			drawFooterTexts(graphics, getText(4),
					"");
		}
		if ((((GameMain.keyStates & 16) != 0) || ((GameMain.keyStates & 32) != 0))
				&& (total <= GameMain.money))
		{
			// The star counts of the bought item add to the three race bonuses.
			GameMain.mountainBonus += (byte)stars1[((6 * equipmentState) - 6 + teamIndex)].length();
			GameMain.plainBonus += (byte)stars[((6 * equipmentState) - 6 + teamIndex)].length();
			GameMain.timeTrialBonus += (byte)stars2[((6 * equipmentState) - 6 + teamIndex)].length();
			GameMain.money -= total;
			GameMain.equipmentSpent += total;
			equipmentState = (byte)(equipmentState + 1);
			if (equipmentState > 3)
			{
				equipmentState = -1;
				this.nextScreenCode = 2;
			}
			screenPhase = 0;
		}
		// Bit 64 skips the category and counts the skip in skippedPurchases.
		if ((GameMain.keyStates & 64) != 0)
		{
			GameMain.skippedPurchases += 1;
			equipmentState = (byte)(equipmentState + 1);
			if (equipmentState > 3)
			{
				equipmentState = -1;
				this.nextScreenCode = 2;
			}
			screenPhase = 0;
		}

		GameMain.keyPressed = 0;
		GameMain.keyStates = 0;
		GameMain.heldKey = 127;
	}

	/**
	 * Fills the screen with 4-pixel bands from white downwards, each darker than the last: 263172
	 * is 0x040404, 4 per colour channel, on screens under 160 pixels high, and 131586 is 0x020202
	 * otherwise. stripe is always a multiple of 4, so the even test always passes.
	 */
	private static void drawBackground(Graphics graphics)
	{
		int y = GameMain.screenHeight;
		int y2 = y;
		int stripe = 0;
		int color = 0xffffff;

		// vertical gradient in 4 pixel stripes
		while (y2 > 0)
		{
			graphics.setColor(color);
			graphics.fillRect(0, stripe, GameMain.screenWidth, stripe + 4);
			if (y < 160)
			{
				color -= 263172;
			}
			else
			{
				if ((stripe & 1) == 0)
				{
					color -= 131586;
				}
			}
			y2 -= 4;
			stripe += 4;
		}
	}

	/**
	 * Stage preview: on wide screens for tour stages a map with a blinking marker and a scrolling
	 * title, otherwise the name as centred text. Bit 16 or 32 ends it with code 1; once equipment
	 * is done, bit 64 returns to the menu.
	 */
	private void drawStageMap(Graphics graphics)
	{
		// two marker positions per stage on the map
		short[] points = { 65, 6, 65, 6, 65, 6, 79, 9, 92, 16, 109, 16, 105, 21,
				99, 43, 103, 49, 107, 73, 112, 77, 118, 91, 119, 83, 130, 103,
				130, 103, 144, 106, 144, 106, 151, 117, 151, 117, 145, 125, 138,
				135, 132, 154, 132, 154, 110, 150, 110, 150, 91, 150, 86, 143,
				86, 143, 94, 155, 84, 167, 83, 161, 67, 164, 56, 151, 61, 161,
				65, 153, 74, 139, 78, 134, 65, 112, 58, 111, 65, 112, 87, 58, 93,
				52 };
		// Kind per stage index: 1 and 2 append their own text to the title, any other value a
		// default text.
		byte[] types = { 0, 0, 0, 0, 0, 0, 0, 2, 1, 1, 0, 0, 0, 0, 2, 1, 1, 0,
				0, 0, 0, 0, 0, 0, 0 };
		this.nextScreenCode = 0;
		drawBackground(graphics);
		// The setup frame loads the marker and map images and restarts the ticker.
		if (screenPhase == 0)
		{
			this.contentImage = null;
			this.secondaryImage = null;
			screenPhase = 1;
			GameMain.keyPressed = 0;
			GameMain.keyStates = 0;
			GameMain.heldKey = 127;
			this.tickerOffset = 0;
			this.contentImage = GameMain.getImage(158);
			this.secondaryImage = GameMain.getImage(157);
			return;
		}
		// Reloads both images when secondaryImage is not the 165-pixel map, since other panels
		// share that field.
		if (this.secondaryImage.getWidth() != 165)
		{
			this.contentImage = GameMain.getImage(158);
			this.secondaryImage = GameMain.getImage(157);
		}
		String type = getText(6);
		switch (types[GameMain.stageIndex])
		{
			case 1:
				type = type + getText(8);
				break;
			case 2:
				type = type + getText(9);
				break;
			default:
				type = type + getText(7);
				break;
		}
		if ((GameMain.screenWidth > 159) && (GameMain.stageIndex < 21))
		{
			// Four values per stage, two (x, y) marker points.
			short idx = (short)(GameMain.stageIndex << 2);
			int startY = 14;
			startY += 5;
			if (GameMain.screenHeight < 17)
			{
				if (GameMain.stageIndex > 2)
				{
					startY -= 8;
				}
				if (GameMain.stageIndex > 3)
				{
					startY -= 8;
				}
			}
			graphics.drawImage(this.secondaryImage, (GameMain.screenWidth - this.secondaryImage.getWidth()) >> 1, 0 + startY, 0);

			graphics.setColor(0);
			graphics.fillRect(0, 0, GameMain.screenWidth, GameMain.lineHeight + 3);
			graphics.setColor(15712256);
			graphics.fillRect(0, 0, GameMain.screenWidth, GameMain.lineHeight + 2);

			// scrolling stage title
			graphics.setColor(0x0);
			graphics.drawString(getStageName(GameMain.stageIndex) + " - " + type, GameMain.screenWidth - this.tickerOffset, 0, 0);
			// The title enters at the right edge and moves 4 pixels left per frame, restarting
			// after 3 screen widths, e.g. at 528 on a 176-pixel screen.
			if (this.tickerOffset > GameMain.screenWidth * 3)
			{
				this.tickerOffset = 0;
			}
			else
			{
				this.tickerOffset = (short)(this.tickerOffset + 4);
			}
			this.blinkCounter = (short)(this.blinkCounter + 1);
			// Drawn on even frames only, switching between the two points every 8 frames.
			if ((this.blinkCounter & 0x1) == 0)
			{
				if ((this.blinkCounter & 0xF) < 8)
				{
					graphics.drawImage(this.contentImage, (GameMain.screenWidth - this.secondaryImage.getWidth() >> 1) + points[idx] - 4, 0 + startY + points[(idx + 1)] + 4 - 14, 0);
				}
				else
				{
					graphics.drawImage(this.contentImage, (GameMain.screenWidth - this.secondaryImage.getWidth() >> 1) + points[(idx + 2)] - 4, 0 + startY + points[(idx + 3)] + 4 - 14, 0);
				}
			}
		}
		else
		{
			graphics.drawImage(this.backgroundImage, 0, 0, 0);
			graphics.setColor(0x0);
			this.wrappedLines = GameMain.wrapText(getStageName(GameMain.stageIndex)
					+ " - " + type, GameMain.screenWidth - 4);
			GameMain.drawLines(graphics, this.wrappedLines, GameMain.screenWidth >> 1,
					GameMain.screenHeight >> 1, 17);
		}

		graphics.setColor(0x0);
		drawFooterTexts(graphics, GameMain.getString(19), "");
		// Once equipment is done the right label offers the way back to the menu.
		if (equipmentState == -1)
		{
			drawFooterTexts(graphics, "", getText(57));
			if ((GameMain.keyStates & 64) != 0)
			{
				screenPhase = 0;
				goToScreen(5);
				return;
			}
		}
		if (((GameMain.keyStates & 16) != 0) || ((GameMain.keyStates & 32) != 0))
		{
			this.contentImage = null;
			this.secondaryImage = null;
			this.nextScreenCode = 1;
			stageMapState = -1;
			screenPhase = 0;
		}
		GameMain.keyPressed = 0;
		GameMain.keyStates = 0;
		GameMain.heldKey = 127;
	}

	/**
	 * Loading splash whose kind picks the image and the caption getText(kind + 10); callers pass 0
	 * team choice, 1 staff, 2 equipment, 3 ranking, 4 fitness, 5 finance, 6 team bonus.
	 */
	private void drawLoading(Graphics graphics, int kind)
	{
		drawBackground(graphics);
		graphics.drawImage(this.backgroundImage, 0, 0, 0);
		Image img = GameMain.getImage(114);

		switch (kind)
		{
			case 0:
			case 5:
				img = GameMain.getImage(115);
				break;
			case 1:
				img = GameMain.getImage(117);
				break;
			case 2:
				img = GameMain.getImage(118);
				break;
			case 3:
				img = GameMain.getImage(114);
				break;
			case 4:
				img = GameMain.getImage(116);
				break;
			case 6:
				img = GameMain.getImage(119);
				break;
		}

		graphics.drawImage(img, (GameMain.screenWidth >> 1) - (img.getWidth() >> 1), (GameMain.screenHeight >> 1) - 32, 0);
		graphics.setColor(0x0);
		graphics.fillRect(0, GameMain.screenHeight - 35 + 0, GameMain.screenWidth, 20);
		graphics.setColor(0xefc000);
		graphics.fillRect(0, GameMain.screenHeight - 34 + 0, GameMain.screenWidth, 18);
		graphics.setColor(0xffffff);
		GameMain.drawText(graphics, getText(kind + 10), GameMain.screenWidth >> 1, GameMain.screenHeight - 35 + 0 + 0, 17);
	}

	// a stage of 127 picks a random stage
	private void resetGame(int stage)
	{
		// Sets up a single race with the first team as sponsor and a random player index 0 to 4,
		// then opens screen 24.
		resetStats();
		GameMain.riderFitness[0] = 0;
		GameMain.riderFitness[1] = 0;
		GameMain.riderFitness[2] = 0;
		GameMain.riderFitness[3] = 0;
		GameMain.riderFitness[4] = 0;
		GameMain.playerTeam = Math.abs(GameMain.random.nextInt()) % 5;
		GameMain.sponsorIndex = 0;
		GameMain.sponsorTeam = 1;
		GameMain.firstRider = 0;
		// Only the stage map and the start prompt run before a quick race.
		equipmentState = -1;
		fitnessState = -1;
		financeState = -1;
		teamBonusState = -1;
		continueState = -1;
		staffState = -1;
		stageMapState = 1;
		this.needsRedraw = 1;
		startPromptState = 1;
		if (stage == 127)
		{
			GameMain.stageIndex = Math.abs(GameMain.random.nextInt()) % 21;
		}
		else
		{
			GameMain.stageIndex = stage;
		}
		goToScreen(24);
	}

	/**
	 * Draws footer labels at x 4 and screenWidth - 4; the != test compares references, and callers
	 * pass the interned "" literal, so that side stays blank.
	 */
	private static void drawFooterTexts(Graphics graphics, String left, String right)
	{
		int y = GameMain.screenHeight - GameMain.lineHeight;
		if (left != "")
		{
			GameMain.drawText(graphics, left, 4, y, 20);
		}
		if (right != "")
		{
			GameMain.drawText(graphics, right, GameMain.screenWidth - 4, y, 24);
		}
	}

	/**
	 * Draws a rating badge of five clipped images at (x, y), resetting the clip to the whole
	 * screen after each; a rating of 1 to 6 swaps the upper bar image, any other value draws the
	 * base bar twice, and a line closes it 25 pixels below y.
	 */
	private static void drawRatingBar(Graphics graphics, int x, int y, byte rating)
	{
		Image starOff = GameMain.getImage(123);
		Image starOn = GameMain.getImage(122);
		Image barA = GameMain.getImage(124);
		Image barB = GameMain.getImage(124);

		switch (rating)
		{
			case 1:
				barB = GameMain.getImage(125);
				break;
			case 2:
				barB = GameMain.getImage(126);
				break;
			case 3:
				barB = GameMain.getImage(127);
				break;
			case 4:
				barB = GameMain.getImage(128);
				break;
			case 5:
				barB = GameMain.getImage(129);
				break;
			case 6:
				barB = GameMain.getImage(130);
				break;
		}

		graphics.setClip(x - 12, y + 13, 13, 13);
		graphics.drawImage(starOff, x - 12 - 0, y + 13 - 0, 20);
		graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		graphics.setClip(x + 10, y + 13, 13, 13);
		graphics.drawImage(starOff, x + 10 - 0, y + 13 - 0, 20);
		graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		graphics.setClip(x - 5, y + 4, 20, 18);
		graphics.drawImage(starOn, x - 5 - 0, y + 4 - 0, 20);
		graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		graphics.setClip(x, y, 17, 12);
		graphics.drawImage(barA, x - 0, y - 0, 20);
		graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		graphics.setClip(x, y, 17, 12);
		graphics.drawImage(barB, x - 0, y - 0, 20);
		graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		graphics.setColor(0x0);
		graphics.drawLine(0, y + 25, GameMain.screenWidth, y + 25);
	}

	/**
	 * Localised text by GameMain.language, 0 to 5; any other language gives the string "Bug".
	 */
	private String getText(int index)
	{
		switch (GameMain.language)
		{
			case 0:
				return getTextEnglish(index);
			case 1:
				return getTextFrench(index);
			case 2:
				return getTextGerman(index);
			case 3:
				return getTextSpanish(index);
			case 4:
				return getTextItalian(index);
			case 5:
				return getTextDutch(index);
		}
		return "Bug";
	}

	private static String getTextFrench(int index)
	{
		// The table is read at index - 3, so getText(3) is the first entry.
		return (new String[] { "Suivant", "Achat", "Vitesse", "Type de Course:", "Plaine.",
				"Haute montagne.", "Moyenne montagne.", "Choix de l'" + '\u00e9'
						+ "quipe", "Choix du 'Staff'",
				"Choix du mat" + '\u00e9' + "riel", "R" + '\u00e9' + "sultat " + '\u00e9'
						+ "tape", "Remise en forme", "R" + '\u00e9' + "sultat financier",
				"Bonus " + '\u00e9' + "quipe", "Budget:", " ", "Kin" + '\u00e9',
				"Dieteticien", "Logistique", "R" + '\u00e9' + "cup" + '\u00e9' + "ration",
				"Sprint", "Endurance", "Plaine", "Montagne", " ", "Casque:", "Cadre:", "Roue:",
				"Plaine", "Montagne", "C.la montre", "Materiau", "Masse", "Finance:",
				"Derni" + '\u00e9' + "re d" + '\u00e9' + "pense:", "Mat" + '\u00e9' + "riel:",
				"Dernier Gain:", "Gain:", "Dieteticien:", "Remise en forme:", "Pr" + '\u00e9'
						+ "paration:", "R" + '\u00e9' + "paration", "Temps:",
				"Vous n'avez pas de di" + '\u00e9' + "t" + '\u00e9' + "ticien!",
				"Vous n'avez pas de logistique!", "Vous n'avez pas de masseur!",
				"% d'energie en plus.", "Valider?", "Etes-vous pr" + '\u00ea' + "ts?",
				"Courses classique", "Meilleurs temps", "Etape", "Classement", "Continuer",
				"Menu", "Action", "Passer", "Classique", "Carbone", "Aluminium", " " })[index - 3];
	}

	private static String getTextEnglish(int index)
	{
		// The table is read at index - 3, so getText(3) is the first entry.
		return (new String[] { "Next", "Purchase", "Speed", "Race Type:", "Plain",
				"High Mountain", "Middle Mountain", "Team selection",
				"Staff selection", "Equipment selection", "Stage result",
				"Fitness level", "Financial result", "Team bonus", "Budget:", " ",
				"Physio", "Dietician", "Logistics", "Recuperation", "Sprint",
				"Endurance", "Plain", "Mountain", " ", "Helmet:", "Frame:", "Wheels:", "Plain",
				"Mountain", "Time trial", "Equipment", "Weight", "Finance:",
				"Last expenditure:", "Equipment:", "Last prize money:", "Stage prize:",
				"Fitness level:", "Preparation:", "Dietician:", "Repairs", "Time:",
				"You don't have a dietician!", "You have no logistics manager!",
				"You don't have a masseur!", "% extra energy.", "Confirm?", "Are you ready?",
				"Classic races", "Best times", "Stage", "Ranking:", "Continue", "Menu",
				"Action", "Skip", "Classic", "Carbon", "Aluminium", " " })[index - 3];
	}

	private static String getTextGerman(int index)
	{
		return (new String[] { "N" + '\u00e4' + "chste", "Kaufen", "Schnelligkeit",
				"Streckentyp:", "Ebene", "Hochgebirge", "Mittelgebirge", "Teamauswahl",
				"Wahl des Personals", "Wahl der Ausr" + '\u00fc' + "stung",
				"Etappenergebnis", "Fitnessgrad", "Finanzielles Ergebnis", "Teambonus",
				"Budget:", "", "Physiospezialist", "Di" + '\u00e4' + "tspezialist",
				"Logistik", "Erholung:", "Sprint:", "Ausdauer:", "Ebene:", "Gebirge:", "",
				"Helm:", "Rahmen:", "R" + '\u00e4' + "der:", "Ebene", "Gebirge",
				"Zeitrennen", "Ausr" + '\u00fc' + "stung", "Gewicht", "Finanzen:",
				"Letzte Ausgaben:", "Ausr" + '\u00fc' + "stung:", "Letztes Preisgeld:",
				"Preisgeld:", "Fitnessgrad:", "Vorbereitung:", "Di" + '\u00e4' + "tspezialist:",
				"Reparaturen", "Zeit:", "Sie haben keinen Di" + '\u00e4' + "tspezialisten!",
				"Sie haben keinen Logistikmanager!", "Sie haben keinen Masseur!",
				"% zus" + '\u00e4' + "tzliche Energie.", "Best" + '\u00e4' + "tigen?",
				"Sind Sie bereit?", "Klassische Rennen", "Bestzeiten", "Etappe", "Rangliste:",
				"Weiter", "Men" + '\u00fc', "Action", "N" + '\u00e4' + "chstes", "Klassische",
				"Carbon", "Aluminium", " " })[index - 3];
	}

	private static String getTextSpanish(int index)
	{
		return (new String[] { "Siguiente", "Compra", "Velocidad", "Tipo de carrera:",
				"Llano", "Alta monta" + '\u00f1' + "a", "Monta" + '\u00f1' + "a media",
				"Selecci" + '\u00f3' + "n de equipo",
				"Selecci" + '\u00f3' + "n de plantilla",
				"Selecci" + '\u00f3' + "n de material", "Resultado de la etapa",
				"Estado de forma", "Resultado financiero", "Bonificaci" + '\u00f3' + "n equipo",
				"Finanzas:", "", "Fisioterapeuta", "Dietista",
				"Log" + '\u00ed' + "stica", "Recuperaci" + '\u00f3' + "n", "Esprint",
				"Resistencia", "Llano", "Monta" + '\u00f1' + "a", "", "Casco:", "Cuadro:",
				"Ruedas:", "Llano", "Monta" + '\u00f1' + "a", "Contrarreloj", "Material",
				"Peso", "Fondos:", "" + '\u00da' + "ltimo gasto:", "Material:",
				"" + '\u00da' + "ltima ganancia:", "Ganancia:", "Estado de forma:",
				"Preparaci" + '\u00f3' + "n:", "Dietista:", "Reparaciones", "Tiempo:",
				"" + '\u00a1' + "No tienes dietista!",
				"" + '\u00a1' + "No tienes director de log" + '\u00ed' + "stica!",
				"" + '\u00a1' + "No tienes masajista!",
				"% de energ" + '\u00ed' + "a extra.",
				"" + '\u00bf' + "Confirmar?", "" + '\u00bf' + "Preparado?", "Carreras cl"
						+ '\u00e1' + "sicas", "Mejores tiempos", "Etapa", "Clasificaci"
						+ '\u00f3' + "n:", "Continuar", "Men" + '\u00fa', "Acci" + '\u00f3' + "n",
				"Saltar", "Cl" + '\u00e1' + "sicas", "Carbono", "Aluminio", " " })[index - 3];
	}

	private static String getTextDutch(int index)
	{
		return (new String[] { "Volgende", "Aankopen", "Snelheid", "Racetype:", "Vlak",
				"Bergachtig", "Heuvelachtig", "Team selecteren", "Medewerkers",
				"Materiaal selecteren", "Etapperesultaat", "Fitheidsniveau",
				"Financieel resultaat", "Teambonus", "Budget:", " ", "Fysio",
				"Di" + '\u00eb' + "tist", "Logistieke", "Herstel:", "Sprint:", "Weerstand:",
				"Vlak:", "Bergachtig:", " ", "Helm:", "Frame:", "Banden:", "Vlak",
				"Bergachtig", "Tijdrit", "Materiaal", "Gewicht", "Financie"
						+ '\u00eb' + "n:", "Laatste uitgaves:", "Materiaal:",
				"Laatste prijzengeld:", "Prijzengeld:", "Fitheidsniveau:", "Voorbereiding:",
				"Di" + '\u00eb' + "tist:", "Reparaties", "Tijd:",
				"Je hebt geen di" + '\u00eb' + "tist!", "Je hebt geen logistieke manager!",
				"Je hebt geen masseur!", "% extra energie.", "Bevestigen?", "Klaar?", "Klassiekers",
				"Beste tijden", "Etappe", "Klassement:", "Doorgaan", "Menu", "Actie", "Springen",
				"Klassiekers", "Koolstof", "Aluminium", " " })[index - 3];
	}

	private static String getTextItalian(int index)
	{
		return (new String[] { "Avanti", "Compra", "Velocit" + '\u00e0', "Tipo di corsa:",
				"Pianura", "Alta montagna", "Montagna", "Scelta della squadra",
				"Scelta dello 'Staff'", "Scelta del materiale", "Risultato tappa",
				"Recupero forma", "Fondi", "Bonus squadra", "Budget:", "", "Fisioterapista",
				"Dietologo", "Logistica", "Recupero", "Sprint", "Resistenza", "Pianura",
				"Montagna", "", "Casco:", "Telaio:", "Ruote:", "Pianura", "Montagna",
				"Cronometro", "Materiali", "Peso", "Totale:", "Ultima spesa:", "Materiale:",
				"Ultima vittoria:", "Vittoria:", "Recupero forma:", "Preparazione tappa:",
				"Dietologo:", "Riparazione", "Tempi:",
				"Non disponi di un dietologo!", "Non disponi di logistica!",
				"Non disponi di massaggiatore!", "% di energia in pi" + '\u00f9' + ".",
				"Convalidare?", "Sei pronto?", "Corsa classica", "Tempi migliori", "Tappa",
				"Classifica:", "Continua", "Menu", "Azione", "Saltare", "Classica", "Carbonio",
				"Alluminio", " " })[index - 3];
	}

	/**
	 * Help texts 1 to 3 come from GameMain.getString; any other index gives the about text.
	 */
	private String getHelpText(int index)
	{
		if (index == 1)
		{
			return GameMain.getString(59);
		}
		else if (index == 2)
		{
			return GameMain.getString(60);
		}
		else if (index == 3)
		{
			return GameMain.getString(58);
		}
		return getAboutText();
	}

	/**
	 * One fixed about text per language 0 to 5; any other value gives "Bug".
	 */
	private static String getAboutText()
	{
		switch (GameMain.language)
		{
			case 0:
				return "About:\nTour de France - official game for mobile phones.\nCopyright  Race Org. copyright  Velomobile Games 2007.\nIf you experience any technical problems, please contact: support@velomobile.example.";
			case 1:
				return "A propos de :\nTour de France - jeu officiel sur mobile.\nCopyright Race Org. copyright Velomobile Games 2007.\nEn cas de probl"
						+ '\u00e8' + "me technique, pri" + '\u00e8'
						+ "re de contacter support@velomobile.example.";
			case 2:
				return "" + '\u00dc' + "ber das Spiel:\nTour de France - offizielles Handyspiel. Copyright Race Org. Copyright Velomobile Games 2007. Bei technischen Problemen schreiben Sie bitte an support@velomobile.example.";
			case 3:
				return "Acerca de:\nTour de France - juego oficial para tel" + '\u00e9' + "fonos m" + '\u00f3'
						+ "viles. Copyright Race Org. Copyright Velomobile Games 2007. En caso de problemas t" + '\u00e9'
						+ "cnicos contacte por favor con: support@velomobile.example.";
			case 4:
				return "Informazioni:\nTour de France - gioco ufficiale per telefono cellulare. Copyright Race Org. Copyright Velomobile Games 2007. Per qualsiasi problema tecnico contattare: support@velomobile.example.";
			case 5:
				return "Betreffende spel:\nTour de France - het offici" + '\u00eb'
						+ "le spel voor mobiele telefoons. Copyright Race Org. Copyright Velomobile Games 2007. Heb je technische problemen, neem dan contact op via: support@velomobile.example.";
		}
		return "Bug";
	}

	/**
	 * E.g. stageIndex 4 in the tour gives names[language] + " 5 - " + stages[4].
	 */
	private static String getStageName(int index)
	{
		String[] names = { "Stage", "Etape", "Etappe", "Etapa", "Tappa", "Etappe" };

		String[] stages = { "8 km - Londres -> Londres", "203 km - Londres -> Canterbury",
				"167 km - Dunkerque -> Gand", "236 km - Waregem -> Compi" + '\u00e8'
						+ "gne", "190 km - Villers-Cotter" + '\u00ea'
						+ "ts -> Joigny", "184 km - Chablis -> Autun",
				"200 km - Semur-en-Auxois -> Bourg-en-Bresse",
				"197 km - Bourg-en-Bresse -> Le Grand-Bornand",
				"165 km - Le Grand-Bornand -> Tignes", "161 km - Val-d'Is" + '\u00e8'
						+ "re -> Brian" + '\u00e7' + "on", "229 km - Tallard -> Marseille",
				"180 km - Marseille -> Montpellier", "179 km - Montpellier -> Castres",
				"54 km - Albi -> Albi", "197 km - Mazamet -> Plateau-de-Beille",
				"196 km - Foix -> Loudenvielle - Le Louron",
				"218 km - Orthez -> Gourette - Col d'Aubisque",
				"188 km - Pau -> Castelsarrasin", "210 km - Cahors -> Angoul" + '\u00ea'
						+ "me", "55 km - Cognac -> Angoul" + '\u00ea'
						+ "me", "130 km - Marcoussis -> Paris Champs-" + '\u00c9' + "lys"
						+ '\u00e9' + "es", "245 km - Paris -> Lille", "253 km - Paris -> Roubaix",
				"246 km - Li" + '\u00e8' + "ge -> Bastogne -> Li" + '\u00e8'
						+ "ge", "220 km - La Fl" + '\u00e8' + "che Wallonne" };

		String result;

		// the tour prefixes the stage number, classic races show only the route
		if (gameMode == 1)
		{
			result = names[GameMain.language] + " " + (index + 1) + " - " + stages[index];
		}
		else
		{
			result = stages[index];
		}

		return result;
	}
}
