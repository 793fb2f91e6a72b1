package unnamed;

import engineModule.Director;
import engineModule.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpiritSelectScreen extends BattleHud {
	private String confirmTexts[];
	private int selectX;
	private int selectY;
	private byte actionType;
	private byte buttonChoice;
	private String[] abandonTexts;
	private String[] sideArrowPaths;
	private String[] statusBadgePaths;
	private String[] elementIconPaths;
	private String[] dialogArrowPaths;
	private String[] labelFontPaths;
	private byte topIndex;
	private byte totalCount;
	private byte visibleCount;
	private byte detailCursor;
	private short elementIndices[];
	private String[] spiritNames;

	private String spiritName;
	private String message;
	private int panelOffset;
	private byte yOffset;

	public SpiritSelectScreen(GameContext container) {
		// 帮助提示文字（未使用）
		String[] hints = {"点击产看精灵具体属性！", "将当前选中的精灵设定为首发", "遗弃选中的精灵"};
		this.yOffset = this.lineHeight;
		this.sideArrowPaths = new String[]{"/res/bfont/0", "/res/bfont/6"};
		this.statusBadgePaths = new String[]{"/res/item/f", "/res/item/u", "/res/battle/buf/6"};
		this.elementIconPaths = new String[]{"/res/part/wu", "/res/part/light", "/res/part/dark", "/res/part/fire", "/res/part/thunder", "/res/part/ice", "/res/part/water"};
		this.dialogArrowPaths = new String[]{"/res/rfont/24", "/res/rfont/7"};
		this.labelFontPaths = new String[]{"/res/bfont/0", "/res/bfont/26", "/res/bfont/3", "/res/bfont/1", "/res/bfont/14", "/res/bfont/13", "/res/bfont/19", "/res/bfont/20", "/res/bfont/21", "/res/bfont/22", "/res/bfont/32", "/res/bfont/15", "/res/bfont/16", "/res/bfont/17", "/res/bfont/18", "/res/bfont/23", "/res/bfont/24", "/res/bfont/25", "/res/bfont/28"};   // 属性标签
		this.confirmTexts = new String[]{"让此精灵首发，", "是否确认？"};    // 首发提示
		this.abandonTexts = new String[]{"确定要舍弃？", "永远离开了你！"};
		this.host = (GameContext) container;
		this.rowCount = (byte) 3;
		this.panelHeight = 6 * (this.lineHeight + 1);
		this.textX = this.marginLeft + 10;
		this.listTop = (this.pageHeight - this.panelHeight >> 1) + (this.lineHeight + 2);
		this.menuLast = (byte) 3;
		this.titleFontPaths = new String[]{"/res/rfont/0", "/res/rfont/17", "/res/rfont/16", "/res/rfont/7"};
		this.panelWidth = this.screenWidth - (this.marginLeft * 3);
		this.menuPanel = new PopupPanel(ResourceLoader.loadImage(iconPaths[0]), 
				                           ResourceLoader.loadImage(iconPaths[1]), 
				                           this.marginLeft,
                                           this.panelWidth);
		this.panelTop = this.pageHeight - this.panelHeight >> 1;
		reset();
	}

	public final void loadResources() {
		ResourceLoader.loadImage("/res/rfont/3");
		ResourceLoader.loadImages(sideArrowPaths);
		ResourceLoader.loadImages(titleFontPaths);
		ResourceLoader.loadImages(statusBadgePaths);
		ResourceLoader.loadImages(dialogArrowPaths);
		ResourceLoader.loadImages(elementIconPaths);
		ResourceLoader.loadImages(labelFontPaths);
		ResourceLoader.loadImages(valueFontPaths);
	}

	private void reset() {
		this.rowCount = (byte) 3;
		this.scrollOffset = (byte) 0;	// 滚动坐标
		this.cursorRow = (byte) 0;		// 光标行
		this.itemTotal = 0;
		this.itemTotal = this.host.getSpiritBox().getSpiritCount();
		if (this.rowCount > this.itemTotal) {
			this.rowCount = (byte) this.itemTotal;
		}
	}

	final void drawExtras(Graphics g) {
		 g.drawImage(ResourceLoader.loadImage(this.sideArrowPaths[0]), this.marginLeft + (this.spacing << 1) + 6, this.panelTop + 5, 20);
		 g.drawImage(ResourceLoader.loadImage(this.sideArrowPaths[1]), this.marginLeft + this.panelWidth - (this.spacing << 2) - this.spacing - 4 - 40, this.panelTop + 5, 20);
			for (int i = 0; i < this.rowCount; i++) {
				if (i == this.cursorRow) {
					this.selectX = this.marginLeft + this.panelWidth - 40;
					this.selectY = this.panelTop + (this.lineHeight << 1) + i * (this.lineHeight + 2) - 6;
				}
				g.setColor(8464399);
				drawLabeledIcon(g, ResourceLoader.loadImage(this.elementIconPaths[this.getSpirit(i + this.scrollOffset).getElement()]),
						           this.getSpirit(i + this.scrollOffset).getName(),
                                   this.textX - 2,
                                   this.listTop + i * (this.lineHeight + 2) + this.lineHeight - 6 - 2,
                                   -4,
                                   -4);
				TextRenderer.drawNumber(g,
						                 ResourceLoader.loadImage(this.valueFontPaths[0]),
                                         this.marginLeft + this.panelWidth - (this.spacing << 2)
                                                + (this.labelWidth << 1) - 4 - 40,
                                          this.listTop + i * (this.lineHeight + 2)
                                                + this.lineHeight - 6,
                                          this.labelWidth,
                                          this.labelHeight,
                                          2,
                                          new StringBuffer(String.valueOf(this.getSpirit(i + this.scrollOffset).getGrade()))
                                                .append("-")
                                                .append(this.getSpirit(i + this.scrollOffset).getPoints()).toString());
						int badgeOffset = 8;
						// 显示状态图标
						if (i + this.scrollOffset == 0) {	// 首发精灵
							if (this.getSpirit(i + this.scrollOffset).getLoyalty() == 100 && this.getSpirit(i + this.scrollOffset).getPoints() == 9
									                                                      && this.getSpirit(i + this.scrollOffset).getGrade() != 3) {
								badgeOffset = 0;
								g.drawImage(ResourceLoader.loadImage(this.statusBadgePaths[1]), this.marginLeft + this.panelWidth - (this.spacing << 1) - 5 - 40, this.listTop + i * (this.lineHeight + 2) + (this.lineHeight - 6 - 3), 0);
							}
							if (this.getSpirit(i + this.scrollOffset).isLeader() != 1) {
								g.drawImage(ResourceLoader.loadImage(this.statusBadgePaths[0]), this.marginLeft + this.panelWidth - (this.spacing << 1) - 5 + badgeOffset - 40, this.listTop + i * (this.lineHeight + 2) + this.lineHeight - 6 - 3, 24);
							} else {
								g.drawImage(ResourceLoader.loadImage(this.statusBadgePaths[2]), this.marginLeft + this.panelWidth - (this.spacing << 1) - 5 + badgeOffset - 40, this.listTop + i * (this.lineHeight + 2) + this.lineHeight - 6 - 3, 24);
							}
						} else if (this.getSpirit(i + this.scrollOffset).getLoyalty() == 100 && this.getSpirit(i + this.scrollOffset).getPoints() == 9
				                              	&& this.getSpirit(i + this.scrollOffset).isLeader() == 1
				                              	&& this.getSpirit(i + this.scrollOffset).getGrade() != 3) {
							g.drawImage(ResourceLoader.loadImage(this.statusBadgePaths[2]), this.marginLeft + this.panelWidth - (this.spacing << 1) - 5 - 40, this.listTop + i * (this.lineHeight + 2) + this.lineHeight - 6 - 3, 0);
							g.drawImage(ResourceLoader.loadImage(this.statusBadgePaths[1]), this.marginLeft + this.panelWidth - (this.spacing << 1) - 5 - 40, this.listTop + i * (this.lineHeight + 2) + this.lineHeight - 6 - 3, 24);
						} else if (this.getSpirit(i + this.scrollOffset).getLoyalty() == 100 && this.getSpirit(i + this.scrollOffset).getPoints() == 9
								               && this.getSpirit(i + this.scrollOffset).getGrade() != 3) {
							g.drawImage(ResourceLoader.loadImage(this.statusBadgePaths[1]), this.marginLeft + this.panelWidth - (this.spacing << 1) - 5 + 8 - 40, this.listTop + i * (this.lineHeight + 2) + this.lineHeight - 6 - 3, 24);
						} else {
							if (this.getSpirit(i + this.scrollOffset).isLeader() == 1) {
								g.drawImage(ResourceLoader.loadImage(this.statusBadgePaths[2]), this.marginLeft + this.panelWidth - (this.spacing << 1) - 5 + 8 - 40, this.listTop + i * (this.lineHeight + 2) + this.lineHeight - 6 - 3, 24);
							}
						}
			}
			// 滚动条
			if (this.itemTotal > this.rowCount) {
				this.drawScrollBar(g, this.marginLeft + this.panelWidth,
                                       this.panelTop, 
                                       this.panelHeight, 
                                       this.menuPanel.centerY - (this.panelHeight >> 1) + (this.panelHeight - 40) * this.scrollOffset / (this.itemTotal - this.rowCount));
			}
			switch (this.state) {
			        case 0: {
				        this.drawPointer(g, this.cursorX, this.cursorY + 8 + 4);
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
				       if (this.choicePanel.drawFrame(g, this.panelOffset, this.frameInset)) {
					     break;
				       }
				       g.setColor(8464399);
				       g.drawString(this.spiritName, this.screenWidth >> 1, (this.pageHeight >> 1) - 2, 33);
				       g.drawString(this.message, this.screenWidth >> 1, (this.pageHeight >> 1) + 2, 17);
				       break;
			        }
			        default: {
				        this.drawPointer(g, this.cursorX, this.cursorY);
				       break;
			        }
			}
		return;
	}

	private void drawFirstSendConfirm(Graphics g) {
		if (this.choicePanel.drawFrame(g, this.panelOffset, this.frameInset)) {
			return;
		}
		g.setColor(8464399);
		for (int i = 0; i < 2; i++) {
			g.drawString(new StringBuffer(String.valueOf(this.getSpirit(this.selectedIndex).getName())).append("首发").toString(), this.screenWidth >> 1, (this.pageHeight >> 1) - 2, 33);
			g.drawString(this.confirmTexts[1], this.screenWidth >> 1, (this.pageHeight >> 1) + 2, 17);    // 是否确认
			// 左右按钮
			g.drawImage(ResourceLoader.loadImage(this.iconPaths[2]), this.choicePanel.x + 5, this.choicePanel.y + (this.choicePanel.openHeight << 1) - 5, 0);
			g.drawImage(ResourceLoader.loadImage(this.iconPaths[2]), this.choicePanel.x + this.choicePanel.width - 5, this.choicePanel.y + (this.choicePanel.openHeight << 1) - 5, 24);
			if (this.buttonChoice == 0) {
				g.drawImage(ResourceLoader.loadImage(this.iconPaths[3]), this.choicePanel.x + 5, this.choicePanel.y + (this.choicePanel.openHeight << 1) - 5, 0);
	        } else {
			    g.drawImage(ResourceLoader.loadImage(this.iconPaths[3]), this.choicePanel.x + this.choicePanel.width - 5, this.choicePanel.y + (this.choicePanel.openHeight << 1) - 5, 24);
	        }
			// 左右按钮箭头
			g.drawImage(ResourceLoader.loadImage(this.dialogArrowPaths[0]), this.choicePanel.x + 5 + this.arrowOffset, this.choicePanel.y + (this.choicePanel.openHeight << 1) - this.arrowY + 5, 0);
			g.drawImage(ResourceLoader.loadImage(this.dialogArrowPaths[1]), this.choicePanel.x + this.choicePanel.width - 5 - this.arrowOffset, this.choicePanel.y + (this.choicePanel.openHeight << 1) - this.arrowY + 5, 24);
		}
	}

	private void drawAbandonConfirm(Graphics g) {
		if (this.choicePanel.drawFrame(g, this.panelOffset, this.frameInset)) {
			return;
		}
		g.setColor(8464399);
		if (this.host.getSpiritBox().getActiveSpirits().isEmpty()) {
			return;
		}
		for (int i = 0; i < 2; i++) {
			g.drawString(this.getSpirit(this.selectedIndex).getName(), this.screenWidth >> 1, (this.pageHeight >> 1) - 2, 33);
			g.drawString(this.message, this.screenWidth >> 1, (this.pageHeight >> 1) + 2, 17);
			g.drawImage(ResourceLoader.loadImage(this.iconPaths[2]), this.choicePanel.x + 5, this.choicePanel.y + (this.choicePanel.openHeight << 1) - 5, 0);
			g.drawImage(ResourceLoader.loadImage(this.iconPaths[2]), this.choicePanel.x + this.choicePanel.width - 5, this.choicePanel.y + (this.choicePanel.openHeight << 1) - 5, 24);
			if (this.buttonChoice == 0) {
				g.drawImage(ResourceLoader.loadImage(this.iconPaths[3]), this.choicePanel.x + 5, this.choicePanel.y + (this.choicePanel.openHeight << 1) - 5, 0);
			} else {
				g.drawImage(ResourceLoader.loadImage(this.iconPaths[3]), this.choicePanel.x + this.choicePanel.width - 5, this.choicePanel.y + (this.choicePanel.openHeight << 1) - 5, 24);
			}
			g.drawImage(ResourceLoader.loadImage(this.dialogArrowPaths[0]), this.choicePanel.x + 5 + this.arrowOffset, this.choicePanel.y + (this.choicePanel.openHeight << 1) - this.arrowY + 5, 0);
			g.drawImage(ResourceLoader.loadImage(this.dialogArrowPaths[1]), this.choicePanel.x + this.choicePanel.width - 5 - this.arrowOffset, this.choicePanel.y + (this.choicePanel.openHeight << 1) - this.arrowY + 5, 24);
		}
	}

	private void drawSpiritDetails(Graphics g) {
		if (this.choicePanel.drawFrame(g, this.panelHeight, this.frameInset)) {
			return;
		}
		g.setColor(8464399);
		byte topInset = Display.topInset;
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
					drawBadgeRow(g, ResourceLoader.loadImage(this.labelFontPaths[row]),
							              ResourceLoader.loadImage(this.valueFontPaths[0]),
                                          new StringBuffer(String.valueOf(String.valueOf(this.getSpirit(this.selectedIndex).getLoyalty()))).append("/100").toString(),
                                          this.textX,
                                          this.yOffset + this.listTop + n * (this.lineHeight + 3),
                                          2,
                                          topInset + 32,
                                          null);
					break;
				}
				case 3: {
					drawBadgeRow(g,
							         ResourceLoader.loadImage(this.labelFontPaths[row]),
							         ResourceLoader.loadImage(this.valueFontPaths[0]),
                                        new StringBuffer(String.valueOf(this.getSpirit(this.selectedIndex).getExp())).append("/")
                                                .append(this.getSpirit(this.selectedIndex).getNextExp()).toString(),
                                        this.textX,
                                        this.yOffset + this.listTop + n * (this.lineHeight + 3),
                                        4,
                                        topInset + 32,
                                        null);
					break;
				}
				case 4: {
					drawBadgeRow(g,
							                  ResourceLoader.loadImage(this.labelFontPaths[row]),
							                  ResourceLoader.loadImage(this.valueFontPaths[0]),
                                              new StringBuffer(String.valueOf(this.getSpirit(this.selectedIndex).getHp())).append("/").append(this.getSpirit(this.selectedIndex).getMaxHp()).toString(),
                                              this.textX,
                                              this.yOffset + this.listTop + n * (this.lineHeight + 3),
                                              2,
                                              topInset + 32,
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
                                           topInset,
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
                                            topInset,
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
                                             topInset,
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
                                            topInset,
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
					drawLabeledIcon(g,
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

		if (this.totalCount > this.visibleCount) {
			this.drawScrollBar(g,
					                   this.choicePanel.x + this.choicePanel.width,
					                   this.choicePanel.y,
					                   this.panelHeight,
					                   this.choicePanel.centerY
					                   - (this.panelHeight >> 1)
					                   + (this.panelHeight - 40) * this.topIndex
					                   / (this.totalCount - this.visibleCount));
		}
	}

	public final void update() {
		switch (this.state) {
			case 0: {
				if (!this.menuPanel.open && this.menuPanel.openHeight <= 0) {
					Director.pushPanel(null);
					ResourceLoader.releaseAll();
					MapScreen.drawMode = 0;
				}
				this.cursorX = this.homeX;
				this.cursorY = this.homeY;
				break;
			}
			case 1: {
				this.cursorX = this.selectX;
				this.cursorY = this.selectY;
				break;
			}
			case 2: {
				if (!this.choicePanel.open && this.choicePanel.openHeight <= 0) {
					this.state = 1;
					this.choicePanel = null;
					break;
				}
				break;
			}
			case 3:
			case 4: {
				if (this.buttonChoice == 0) {
					this.cursorX = this.choicePanel.x + this.leftInset;
				} else {
					this.cursorX = this.choicePanel.x + this.choicePanel.width - 10;
				}
				this.cursorY = this.choicePanel.y + (this.choicePanel.openHeight << 1);
				if (!this.choicePanel.open && this.choicePanel.openHeight <= 0) {
					this.state = 1;
					this.choicePanel = null;
				}
				break;
			}
			case 5: {
				if (!this.choicePanel.open && this.choicePanel.openHeight <= 0) {
					this.state = 1;
					this.choicePanel = null;
				}
				break;
			}
		}
	}

	public final void handleKey(final int key) {
		switch (this.state) {
			case 0: {
				// 主菜单：0 查看 - 1 首发 - 2 丢弃 - 3 退出
				switch (key) {
					case 8:
					case 102:
					case 262144: {
						if (this.menuIndex > 0) {
							--this.menuIndex;
							this.repeatCount = (byte) 0;
						}
						return;
					}
					case 16:
					case 103:
					case 4096:
					case 32768: {
						if (this.menuIndex == 3) {
							this.menuPanel.open = false;
						}
						if (this.rowCount != 0) {
							if (this.menuIndex == 0) {
								this.state = 1;
								this.actionType = 0;
								return;
							}
							if (this.menuIndex == 1) {
								this.state = 1;
								this.actionType = 1;
							    GameState.flag = true;
							    this.host.update();
								return;
							}
							if (this.menuIndex == 2) {
								this.state = 1;
								this.actionType = 2;
								GameState.flag = true;
								return;
							}
							if (this.menuIndex == 3) {
								this.menuPanel.open = false;
							}
						}
						return;
					}
					case 32:
					case 104:
					case 524288: {
						if (this.menuIndex < this.menuLast) {
							++this.menuIndex;
							this.repeatCount = (byte) 0;
						}
						return;
					}
					case 8192: {
						this.menuPanel.open = false;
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
						--this.cursorRow;
						if (this.cursorRow < 0) {
							this.cursorRow = (byte) 0;
							if (this.scrollOffset > 0) {
								--this.scrollOffset;
							}
						}
						return;
					}
					case 98:
					case 128:
					case 131072: {	// 下
						++this.cursorRow;
						if (this.rowCount > this.itemTotal) {
							this.rowCount = (byte) this.itemTotal;
						}
						if (this.cursorRow > this.rowCount - 1) {
							this.cursorRow = (byte) (this.rowCount - 1);
							if (this.cursorRow + this.scrollOffset < this.itemTotal - 1) {
								++this.scrollOffset;
							}
						}
						return;
					}
					case 16:
					case 103:
					case 4096:
					case 32768: {
						this.selectedIndex = this.cursorRow + this.scrollOffset;
						switch (this.actionType) {
							case 0: {
								if (this.choicePanel == null) {
									this.choicePanel = new PopupPanel(ResourceLoader.loadImage(this.iconPaths[0]),
												                              ResourceLoader.loadImage(this.iconPaths[1]),
                                                                              this.marginLeft,
                                                                              this.panelWidth);
									this.choicePanel.centerY = (this.pageHeight >> 1) + this.centerOffset;
								}
								this.choicePanel.open = true;
								this.state = 2;
								this.visibleCount = (byte) 4;
								this.topIndex = (byte) 0;
						        this.detailCursor = (byte) 3;
								this.spiritNames = null;
								this.spiritNames = this.host.getSpiritBox().getNames(this.selectedIndex);
								this.elementIndices = null;
								this.elementIndices = this.host.getSpiritBox().getElementIndices(this.selectedIndex);
								this.totalCount = (byte) (this.labelFontPaths.length + this.spiritNames.length - 1);
								if (this.visibleCount > this.totalCount) {
									this.visibleCount = this.totalCount;
								}
								return;
							}
							case 1:
							case 2: {
								if (this.choicePanel == null) {
									this.choicePanel = new PopupPanel(ResourceLoader.loadImage(this.iconPaths[0]), ResourceLoader.loadImage(this.iconPaths[1]), this.marginLeft, this.panelWidth);
									this.panelOffset = 4 * (this.lineHeight + 2);
								}
								this.choicePanel.open = true;
								if (this.actionType == 1) {
									// 能否首发
									if (this.getSpirit(this.cursorRow + this.scrollOffset).isLeader() == 1) {
										this.spiritName = null;
										this.spiritName = this.host.getSpiritBox().getSpirit(this.selectedIndex).getName();
										this.message = null;
										this.message = "不能首发！";
										this.state = 5;
										return;
									}
									this.state = 3;
									return;
								}
								if (this.actionType == 2) {
									if (this.host.getSpiritBox().getSpirit(this.selectedIndex).getName().equals("莉莉丝")) {
										this.spiritName = null;
										this.spiritName = this.host.getSpiritBox().getSpirit(this.selectedIndex).getName();
										this.message = null;
										this.message = "不能丢弃！";
										this.state = 5;
										return;
									}
									if (this.host.getSpiritBox().getSpiritCount() == 1 || this.host.getSpiritBox().statusFlags[0] == 265) {
										this.spiritName = null;
										this.spiritName = "必须保留";
										this.message = null;
										this.message = "一个精灵！";
										this.state = 5;
										return;
									}
									// 提示确认是否舍弃
									this.state = 4;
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
						this.choicePanel.open = false;
						return;
					}
					case 98:
					case 128:
					case 131072: {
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
								final SpiritBox spiritBox = this.host.getSpiritBox();
								if (spiritBox.upgradeCost > 0) {
									spiritBox.getSpirit(0).setMaxHp(spiritBox.getSpirit(0).getMaxHp() - spiritBox.upgradeCost);
									if (spiritBox.getSpirit(0).getHp() > spiritBox.getSpirit(0).getMaxHp()) {
										spiritBox.getSpirit(0).setHp(spiritBox.getSpirit(0).getMaxHp());
									}
								}
								final SpiritBox spiritBox2 = this.host.getSpiritBox();
								final int selectedIndex = this.selectedIndex;
								final MessageEntry item = spiritBox2.getSpirit(selectedIndex);
								spiritBox2.getActiveSpirits().removeElementAt(selectedIndex);
								spiritBox2.getActiveSpirits().insertElementAt(item, 0);
								this.host.getSpiritBox().refresh(true);
								this.choicePanel.open = false;
								this.cursorRow = (byte) 0;
								this.scrollOffset = (byte) 0;
								return;
							}
							if (this.actionType == 2) {
								this.message = null;
								this.message = this.abandonTexts[1];
								this.spiritName = null;
								this.spiritName = this.getSpirit(this.selectedIndex).getName();
								this.host.getSpiritBox().getActiveSpirits().removeElementAt(this.selectedIndex);
								this.host.getSpiritBox().refresh(true);
								this.state = 5;
								this.reset();
								return;
							}
							return;
						}
						this.choicePanel.open = false;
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
						this.choicePanel.open = false;
						return;
					}
					default: {
						return;
					}
				}
			}
			case 5: {
				this.choicePanel.open = false;
				break;
			}
		}
	}

	private MessageEntry getSpirit(final int n) {
		return this.host.getSpiritBox().getSpirit(n);
	}

	final void drawPointer(final Graphics graphics, final int pointerX, final int pointerY) {
		this.pointerX = pointerX;
		this.pointerY = pointerY;
		graphics.drawImage(ResourceLoader.loadImage(this.iconPaths[4]), this.pointerX, this.pointerY, 36);
	}
}
