/*
 * Draws and animates a sliding dialog panel on a J2ME Graphics context. It is either a framed
 * window of tiled interface sprites, or, for kind 9, a compact text overlay with a sliding
 * portrait sprite. The framed window can hold a title, a two-label choice row, wrapped text,
 * label/value pairs or a selectable menu. Callers run loadResources first, fill content with
 * setText, setMenu or setContent, call slideIn, then call drawFrame each frame until it returns
 * true after slideOut. Scroll offset, menu index and scroll requests are static, so all dialogs
 * and drawMenuFrame share one scroll position.
 */
import javax.microedition.lcdui.Graphics;

public final class Dialog
{
	// ── graphics resources ──────────────────────────────────────────────

	/** UI frame and button sprites (interface_win.png). */
	private static SpriteSheet uiSprites;
	/** Movie-mode overlay sprites (mult18.png). */
	private static SpriteSheet movieSprites;
	/** Whether static resources are loaded. */
	private static boolean  loaded = false;

	// ── layout metrics ──────────────────────────────────────────────────

	private static int  margin;
	/**
	 * Both margin and padding get the same value, derived from the panel width in loadResources;
	 * slot-based layouts subtract them on either side of the text.
	 */
	private static int  padding;

	/** Fixed-point dialog height. */
	private static long         fullHeight;
	/**
	 * Height as passed to the last constructor. It is static, so constructing any Dialog resets
	 * the height used by every instance.
	 */
	private static long         baseHeight;
	/**
	 * Copied from the bounds width in loadResources; every horizontal position in drawFrame and
	 * drawTextBlock is derived from it.
	 */
	private static int          panelWidth;

	private static long         timeStep = MathUtil.toFixed(320);

	// ── dialog state ────────────────────────────────────────────────────

	/** Animation state: 1 sliding in, 2 shown, 3 sliding out, 4 finished. */
	public byte state = -1;
	/** Timestamp of last state transition. */
	private long stateTime;

	// ── dialog content ──────────────────────────────────────────────────

	/** Optional title drawn above the body text. */
	private String title = null;
	/**
	 * Pixel width of the title, cached in setTitle so drawFrame can centre the title without
	 * measuring it each frame.
	 */
	private short titleWidth;
	/**
	 * -1 hides the choice row; 0 or 1 selects which of the two labels the cursor sprite sits
	 * under.
	 */
	public byte choice = -1;
	/**
	 * Kind 9 selects the compact overlay drawn by drawTextBlock and makes the constructor load the
	 * movie sprite sheet.
	 */
	public int kind = -1;
	/**
	 * Raw text waiting to be wrapped; the next draw wraps it into lines and then clears it, so
	 * wrapping happens once per setText.
	 */
	private String pendingText;
	/**
	 * Wrapped text lines, or menu labels when menuIds is set; in both cases scrollOffset and
	 * menuIndex index into this array.
	 */
	private String[] lines;
	/**
	 * Right-hand values drawn beside lines by drawLinePairs. A non-null value switches drawFrame
	 * to pair layout, which is why setText and setMenu null it.
	 */
	private String[] options = new String[0];
	/**
	 * First visible line. It is static, so it is shared by every dialog and by drawMenuFrame.
	 */
	public static int scrollOffset;
	/**
	 * Highlighted menu entry, kept between 0 and lines.length - 1 by the scroll handling in
	 * drawFrame.
	 */
	public static int menuIndex;
	/**
	 * Pending scroll request: negative means up, positive means down, zero means none. The draw
	 * that acts on it resets it to 0, so each request moves exactly once.
	 */
	public static byte scrollDir;
	/**
	 * Frame index of the portrait in the movie sprite sheet, or -1 for none. Slot 2 puts the
	 * portrait on the right side, and slot 1 makes slideIn start from below.
	 */
	public int slot = -1;

	// ── menu state ──────────────────────────────────────────────────────

	private int[] menuIds;

	// ── slide animation state ───────────────────────────────────────────

	private int slideFrom;
	/**
	 * Current vertical position of the panel top, updated by the slide interpolation in drawFrame.
	 */
	private int offsetY;
	/**
	 * Vertical target of the running slide; drawFrame changes state once offsetY reaches it.
	 */
	private int slideEnd;
	/**
	 * Duration value passed to Resources.interpolate for the vertical slide.
	 */
	private int speed;

	// ── bottom border frame indices ─────────────────────────────────────

	private int[] frameIds;

	// =====================================================================
	//  Constructor
	// =====================================================================

