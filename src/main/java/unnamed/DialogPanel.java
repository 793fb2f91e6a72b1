/*
 * A modal dialog screen that draws text in an animated popup frame and reacts to keys until the
 * popup is closed. It handles plain speech with a name plate, wild-monster encounter text, reward
 * listings, and scripted story sequences driven by a CharacterData's lines, flags and params.
 * loadResources sets up the popup geometry and resets the shared static TextRenderer paging
 * fields. Each frame, paint chooses what to draw from the low byte of the current line's flag, and
 * handleKey advances pages and lines, moves the selection, and applies rewards or switches
 * screens. Once the popup has fully collapsed, update builds and launches a battle or dismisses
 * the dialog and unloads its images.
 */
package unnamed;

import engineModule.BaseScreen;
import engineModule.Director;
import engineModule.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogPanel extends BaseScreen {
	/**
	 * Only MODE_CHOICE moves the popup, to the bottom of the screen in loadResources. MODE_SCROLL
	 * suppresses the name plate in paint.
	 */
	private static final byte MODE_CHOICE = 0;
	private static final byte MODE_SCROLL = 1;

	/**
	 * Set to 1 the first time paint reaches a flag-0 line, so the note recording in that branch
	 * can run only once per dialog.
	 */
	private byte endingShown;

	private String text;

	/**
	 * Stays 0 until loadResources computes it as (lineHeight + 2) << 2, which is four text rows
	 * plus spacing.
	 */
	private int boxHeight;

	private PopupPanel popup;

	/**
	 * Horizontal inset of the popup. The width below subtracts three insets, so a 240-pixel screen
	 * gives 240 - 12 = 228.
	 */
	private byte boxX = 4;
	private int boxWidth = Display.width - boxX
			* 3;

	private int lineHeight = Display.fontHeight;

	/**
	 * True only for the script constructor. It selects the story branch of paint and the overlay
	 * setup in loadResources.
	 */
	private boolean storyMode;
	private byte dialogMode;
	private GameContext gameContext;
	private GameContext partner;
	private CharacterData script;
	private Sprite hero;
	private Sprite helper;
	private Image litButtonImage;
	private Image plateImage;
	private Image cursorImage;
	private Panel panel;
	/**
	 * Label images for the two choice buttons, indexed by button position. The same paths are
	 * loaded and removed by path elsewhere, so the strings must match exactly.
	 */
	private String[] fontPaths = { "/res/rfont/24", "/res/rfont/7" };

	/**
	 * Highlighted entry: 0 or 1 on two-button lines, 0 to 2 on the flag-96 three-option line.
	 * handleKey clamps it to those ranges.
	 */
	private byte selection;

	/**
	 * Recomputed by paint for the selected entry on every frame, then passed to Panel.drawCursor.
	 */
	private int cursorX;

	private int cursorY;

	/**
	 * Button spacing is (buttonWidth + 2) * 3, so the second button sits 171 pixels right of the
	 * first.
	 */
	private byte buttonWidth = 55;

	/**
	 * Index into script.lines and script.lineFlags. Slot 19 acts as the closing line, and
	 * advancing past 19 clamps back to 19 and closes the popup.
	 */
	private byte scriptPos = 0;
	/**
	 * A value of 1 makes handleKey start a partner battle after closing. A value of 100 makes
	 * update set hero.triggered. A value of 55 is only stored here.
	 */
	private byte pendingAction;

	/**
	 * Index into script.params for the next flag-99 reward line. It starts at 1 and grows by one
	 * per reward applied.
	 */
	private byte stepCounter = 1;

	/**
	 * Labels for the flag-96 line. Selection 0, 1 and 2 map to partner strengths 200, 300 and 500
	 * in handleKey.
	 */
	private String challengeOptions[] = { "普通的挑战", "全力的挑战", "弑神的挑战" };

	/**
	 * Six rows, indexed by the 0-to-5 element index computed in update. The column is picked at
	 * random among three.
	 */
	private byte gradeOneForms[][] = { { 20, 22, 24 }, { 21, 23, 25 },		{ 26, 29, 30 }, 
			{ 33, 34, 37 }, { 32, 35, 36 },{ 27, 28, 31 } };

	/**
	 * Same six-row indexing as gradeOneForms, with two random columns per row.
	 */
	private byte gradeTwoForms[][] = {{10,16},{11,17},{9,18},{13,14},{12,15},{8,19}};
	/**
	 * One form per element index, used for grade 3 with no random column.
	 */
	private byte gradeThreeForms[] = {1,2,3,4,6,5};
	private Overlay overlay;

	/**
	 * update sets GameState.rebuildHud on close when this is 10. handleKey sets it to 10 after a
	 * spirit reward.
	 */
	private byte kind;

	private String title;

	/**
	 * 0 only clears the dialog on close. 1, set by the name-based constructor, also calls
	 * Director.pushPanel(null).
	 */
	private byte closeMode;
	/**
	 * Monster picked by an encounter constructor. When it is 0, update draws its own random id.
	 */
	private byte wildMonsterId;
	/**
	 * Element 0 is parsed as the reward kind. Element 1 is shown for kind 0, element 2 is the gem
	 * count for kind 1, and the whole array goes to drawList for kind 2.
	 */
	private String[] dropResult;
	private ItemIcon icon;
	private byte rewardKind;
	private String rewardLabel;
	/**
	 * Vertical offset 0 to 2 of the page arrow. arrowTick counts paints from 0 to 3, and the frame
	 * advances when the tick exceeds 2, so once every four paints.
	 */
	private byte arrowFrame;
	private byte arrowTick;

	/**
	 * Set whenever the popup is told to close. After that handleKey ignores every key, so a late
	 * key cannot trigger a second action.
	 */
	private boolean closing;

	/**
	 * Builds the title as name plus a colon. String.valueOf turns a null name into "null:". Using
	 * closeMode 1 also clears the pushed panel on close.
	 */
	public DialogPanel(String text, String name, int monsterType,
			int battleResult) {
		this.text = text;
		this.kind = (byte) monsterType;
		this.closeMode = 1;
		this.title = new StringBuffer(String.valueOf(name)).append(":")
				.toString();
	}

	public DialogPanel(String text, int kind, String title) {
		// Strips one leading full-width or ASCII colon. An empty text throws here, because
		// charAt(0) is read before any length check.
		if (text.charAt(0) == '：' || text.charAt(0) == ':') {
			this.text = text.substring(1, text.length());
		} else {
			this.text = text;
		}
		this.title = title;
		this.kind = (byte) kind;
	}

	/**
	 * Story constructor. Entering story mode makes paint and handleKey walk script lines from slot
	 * 0. When the current stage's progress counter equals 265, spirit-box trigger 73 fires
	 * immediately.
	 */
	public DialogPanel(CharacterData scriptData, GameContext owner,
			GameContext partner, Sprite hero, Sprite helper) {
		this.script = scriptData;
		this.gameContext = owner;
		this.partner = partner;
		if (this.partner != null) {
			this.dialogMode = 0;
		}
		this.storyMode = true;
		this.hero = hero;
		this.helper = helper;
		if (this.gameContext.getSpiritBox().storyProgress[GameState.stage] == 265) {
			this.gameContext.getSpiritBox().trigger(73);
		}
	}

	public DialogPanel(int i, String text, GameContext gameContext,
			Sprite sprite) {
		this.text = text;
		this.dialogMode = 1;
		// The monster intro is built only for encounter-caused dialogs. Otherwise the given text
		// is shown unchanged.
		if (GameState.battleCause == 1) {
			this.gameContext = gameContext;
			this.hero = sprite;
			this.wildMonsterId = (byte) (MathUtil.randomInt(44) + 20);
			MessageEntry monster = new MessageEntry(this.wildMonsterId, false);

			final byte index = (byte) (3 + MathUtil.randomInt(2));

			String string;
			if (monster.getLines()[index].equals("null")) {
				string = new StringBuffer("$f80606 ").append(monster.getName())
						.append("$81280F出现").append("\n$81280F简介:")
						.append(monster.getIntro()).append("\n$f80606 ").append(monster.getName())
						.append("$81280F").append(monster.getLines()[3]).toString();
			} else {
				string = new StringBuffer("$f80606 ").append(monster.getName())
						.append("$81280F出现").append("\n$81280F简介:")
						.append(monster.getIntro()).append("\n$f80606 ").append(monster.getName())
						.append("$81280F").append(monster.getLines()[index]).toString();
			}
			this.text = string;
		}
	}

	/**
	 * The monster is created before the branch, so its name is used as the title in both cases.
	 */
	public DialogPanel(GameContext gameContext, Sprite sprite, boolean summoned) {
		this.wildMonsterId = (byte) (MathUtil.randomInt(44) + 20);
		MessageEntry monster = new MessageEntry(this.wildMonsterId, summoned);
		if (GameState.battleCause == 1) {
			this.gameContext = gameContext;
			this.hero = sprite;
			final byte index = (byte) (3 + MathUtil.randomInt(2));
			String string;

			if (monster.getLines()[index].equals("null")) {
				string = monster.getLines()[3].substring(1, monster.getLines()[3].length());
			} else {
				string = monster.getLines()[index].substring(1, monster.getLines()[index].length());
			}
			this.text =  string;
			this.title = monster.getName();
			return;
		}
		this.title = monster.getName();
		final byte index = (byte) MathUtil.randomInt(2);

		this.text =  monster.getLines()[index].substring(1, monster.getLines()[index].length());

	}

	public DialogPanel(
			int i,
			String rewards[],
			GameContext gameContext, Sprite sprite) {
		this.dropResult = rewards;
		
		// rewards[0] must parse as an integer, or parseInt throws. Kinds of 1 and above get an
		// item icon and the "获得:" label used by paint.
		rewardKind = (byte) Integer.parseInt(dropResult[0]);
		if(rewardKind >= 1)
   {
			this.icon = new ItemIcon(rewardKind);
			this.rewardLabel =   "获得:";
		}
		
		
		this.dialogMode = 1;
		// The context and sprite are kept only when an encounter is pending. update needs them to
		// build the battle and otherwise leaves them null.
		if (GameState.battleCause == 1 || gameContext.encounterPending) {
			this.gameContext = gameContext;
			this.hero = sprite;		 }

	}

	public DialogPanel(String text, GameContext owner, GameContext partner,
			String speaker) {
		// Unlike the other text constructor, this one strips only a full-width colon.
		if (text.charAt(0) == '：') {
			this.text = text.substring(1, text.length());
		} else {
			this.text = text;
		}
		this.gameContext = owner;
		this.partner = partner;
		this.title = speaker;
	}

	@Override
	public final void loadResources() {
		// Setup runs once, when no popup exists yet, so calling this again keeps the existing
		// geometry.
		if (this.popup == null) {
			String resourcePaths[] = { "/res/part/9G", "/res/part/9GT" };
			ResourceLoader.loadImages(resourcePaths);

			// Shift binds looser than +, so this is (lineHeight + 2) << 2. With a font height of
			// 16 the box is 72 pixels tall.
			this.boxHeight = this.lineHeight + 2 << 2;
			if (this.popup == null) {
				this.popup = new PopupPanel(this.boxX, this.boxWidth);
			}

			// When the stage-0 counter is 264 and at least two spirits are owned, a confirm key is
			// fed through handleKey and the mode switches to scroll. The counter is then
			// incremented, so this cannot repeat for the same value.
			if (this.gameContext != null
					&& this.gameContext.getSpiritBox().storyProgress[0] == 264
					&& this.gameContext.getSpiritBox().getSpiritCount() >= 2) {
				this.handleKey(16);
				this.dialogMode = MODE_SCROLL;
				++gameContext.getSpiritBox().storyProgress[0];
			}

			switch (this.dialogMode) {
			case MODE_CHOICE: {
				// Places the box so its bottom sits 4 pixels above the screen bottom. For example,
				// a height of 320 with a box of 72 gives centerY = 320 - 36 - 4 = 280.
				this.popup.centerY = Display.height - (this.boxHeight >> 1) - 4;
			}
			default:
			}
		}

		if (this.storyMode) {
			if (this.overlay == null) {
				this.overlay = new Overlay();
			}

			if (((this.script.lineFlags[0] & 0xff00) == 0)) {
				this.overlay.done = true;
			}
		}

		// TextRenderer keeps its paging state in static fields, so they are reset here to stop a
		// previous dialog's page and scroll leaking in.
		TextRenderer.scroll = 0;
		TextRenderer.page = 0;
		TextRenderer.animate = true;
		// Encounter dialogs and dialogMode 3 show their text without the reveal animation.
		if (this.dialogMode == 3 || GameState.battleCause == 1) {
			TextRenderer.animate = false;
		}
	}

	@Override
	public final void paint(Graphics g) {

		g.setColor(0x81280F);
		// Non-story dialogs use the dialog's own text, title or reward array.
		if (!this.storyMode) {
			// 非剧情对话
			if (this.popup.drawFrame(g, this.boxHeight, 8)) {
				return;
			}

			// The name plate is skipped in scroll mode and for encounter dialogs that have no
			// title.
			if (this.dialogMode != MODE_SCROLL) {
				if (this.panel == null) {
					this.panel = new Panel();
					if (this.plateImage == null) {
						this.plateImage = ResourceLoader
								.loadImage("/res/part/yf");
					}
				}

				g.setColor(0x81280F);
				if (!(GameState.battleCause == 1 && this.title == null)) {
					panel.drawLabel(g, this.plateImage, this.title, this.popup.x + 6, (this.popup.y - 12));
				}
			}

			if (this.dropResult == null) {
				// The text area starts 16 pixels into the box and is two line heights shorter than
				// the box.
				TextRenderer.drawWrapped(g, 20, (this.popup.y + 16),
						Display.width - 20, this.boxHeight
								- (this.lineHeight << 1), this.text, 0x81280F);

				// 翻页箭头
				if (!(TextRenderer.page >= TextRenderer.pageCount - 1)) {
					// The page arrow shows only while pages remain after the current one. Its
					// image is loaded lazily the first time it is needed.
					if (cursorImage == null) {
						cursorImage = ResourceLoader
								.loadImage("/res/part/m");
					}

					if (cursorImage != null) {
						// Anchored at its bottom-right corner, 5 pixels from the right edge, and
						// bobbing down by arrowFrame pixels.
						g.drawImage(cursorImage, Display.width - 5, (this.popup.y + boxHeight + arrowFrame),
								Graphics.BOTTOM | Graphics.RIGHT);

						if (!(this.arrowTick > 2)) {
							++this.arrowTick;
						} else {
							if (++this.arrowFrame > 2) {
								this.arrowFrame = 0;
							}
							this.arrowTick = 0;
						}
					}
				}
			} else {

				// Kind 0 rewards show dropResult[1] as a single line of plain text.
				if ((this.rewardKind == 0)) {
					g.setColor(0x81280F);
					g.drawString(this.dropResult[1], 20, (this.popup.y + 16),
							Graphics.TOP | Graphics.LEFT);
					return;
				}
				// Kind 1 shows the label, an icon list with count 0, and "宝石" plus dropResult[2]
				// at x = charWidth * 3 + 50.
				if ((this.rewardKind == 1)) {
					g.setColor(0x81280F);

					g.drawString(this.rewardLabel, (20 + Display.charWidth * 3), (this.popup.y + 16),
							Graphics.TOP | Graphics.LEFT);
					this.icon.drawList(g, (Display.charWidth + 5), (this.popup.y + 16 + Display.fontHeight
							+ 2), 0, null);
					g.drawString(
							new StringBuffer("宝石").append(
									this.dropResult[2]).toString(), Display.charWidth
					 * 3 + 5 + 25 + 20, (this.popup.y + 16 + Display.fontHeight + 2), 0);
					return;
				}
				// Kind 2 passes (length - 1) >> 1 as the entry count, so an array of five strings
				// lists two entries.
				if ((this.rewardKind == 2)) {
					g.setColor(0x81280F);
					g.drawString(this.rewardLabel, (20 + Display.charWidth * 3), (this.popup.y + 16),
							Graphics.TOP | Graphics.LEFT);

					this.icon.drawList(g, (Display.charWidth + 5), (this.popup.y + 16 + Display.fontHeight
							+ 2), this.dropResult.length - 1 >> 1, this.dropResult);
				}
			}
		} else {
			// 剧情对话
			if ((this.script.lineFlags[scriptPos] & 0xff) == 0
					&& !this.script.lines[scriptPos].equals("null")) {
				// Plain owner speech: a flag low byte of 0 with real text. Slot 19 among these is
				// drawn centered, with no name plate and no emote.
				if (this.scriptPos == 19
						&& !this.script.lines[scriptPos].equals("null")) {
					if (this.popup.drawFrame(g, this.boxHeight, 8)) {
						return;
					}

					TextRenderer
							.drawWrapped(g, 20, (this.popup.centerY - (this.boxHeight >> 1) + 16),
									Display.width - 20, this.boxHeight
											- (this.lineHeight + 2 << 1), this.script.lines[scriptPos],
									0x81280F);
					return;
				}

				// An emote plays over the hero before the text appears. The overlay decides when
				// it is done.
				if (this.overlay != null && !this.overlay.done) {
					// Levels above 28 draw the emote translated by the viewport offset. The
					// translation is undone right after, so later drawing is unaffected.
					if (GameSave.levelId > 28) {
						g.translate(MapScreen.viewport.offsetX,
								MapScreen.viewport.offsetY);
					}

					// Bits 8 to 15 of the line flag select the emote. The low byte is the line
					// type used by the dispatch below.
					final int emoteId = this.script.lineFlags[scriptPos] >> 8 & 0xff;

					this.overlay
							.draw(g, emoteId, this.hero.getX()
									- MapScreen.viewport.scrollX,
									this.hero.getY()
											- MapScreen.viewport.scrollY);

					if (GameSave.levelId > 28) {
						g.translate(-MapScreen.viewport.offsetX,
								-MapScreen.viewport.offsetY);
					}
				}

				// Text is drawn only after the emote has finished.
				if (this.overlay.done) {
					if (this.popup.drawFrame(g, this.boxHeight, 8)) {
						return;
					}

					if (this.panel == null) {
						this.panel = new Panel();
						if (this.plateImage == null) {
							this.plateImage = ResourceLoader
									.loadImage("/res/part/yf");
						}
					}

					g.setColor(0x81280F);

					// The owner's name plate is hidden during encounter-caused dialogs.
					if (GameState.battleCause != 1) {
						panel.drawLabel(g, this.plateImage, this.gameContext
								.getName(), this.popup.x + 6,
								(this.popup.y - 12));
					}

					TextRenderer
					.drawWrapped(g, 20, (this.popup.y + 16),
							Display.width - 20, this.boxHeight
									- (this.lineHeight + 2 << 1), this.script.lines[scriptPos],
							0x81280F);
				}
			} else {
				// Every other line is dispatched on its flag's low byte. This covers fixed
				// speakers, choice lines and reward lines, and a flag-0 line whose text is "null".
				switch (this.script.lineFlags[scriptPos] & 0xff) {
				case 0: {
					this.popup.drawFrame(g, this.boxHeight, 8);
					scriptPos = 19;
					if (this.endingShown < 1) {
						this.endingShown = 1;
						if (this.gameContext != null
								&& this.gameContext.getSpiritBox().storyProgress[0] == 264) {
							this.gameContext.getSpiritBox().noteStage0 = new StringBuffer("Y")
									.append(this.script.lines[scriptPos]).toString();
							return;
						}
					}
					break;
				}
				// These line types name a fixed speaker drawn by drawSpeaker.
				case 1:
					this.drawSpeaker(g, "莉莉丝");
					return;
				case 9:
					this.drawSpeaker(g, "沙拉");
					return;
				case 10:
				case 11:
					// Cases 10 and 11 choose the speaker from stage-3 progress and the line
					// position. For the value 1029, only positions 3, 5 and 6 draw anything.
					if (this.gameContext.getSpiritBox().storyProgress[3] == 1026) {
						switch (scriptPos) {
						case 10:
						case 7:
							this.drawSpeaker(g, "梦娜莉丝");
							break;
						default:
							this.drawSpeaker(g, "亚雷丝");
							break;
						}
					} else if (this.gameContext.getSpiritBox().storyProgress[3] == 1027) {
						switch (scriptPos) {
						case 9:
							this.drawSpeaker(g, "梦娜莉丝");
							break;
						default:
							this.drawSpeaker(g, "亚雷丝");
							break;
						}
					} else if (this.gameContext.getSpiritBox().storyProgress[3] == 1029) {
						switch (scriptPos) {
						case 3:
						case 5:
							this.drawSpeaker(g, "亚雷丝");
							break;

						case 6:
							this.drawSpeaker(g, "梦娜莉丝");
							break;
						}
					}
					return;
				case 13:
				case 14:
					// Cases 13 and 14 choose between two speakers by stage-5 progress and
					// position. Any other progress value always uses the first name.
					if (this.gameContext.getSpiritBox().storyProgress[5] == 1539) {
						switch (scriptPos) {
						case 2:
							this.drawSpeaker(g, "阿瑟米拉");
							break;

						default:
							this.drawSpeaker(g, "瑟蕾莉亚");
							break;
						}
					} else if (this.gameContext.getSpiritBox().storyProgress[5] == 1540) {
						switch (scriptPos) {
						case 0:
							this.drawSpeaker(g, "阿瑟米拉");
							break;

						default:
							this.drawSpeaker(g, "瑟蕾莉亚");
							break;
						}
					} else {
						this.drawSpeaker(g, "阿瑟米拉");
					}
					return;
				case 15:
				case 64:
					this.drawSpeaker(g, "马罗妮");
					return;
				case 97:
				case 95: {
					// Two-button lines load their images on first paint. The font images are
					// loaded into the cache here so that getImage can find them below.
					if (this.litButtonImage == null) {
						ResourceLoader
								.loadImage("/res/rfont/24");
						ResourceLoader
								.loadImage("/res/rfont/7");
						this.litButtonImage = ResourceLoader
								.loadImage("/res/part/bf");
						if (this.plateImage == null) {
							this.plateImage = ResourceLoader
									.loadImage("/res/part/yf");
						}
						this.cursorImage = ResourceLoader
								.loadImage("/res/part/m");
						this.panel = new Panel();
					}

					// The frame is offered to drawFrame twice, first with 16 and then with 8. If
					// either call returns true, the rest of this paint is skipped.
					if (this.panel != null
							&& this.popup.drawFrame(g, this.boxHeight, 16)) {
						return;
					}

					if (this.popup.drawFrame(g, this.boxHeight, 8)) {
						return;
					}

					// Button i sits at popup.x + 4 + (buttonWidth + 2) * 3 * i. The selected
					// button uses the lit image, and its center, 27 pixels in and 8 pixels below
					// the box, becomes the cursor position.
					for (int i = 0; i < 2; ++i) {
						if (this.selection == i) {
							this.cursorX = (short) (this.popup.x + 4 + (this.buttonWidth >> 1) + (this.buttonWidth + 2)
									* i * 3);
							this.cursorY = (short) (this.popup.y + this.boxHeight + 8);
							this.panel
									.drawButton(
											g,
											this.litButtonImage,
											ResourceLoader
													.getImage(this.fontPaths[i]),
											this.popup.x + 4 + (this.buttonWidth + 2) * 3 * i,
											this.popup.y + this.boxHeight - 5);
						} else {
							this.panel.drawButton(g, this.plateImage, ResourceLoader
									.getImage(this.fontPaths[i]),
									this.popup.x + 4 + (buttonWidth + 2) * 3 * i,
									this.popup.y + this.boxHeight - 5);

						}
					}

					// The question text is limited to three rows inside the popup width, above the
					// buttons.
					TextRenderer.drawWrapped(g, this.boxX + 10,
							this.popup.y + 16, this.popup.width - 20,
							(Display.fontHeight + 1) * 3, this.script.lines[scriptPos],
							0x81280F);
					
					this.panel.drawCursor(g, this.cursorImage, this.cursorX, this.cursorY);
					break;
				}
				case 96: {// 三种挑战

					// These images are loaded only once, guarded by the cursor image being null.
					if (this.cursorImage == null) {
						this.cursorImage = ResourceLoader
								.loadImage("/res/part/m");
						ResourceLoader
								.loadImage("/res/rfont/24");
						ResourceLoader
								.loadImage("/res/rfont/7");
						this.plateImage = ResourceLoader
								.loadImage("/res/part/yf");
					}

					if (panel == null) {
						this.panel = new Panel();
					}

					if (this.popup.drawFrame(g, this.boxHeight, 16)) {
						return;
					}

					// Options are spaced lineHeight + 2 apart. The selected row gets a 10-pixel
					// highlight bar from a quarter to three quarters of the screen width, with the
					// cursor at width - 50.
					for (int i = 0; i < 3; ++i) {
						if (this.selection == i) {
							this.cursorX = (short) (Display.width - 50);

							this.cursorY = (short) (this.popup.y + (this.lineHeight + 2) + i
									* (this.lineHeight + 2));

							g.setColor(235,153,68);
							g.fillRect(Display.width >> 2, this.cursorY, Display.width >> 1, 10);
							
						}
						g.setColor(0x81280F);
						g.drawString(challengeOptions[i],
								Display.width >> 1, this.popup.y + (this.lineHeight + 2)
										+ (this.lineHeight + 2) * i, Graphics.TOP
										| Graphics.HCENTER);
					}

					// The two label buttons sit at the bottom-left and bottom-right corners of the
					// box, both on the plain plate.
					panel
							.drawButton(
									g,
									plateImage,
									ResourceLoader.getImage(fontPaths[0]),
									popup.x + 4, popup.y
											+ boxHeight - 5);
					panel
					.drawButton(
							g,
							plateImage,
							ResourceLoader.getImage(fontPaths[1]),
							popup.x + popup.width - 55, popup.y
									+ boxHeight - 5);
					panel.drawCursor(g,
							this.cursorImage, this.cursorX, this.cursorY);

					break;
					
				}
				// Reward lines are drawn centered without a name plate. handleKey has already
				// moved the popup to mid-screen for them.
				case 99: {
					if (this.popup.drawFrame(g, this.boxHeight, 8)) {
						return;
					}

					TextRenderer
							.drawWrapped(g, 20, (this.popup.centerY - (this.boxHeight >> 1) + 16),
									Display.width - 20, this.boxHeight
											- (this.lineHeight + 2 << 1), this.script.lines[scriptPos],
									0x81280F);
					return;
				}
				default:
					// Default lines belong to the partner. Its emote plays at the partner's map
					// position, and its name fills the plate.
					if (this.overlay != null && !this.overlay.done) {
						if (GameSave.levelId > 28) {
							g.translate(MapScreen.viewport.offsetX,
									MapScreen.viewport.offsetY);
						}

						final int emoteId = this.script.lineFlags[scriptPos] >> 8 & 0xff;
						this.overlay.draw(g, emoteId, this.partner.getMapX()
								- MapScreen.viewport.scrollX,
								this.partner.getMapY()
										- MapScreen.viewport.scrollY);

						if (GameSave.levelId > 28) {
							g
									.translate(-MapScreen.viewport.offsetX,
											-MapScreen.viewport.offsetY);
						}
					}

					if (this.overlay.done) {
						if (this.popup.drawFrame(g,
								this.lineHeight + 2 << 2, 8)) {
							return;
						}

						if (this.panel == null) {
							this.panel = new Panel();
							if (this.plateImage == null) {
								this.plateImage = ResourceLoader
										.loadImage("/res/part/yf");
							}
						}

						g.setColor(0x81280F);
						panel.drawLabel(g, this.plateImage, this.partner.getName(),
								this.popup.x + 6, this.popup.y - 12);

						TextRenderer.drawWrapped(g, 20, this.popup.y
								+ this.lineHeight, Display.width - 20, this.boxHeight
								- this.lineHeight, this.script.lines[scriptPos],
								0x81280F);
					}
					break;
				}
			}
		}
	}

	@Override
	public final void update() {
		// update acts only after the popup has been closed and its extent has shrunk to 0. Before
		// that it does nothing.
		if (!popup.open && popup.extent <= 0) {
			if (this.gameContext != null && this.gameContext.encounterPending) {
				this.gameContext.encounterPending = false;
			}

			// Story wrap-up: remaps progress 208 to 528, records the script type, and releases the
			// interaction lock. It also raises gateLevel to options[2] when that is higher.
			if (script != null) {
				if (gameContext.getSpiritBox().storyProgress[GameState.stage] == 208) {
					gameContext.getSpiritBox().storyProgress[GameState.stage] = 528;
				}

				gameContext.getSpiritBox().lastScriptTypes[GameState.stage] = script.type;

				InteractionHandler.busy = false;

				if (script.options[2] > gameContext.getSpiritBox().gateLevel) {
					gameContext.getSpiritBox().gateLevel = (byte) script.options[2];
				}
				if (gameContext.getSpiritBox().storyProgress[0] == 268 || pendingAction == 100) {
					hero.triggered = true;
				}
			}

			// Random encounter: the return point is stored 30 pixels below the hero, together with
			// the hero's facing.
			if (GameState.battleCause == 1) {

				gameContext.getSpiritBox().returnX = this.hero.getX();
				gameContext.getSpiritBox().returnY = this.hero.getY() + 30;
				gameContext.getSpiritBox().returnDir = this.hero.getDirection();
				
				// 怪物等级调整
				
				int characterLvl = this.gameContext.getLevel();
				// k is -1 or +1 and sets the direction of the level spread.
				final int rand = MathUtil.randomInt(2);
				
				int k = 1;
				if (rand == 0) {
					k = -1;
				}
				
				// Levels below 4 stay as they are. Levels 4 to 10 are halved ±1, 11 to 30 get ±5,
				// 31 to 50 get ±10, 51 to 80 are doubled ±20, and higher levels are tripled ±50.
				// For example, level 7 with k = -1 gives 2, and level 55 with k = 1 gives 130.
				if (characterLvl <= 10) {
					if (characterLvl < 4) {
						characterLvl = characterLvl;
					}else {
						characterLvl = (characterLvl>> 1) + k;
					}
				} else if (characterLvl <= 20) {
					characterLvl = characterLvl + k * 5;
				} else if (characterLvl <= 30) {
					characterLvl = characterLvl + k * 5;
				} else if (characterLvl <= 40) {
					characterLvl = characterLvl + k * 10;
				} else if (characterLvl <= 50) {
					characterLvl = characterLvl + k * 10;
				} else if (characterLvl <= 60) {
					characterLvl = characterLvl * 2 + k * 20;
				} else if (characterLvl <= 70) {
					characterLvl = characterLvl * 2 + k * 20;
				} else if (characterLvl <= 80) {
					characterLvl = characterLvl * 2  + k * 20;
				} else {
					characterLvl = characterLvl * 3 + k * 50;
				}
				
				int grade = 0; // 怪物等级跨度
				// Grade comes from the scaled level: up to 9 is grade 1, up to 81 is grade 2, and
				// above that is grade 3. Points then divide by 1, 9 or 81, so 130 gives grade 3
				// with 1 point, and 30 gives grade 2 with 3 points.
				if (characterLvl <= 9) {
					grade = 1;
				} else if (characterLvl > 9 && characterLvl <= 9 * 9) {
					grade = 2;
				}else {
					grade = 3;
				}
					
				int points = 0;
				switch (grade) {
				case 1:
					points = characterLvl;
					break;
				case 2:
					points = characterLvl / 9;
					break;
				default:
					points = characterLvl / 9 / 9;
					break;
				}

				// 怪物主体
				int monsterId = 0;
				
				// An id chosen by the constructor is kept, so the fight matches the monster that
				// was introduced.
				if (wildMonsterId == 0) {
				monsterId = MathUtil.randomInt(44) + 20;
				}
				else {
					monsterId = wildMonsterId;
				}

				int index;
				// Each level group splits a roll of randomInt(120) into the element index 0 to 5
				// that picks a form-table row. Unlisted levels use row 0.
				switch (GameSave.levelId) {

				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 15:
					index = MathUtil.randomInt(120) / 20;
					break;
					
				case 8:
				case 9:
				case 10:
				case 13:
				case 14:
				case 18:
				case 19:
				case 20:
				case 23:
					index = elementInDoubleSteps(9, MathUtil.randomInt(120));
					break;
					
				case 11:
				case 12:
				case 21:
				case 22:
					index = elementInBands(12, MathUtil.randomInt(120));
					break;
					
				case 16:
				case 17:
				case 27:
					index = elementInSteps(17, MathUtil.randomInt(120));
					break;
					
				case 24:
				case 25:
				case 26:
					index = elementInSteps(17, MathUtil.randomInt(120));
					break;
					
				default:
					index = 0;
					break;
				}
				
			 
				byte form = 0;
				switch (grade) {
				case 1:
					form = gradeOneForms[index][MathUtil.randomInt(3)];
					break;
				case 2:
					form = gradeTwoForms[index][MathUtil.randomInt(2)];
					break;
				case 3:
					form = gradeThreeForms[index];
					break;
				default:
					break;
				}
				
				// After construction, HP and attack each gain points times a random factor offset
				// by 2. HP is then refilled to the new maximum, and experience is fixed at 20.
				MessageEntry monster = new MessageEntry(monsterId, form, points, grade);
				
				monster
						.setMaxHp(monster.getMaxHp() + points * (2 + MathUtil.randomInt(4)));
				monster.setHp(monster.getMaxHp());
				monster
						.setAttack(monster.getAttack() + points * (2 + MathUtil.randomInt(4)));
				
				monster.setExp(20);

				// The enemy party has the monster as member 0 with strength 100.
				GameContext enemy = new GameContext(1);
				enemy.getSpiritBox().getActiveSpirits().addElement(monster);
				enemy.getSpiritBox().getSpirit(0).setStrength(100);
				GameContext.initMember(enemy.getSpiritBox().getSpirit(0));

				enemy.setFacing(0);
				
				monster.setPoints(points);
				monster.setGrade(grade);
				
				enemy.setLevel(points);
		
				// Adds up to three companions listed in the leader's stats from partnerAttr
				// onward, stopping at the first zero. Each companion is assumed to land at index i
				// + 1.
				for (int i = 0; i < 3; ++i) {
					int partnerId = enemy.getSpiritBox().getSpirit(0).getStat(MessageEntry.partnerAttr + i);
					if (partnerId != 0) {
						enemy.getSpiritBox().addSpirit(enemy.getSpiritBox().getSpirit(0).getStat(MessageEntry.partnerAttr + i));
						enemy.getSpiritBox().getSpirit(i + 1).setExp(10);

					} else {
						break;
					}

				}

				// With companions present, the leader is appended again and the first copy
				// removed, moving it to the end. Adding before removing keeps the element in the
				// list.
				if (enemy.getSpiritBox().getActiveSpirits().size() > 1) {
					enemy.getSpiritBox().getActiveSpirits().addElement(enemy.getSpiritBox().getSpirit(0));
					enemy.getSpiritBox().getActiveSpirits().removeElementAt(0);
				}
				// The dialog is cleared and resources released before the battle screen is built.
				// resetState then drops this dialog's references.
				Director.showDialog(null);
				gameContext.setEvent(0);

				releaseResources();

				Director.setScreen(new BattleScreen(this.gameContext, enemy, gameContext.getTerrain()));
				this.resetState();
				return;
			}

			if (GameState.battleCause == 2) {
				Director.showDialog(null);
				// Scripted battle against the partner. The event is cleared unless it lies in the
				// range 529 to 531.
				if (!(this.gameContext.getEvent() >= 529 && this.gameContext
						.getEvent() <= 531)) {
					gameContext.setEvent(0);
				}
				releaseResources();
				Director.setScreen(new BattleScreen(this.gameContext, this.partner, this.gameContext.getTerrain()));
				this.resetState();
				return;
			}

			// Stage-0 progress 258 marks battleCause 4 for the next screen.
			if (this.gameContext != null
					&& this.gameContext.getSpiritBox().storyProgress[0] == 258) {
				GameState.battleCause = 4;
			}

			if (this.closeMode == 0) {
				Director.showDialog(null);
			} else if (this.closeMode == 1) {
				Director.showDialog(null);
				Director.pushPanel(null);
			}

			// Removes the fonts and frame images this dialog loaded by path.
			ResourceLoader
					.removeImage("/res/rfont/24");
			ResourceLoader
					.removeImage("/res/part/9G");
			ResourceLoader
					.removeImage("/res/part/9GT");
			ResourceLoader
					.removeImage("/res/rfont/7");
			if (kind == 10) {
				GameState.rebuildHud = true;
			}
		}
	}

	@Override
	public final void handleKey(int key) {
		// Keys are ignored while the popup animates, after a close was requested, or while an
		// emote is playing.
		if (this.popup != null && this.popup.isAnimating()) {
			return;
		}

		if (this.closing) {
			return;
		}

		if (this.overlay != null && !this.overlay.done) {
			return;
		}

		switch (key) {
		// On the three-option line these codes move the selection up, stopping at 0. On other
		// lines they do nothing.
		case 65536:
		case 2:
		case 116:
			if (this.script != null
					&& (this.script.lineFlags[scriptPos] & 0xff) == 96) {
				if (this.selection > 0) {
					--this.selection;
				}
				return;
			}

			break;
		// These codes select the second button on two-button lines and are ignored on the
		// three-option line.
		case 32:
		case 524288:
		case 104:
			if (this.script != null
					&& (this.script.lineFlags[scriptPos] & 0xff) == 96) {
				return;
			}
			if (this.selection < 1) {
				this.selection = 1;
				return;
			}

			break;
		case 32768:
		case 4096:
		case 16:
		case 103:
			// Confirm acts on the line only when its text is fully revealed and on the last page.
			// Otherwise it falls to the reveal and page-turn logic below.
			if (TextRenderer.complete && TextRenderer.page == TextRenderer.pageCount - 1) {
				if (this.script != null) {
					// Lines other than the 198, 97 and 95 choices advance the script here.
					if ((this.script.lineFlags[scriptPos] & 0xff) != 198
							&& (this.script.lineFlags[scriptPos] & 0xff) != 97
							&& (this.script.lineFlags[scriptPos] & 0xff) != 95) {
						// The selected challenge sets partner spirit 3's strength, stage-2
						// progress and the event to matching values. It marks the partner's last
						// spirit with state -1 and starts the battle.
						if ((this.script.lineFlags[scriptPos] & 0xff) == 96) {
							switch (this.selection) {
							case 0: {
								this.partner.getSpiritBox().getSpirit(3).setStrength(200);
								this.partner.setActiveMember(3);
								this.gameContext.getSpiritBox().storyProgress[2] = 771;
								this.gameContext.setEvent(771);
								this.partner.getSpiritBox()
										.getSpirit(
												this.partner.getSpiritBox().getSpiritCount()
														- 1).setState(-1);
								
								releaseResources();
								
								Director.setScreen(new BattleScreen(this.gameContext, this.partner, this.gameContext.getTerrain()));
								this.resetState();
								return;
							}
							case 1: {
								this.partner.getSpiritBox().getSpirit(3).setStrength(300);
								this.partner.setActiveMember(3);
								this.gameContext.getSpiritBox().storyProgress[2] = 772;
								this.gameContext.setEvent(772);
								this.partner.getSpiritBox()
										.getSpirit(
												this.partner.getSpiritBox().getSpiritCount()
														- 1).setState(-1);
								
								releaseResources();
								Director.setScreen(new BattleScreen(this.gameContext, this.partner, this.gameContext.getTerrain()));
								this.resetState();
								return;
							}
							case 2: {
								this.partner.getSpiritBox().getSpirit(3).setStrength(500);
								this.partner.setActiveMember(3);
								this.gameContext.getSpiritBox().storyProgress[2] = 773;
								this.gameContext.setEvent(773);
								
								releaseResources();
								this.partner.getSpiritBox().getSpirit(
										this.partner.getSpiritBox().getSpiritCount() - 1).setState(-1);
								Director.setScreen(new BattleScreen(this.gameContext, this.partner, this.gameContext.getTerrain()));
								this.resetState();
								return;
							}
							}
							return;
						}

						// Advances one line. A single flag-98 line is skipped and sets
						// pendingAction 1, and the bound check comes before the flags read so
						// index 20 is never read.
						++this.scriptPos;
						if (this.scriptPos < 19
								&& (this.script.lineFlags[scriptPos] & 0xff) == 98) {
							++this.scriptPos;
							this.pendingAction = 1;
						}
						// Moving past slot 19 closes the dialog. When a partner exists, the stage
						// progress counter is incremented.
						if (this.scriptPos > 19) {
							this.scriptPos = 19;
							this.popup.open = false;
							this.closing = true;
							if (partner != null) {
								++gameContext.getSpiritBox().storyProgress[GameState.stage];
							}
							return;
						}

						// Reward line: bits 12 to 15 of params[stepCounter] give the reward kind.
						// Kind 1 adds item low-byte with a count from bits 8 to 11, so 0x1205 adds
						// 2 of item 5. Kind 3 adds the low 12 bits as gold, so 0x3064 adds 100.
						if ((this.script.lineFlags[scriptPos] & 0xff) == 99) {
							this.popup.centerY = Display.height >> 1;

							switch (this.script.params[this.stepCounter] >>> 12 & 0xf) {
							case 1:
								this.gameContext.getSpiritBox().addItem(
										this.readScriptByte(this.stepCounter),
										(this.script.params[this.stepCounter] >>> 8 & 0xf));
								break;
							case 2:
								// Script types 6 and 8 remove the first active spirit whose id
								// matches the param byte and hide the hero. Other types add a new
								// spirit with that id.
								if (this.script.type == 6
										|| this.script.type == 8) {
									this.hero.visible = false;

									SpiritBox box =  gameContext.getSpiritBox();
									
									int spiritId = this.readScriptByte(this.stepCounter);

									for (int i = 0; i < box.getSpiritCount(); ++i) {
										if (box.getSpirit(i).getStat(MessageEntry.ATTR_ID) == spiritId) {
											box.getActiveSpirits().removeElementAt(i);
											break;
										}
									}

								} else {
									this.gameContext.getSpiritBox().getActiveSpirits().addElement(
											new MessageEntry(this.readScriptByte(this.stepCounter), 0));
								}
								this.kind = 10;
								break;
							case 3:
								this.gameContext
										.setGold(this.gameContext
												.getGold()
												+ (this.script.params[this.stepCounter] & 4095));
								break;
							case 4:
								// Kind 4 adds and equips the item given by the low byte, then sets
								// six stat levels to 2.
								this.gameContext.addItem((this.readScriptByte(this.stepCounter)));
								this.gameContext.setEquippedItem((this.readScriptByte(this.stepCounter)));

								this.gameContext.setStrengthLevel(2);
								this.gameContext.setDefenseLevel(2);
								this.gameContext.setSpeedLevel(2);
								this.gameContext.setMagicLevel(2);
								this.gameContext.setHpLevel(2);
								this.gameContext.setSpiritLevel(2);
								
								break;
							default:
								break;
							}

							// Each reward line consumes one params entry. Returning here lets the
							// reward line be shown before the next press.
							++this.stepCounter;
							return;
						}
						// On arriving at a choice line, the popup is centered and, for 198 and 95,
						// the text animation is turned off.
						if ((this.script.lineFlags[scriptPos] & 0xff) == 198 || (this.script.lineFlags[scriptPos] & 0xff) == 95) {
							TextRenderer.animate = false;
							this.popup.centerY = Display.height >> 1;
							return;
						} else if ((this.script.lineFlags[scriptPos] & 0xff) == 97 || (this.script.lineFlags[scriptPos] & 0xff) == 96) {
							this.popup.centerY = Display.height >> 1;
							return;
						} else if (this.scriptPos < 19 
								&& (this.script.lineFlags[scriptPos] & 0xff00) > 0) {
							// A new line with an emote id resets the overlay so the emote plays
							// before its text.
							this.overlay.done = false;
							this.overlay.frame = 0;
							this.overlay.timer = 0;
							this.overlay.image = null;
						}

						// A "null" line before slot 19 ends the conversation. If slot 19 has text,
						// it is shown next and stored as "Y" plus the text in the stage's note.
						// Stages 3 to 5 append a newline.
						if (scriptPos != 19
								&& this.script.lines[scriptPos].equals("null")) {
							if (!this.script.lines[19].equals("null")) {
								this.scriptPos = 19;

								this.popup.centerY = Display.height >> 1;

								if (GameState.stage == 0) {
									this.gameContext.getSpiritBox().noteStage0 = new StringBuffer("Y")
											.append(this.script.lines[scriptPos]).toString();
								} else if (GameState.stage == 1
										|| GameState.stage == 2) {
									this.gameContext.getSpiritBox().noteStage1 = new StringBuffer("Y")
											.append(this.script.lines[scriptPos]).toString();
								} else if (GameState.stage == 3) {
									gameContext.getSpiritBox().noteStage3 = new StringBuffer("Y")
											.append(this.script.lines[scriptPos]).append("\n").toString();
								} else if (GameState.stage == 4) {
									gameContext.getSpiritBox().noteStage4 = new StringBuffer("Y")
											.append(this.script.lines[scriptPos]).append("\n").toString();
								} else if (GameState.stage == 5) {
									gameContext.getSpiritBox().noteStage5 = new StringBuffer("Y")
											.append(this.script.lines[scriptPos]).append("\n").toString();
								}
								return;
							} else {
								// With no closing text, the script type decides the exit. Types 2
								// and 8 start a partner battle. Type 4 moves to the level in
								// params[1] at 112,144. Type 7 switches to stage 1 through the
								// intro screen. Anything else closes the popup.
								if (this.script.type == 2
										|| this.script.type == 8) {
									gameContext.setEvent(this.gameContext.getSpiritBox().storyProgress[GameState.stage]);
									this.partner.getSpiritBox().getSpirit(
											this.partner.getSpiritBox().getSpiritCount() - 1).setState(-1);
									
									releaseResources();
									Director.setScreen(new BattleScreen(this.gameContext, this.partner, this.gameContext.getTerrain()));
									this.resetState();
									return;
								} else if (this.script.type == 4) {
									if (this.partner != null) {
										++gameContext.getSpiritBox().storyProgress[GameState.stage];
									}
									gameContext.getSpiritBox().returnX = 112;
									gameContext.getSpiritBox().returnY = 144;

									GameSave.levelId = (byte) this.script.params[1];

									ObjectCache.clear();
									Director.setScreen(new MapScreen(this.gameContext));
									this.resetState();
									return;
								} else if(this.script.type == 7) {
									
									gameContext.getSpiritBox().storyProgress[GameState.stage] = 271;
									gameContext.getSpiritBox().lastScriptTypes[GameState.stage] = this.script.type;
									
									// The stage is set before writing lastScriptTypes, so the type
									// 2 lands in stage 1's slot.
									GameState.stage = 1;
									
									gameContext.getSpiritBox().lastScriptTypes[GameState.stage] = 2;

									Director.setScreen(new IntroScreen(this.gameContext, 2, 14));
									
									ResourceLoader.releaseAll();
									ObjectCache.clear();
									GameState.stage = 1;
									GameSave.levelId = 29;
									gameContext = null;
									partner = null;
									return;
									
								} else {
									this.popup.open = false;
									this.closing = true;
								}

								// A skipped flag-98 line turns the close into a partner battle.
								// The player first gains spirit 2, and the partner's leader gets
								// 200 HP.
								if (this.pendingAction == 1) {
									ResourceLoader
											.releaseAll();
									
									this.gameContext.getSpiritBox().addSpirit(2);
									this.panel = null;
									
									gameContext.setEvent(this.gameContext.getSpiritBox().storyProgress[GameState.stage]);
									this.partner.getSpiritBox().getSpirit(
											this.partner.getSpiritBox().getSpiritCount() - 1).setState(-1);
									
									releaseResources();
									
									partner.getSpiritBox().getSpirit(0).setMaxHp(200);
									partner.getSpiritBox().getSpirit(0).setHp(200);
									
									partner.setHp(200);
									partner.setMaxHp(200 );
									Director.setScreen(new BattleScreen(this.gameContext, this.partner, gameContext.getTerrain()));
									this.resetState();
									return;
								}

								if (this.partner != null) {
									++gameContext.getSpiritBox().storyProgress[GameState.stage];
								}
								return;
							}
						}
						break;
					}

					// Choice lines: the return point is set 8 pixels left of the hero for types
					// below 98 and 26 pixels right for 198, both 30 pixels lower.
					InteractionHandler.busy = false;
					this.gameContext.getSpiritBox().returnDir = 0;

					if ((this.script.lineFlags[scriptPos] & 0xff) < 98) {
						this.gameContext.getSpiritBox().returnX = this.hero.getX() - 8;
					} else {
						this.gameContext.getSpiritBox().returnX = this.hero.getX() + 26;
					}
					this.gameContext.getSpiritBox().returnY = this.hero.getY() + 30;

					switch (this.selection) {
					case 0: {
						if ((this.script.lineFlags[scriptPos] & 0xff) == 198) {
							this.pendingAction = 55;
						} else if ((this.script.lineFlags[scriptPos] & 0xff) == 97) {
							ResourceLoader
									.releaseAll();
							this.panel = null;

							this.popup.open = false;

							this.closing = true;

							this.gameContext.setEvent(0);
							this.gameContext.setEvent(this.gameContext.getSpiritBox().storyProgress[GameState.stage]);
							this.gameContext.getSpiritBox().lastScriptTypes[GameState.stage] = this.script.type;

							releaseResources();
							Director.setScreen(new BattleScreen(gameContext, this.partner, gameContext.getTerrain()));
							this.resetState();
							return;
						} else if ((this.script.lineFlags[scriptPos] & 0xff) == 95) {
							if (this.script.params[0] == 3) {
								if (this.gameContext.getGold() >= this.script.params[1]) {
									this.gameContext.setGold(this.gameContext.getGold()
											- this.script.params[1]);

									this.scriptPos = (byte) (this.scriptPos + 1);
									this.pendingAction = 100;
								} else {

									this.scriptPos = (byte) (this.scriptPos + 3);
									this.popup.centerY = Display.height - (this.boxHeight >> 1) - 4;

									--this.gameContext.getSpiritBox().storyProgress[GameState.stage];

									this.script.type = 1;
								}
							} else if(this.script.params[0] == 4){
								
								this.scriptPos = 13;

							} else {
								this.scriptPos = (byte) (this.scriptPos + 1);

								this.popup.centerY = Display.height - (this.boxHeight >> 1) - 4;
							}
							return;
						}
						break;
					}
					// Second button: re-enables the text animation and moves the box back to the
					// bottom before applying the per-type outcome, then normally advances one
					// line.
					case 1: {
						TextRenderer.animate = true;
						this.popup.centerY = Display.height - (this.boxHeight >> 1) - 4;
						if ((this.script.lineFlags[scriptPos] & 0xff) == 198) {
							this.pendingAction = 1;
						} else if ((this.script.lineFlags[scriptPos] & 0xff) == 97) {
							this.script.type = 1;
							--this.gameContext.getSpiritBox().storyProgress[GameState.stage];
						} else if ((this.script.lineFlags[scriptPos] & 0xff) == 95) {
							if (this.script.params[0] == 3) {
								this.popup.centerY = Display.height >> 1;

								this.script.type = 1;
							}else if (this.script.params[0] == 4) {
								this.scriptPos++;
								return;
							}
							this.panel = null;
							this.popup.open = false;
							this.closing = true;
							return;
						}
						this.scriptPos = (byte) (this.scriptPos + 1);
					}
					default:
					}
					return;
				}

				// Non-script dialogs close on confirm once their last page has been reached.
				this.popup.open = false;
				this.closing = true;
				return;
			}

			// The first press reveals the whole page. Later presses turn pages, clamped to the
			// last one.
			if (!TextRenderer.complete) {
				TextRenderer.complete = true;
			} else {
				if (++TextRenderer.page > TextRenderer.pageCount - 1) {
					TextRenderer.page = TextRenderer.pageCount - 1;
				}
				return;
			}

			break;
		// On the three-option line these codes move the selection down, stopping at 2.
		case 131072:
		case 128:
		case 98:
			if (this.script != null
					&& (this.script.lineFlags[scriptPos] & 0xff) == 96) {
				if (this.selection < 2) {
					++this.selection;
				}
				return;
			}

			break;
		// These codes select the first button on two-button lines.
		case 8:
		case 262144:
		case 102:
			if (this.script != null
					&& (this.script.lineFlags[scriptPos] & 0xff) == 96) {
				return;
			}
			if (this.selection > 0) {
				this.selection = 0;
				return;
			}

			break;
		// Code 8192 closes choice lines without applying any choice. On other script lines it is
		// swallowed.
		case 8192:
			if (this.script != null) {
				switch (this.script.lineFlags[scriptPos] & 0xff) {
				case 97:
				case 96:
				case 95:
					this.popup.open = false;
					break;
				}
				return;
			}
			break;
		}
	}

	/**
	 * Draws a fixed-name speaker line. The emote plays over the helper sprite, shifted 5 pixels
	 * right, when there is no partner, and over the partner otherwise. The frame, name plate and
	 * text follow only after the emote is done.
	 */
	private void drawSpeaker(final Graphics g, String speaker) {

		if (this.overlay != null && !this.overlay.done) {
			if (GameSave.levelId > 28) {
				g.translate(MapScreen.viewport.offsetX,
						MapScreen.viewport.offsetY);
			}

			int emoteId = this.script.lineFlags[scriptPos] >> 8 & 0xff;

			if (this.partner == null) {
				this.overlay.draw(g, emoteId, this.helper.getX() - MapScreen.viewport.scrollX 
						+ 5, this.helper.getY() - MapScreen.viewport.scrollY);
			} else {
				this.overlay.draw(g, emoteId, this.partner.getMapX() - MapScreen.viewport.scrollX,this.partner.getMapY() 
						- MapScreen.viewport.scrollY);
			}

			if (GameSave.levelId > 28) {
				g
						.translate(-MapScreen.viewport.offsetX,
								-MapScreen.viewport.offsetY);
			}

		}

		if (this.overlay.done) {

			if (this.popup.drawFrame(g, this.lineHeight + 2 << 2, 8)) {
				return;
			}

			if (this.panel == null) {
				this.panel = new Panel();
				if (this.plateImage == null) {
					this.plateImage = ResourceLoader
							.loadImage("/res/part/yf");
				}
			}

			g.setColor(0x81280F);
			panel
					.drawLabel(
							g,
							this.plateImage,
							speaker,
							this.popup.x + 6, this.popup.y - 12);

			TextRenderer.drawWrapped(g, 20, this.popup.y
					+ this.lineHeight, Display.width - 20, this.boxHeight
					- this.lineHeight, this.script.lines[scriptPos],
					0x81280F);
		}
	}
/**
 * 读脚本数值
 */
	private int readScriptByte(final int i) {
		// Takes the low 8 bits of a params entry, used as an item or spirit id, so 0x1205 yields
		// 5.
		return script.params[i] & 0xFF;
	}
/**
 * 释放资源
 */
	private static void releaseResources() {
		// Everything cached is dropped, then the two frame images are reloaded so the next
		// screen's popup can still draw.
		ResourceLoader.releaseAll();
		ResourceLoader.loadImage("/res/part/9G");
		ResourceLoader.loadImage("/res/part/9GT");
		ObjectCache.clear();
	}

	/**
	 * Clears the viewport and both contexts after a screen switch, so this dialog holds no
	 * references to the old map or battle parties.
	 */
	private void resetState() {
		if (MapScreen.viewport != null) {
			MapScreen.viewport = null;
		}
		this.gameContext = null;
		this.partner = null;
	}

	/**
	 * Returns the first band whose upper bound the roll does not exceed, with 5 for anything above
	 * 104. With base 17, a roll of 80 falls between 68 and 104 and returns 4.
	 */
	private byte elementInSteps(int base, int roll){
		if (roll <= base * 1) {//17, 34, 51, 68, 104
			return 0;
		} else if (roll > base * 1 && roll <= base * 2) {
			return 1;
		} else if (roll > base * 2 && roll <= base * 3) {
			return 2;
		} else if (roll > base * 3 && roll <= base * 4) {
			return 3;
		} else if (roll > base * 4 && roll <= 104) {
			return 4;
		} else {
			return 5;
		}
	}
	
	/**
	 * Bands are two bases wide, starting after base * 2 + 6. With base 9, a roll of 50 lies in the
	 * band above 42 up to 60 and returns 2.
	 */
	private byte elementInDoubleSteps(int base, int roll){
		if (roll <= base * 2 + 6) {     //24
			return 0;
		} else if (roll > base * 2 + 6 && roll <= base * 4 + 6) { //42
			return 1;
		} else if (roll > base * 4 + 6
				&& roll <= base * 6 + 6) {  //60 
			return 2;
		} else if (roll > base * 6 + 6
				&& roll <= base * 8 + 6) {  //78
			return 3;
		} else  if (roll > base * 8 + 6
				&& roll <= base * 10 + 6){   //96
			return 4;
		}else {
			return 5;
		}
	}
	
	/**
	 * Only the first bound depends on base. The others are fixed, which gives a wide middle band.
	 * With base 12, a roll of 50 lies in the band above 32 up to 72 and returns 2.
	 */
	private byte elementInBands(int base, int roll){
		if (roll <= base * 1 + 4) {     //16
			return 0;
		} else if (roll > base * 1+ 4&& roll <= 32) {
			return 1;
		} else if (roll > 32&& roll <= 72) {
			return 2;
		} else if (roll > 72 && roll <= 88) {
			return 3;
		} else  if (roll > 88&& roll <= 104){
			return 4;
		}else {
			return 5;
		}
	}

}
