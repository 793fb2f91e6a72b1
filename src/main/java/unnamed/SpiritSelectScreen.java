/*
 * Shows the spirit box as a scrolling list inside a BattleHud panel and runs a small state machine
 * over it. State 0 is the top menu in the header. State 1 moves a cursor over the list, state 2
 * shows a scrollable detail panel, states 3 and 4 are yes/no confirmations for making a spirit
 * lead or abandoning it, and state 5 is a notice. handleKey changes state and opens or closes
 * panels. update watches the panels' open and extent fields to return to state 1, or to leave the
 * screen once a close finishes, and places the pointer. drawExtras renders the list plus whatever
 * the current state shows.
 */
package unnamed;

import engineModule.Director;
import engineModule.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpiritSelectScreen extends BattleHud {
	/**
	 * drawFirstSendConfirm reads index 1 as its second line; its first line is built from the
	 * spirit name.
	 */
	private String confirmTexts[];
	/**
	 * Pointer target for the list cursor. drawExtras recomputes it for the row equal to level, and
	 * update copies it into contentX/contentY in state 1, so the pointer follows the position from
	 * the most recent draw.
	 */
	private int selectX;
	private int selectY;
	/**
	 * Set from the top menu index when entering state 1: 0 opens details, 1 asks to make the
	 * spirit lead, 2 asks to abandon it. The state 1 and state 3/4 branches of handleKey dispatch
	 * on it.
	 */
	private byte actionType;
	/**
	 * Chosen confirmation button: 0 is the left one, which carries out the action, and 1 is the
	 * right one, which only closes the dialog. Key handling moves it only between these two
	 * values.
	 */
	private byte buttonChoice;
	/**
	 * Index 0 is the question shown in state 4; index 1 is the notice shown after a spirit has
	 * been removed.
	 */
	private String[] abandonTexts;
	private String[] columnHeadingPaths;
	private String[] statusBadgePaths;
	private String[] elementIconPaths;
	private String[] buttonLabelPaths;
	private String[] labelFontPaths;
	/**
	 * Detail panel scrolling: topIndex is the first detail row shown, totalCount the number of
	 * detail rows, visibleCount how many fit (at most 4), and detailCursor the cursor whose
	 * clamping triggers scrolling.
	 */
	private byte topIndex;
	private byte totalCount;
	private byte visibleCount;
	private byte detailCursor;
	/**
	 * Filled from the spirit box when details open; entry k supplies the name and element icon
	 * index for detail row 18 + k.
	 */
	private short elementIndices[];
	private String[] spiritNames;

	/**
	 * The two lines drawn by the state 5 notice, centred just above and just below the screen
	 * middle.
	 */
	private String spiritName;
	private String message;
	/**
	 * Height passed to drawFrame for the confirm and notice dialogs. It is set to four rows of
	 * lineHeight + 2 when such a dialog panel is created.
	 */
	private int dialogHeight;
	/**
	 * Extra downward shift for every detail row, one lineHeight, taken once in the constructor.
	 */
	private byte yOffset;

	public SpiritSelectScreen(GameContext context) {
		// 帮助提示文字（未使用）
		String[] hints = {"点击产看精灵具体属性！", "将当前选中的精灵设定为首发", "遗弃选中的精灵"};
		this.yOffset = this.lineHeight;
		this.columnHeadingPaths = new String[]{"/res/bfont/0", "/res/bfont/6"};
		this.statusBadgePaths = new String[]{"/res/item/f", "/res/item/u", "/res/battle/buf/6"};
		this.elementIconPaths = new String[]{"/res/part/wu", "/res/part/light", "/res/part/dark", "/res/part/fire", "/res/part/thunder", "/res/part/ice", "/res/part/water"};
		this.buttonLabelPaths = new String[]{"/res/rfont/24", "/res/rfont/7"};
		this.labelFontPaths = new String[]{"/res/bfont/0", "/res/bfont/26", "/res/bfont/3", "/res/bfont/1", "/res/bfont/14", "/res/bfont/13", "/res/bfont/19", "/res/bfont/20", "/res/bfont/21", "/res/bfont/22", "/res/bfont/32", "/res/bfont/15", "/res/bfont/16", "/res/bfont/17", "/res/bfont/18", "/res/bfont/23", "/res/bfont/24", "/res/bfont/25", "/res/bfont/28"};   // 属性标签
		this.confirmTexts = new String[]{"让此精灵首发，", "是否确认？"};    // 首发提示
		this.abandonTexts = new String[]{"确定要舍弃？", "永远离开了你！"};
		this.battleState = context;
		// Three list rows fit; reset lowers this when the box holds fewer spirits.
		this.visibleRows = (byte) 3;
		// Six rows of lineHeight + 1 each; for example, lineHeight 12 gives 78.
		this.panelHeight = 6 * (this.lineHeight + 1);
		this.textX = this.marginLeft + 10;
		// Shift binds looser than subtraction, so this is (viewHeight - panelHeight) / 2, the
		// centred panel top, plus one row of lineHeight + 2 for the column headings. With
		// viewHeight 208 and lineHeight 12 this gives 65 + 14 = 79.
		this.listTop = (this.viewHeight - this.panelHeight >> 1) + (this.lineHeight + 2);
		// Highest top menu index; the state 0 key handling keeps menuIndex within 0 to lastSlot.
		this.lastSlot = (byte) 3;
		this.slotPaths = new String[]{"/res/rfont/0", "/res/rfont/17", "/res/rfont/16", "/res/rfont/7"};
		this.panelWidth = this.viewWidth - (this.marginLeft * 3);
		// The header panel hosts the top menu; update watches its open flag and extent to know
		// when closing has finished.
		this.header = new PopupPanel(ResourceLoader.loadImage(iconPaths[0]), 
				                           ResourceLoader.loadImage(iconPaths[1]), 
				                           this.marginLeft,
                                           this.panelWidth);
		this.panelTop = this.viewHeight - this.panelHeight >> 1;
		// reset reads battleState, so it must run after the context has been stored.
		reset();
	}

	/**
	 * Loads the image groups that the list, detail and dialog views draw, ahead of drawing. update
	 * releases all resources when the screen is left.
	 */
	public final void loadResources() {
		ResourceLoader.loadImage("/res/rfont/3");
		ResourceLoader.loadImages(columnHeadingPaths);
		ResourceLoader.loadImages(slotPaths);
		ResourceLoader.loadImages(statusBadgePaths);
		ResourceLoader.loadImages(buttonLabelPaths);
		ResourceLoader.loadImages(elementIconPaths);
		ResourceLoader.loadImages(labelFontPaths);
		ResourceLoader.loadImages(valueFontPaths);
	}

	/**
	 * Moves the list cursor and scroll back to the top and rereads the spirit count. It runs at
	 * construction and after an abandon, so row indices cannot point past a shortened list. With 2
	 * spirits visibleRows becomes 2; with none it becomes 0, which disables the top menu's list
	 * actions.
	 */
	private void reset() {
		this.visibleRows = (byte) 3;
		this.topRow = (byte) 0;	// 滚动坐标
		this.level = (byte) 0;		// 光标行
		this.listCount = this.battleState.getSpiritBox().getSpiritCount();
		if (this.visibleRows > this.listCount) {
			this.visibleRows = (byte) this.listCount;
		}
	}

	/**
	 * Draws the column headings, one line per visible spirit, the scroll bar and the overlay for
	 * the current state. Row i shows spirit i + topRow, and the row equal to level also records
	 * selectX/selectY for update.
	 */
	final void drawExtras(Graphics g) {
		 g.drawImage(ResourceLoader.loadImage(this.columnHeadingPaths[0]), this.marginLeft + (this.spacing << 1) + 6, this.panelTop + 5, 20);
		 g.drawImage(ResourceLoader.loadImage(this.columnHeadingPaths[1]), this.marginLeft + this.panelWidth - (this.spacing << 2) - this.spacing - 4 - 40, this.panelTop + 5, 20);
			for (int i = 0; i < this.visibleRows; i++) {
				if (i == this.level) {
					this.selectX = this.marginLeft + this.panelWidth - 40;
					this.selectY = this.panelTop + (this.lineHeight << 1) + i * (this.lineHeight + 2) - 6;
				}
				// Each setColor call in this screen uses this same value.
				g.setColor(8464399);
				// The spirit's element value indexes elementIconPaths (seven entries) to pick the
				// icon drawn beside the name.
				drawLabeledIcon(g, ResourceLoader.loadImage(this.elementIconPaths[this.getSpirit(i + this.topRow).getElement()]),
						           this.getSpirit(i + this.topRow).getName(),
                                   this.textX - 2,
                                   this.listTop + i * (this.lineHeight + 2) + this.lineHeight - 6 - 2,
                                   -4,
                                   -4);
				// The right column shows grade and points joined by a dash; for example, grade 2
				// with 5 points gives 2-5.
				TextRenderer.drawNumber(g,
						                 ResourceLoader.loadImage(this.valueFontPaths[0]),
                                         this.marginLeft + this.panelWidth - (this.spacing << 2)
                                                + (this.badgeWidth << 1) - 4 - 40,
                                          this.listTop + i * (this.lineHeight + 2)
                                                + this.lineHeight - 6,
                                          this.badgeWidth,
                                          this.badgeHeight,
                                          2,
                                          new StringBuffer(String.valueOf(this.getSpirit(i + this.topRow).getGrade()))
                                                .append("-")
                                                .append(this.getSpirit(i + this.topRow).getPoints()).toString());
						// Badge rules: statusBadgePaths[1] marks loyalty 100 with 9 points and a
						// grade other than 3, [2] marks isFallen == 1, and [0] appears only on the
						// lead row when it is not fallen. Anchor 0 places an image by its top-left
						// corner and 24 (TOP|RIGHT) by its top-right. With badgeOffset 0, the
						// right-anchored badge ends where the left-anchored one begins, so the two
						// sit side by side; a lone badge is shifted 8 pixels right.
						int badgeOffset = 8;
						// 显示状态图标
						if (i + this.topRow == 0) {	// 首发精灵
							if (this.getSpirit(i + this.topRow).getLoyalty() == 100 && this.getSpirit(i + this.topRow).getPoints() == 9
									                                                      && this.getSpirit(i + this.topRow).getGrade() != 3) {
								badgeOffset = 0;
								g.drawImage(ResourceLoader.loadImage(this.statusBadgePaths[1]), this.marginLeft + this.panelWidth - (this.spacing << 1) - 5 - 40, this.listTop + i * (this.lineHeight + 2) + (this.lineHeight - 6 - 3), 0);
							}
							if (this.getSpirit(i + this.topRow).isFallen() != 1) {
								g.drawImage(ResourceLoader.loadImage(this.statusBadgePaths[0]), this.marginLeft + this.panelWidth - (this.spacing << 1) - 5 + badgeOffset - 40, this.listTop + i * (this.lineHeight + 2) + this.lineHeight - 6 - 3, 24);
							} else {
								g.drawImage(ResourceLoader.loadImage(this.statusBadgePaths[2]), this.marginLeft + this.panelWidth - (this.spacing << 1) - 5 + badgeOffset - 40, this.listTop + i * (this.lineHeight + 2) + this.lineHeight - 6 - 3, 24);
							}
						} else if (this.getSpirit(i + this.topRow).getLoyalty() == 100 && this.getSpirit(i + this.topRow).getPoints() == 9
				                              	&& this.getSpirit(i + this.topRow).isFallen() == 1
				                              	&& this.getSpirit(i + this.topRow).getGrade() != 3) {
							// A fallen, fully loyal non-lead spirit gets both badges at the same
							// x, one extending left and the other right.
							g.drawImage(ResourceLoader.loadImage(this.statusBadgePaths[2]), this.marginLeft + this.panelWidth - (this.spacing << 1) - 5 - 40, this.listTop + i * (this.lineHeight + 2) + this.lineHeight - 6 - 3, 0);
							g.drawImage(ResourceLoader.loadImage(this.statusBadgePaths[1]), this.marginLeft + this.panelWidth - (this.spacing << 1) - 5 - 40, this.listTop + i * (this.lineHeight + 2) + this.lineHeight - 6 - 3, 24);
						} else if (this.getSpirit(i + this.topRow).getLoyalty() == 100 && this.getSpirit(i + this.topRow).getPoints() == 9
								               && this.getSpirit(i + this.topRow).getGrade() != 3) {
							g.drawImage(ResourceLoader.loadImage(this.statusBadgePaths[1]), this.marginLeft + this.panelWidth - (this.spacing << 1) - 5 + 8 - 40, this.listTop + i * (this.lineHeight + 2) + this.lineHeight - 6 - 3, 24);
						} else {
							// Otherwise only a fallen spirit gets a badge.
							if (this.getSpirit(i + this.topRow).isFallen() == 1) {
								g.drawImage(ResourceLoader.loadImage(this.statusBadgePaths[2]), this.marginLeft + this.panelWidth - (this.spacing << 1) - 5 + 8 - 40, this.listTop + i * (this.lineHeight + 2) + this.lineHeight - 6 - 3, 24);
							}
						}
			}
			// 滚动条
			if (this.listCount > this.visibleRows) {
				// The thumb offset grows linearly with topRow over panelHeight - 40 pixels, and
				// listCount > visibleRows keeps the divisor positive. With panelHeight 78, 5
				// spirits and 3 rows, topRow 1 puts it (78 - 40) * 1 / 2 = 19 pixels below
				// header.centerY - panelHeight / 2.
				this.drawScrollBar(g, this.marginLeft + this.panelWidth,
                                       this.panelTop, 
                                       this.panelHeight, 
                                       this.header.centerY - (this.panelHeight >> 1) + (this.panelHeight - 40) * this.topRow / (this.listCount - this.visibleRows));
			}
			// State 1 falls through to default and draws the pointer at the row position; state 0
			// draws it 12 pixels lower, at the menu position.
			switch (this.state) {
			        case 0: {
				        this.drawPointer(g, this.contentX, this.contentY + 8 + 4);
				        break;
                     }
			        // 精灵状态面板
			        case 2: {
				       this.drawSpiritDetails(g);
		        	   break;
		            }
			        // 精灵首发确认
			        case 3: {
				       this.drawFirstSendConfirm(g);
				       break;
		            }
			        // 舍弃精灵确认
			        case 4: {
				       this.drawAbandonConfirm(g);
				       break;
		            }
			        // 提示框
                    case 5: {
				       // The notice text is skipped while drawFrame returns true.
				       if (this.dialogPanel.drawFrame(g, this.dialogHeight, this.headerHeight)) {
					     break;
				       }
				       g.setColor(8464399);
				       // Anchors 33 (BOTTOM|HCENTER) and 17 (TOP|HCENTER) centre the two lines
				       // horizontally, just above and below the screen middle.
				       g.drawString(this.spiritName, this.viewWidth >> 1, (this.viewHeight >> 1) - 2, 33);
				       g.drawString(this.message, this.viewWidth >> 1, (this.viewHeight >> 1) + 2, 17);
				       break;
			        }
			        default: {
				        this.drawPointer(g, this.contentX, this.contentY);
				       break;
			        }
			}
		return;
	}

	/**
	 * Draws the lead confirmation: the spirit name with a suffix, the question from
	 * confirmTexts[1], two button frames, the highlight over the button matching buttonChoice, and
	 * two label images. The left button is placed by its top-left corner 5 pixels inside the
	 * dialog, and the right one by its top-right corner 5 pixels inside, so they mirror each other
	 * at dialogPanel.y + extent * 2 - 5.
	 */
	private void drawFirstSendConfirm(Graphics g) {
		if (this.dialogPanel.drawFrame(g, this.dialogHeight, this.headerHeight)) {
			return;
		}
		g.setColor(8464399);
		for (int i = 0; i < 2; i++) {
			g.drawString(new StringBuffer(String.valueOf(this.getSpirit(this.selectedIndex).getName())).append("首发").toString(), this.viewWidth >> 1, (this.viewHeight >> 1) - 2, 33);
			g.drawString(this.confirmTexts[1], this.viewWidth >> 1, (this.viewHeight >> 1) + 2, 17);    // 是否确认
			// 左右按钮
			g.drawImage(ResourceLoader.loadImage(this.iconPaths[2]), this.dialogPanel.x + 5, this.dialogPanel.y + (this.dialogPanel.extent << 1) - 5, 0);
			g.drawImage(ResourceLoader.loadImage(this.iconPaths[2]), this.dialogPanel.x + this.dialogPanel.width - 5, this.dialogPanel.y + (this.dialogPanel.extent << 1) - 5, 24);
			if (this.buttonChoice == 0) {
				g.drawImage(ResourceLoader.loadImage(this.iconPaths[3]), this.dialogPanel.x + 5, this.dialogPanel.y + (this.dialogPanel.extent << 1) - 5, 0);
	        } else {
			    g.drawImage(ResourceLoader.loadImage(this.iconPaths[3]), this.dialogPanel.x + this.dialogPanel.width - 5, this.dialogPanel.y + (this.dialogPanel.extent << 1) - 5, 24);
	        }
			// 左右按钮箭头
			g.drawImage(ResourceLoader.loadImage(this.buttonLabelPaths[0]), this.dialogPanel.x + 5 + this.iconOffsetX, this.dialogPanel.y + (this.dialogPanel.extent << 1) - this.iconOffsetY + 5, 0);
			g.drawImage(ResourceLoader.loadImage(this.buttonLabelPaths[1]), this.dialogPanel.x + this.dialogPanel.width - 5 - this.iconOffsetX, this.dialogPanel.y + (this.dialogPanel.extent << 1) - this.iconOffsetY + 5, 24);
		}
	}

	/**
	 * Same layout as the lead confirmation, but the second line is the message field, which
	 * handleKey sets to the abandon question.
	 */
	private void drawAbandonConfirm(Graphics g) {
		if (this.dialogPanel.drawFrame(g, this.dialogHeight, this.headerHeight)) {
			return;
		}
		g.setColor(8464399);
		// With an empty box there is no spirit at selectedIndex to name, so only the frame is
		// drawn.
		if (this.battleState.getSpiritBox().getActiveSpirits().isEmpty()) {
			return;
		}
		for (int i = 0; i < 2; i++) {
			g.drawString(this.getSpirit(this.selectedIndex).getName(), this.viewWidth >> 1, (this.viewHeight >> 1) - 2, 33);
			g.drawString(this.message, this.viewWidth >> 1, (this.viewHeight >> 1) + 2, 17);
			g.drawImage(ResourceLoader.loadImage(this.iconPaths[2]), this.dialogPanel.x + 5, this.dialogPanel.y + (this.dialogPanel.extent << 1) - 5, 0);
			g.drawImage(ResourceLoader.loadImage(this.iconPaths[2]), this.dialogPanel.x + this.dialogPanel.width - 5, this.dialogPanel.y + (this.dialogPanel.extent << 1) - 5, 24);
			if (this.buttonChoice == 0) {
				g.drawImage(ResourceLoader.loadImage(this.iconPaths[3]), this.dialogPanel.x + 5, this.dialogPanel.y + (this.dialogPanel.extent << 1) - 5, 0);
			} else {
				g.drawImage(ResourceLoader.loadImage(this.iconPaths[3]), this.dialogPanel.x + this.dialogPanel.width - 5, this.dialogPanel.y + (this.dialogPanel.extent << 1) - 5, 24);
			}
			g.drawImage(ResourceLoader.loadImage(this.buttonLabelPaths[0]), this.dialogPanel.x + 5 + this.iconOffsetX, this.dialogPanel.y + (this.dialogPanel.extent << 1) - this.iconOffsetY + 5, 0);
			g.drawImage(ResourceLoader.loadImage(this.buttonLabelPaths[1]), this.dialogPanel.x + this.dialogPanel.width - 5 - this.iconOffsetX, this.dialogPanel.y + (this.dialogPanel.extent << 1) - this.iconOffsetY + 5, 24);
		}
	}

	/**
	 * Draws detail rows topIndex to topIndex + visibleCount - 1 for the spirit at selectedIndex,
	 * each lineHeight + 3 apart, then a scroll bar if not all rows fit. Rows 0 to 17 pair the
	 * label image labelFontPaths[row] with one attribute. Row 18 draws the last label plus the
	 * first spiritNames entry, rows 19 to 24 show only further entries, and higher rows draw
	 * nothing.
	 */
	private void drawSpiritDetails(Graphics g) {
		if (this.dialogPanel.drawFrame(g, this.panelHeight, this.headerHeight)) {
			return;
		}
		g.setColor(8464399);
		// Value column offset; fraction values such as loyalty, experience and HP get 32 extra
		// pixels for their wider text.
		byte valueOffset = Display.charWidth;
		for (int n = 0; n < this.visibleCount; n++) {
			int row = n + this.topIndex;
			switch (row) {
				case 0: {
					drawLabeledIcon(g, ResourceLoader.loadImage(this.labelFontPaths[row]),
						                  this.getSpirit(this.selectedIndex).getName(),
                                          this.textX,  
                                          this.yOffset + this.listTop + n * (this.lineHeight + 3),
                                          0,
                                          -2);
					break;
				}
				case 1: {
					drawLabeledIcon(g, ResourceLoader.loadImage(this.labelFontPaths[row]),
							                   this.getSpirit(this.selectedIndex).getIntro(),
							                   this.textX,
                                               this.yOffset + this.listTop + n * (this.lineHeight + 3),
                                               0,
                                               -2);
					break;
				}
				case 2: {
					// Loyalty is shown out of a fixed 100, for example 80/100.
					drawBadgeRow(g, ResourceLoader.loadImage(this.labelFontPaths[row]),
							              ResourceLoader.loadImage(this.valueFontPaths[0]),
                                          new StringBuffer(String.valueOf(String.valueOf(this.getSpirit(this.selectedIndex).getLoyalty()))).append("/100").toString(),
                                          this.textX,
                                          this.yOffset + this.listTop + n * (this.lineHeight + 3),
                                          2,
                                          valueOffset + 32,
                                          null);
					break;
				}
				case 3: {
					// Current and next-level experience, shown as for example 40/120.
					drawBadgeRow(g,
							         ResourceLoader.loadImage(this.labelFontPaths[row]),
							         ResourceLoader.loadImage(this.valueFontPaths[0]),
                                        new StringBuffer(String.valueOf(this.getSpirit(this.selectedIndex).getExp())).append("/")
                                                .append(this.getSpirit(this.selectedIndex).getNextExp()).toString(),
                                        this.textX,
                                        this.yOffset + this.listTop + n * (this.lineHeight + 3),
                                        4,
                                        valueOffset + 32,
                                        null);
					break;
				}
				case 4: {
					// Current over maximum HP.
					drawBadgeRow(g,
							                  ResourceLoader.loadImage(this.labelFontPaths[row]),
							                  ResourceLoader.loadImage(this.valueFontPaths[0]),
                                              new StringBuffer(String.valueOf(this.getSpirit(this.selectedIndex).getHp())).append("/").append(this.getSpirit(this.selectedIndex).getMaxHp()).toString(),
                                              this.textX,
                                              this.yOffset + this.listTop + n * (this.lineHeight + 3),
                                              2,
                                              valueOffset + 32,
                                              null);
					break;
				}
				case 5: {
					drawLabeledIcon(g, ResourceLoader.loadImage(this.labelFontPaths[row]),
							                   this.getSpirit(this.selectedIndex).getTitle(),
                                               this.textX,
                                               this.yOffset + this.listTop + n * (this.lineHeight + 3),
                                               0,
                                               0);
					break;
				}
				case 6: {
					drawBadgeRow(g,
							               ResourceLoader.loadImage(this.labelFontPaths[row]),
							               ResourceLoader.loadImage(this.valueFontPaths[0]),
                                           String.valueOf(this.getSpirit(this.selectedIndex).getStrength()),
                                           this.textX,
                                           this.yOffset + this.listTop + n * (this.lineHeight + 3),
                                           2,
                                           valueOffset,
                                           null);
					break;
				}
				case 7: {
					drawBadgeRow(g,
							                ResourceLoader.loadImage(this.labelFontPaths[row]),
							                ResourceLoader.loadImage(this.valueFontPaths[0]),
                                            String.valueOf(this.getSpirit(this.selectedIndex).getMagic()),
                                            this.textX,
                                            this.yOffset + this.listTop + n * (this.lineHeight + 3),
                                            2,
                                            valueOffset,
                                            null);
					break;
				}
				case 8: {
					drawBadgeRow(g,
							                 ResourceLoader.loadImage(this.labelFontPaths[row]),
							                 ResourceLoader.loadImage(this.valueFontPaths[0]),
                                             String.valueOf(this.getSpirit(this.selectedIndex).getDefense()),
                                             this.textX,
                                             this.yOffset + this.listTop + n * (this.lineHeight + 3),
                                             2,
                                             valueOffset,
                                             null);
					break;
				}
				case 9: {
					drawBadgeRow(g,
							                ResourceLoader.loadImage(this.labelFontPaths[row]),
							                ResourceLoader.loadImage(this.valueFontPaths[0]),
                                            String.valueOf(this.getSpirit(this.selectedIndex).getSpeed()),
                                            this.textX,
                                            this.yOffset + this.listTop + n * (this.lineHeight + 3),
                                            2,
                                            valueOffset,
                                            null);
					break;
				}
				case 10: {
					drawLabeledIcon(g, ResourceLoader.loadImage(this.labelFontPaths[row]),
							                   this.getSpirit(this.selectedIndex).getTypeName(),
                                               this.textX,
                                               this.yOffset + this.listTop + n * (this.lineHeight + 3),
                                               -6,
                                               -2);
					break;
				}
				case 11: {
					drawIconPair(g,
							                  ResourceLoader.loadImage(this.labelFontPaths[row]),
							                  ResourceLoader.loadImage(this.elementIconPaths[this.getSpirit(this.selectedIndex).getElement()]),
                                                   this.textX,
                                                   this.yOffset + this.listTop + n * (this.lineHeight + 3),
                                                   -6,
                                                   0);
					break;
				}
				case 12: {
					drawLabeledIcon(g,
							                    ResourceLoader.loadImage(this.labelFontPaths[row]),
							                    this.getSpirit(this.selectedIndex).getEmblem(),
                                                this.textX,
                                                this.yOffset + this.listTop + n * (this.lineHeight + 3),
                                                -6,
                                                -2);
					break;
				}
				case 13: {
					drawLabeledIcon(g,
							                     ResourceLoader.loadImage(this.labelFontPaths[row]),
							                     this.getSpirit(this.selectedIndex).getTrait(),
                                                 this.textX,
                                                 this.yOffset + this.listTop + n * (this.lineHeight + 3),
                                                 -6,
                                                 -2);
					break;
				}
				case 14: {
					drawBadgeRow(g,
							                     ResourceLoader.loadImage(this.labelFontPaths[row]),
							                     ResourceLoader.loadImage(this.valueFontPaths[0]),
                                                 String.valueOf(this.getSpirit(this.selectedIndex).getLuck()),
                                                 this.textX,
                                                 this.yOffset + this.listTop + n * (this.lineHeight + 3),
                                                 2, 
                                                 0,
                                                 null);
					break;
				}
				case 15: {
					drawBadgeRow(g,
							                     ResourceLoader.loadImage(this.labelFontPaths[row]),
							                     ResourceLoader.loadImage(this.valueFontPaths[0]),
                                                 String.valueOf(this.getSpirit(this.selectedIndex).getWisdom()),
                                                 this.textX,
                                                 this.yOffset + this.listTop + n * (this.lineHeight + 3),
                                                 2,
                                                 0,
                                                 null);
					break;
				}
				case 16: {
					drawBadgeRow(g,
							                    ResourceLoader.loadImage(this.labelFontPaths[row]),
							                    ResourceLoader.loadImage(this.valueFontPaths[0]),
                                                String.valueOf(this.getSpirit(this.selectedIndex).getResist()),
                                                this.textX,
                                                this.yOffset + this.listTop + n * (this.lineHeight + 3),
                                                2,
                                                0,
                                                null);
					break;
				}
				case 17: {
					drawBadgeRow(g,
							                    ResourceLoader.loadImage(this.labelFontPaths[row]),
							                    ResourceLoader.loadImage(this.valueFontPaths[0]),
                                                String.valueOf(this.getSpirit(this.selectedIndex).getEvasion()),
                                                this.textX,
                                                this.yOffset + this.listTop + n * (this.lineHeight + 3),
                                                2,
                                                0,
                                                null);
					break;
				}
				// 第 18 行起，每行对应 spiritNames / elementIndices 的一项
				case 18: {
					// Row 18 is the only row showing both the last label image and a spiritNames
					// entry, indented past the label.
					g.drawImage(ResourceLoader.loadImage(this.labelFontPaths[row]),
						            this.textX,
                                    this.yOffset + this.listTop + n * (this.lineHeight + 3),
                                    0);
					drawLabeledIcon(g,
							            ResourceLoader.loadImage(this.elementIconPaths[this.elementIndices[row - 18]]),
							                this.spiritNames[row - 18],
                                            this.textX + (this.spacing << 2) - 10,
                                            this.yOffset + this.listTop + n * (this.lineHeight + 3) + 4,
                                            0,
                                            -4);
					break;
				}
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24: {
					// Entries 1 to 6 of spiritNames: the icon at the indented x, then the name
					// after icon width plus spacing, with the name's top moved by (fontHeight -
					// icon height) / 2 minus 3.
					Image icon = ResourceLoader.loadImage(this.elementIconPaths[this.elementIndices[row - 18]]);
					String name = this.spiritNames[row - 18];
					int x = this.textX + (this.spacing << 2) - 10;
					int y = this.yOffset + this.listTop + n * (this.lineHeight + 3) + 4;
					g.drawImage(icon, x, y, 0);
					g.drawString(name, icon.getWidth() + x + this.spacing,
							y + 1 - 4 + (Display.fontHeight - icon.getHeight() >> 1), 0);
					break;
				}
				default:
					break;
			}
		}

		// Same thumb formula as the list bar, using topIndex over totalCount - visibleCount, drawn
		// only when not all rows fit the window.
		if (this.totalCount > this.visibleCount) {
			this.drawScrollBar(g,
					                   this.dialogPanel.x + this.dialogPanel.width,
					                   this.dialogPanel.y,
					                   this.panelHeight,
					                   this.dialogPanel.centerY
					                   - (this.panelHeight >> 1)
					                   + (this.panelHeight - 40) * this.topIndex
					                   / (this.totalCount - this.visibleCount));
		}
	}

	/**
	 * Advances state when a panel close finishes and places the pointer. contentX/contentY come
	 * from drawX/drawY in state 0, from selectX/selectY in state 1, and from the chosen dialog
	 * button in states 3 and 4.
	 */
	public final void update() {
		switch (this.state) {
			case 0: {
				// A closed header whose extent has shrunk to zero means the close finished. The
				// screen then leaves via the Director, all loaded resources are released and the
				// map draw mode is set back to 0.
				if (!this.header.open && this.header.extent <= 0) {
					Director.pushPanel(null);
					ResourceLoader.releaseAll();
					MapScreen.drawMode = 0;
				}
				this.contentX = this.drawX;
				this.contentY = this.drawY;
				break;
			}
			case 1: {
				this.contentX = this.selectX;
				this.contentY = this.selectY;
				break;
			}
			case 2: {
				// Nulling dialogPanel after each close makes handleKey build a fresh panel next
				// time, which is where dialogHeight and the detail panel's centerY get set.
				if (!this.dialogPanel.open && this.dialogPanel.extent <= 0) {
					this.state = 1;
					this.dialogPanel = null;
					break;
				}
				break;
			}
			case 3:
			case 4: {
				// The pointer goes to the left button's inner edge for buttonChoice 0, and to 10
				// pixels inside the right edge for 1, at row y + extent * 2.
				if (this.buttonChoice == 0) {
					this.contentX = this.dialogPanel.x + this.layoutPad;
				} else {
					this.contentX = this.dialogPanel.x + this.dialogPanel.width - 10;
				}
				this.contentY = this.dialogPanel.y + (this.dialogPanel.extent << 1);
				if (!this.dialogPanel.open && this.dialogPanel.extent <= 0) {
					this.state = 1;
					this.dialogPanel = null;
				}
				break;
			}
			case 5: {
				if (!this.dialogPanel.open && this.dialogPanel.extent <= 0) {
					this.state = 1;
					this.dialogPanel = null;
				}
				break;
			}
		}
	}

	/**
	 * Keys are handled by state. State 0 moves and confirms menuIndex, state 1 moves the list
	 * cursor and opens the dialog for actionType, state 2 scrolls details, states 3 and 4 pick and
	 * confirm a button, and state 5 closes the notice on any key. Key 8192 backs out of each state
	 * from 0 to 4.
	 */
	public final void handleKey(final int key) {
		switch (this.state) {
			case 0: {
				// 主菜单：0 查看 - 1 首发 - 2 丢弃 - 3 退出
				switch (key) {
					case 8:
					case 102:
					case 262144: {
						// menuIndex stops at 0, and scrollOffset is cleared on each move.
						if (this.menuIndex > 0) {
							--this.menuIndex;
							this.scrollOffset = (byte) 0;
						}
						return;
					}
					case 16:
					case 103:
					case 4096:
					case 32768: {
						// Index 3 closes the header even with an empty box, because this check
						// comes before the visibleRows test.
						if (this.menuIndex == 3) {
							this.header.open = false;
						}
						// visibleRows is 0 only when the box is empty, so list actions are ignored
						// then.
						if (this.visibleRows != 0) {
							if (this.menuIndex == 0) {
								this.state = 1;
								this.actionType = 0;
								return;
							}
							if (this.menuIndex == 1) {
								this.state = 1;
								this.actionType = 1;
							    // The lead and abandon entries flag the HUD for rebuilding; only
							    // the lead entry also calls battleState.update().
							    GameState.rebuildHud = true;
							    this.battleState.update();
								return;
							}
							if (this.menuIndex == 2) {
								this.state = 1;
								this.actionType = 2;
								GameState.rebuildHud = true;
								return;
							}
							if (this.menuIndex == 3) {
								this.header.open = false;
							}
						}
						return;
					}
					case 32:
					case 104:
					case 524288: {
						if (this.menuIndex < this.lastSlot) {
							++this.menuIndex;
							this.scrollOffset = (byte) 0;
						}
						return;
					}
					case 8192: {
						this.header.open = false;
						return;
					}
					default: {
						return;
					}
				}
			}
			case 1: {
				switch (key) {
					case 8192: {
						// 返回
						this.state = 0;
						return;
					}
					case 2:
					case 116:
					case 65536: {	// 上
						// Up: at the window top the cursor stays on row 0, and the window scrolls
						// one spirit up instead, stopping at topRow 0.
						--this.level;
						if (this.level < 0) {
							this.level = (byte) 0;
							if (this.topRow > 0) {
								--this.topRow;
							}
						}
						return;
					}
					case 98:
					case 128:
					case 131072: {	// 下
						// Down: past the last visible row the cursor stays there, and the window
						// scrolls while level + topRow is below the last index. With 5 spirits and
						// 3 rows, topRow reaches 2 and stops, since 2 + 2 = 4 is not below 4.
						++this.level;
						if (this.visibleRows > this.listCount) {
							this.visibleRows = (byte) this.listCount;
						}
						if (this.level > this.visibleRows - 1) {
							this.level = (byte) (this.visibleRows - 1);
							if (this.level + this.topRow < this.listCount - 1) {
								++this.topRow;
							}
						}
						return;
					}
					case 16:
					case 103:
					case 4096:
					case 32768: {
						// Absolute spirit index, used by the detail view and by both
						// confirmations.
						this.selectedIndex = this.level + this.topRow;
						switch (this.actionType) {
							case 0: {
								if (this.dialogPanel == null) {
									this.dialogPanel = new PopupPanel(ResourceLoader.loadImage(this.iconPaths[0]),
												                              ResourceLoader.loadImage(this.iconPaths[1]),
                                                                              this.marginLeft,
                                                                              this.panelWidth);
									// The detail panel sits one lineHeight below the screen
									// centre.
									this.dialogPanel.centerY = (this.viewHeight >> 1) + this.lineHeight;
								}
								this.dialogPanel.open = true;
								this.state = 2;
								// The detail view starts at row 0 with a four-row window, and
								// detailCursor starts on the last visible row, so the first down
								// press already scrolls.
								this.visibleCount = (byte) 4;
								this.topIndex = (byte) 0;
						        this.detailCursor = (byte) 3;
								this.spiritNames = this.battleState.getSpiritBox().getSkillNames(this.selectedIndex);
								this.elementIndices = this.battleState.getSpiritBox().getElementIndices(this.selectedIndex);
								// Rows are the 19 label images plus the spiritNames entries, minus
								// one because row 18 shares its line with the first entry. For
								// example, 3 entries give 21 rows, numbered 0 to 20.
								this.totalCount = (byte) (this.labelFontPaths.length + this.spiritNames.length - 1);
								// A short list shrinks the window so that no row at or past
								// totalCount is drawn.
								if (this.visibleCount > this.totalCount) {
									this.visibleCount = this.totalCount;
								}
								return;
							}
							case 1:
							case 2: {
								if (this.dialogPanel == null) {
									this.dialogPanel = new PopupPanel(ResourceLoader.loadImage(this.iconPaths[0]), ResourceLoader.loadImage(this.iconPaths[1]), this.marginLeft, this.panelWidth);
									// Set only when the panel is new; update nulls the panel on
									// every close, so each such dialog gets this height.
									this.dialogHeight = 4 * (this.lineHeight + 2);
								}
								this.dialogPanel.open = true;
								if (this.actionType == 1) {
									// 能否首发
									if (this.getSpirit(this.level + this.topRow).isFallen() == 1) {
										this.spiritName = this.battleState.getSpiritBox().getSpirit(this.selectedIndex).getName();
										this.message = "不能首发！";
										this.state = 5;
										return;
									}
									this.state = 3;
									return;
								}
								if (this.actionType == 2) {
									// Removal is refused for the spirit with this exact name, for
									// the last remaining spirit, and when storyProgress[0] equals
									// 265. Each refusal shows a state 5 notice and leaves the box
									// unchanged.
									if (this.battleState.getSpiritBox().getSpirit(this.selectedIndex).getName().equals("莉莉丝")) {
										this.spiritName = this.battleState.getSpiritBox().getSpirit(this.selectedIndex).getName();
										this.message = "不能丢弃！";
										this.state = 5;
										return;
									}
									if (this.battleState.getSpiritBox().getSpiritCount() == 1 || this.battleState.getSpiritBox().storyProgress[0] == 265) {
										this.spiritName = "必须保留";
										this.message = "一个精灵！";
										this.state = 5;
										return;
									}
									// 提示确认是否舍弃
									this.state = 4;
									// drawAbandonConfirm reads this message under the spirit name.
									this.message = this.abandonTexts[0];
								}
								return;
							}
							default: {
								return;
							}
						}
					}
					default: {
						return;
					}
			    }
			}
			case 2: {
				switch (key) {
					case 2:
					case 116:
					case 65536: {
						// Up: any cursor value below 5 is raised to 5 while the window scrolls up
						// one row. From the starting cursor 3, every up press therefore scrolls,
						// until topIndex reaches 0.
						--this.detailCursor;
						if (this.detailCursor < 5) {
							this.detailCursor = (byte) 5;
							if (this.topIndex > 0) {
								--this.topIndex;
							}
						}
						return;
					}
					case 16:
					case 103:
					case 8192:
					case 32768: {
						this.dialogPanel.open = false;
						return;
					}
					case 98:
					case 128:
					case 131072: {
						// Down: the cursor is held at the last visible row, and each press scrolls
						// one row while detailCursor + topIndex is below totalCount - 1. With 21
						// rows and a four-row window, topIndex stops at 17, showing rows 17 to 20.
						// A cursor raised to 5 by an up press is pulled back to 3 here.
						++this.detailCursor;
						if (this.visibleCount > this.totalCount) {
							this.visibleCount = this.totalCount;
						}
						if (this.detailCursor > this.visibleCount - 1) {
							this.detailCursor = (byte) (this.visibleCount - 1);
							if (this.detailCursor + this.topIndex < this.totalCount - 1) {
								++this.topIndex;
							}
						}
						return;
					}
					default: {
						return;
					}
				}
			}
			case 3:
			case 4: {
				switch (key) {
					case 8:
					case 102:
					case 262144: {
						if (this.buttonChoice > 0) {
							this.buttonChoice = (byte) 0;
						}
						return;
					}
					case 16:
					case 103:
					case 4096:
					case 32768: {
						if (this.buttonChoice == 0) {
							if (this.actionType == 1) {
								// 将当前选中的精灵设定为首发
								final SpiritBox spiritBox = this.battleState.getSpiritBox();
								// The equipment HP bonus is taken off the current lead before the
								// swap, since index 0 names a different spirit afterwards. HP is
								// then clamped to the lowered maximum: max 120 with bonus 20
								// becomes 100, and HP 110 drops to 100.
								if (spiritBox.equipHpBonus > 0) {
									spiritBox.getSpirit(0).setMaxHp(spiritBox.getSpirit(0).getMaxHp() - spiritBox.equipHpBonus);
									if (spiritBox.getSpirit(0).getHp() > spiritBox.getSpirit(0).getMaxHp()) {
										spiritBox.getSpirit(0).setHp(spiritBox.getSpirit(0).getMaxHp());
									}
								}
								// Moving the chosen spirit to index 0 shifts each spirit that was
								// before it down by one. refresh(true) then runs on the reordered
								// box, and the cursor returns to the top row.
								final MessageEntry item = spiritBox.getSpirit(this.selectedIndex);
								spiritBox.getActiveSpirits().removeElementAt(this.selectedIndex);
								spiritBox.getActiveSpirits().insertElementAt(item, 0);
								this.battleState.getSpiritBox().refresh(true);
								this.dialogPanel.open = false;
								this.level = (byte) 0;
								this.topRow = (byte) 0;
								return;
							}
							if (this.actionType == 2) {
								// The name is captured before removal, because afterwards
								// selectedIndex refers to the next spirit. The dialog stays open
								// so state 5 can reuse it for the notice, and reset rereads the
								// count and moves the cursor to the top.
								this.message = this.abandonTexts[1];
								this.spiritName = this.getSpirit(this.selectedIndex).getName();
								this.battleState.getSpiritBox().getActiveSpirits().removeElementAt(this.selectedIndex);
								this.battleState.getSpiritBox().refresh(true);
								this.state = 5;
								this.reset();
								return;
							}
							return;
						}
						// Button 1 only closes the dialog; update then returns to state 1.
						this.dialogPanel.open = false;
						return;
					}
					case 32:
					case 104:
					case 524288: {
						if (this.buttonChoice == 0) {
							this.buttonChoice = (byte) 1;
						}
						return;
					}
					case 8192: {
						this.dialogPanel.open = false;
						return;
					}
					default: {
						return;
					}
				}
			}
			case 5: {
				// Any key closes the notice; update returns to state 1 once the panel has shrunk.
				this.dialogPanel.open = false;
				break;
			}
		}
	}

	/**
	 * Reads from the spirit box on each call, so results track reordering and removal immediately.
	 */
	private MessageEntry getSpirit(final int n) {
		return this.battleState.getSpiritBox().getSpirit(n);
	}

	/**
	 * Stores the position in the inherited pointer fields and draws iconPaths[4] with anchor 36
	 * (BOTTOM|LEFT), so its lower-left corner sits at the given point.
	 */
	final void drawPointer(final Graphics graphics, final int pointerX, final int pointerY) {
		this.pointerX = pointerX;
		this.pointerY = pointerY;
		graphics.drawImage(ResourceLoader.loadImage(this.iconPaths[4]), this.pointerX, this.pointerY, 36);
	}
}