	public Dialog(int kind, int height)
	{
		// The constructor places the panel one full height above the top edge, so a slide toward 0
		// brings it into view.
		this.kind = kind;
		Dialog.baseHeight = MathUtil.toFixed(height);
		Dialog.fullHeight = Dialog.baseHeight;
		// Both slideFrom and offsetY start at -height so the first frame draws the panel fully
		// hidden above.
		this.slideFrom = this.offsetY = -height;
		this.slideEnd = 0;
		this.speed = 320;
		if (kind == 9)
			loadMovieSprites();
	}

	/**
	 * Looks up the overlay sheet and takes a reference on it; releaseMovie gives that reference
	 * back, so the two calls must stay paired.
	 */
	private static void loadMovieSprites()
	{
		Dialog.movieSprites = TextRenderer.findSprite("mov.obj", "mult18.png");
		TextRenderer.acquire(Dialog.movieSprites);
	}

	public static void releaseMovie()
	{
		TextRenderer.release(Dialog.movieSprites);
		Dialog.movieSprites = null;
	}

	// =====================================================================
	//  Helpers
	// =====================================================================

	/** Draws a horizontal tiled row of sprite {@code tile} between margins. */
	private static final void drawTiledRow(Graphics g, SpriteSheet sheet, int left, int right, int y, int tile)
	{
		// Tiles are placed from a 6-pixel inset and stop one tile short of the right inset. The
		// final tile is then drawn flush against right - 6, so the row ends exactly there even
		// when the span is not a multiple of the tile width.
		for (int x = 0; x < right - left - 12 - sheet.frames[tile].width; x += sheet.frames[tile].width)
			TextRenderer.drawSprite(g, sheet, tile, false, left + 6 + x, y);
		TextRenderer.drawSprite(g, sheet, tile, false,
				right - 6 - sheet.frames[28].width, y);
	}

	// =====================================================================
	//  Drawing
	// =====================================================================

	private final boolean drawTextBlock(Graphics g, long currentTime)
	{
		// The overlay for kind 9 fills the panel background, slides the portrait sprite in or out
		// horizontally, then draws wrapped and scrolled text beside it. It returns true only once
		// the dialog is finished.
		int spriteX = 0;
		int spriteY = 0;
		int n = MathUtil.toInt(fullHeight);
		int top = offsetY;
		int left = 0;
		int right = left + panelWidth;
		int bottom = top + n;

		// fill the entire content area with the text-panel background color
		g.setColor(197379);
		g.fillRect(left, top, panelWidth, n);

		// While sliding in, the portrait moves horizontally from just off the panel edge to its
		// resting spot over 110 time units. Slot 2 enters from the right edge; all other slots
		// enter from the left.
		if (slot >= 0 && state == 1)
		{
			if (slot != 2)
			{
				int beginX = left - movieSprites.frames[slot].width;
				int targetX = left + margin;
				spriteX = Resources.interpolate(currentTime, stateTime, beginX, targetX, 110);
			}
			else
			{
				int beginX = right;
				int targetX = right - movieSprites.frames[slot].width - padding;
				spriteX = Resources.interpolate(currentTime, stateTime, beginX, targetX, 110);
			}

			int useHeight = n;
			int remain = useHeight - movieSprites.frames[slot].height;
			int centerRow = remain >> 1;
			// The vertical centring uses slideEnd rather than the current offset, so the portrait
			// already sits at the panel's final height while the panel itself slides.
			spriteY = centerRow + this.slideEnd;
		}
		else if (slot >= 0 && state == 2)
		{
			if (slot != 2)
				spriteX = left + margin;
			else
				spriteX = right - movieSprites.frames[slot].width - padding;

			int vertical = bottom - top;
			int remain = vertical - movieSprites.frames[slot].height;
			int centerRow = remain >> 1;
			spriteY = centerRow + top;
		}
		else if (slot >= 0 && state == 3)
		{
			if (slot != 2)
				spriteX = Resources.interpolate(currentTime, stateTime, left + margin, left - movieSprites.frames[slot].width, 110);
			else
				spriteX = Resources.interpolate(currentTime, stateTime,
				                                  right - movieSprites.frames[slot].width - padding, right, 110);

			int targetY = n;
			int remain = targetY - movieSprites.frames[slot].height;
			int centerRow = remain >> 1;
			// While sliding out, the portrait stays centred on slideFrom, the position where the
			// slide-out began.
			spriteY = centerRow + this.slideFrom;
		}

		if (slot >= 0 && (state == 1 || state == 2 || state == 3))
			TextRenderer.drawSprite(g, movieSprites, slot, false, spriteX, spriteY);

		// The pending text is consumed here on the first overlay draw, and it is wrapped to the
		// text width below: between the paddings, or the width left beside the portrait.
		if (this.pendingText != null)
		{
			if (slot < 0)
				lines = TextRenderer.wrapText(pendingText, 1, panelWidth - (padding << 1));
			else
				lines = TextRenderer.wrapText(pendingText, 1, panelWidth - margin - movieSprites.frames[slot].width - padding);

			this.pendingText = null;
		}

		if (lines != null)
		{
			int totalHeight = lines.length * TextRenderer.getLineHeight(1);
			// With every line fitting, this equals lines.length; it is recomputed below only when
			// the text overflows the panel.
			int visibleLines = totalHeight / TextRenderer.getLineHeight(1);
			boolean showScrollArrows = false;

			int textLeft;
			int textWidth;
			// Text goes between the paddings when there is no portrait, to the right of a
			// left-side portrait, or to the left of a right-side portrait (slot 2).
			if (slot < 0)
			{
				textLeft = left + padding;
				textWidth = panelWidth - (padding << 1);
			}
			else if (slot != 2)
			{
				textLeft = left + margin + movieSprites.frames[slot].width;
				textWidth = panelWidth - margin - movieSprites.frames[slot].width - padding;
			}
			else
			{
				int off = movieSprites.frames[slot].width;
				int off2 = margin;
				textLeft = left + off2;
				int rightmost = padding;
				textWidth = panelWidth - off2 - off - rightmost;
			}

			// On overflow, the visible height shrinks by one arrow row plus 1 pixel. Sprites 68
			// (up) and 69 (down) are drawn as a centred pair along the bottom edge.
			if (totalHeight > bottom - top)
			{
				int maxH = bottom - top - uiSprites.frames[68].height - 1;
				totalHeight = maxH;
				visibleLines = totalHeight / TextRenderer.getLineHeight(1);

				// draw scroll arrows at the bottom
				if (scrollOffset != 0)
				{
					showScrollArrows = true;
					int remainder = textWidth - (uiSprites.frames[68].width << 1);
					int half = remainder / 2;
					int x = textLeft + half;
					int y = bottom - uiSprites.frames[68].height;
					TextRenderer.drawSprite(g, uiSprites, 68, false, x, y);
				}

				if (scrollOffset + visibleLines < lines.length)
				{
					showScrollArrows = true;
					int remainder = textWidth - (uiSprites.frames[68].width << 1);
					int half = remainder / 2;
					int x = textLeft + half + uiSprites.frames[68].width;
					int y = bottom - uiSprites.frames[68].height;
					TextRenderer.drawSprite(g, uiSprites, 69, false, x, y);
				}
			}

			// handle scroll input
			if (scrollDir < 0)
			{
				// Scrolling moves by a whole page. For example, with 10 lines and 4 visible, down
				// goes 0 → 4 → 8; a further 12 would reach past the end, so it is undone back to
				// 8. Up from 8 goes 4 → 0 and then clamps at 0.
				scrollOffset -= visibleLines;
				if (scrollOffset < 0)
					scrollOffset = 0;
				scrollDir = 0;
			}
			else if (scrollDir > 0)
			{
				scrollOffset += visibleLines;
				if (scrollOffset >= lines.length)
					scrollOffset -= visibleLines;
				scrollDir = 0;
			}

			// This centres the text block vertically in the panel after reserving the arrow row,
			// and the next check keeps it at least 1 pixel from the top.
			int textY = top + ((bottom - top - (showScrollArrows ? uiSprites.frames[31].height + 1 : 0) - totalHeight) >> 1);

			if (textY < 1)
				textY = 1;

			TextRenderer.drawLines(g, lines, textLeft, textY, textWidth, totalHeight, 1, scrollOffset, true, null);
		}

		if (state == 4)
			return true;
		else
			return false;
	}

	/**
	 * Advances slide animation and draws one frame of the dialog.
	 *
	 * <p>Iterates the state machine (sliding in turns to shown at the
	 * target Y, sliding out turns to finished). In movie mode,
	 * delegates to drawTextBlock for a compact overlay. In normal mode,
	 * draws the tiled window frame from interface_win.png, the title, the
	 * optional two-option choice row, and scrollable text lines.</p>
	 *
	 * @param g           Graphics context
	 * @param currentTime current time in milliseconds
	 * @return true if the dialog has finished its slide-out animation
	 */
	public final boolean drawFrame(Graphics g, long currentTime)
	{
		switch (state)
		{
			case 1:
				// Sliding in: once the interpolated offset reaches slideEnd, the dialog becomes
				// shown (state 2) and the time is restamped. States other than 1 and 3 leave
				// offsetY unchanged.
				this.offsetY = Resources.interpolate(currentTime, this.stateTime, this.slideFrom, this.slideEnd, this.speed);

				if (this.offsetY == this.slideEnd)
				{
					state = 2;
					this.stateTime = currentTime;
				}
				break;

			case 3:
				// Sliding out works the same way but ends in state 4, which is what makes
				// drawFrame and isFinished report true.
				this.offsetY = Resources.interpolate(currentTime, this.stateTime, this.slideFrom, this.slideEnd, this.speed);

				if (this.offsetY == this.slideEnd)
				{
					state = 4;
					this.stateTime = currentTime;
				}
				break;
		}

		if (kind == 9)
			return drawTextBlock(g, currentTime);
		else
		{
			int totalHeight = MathUtil.toInt(fullHeight);
			int y = offsetY;

			// The background is tiled row by row, cycling through sprite frames 40 to 44 down the
			// panel. The x loop runs while x <= panelWidth, so a partial tile covers the right
			// edge.
			int spriteIdx = 40;
			for (int row = 0; row < totalHeight; row += uiSprites.frames[40].height)
			{
				for (int x = 0; x <= panelWidth; x += uiSprites.frames[spriteIdx].width)
					TextRenderer.drawSprite(g, uiSprites, spriteIdx, false, x, this.offsetY + row);

				++spriteIdx;
				if (spriteIdx == 45)
					spriteIdx = 40; // reset to tile index 40
			}

			int borderWidth = panelWidth - 12;
			int borderLeft = (panelWidth - borderWidth) >> 1;
			int borderRight = borderLeft + borderWidth;
			int borderTop = y + 6;
			int borderHeight = totalHeight - 18;
			// The bottom border tile choice is random. Storing the returned slots and passing them
			// back on later frames keeps the border from changing every frame.
			this.frameIds = drawMenuFrame(g, panelWidth, totalHeight, uiSprites, 0, y, this.frameIds, null, null, true);

			// These bounds repeat drawMenuFrame's inner area for useMargins true: the top is y + 6
			// plus the top-edge height. The bottom is y + 6 + (height - 18) minus the bottom-row
			// height.
			int contentTop = y + (6 + uiSprites.frames[50].height);
			int contentBottom = borderTop + borderHeight - uiSprites.frames[60].height;
			String effectiveTitle = title;

			// The title is centred using the width cached by setTitle. A separator row is drawn
			// one line height plus 2 pixels below it, and content starts 3 pixels past the
			// separator.
			if (effectiveTitle != null && effectiveTitle.length() > 0)
			{
				TextRenderer.drawString(g, (panelWidth - titleWidth) >> 1, contentTop, effectiveTitle, 0);
				int separatorY = contentTop + (TextRenderer.getLineHeight(0) + 2);
				g.setColor(16711165);
				drawTiledRow(g, uiSprites, borderLeft, borderRight, separatorY, 28);
				separatorY += 3;
				contentTop = separatorY;
			}

			if (choice >= 0)
			{
				// The two labels stack at the bottom of the content area. For example, with a line
				// height of 14, spacing is (14 + 2) << 1 = 32, because + binds tighter than <<.
				// Label 0 is drawn at contentBottom - 32 and label 1 at contentBottom - 16.
				String[] buttonLabels = new String[] { Resources.getString(11), Resources.getString(12) };
				int labelY = contentBottom - TextRenderer.getLineHeight(0) - 2;

				// The cursor sits under the selected label. For choice 1 it is at contentBottom -
				// 16 + 14 - 1; for choice 0 it is one row (16) higher.
				if (choice == 0)
					labelY -= TextRenderer.getLineHeight(0) + 2;

				TextRenderer.stringWidth(buttonLabels[choice], 0);
				// The shift applies to the whole difference here, because - binds tighter than >>,
				// so the cursor sprite is centred inside the border.
				int cursorX = borderLeft + (borderWidth - uiSprites.frames[30].width >> 1);
				int cursorY = labelY + TextRenderer.getLineHeight(0) - 1;
				TextRenderer.drawSprite(g, uiSprites, 30, false, cursorX, cursorY);
				int spacing = TextRenderer.getLineHeight(0) + 2 << 1;

				for (int i = 0; i < buttonLabels.length; ++i)
				{
					int textX = borderLeft + (borderWidth - TextRenderer.stringWidth(buttonLabels[i], 0) >> 1);
					int textY = contentBottom - (spacing >> 1) * (2 - i);
					TextRenderer.drawString(g, textX, textY, buttonLabels[i], 0);
				}

				// Space is reserved above the labels (spacing + 5), a separator row is drawn
				// there, and the text area shrinks by 2 more pixels.
				contentBottom -= spacing + 5;
				drawTiledRow(g, uiSprites, borderLeft, borderRight, contentBottom, 28);
				contentBottom -= 2;
			}

			// Deferred wrapping uses font 0 and the border width minus the side gaps; the result
			// is kept in lines and the raw text is dropped.
			if (pendingText != null)
			{
				if (slot < 0)
					lines = TextRenderer.wrapText(pendingText, 0, borderWidth - (padding << 1));
				else
					lines = TextRenderer.wrapText(pendingText, 0, borderWidth - padding - margin);

				pendingText = null;
			}

			if (lines != null)
			{
				boolean hasOptions = options != null;
				int textAreaHeight = lines.length * TextRenderer.getLineHeight(0);
				int visibleLineCount = textAreaHeight / TextRenderer.getLineHeight(0);

				// Menu entries are 6 pixels taller than a text line, matching the gap passed to
				// drawLinesSpaced below.
				if (menuIds != null)
				{
					int entryHeight = TextRenderer.getLineHeight(0) + 6;
					textAreaHeight = lines.length * entryHeight;
					visibleLineCount = textAreaHeight / entryHeight;
				}

				boolean showScrollArrows = false;

				// When content overflows, one arrow row plus 1 pixel is removed from the height.
				// Sprites 31 (up) and 32 (down) are drawn side by side, centred in the border
				// width: up while scrolled, down while lines remain below.
				if (textAreaHeight > contentBottom - contentTop)
				{
					int maxH = contentBottom - contentTop - uiSprites.frames[31].height - 1;
					textAreaHeight = maxH;

					if (menuIds != null)
						visibleLineCount = textAreaHeight / (TextRenderer.getLineHeight(0) + 6);
					else
						visibleLineCount = textAreaHeight / TextRenderer.getLineHeight(0);

					if (scrollOffset != 0)
					{
						showScrollArrows = true;
						int remainder = borderWidth - (uiSprites.frames[31].width << 1);
						int half = remainder / 2;
						int px = borderLeft + half;
						int py = contentBottom - uiSprites.frames[31].height;
						TextRenderer.drawSprite(g, uiSprites, 31, false, px, py);
					}

					if (scrollOffset + visibleLineCount < lines.length)
					{
						showScrollArrows = true;
						int remainder = borderWidth - (uiSprites.frames[31].width << 1);
						int half = remainder / 2;
						int px = borderLeft + half + uiSprites.frames[31].width;
						int py = contentBottom - uiSprites.frames[31].height;
						TextRenderer.drawSprite(g, uiSprites, 32, false, px, py);
					}
				}

				if (scrollDir < 0)
				{
					// In a menu, up and down move the highlight one entry and scroll only as far
					// as needed to keep it visible. For example, with 3 visible entries, moving to
					// index 3 sets scrollOffset to 3 - 3 + 1 = 1.
					if (menuIds != null)
					{
						--menuIndex;
						if (menuIndex < 0)
							menuIndex = 0;
						if (menuIndex < scrollOffset)
							scrollOffset = menuIndex;
					}
					else
					{
						// Plain text pages by visibleLineCount, with the same clamping as
						// drawTextBlock.
						scrollOffset -= visibleLineCount;
						if (scrollOffset < 0)
							scrollOffset = 0;
					}

					scrollDir = 0;
				}
				else if (scrollDir > 0)
				{
					if (menuIds != null)
					{
						++menuIndex;
						if (menuIndex == lines.length)
							--menuIndex;
						if (menuIndex >= scrollOffset + visibleLineCount)
							scrollOffset = menuIndex - visibleLineCount + 1;
					}
					else
					{
						scrollOffset += visibleLineCount;
						if (scrollOffset >= lines.length)
							scrollOffset -= visibleLineCount;
					}

					scrollDir = 0;
				}

				// This centres the text block between contentTop and contentBottom, less the arrow
				// row when arrows are shown.
				int textTop = contentTop + (contentBottom - contentTop - (showScrollArrows ? uiSprites.frames[31].height + 1 : 0) - textAreaHeight >> 1);

				if (menuIds != null)
				{
					// draw a selection-highlight arrow next to the current menu item
					TextRenderer.stringWidth(lines[menuIndex], 0);
					int lineH = TextRenderer.getLineHeight(0) + 6;
					// The offset is negative when the highlight is below the first visible entry,
					// so the arrow moves down one entry height per row. For example, with
					// scrollOffset 1, menuIndex 3 and an entry height of 20, it moves down 40
					// pixels.
					int offset = (scrollOffset - menuIndex) * lineH;
					int arrowX = borderLeft + (borderWidth - uiSprites.frames[30].width >> 1);
					int arrowY = textTop - offset + TextRenderer.getLineHeight(0) - 1;
					TextRenderer.drawSprite(g, uiSprites, 30, false, arrowX, arrowY);
				}

				int textLeft;
				int textWidth;
				if (slot < 0)
				{
					textLeft = borderLeft + padding;
					textWidth = borderWidth - (padding << 1);
				}
				else
				{
					textLeft = borderLeft + margin;
					textWidth = borderWidth - (padding + margin);
				}

				// Pair layout takes priority over the menu, and the menu over plain lines. setMenu
				// and setText null options so that their own layout is used.
				if (hasOptions)
					TextRenderer.drawLinePairs(g, lines, options, textLeft, textTop, textWidth, textAreaHeight, 0, scrollOffset);
				else if (menuIds != null)
					TextRenderer.drawLinesSpaced(g, lines, textLeft, textTop, textWidth, textAreaHeight, 0, scrollOffset, 6, true, null);
				else
					TextRenderer.drawLines(g, lines, textLeft, textTop, textWidth, textAreaHeight, 0, scrollOffset, true, null);
			}

			if (state == 4)
				return true;
			else
				return false;
		}
	}

	// =====================================================================
	//  State machine
	// =====================================================================

	/** Begins slide-in animation onto the screen. */
	public final void slideIn(long currentTime)
	{
		// By default the panel drops from one full height above the screen to y = 0.
		this.state = 1;
		this.stateTime = currentTime;
		this.slideFrom = this.offsetY = -MathUtil.toInt(fullHeight);
		this.slideEnd = 0;

		// Slot 1 rises from y = 320 instead and stops a height plus 1.5 sprite-96 heights above
		// it. For example, with height 80 and a sprite height of 20, it stops at 320 - 80 - 30 =
		// 210.
		if (this.slot == 1)
		{
			this.slideFrom = 320;
			this.slideEnd = this.slideFrom - MathUtil.toInt(fullHeight)
					- 3 * uiSprites.frames[96].height / 2;
		}

		this.speed = 320;
	}

	/** Begins slide-out animation from the current position off-screen. */
	public final void slideOut(long currentTime)
	{
		this.state = 3;
		this.stateTime = currentTime;
		// The slide-out starts from wherever the panel currently is, so it can begin even
		// mid-slide.
		this.slideFrom = this.offsetY;
		this.slideEnd = 320;
		this.speed = 320;

		// The panel normally leaves downward toward 320; slot 2 leaves upward to one full height
		// above 0.
		if (slot == 2)
			this.slideEnd = -MathUtil.toInt(fullHeight);
	}

	// =====================================================================
	//  Static resource management
	// =====================================================================

	/**
	 * Loads dialog UI resources (interface_win.png) and computes layout metrics.
	 *
	 * @param bounds bounding rectangle
	 */
	public static final void loadResources(Rect bounds)
	{
		// After the first call this does nothing until releaseResources runs. When the sheet is
		// not yet present, interface.obj is loaded and the lookup is retried.
		if (loaded)
			return;

		uiSprites = TextRenderer.findSprite("interface.obj", "interface_win.png");

		if (uiSprites == null)
		{
			TextRenderer.loadFont("interface.obj");
			uiSprites = TextRenderer.findSprite("interface.obj", "interface_win.png");
		}

		TextRenderer.acquire(uiSprites);
		panelWidth = bounds.width;
		margin = MathUtil.shiftRight(bounds.width, 4);
		padding = MathUtil.shiftRight(bounds.width, 4);
		loaded = true;
	}

	/**
	 * Releases dialog UI resources and cleans up state.
	 */
	public static final void releaseResources()
	{
		// Clearing scrollDir keeps a scroll request left over from one dialog from moving the next
		// one.
		if (!loaded)
			return;

		TextRenderer.release(uiSprites);
		uiSprites = null;
		loaded = false;
		scrollDir = 0;
	}

	public final void setTitle(String text)
	{
		this.title = text;
		titleWidth = (short) TextRenderer.stringWidth(title, 0);
	}

	public final void setText(String text)
	{
		// Text and menu are exclusive: while a menu is set this throws, and otherwise it clears
		// options so drawFrame uses plain line layout.
		if (menuIds != null)
		{
			System.out.println("Setting a text is illegal while menu is active.");

			throw new IllegalStateException();
		}
		else
			options = null;

		// An empty string becomes null, so lines stay null and no text block is drawn.
		if (text.length() == 0)
			text = null;

		this.pendingText = text;
		this.lines = null;
		// The static scroll state is reset, so new text always starts at its first line with no
		// pending scroll.
		scrollOffset = 0;
		scrollDir = 0;
	}

	public static final void setScrollDirection(boolean down)
	{
		// This only records the request; the next drawFrame, drawTextBlock or drawMenuFrame
		// applies it and clears it.
		scrollDir = (byte) (down ? 1 : -1);
	}

	public final void setChoiceEnabled(boolean enabled)
	{
		// Enabling selects the first label (0); disabling hides the row (-1).
		choice = (byte) (enabled ? 0 : -1);
	}

	public final void toggleChoice()
	{
		// Flips between the two labels and does nothing while the choice row is disabled.
		if (choice == 0)
			choice = 1;
		else if (choice == 1)
			choice = 0;
	}

	public final boolean isFinished()
	{
		if (state == 4)
			return true;
		else
			return false;
	}

	public final boolean isAwaitingInput()
	{
		// True only while fully shown (state 2), not during either slide.
		if (state == 2)
			return true;
		else
			return false;
	}

	/**
	 * Clears any text, options or pending text, then stores copies of ids and labels so later
	 * changes to the caller's arrays have no effect. A null ids removes the menu. The highlight
	 * and scroll are reset to the top.
	 */
	public final void setMenu(int[] ids, String[] labels)
	{
		options = null;
		lines = null;
		pendingText = null;

		if (ids == null)
		{
			menuIds = null;
			lines = null;
		}
		else
		{
			menuIds = new int[ids.length];
			System.arraycopy(ids, 0, menuIds, 0, ids.length);
			lines = new String[labels.length];
			System.arraycopy(labels, 0, lines, 0, labels.length);
		}

		scrollDir = 0;
		scrollOffset = 0;
		menuIndex = 0;
	}

	public final int getSelectedId()
	{
		// Returns the id paired with the highlighted label, or -1 when no menu is set.
		return menuIds == null ? -1 : menuIds[menuIndex];
	}

	public final void setCurrentLine(String text)
	{
		// Replaces the highlighted label in place without rewrapping, so lines must be non-null.
		lines[menuIndex] = text;
	}

	public final void setContent(String[] contentLines, String[] contentOptions)
	{
		// The choice row is turned off here, and the given lines are shown as they are, with no
		// wrapping, beside their matching options.
		setChoiceEnabled(false);
		lines = null;
		lines = contentLines;
		options = contentOptions;
	}

	public static int[] drawMenuFrame(Graphics g, int width, int height, SpriteSheet sheet, int screenX, int screenY, int[] savedSlots, String title, String bodyText, boolean useMargins)
	{
		// The static frame drawer outlines a width-by-height box at (screenX, screenY). It draws a
		// top edge from corners 48 and 50 with 49 tiled between, body rows of 52, 51 and 53, and a
		// bottom row chosen by random slots. It returns those slots so callers can pass them back
		// and keep the border stable. m is the inner inset: 6 with margins, 1 without.
		int[] randomFrames = savedSlots;
		int left = screenX;
		int top = screenY;
		int m = useMargins ? 6 : 1;
		int borderW = width - 12;
		int borderLeft = left + (width - borderW >> 1);
		int borderRight = borderLeft + borderW;
		int top2 = top + m;
		int botCap = height - 3 * m;
		int yCursor = top2;

		TextRenderer.drawSprite(g, sheet, 48, false, borderLeft, yCursor);

		for (int x = borderLeft + sheet.frames[48].width;
				x < borderRight - sheet.frames[50].width;
				x += sheet.frames[49].width)
		{
			TextRenderer.drawSprite(g, sheet, 49, false, x, yCursor);
		}

		TextRenderer.drawSprite(g, sheet, 50, false,
		                         borderRight - sheet.frames[50].width, top + m);

		// Only the first body row increments the tile count, giving the number of interior tiles
		// across. buildRandomSlots uses that count to size the bottom row.
		int tiles = 0;
		int y = top2 + sheet.frames[50].height;

		while (y < top2 + botCap - sheet.frames[60].height)
		{
			// Each body tile is drawn with the frame's inner region passed alongside its position.
			TextRenderer.drawSpriteFrame(g, sheet, 52, false, borderLeft, y, screenX, top2, borderW, botCap - sheet.frames[60].height);

			for (int x = borderLeft + sheet.frames[52].width; x < borderRight; x += sheet.frames[51].width)
			{
				TextRenderer.drawSpriteFrame(g, sheet, 51, false, x, y, screenX, top2, borderW, botCap - sheet.frames[60].height);

				// count the interior tiles of the first row to size the bottom border
				if (y == top2 + sheet.frames[50].height)
					++tiles;
			}

			TextRenderer.drawSpriteFrame(g, sheet, 53, false, borderRight - sheet.frames[53].width, y, screenX, top2, width, botCap - sheet.frames[60].height);
			y += sheet.frames[53].height;
		}

		// Slots are generated only when none were passed in, so each caller's bottom border is
		// chosen once.
		if (randomFrames == null)
			randomFrames = buildRandomSlots(tiles);

		// draw bottom corner decorations and tiled row
		yCursor = top2 + botCap - sheet.frames[60].height;
		TextRenderer.drawSprite(g, sheet, randomFrames[0], false, borderLeft, yCursor);
		TextRenderer.drawSprite(g, sheet, randomFrames[randomFrames.length - 1], false,
		                         borderRight - sheet.frames[randomFrames[randomFrames.length - 1]].width, yCursor);
		int idx = 1;

		for (int x = borderLeft + sheet.frames[randomFrames[0]].width;
				x < borderRight - sheet.frames[randomFrames[randomFrames.length - 1]].width;
				x += sheet.frames[55].width)
		{
			TextRenderer.drawSprite(g, sheet, randomFrames[idx], false, x, yCursor);
			++idx;
		}

		// draw title and optional separator
		yCursor = top2 + sheet.frames[50].height;

		if (title != null && title.length() > 0)
		{
			TextRenderer.drawString(g, screenX + (borderW - TextRenderer.stringWidth(title, 0) >> 1), yCursor, title, 0);
			yCursor += TextRenderer.getLineHeight(0) + 2;
			g.setColor(16711165);
			drawTiledRow(g, sheet, borderLeft, borderRight, yCursor, 28);
			yCursor += 3;
		}

		// draw body text
		int textY = yCursor;
		int contentBottom = top2 + botCap - sheet.frames[60].height;
		String[] wrapped = null;

		if (bodyText != null)
			wrapped = TextRenderer.wrapText(bodyText, 0, borderW - 3 - 3);

		if (wrapped != null)
		{
			int textH = wrapped.length * TextRenderer.getLineHeight(0);
			int visibleLines = textH / TextRenderer.getLineHeight(0);
			boolean showArrows = false;

			if (textH > contentBottom - textY)
			{
				textH = contentBottom - textY - uiSprites.frames[31].height - 1;
				visibleLines = textH / TextRenderer.getLineHeight(0);

				if (scrollOffset != 0)
				{
					showArrows = true;
					int rem = borderW - (uiSprites.frames[31].width << 1);
					int half = rem / 2;
					int px = borderLeft + half;
					int py = contentBottom - uiSprites.frames[31].height;
					TextRenderer.drawSprite(g, uiSprites, 31, false, px, py);
				}

				if (scrollOffset + visibleLines < wrapped.length)
				{
					showArrows = true;
					int rem = borderW - (uiSprites.frames[31].width << 1);
					int half = rem / 2;
					int px = borderLeft + half + uiSprites.frames[31].width;
					int py = contentBottom - uiSprites.frames[31].height;
					TextRenderer.drawSprite(g, uiSprites, 32, false, px, py);
				}
			}

			// handle scroll input for body text
			if (scrollDir < 0)
			{
				scrollOffset -= visibleLines;
				if (scrollOffset < 0)
					scrollOffset = 0;
				scrollDir = 0;
			}
			else if (scrollDir > 0)
			{
				scrollOffset += visibleLines;
				if (scrollOffset >= wrapped.length)
				{
					scrollOffset -= visibleLines;
				}
				scrollDir = 0;
			}

			int textTop = textY + (contentBottom - textY - (showArrows ? uiSprites.frames[31].height + 1 : 0) - textH >> 1);
			TextRenderer.drawLines(g, wrapped, borderLeft + 3, textTop,
			                        borderW - 6, textH, 0, scrollOffset, true, null);
		}

		return randomFrames;
	}

	private static int[] buildRandomSlots(int count)
	{
		int[] slots;
		// The array holds count interior tiles plus two corners. The left corner is 61 or 63 and
		// the right is 60 or 62, each picked by comparing MathUtil.random(1000) with 500. Each
		// interior entry is 55 plus MathUtil.random(5).
		int u = (slots = new int[count + 2]).length;
		slots[0] = MathUtil.random(1000) < 500 ? 61 : 63;
		slots[u - 1] = MathUtil.random(1000) < 500 ? 60 : 62;

		for (u = 1; u < slots.length - 1; ++u)
			slots[u] = 55 + MathUtil.random(5);

		return slots;
	}
}
