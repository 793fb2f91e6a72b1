/*
 * A BattleHud panel that shows a name, a spirit count over capacity and a running play-time clock,
 * and offers three entries: sound on/off, a SaveLoadScreen, and close. state drives all three
 * methods. In state 0, handleKey moves menuIndex and acts on the chosen entry, drawExtras draws
 * the rows and pointer, and update leaves once header is closed and its extent is 0. State 3 is
 * the sound toggle: its choice is kept in selected and applied through InputState.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import engineModule.Director;
import engineModule.Display;

public final class SettingsScreen extends BattleHud {
    /**
     * Row images, indexed by row number 0 to 2 in drawExtras.
     */
    private String[] bitmapFontPaths = {"/res/bfont/0", "/res/bfont/33", "/res/bfont/10"};
    private String[] numberFontPaths = {"/res/part/num"};
    private String[] toggleLabels = {"开启", "关闭"};
    /**
     * Built once in the constructor, so the count shown does not refresh while the screen stays
     * open.
     */
    private String[] spiritCountTexts;
    private Panel panel;
    private byte selected;  // 0=yes, 1=no

    public SettingsScreen(GameContext context) {
    	battleState = context;
    	// panelHeight is rows times lineHeight+2, e.g. 6*17=102.
    	level = 6;  // 6 rows
    	lineHeight = 15;
    	panelHeight = level * (lineHeight + 2);
    	textX = marginLeft + 10;
    	// Centers the panel vertically, then moves the list 16 pixels down.
    	listTop = ((viewHeight - panelHeight) >> 1) + 16;
    	// Caps menuIndex at 2, matching the three slotPaths entries.
    	lastSlot = 2;
    	slotPaths = new String[]{ "/res/rfont/19",
    							  "/res/rfont/18",
    							  "/res/rfont/7" };
    	panelWidth = viewWidth - (marginLeft * 3);
    	header = new PopupPanel(ResourceLoader.getImage(iconPaths[0]), ResourceLoader.getImage(iconPaths[1]), marginLeft, panelWidth);
        // Formats the text as count + "/" + capacity, e.g. 3 and 20 give "3/20".
        spiritCountTexts = new String[]{new StringBuffer(String.valueOf(battleState.getSpiritBox().getSpiritCount())).append("/").append(GameState.spiritCapacity).toString()};
        InputState.isSoundOn();
    }

    public final void loadResources() {   // 加载字体图.
    	ResourceLoader.loadImage( "/res/rfont/5" );
    	ResourceLoader.loadImages(bitmapFontPaths);
        ResourceLoader.loadImages(numberFontPaths);
        ResourceLoader.loadImages( slotPaths );
    }

    final void drawExtras(Graphics g) {
        switch(state) {
         	case 0:
         		// Rows whose index plus topRow is above 2 match no case and draw nothing.
         		for(int i = 0; i < level; ++i) {	// 显示 六行字符串.
         			int row;
         			switch(row = i + topRow) {
         			case 0:
         				g.setColor(255);
         				drawLabeledIcon(g, ResourceLoader.getImage(bitmapFontPaths[row]), battleState.getName(), textX + 50, listTop + i * (lineHeight + 3), spacing << 1, 0);
         				break;
         			case 1:
         				int offset = 0;
         				if(row == 1) {
         					// spiritCountTexts[row - 1] is index 0, the only entry.
         					drawBadgeRow(g, ResourceLoader.getImage(bitmapFontPaths[row]), ResourceLoader.getImage(numberFontPaths[0]), spiritCountTexts[row - 1], textX + 50, listTop + i * (lineHeight + 3), 2, -spacing + (spacing << 2), null);
         				}
         				break;
         			case 2: // 显示游戏时间 时:分
         				g.drawImage(ResourceLoader.getImage(bitmapFontPaths[row]), textX + 50, listTop + i * (lineHeight + 3), 0);
         				// Writes the shared sessionTime on every draw, so it tracks the time since
         				// sessionStart.
         				GameState.sessionTime = System.currentTimeMillis() - GameState.sessionStart;
         				long elapsed = GameState.savedPlayTime + GameState.sessionTime;	// 游戏耗时(毫秒).
         				// Minutes within the hour: 5,400,000 ms is 5400 s, 5400 % 3600 = 1800, and
         				// 1800 / 60 = 30; with hours 1 the clock shows 01:30.
         				long minutes = (elapsed / 1000L % 3600L) / 60L;
         				long hours = elapsed / 1000L / 3600L;
         				String minuteText = String.valueOf(minutes);	// 当前分钟.
         				String hourText = String.valueOf(hours);	// 当前 小时.
         				// Pads to two digits; hours of 100 or more stay three digits.
         				if(minuteText.length() == 1) {
         					minuteText = new StringBuffer("0").append(minuteText).toString();
         				}
         				if(hourText.length() == 1) {
         					hourText = new StringBuffer("0").append(hourText).toString();
         				}
         				String[] clock = new String[]{hourText, minuteText};
         				g.drawString("：", (viewWidth >> 1) + 12, listTop + i * (lineHeight + 3) + 1 - 3, 0);
         				TextRenderer.drawNumber(g, ResourceLoader.getImage(numberFontPaths[0]), (viewWidth >> 1) + 10, listTop + i * (lineHeight + 3) + 3, 8, 11, 2, clock[0]);
         				TextRenderer.drawNumber(g, ResourceLoader.getImage(numberFontPaths[0]), (viewWidth >> 1) + 38, listTop + i * (lineHeight + 3) + 3, 8, 11, 2, clock[1]);
         				break;
         			}
         		}
         		break;
         	case 3:	// 显示音乐开关.
            if(selected == 0) {  //  开启
                g.drawString(toggleLabels[0], (viewWidth >> 1) + 16, (viewHeight >> 1) - lineHeight, 20);
            } else if(selected == 1) {  //  关闭
                g.drawString(toggleLabels[1], (viewWidth >> 1) + 16, (viewHeight >> 1) - lineHeight, 20);
            }

            TextRenderer.drawOutlined(g, "音乐", (Display.width >> 1) - spacing*3, (Display.height >> 1) - lineHeight, 17, 0xffffff, 0x81280f);
            ResourceLoader.drawSpriteFrame(g, ResourceLoader.getImage( "/res/battle/dl0" ), (viewWidth >> 1) + 16, (viewHeight >> 1) - lineHeight, 0, 1, 24, 1);
            ResourceLoader.drawSpriteFrame(g, ResourceLoader.getImage( "/res/battle/dl0" ), (viewWidth >> 1) + 16 + (spacing << 1) , (viewHeight >> 1) - lineHeight, 0, 1, 20, 0);
            // Restores a full-view clip before the pointer is drawn.
            g.setClip(0, 0, viewWidth, viewHeight);
         	  break;
         	default:
            	break;
         }

         // contentX and contentY are copied from drawX and drawY by update in state 0, and set by
         // handleKey for the toggle in state 3.
         if(state != 1) {  
            drawPointer(g, contentX, contentY);
         }
   	}
	
	public final void update() {
		switch(state) {
			case 0:
			    // When header is closed and its extent has reached 0, the panel leaves: Director
			    // gets null, loaded images are released and MapScreen.drawMode goes back to 0.
			    if(!header.open && header.extent <= 0) {
			    	Director.pushPanel(null);
			        ResourceLoader.releaseAll();
			        MapScreen.drawMode = 0;
			    }

			    // Falls through to the break, so the pointer follows drawX and drawY while the
			    // list is shown.
			    contentX = drawX;
			    contentY = drawY;
			case 1:
			case 3:
			default:
				break;
			// Waits until listPanel is closed and its extent is 0, then shows the toggle.
			case 4:
				if( listPanel.extent > 0 || listPanel.open ) {
					return;
				}
	    		this.state=3;
				break;
		}
	}


	public final void handleKey(int key) {
		switch(state) {
			case 0:
				 switch(key) {
						// Any of these key codes moves the selection back, stopping at 0.
						case 8:
						case 102:
						case 262144:
							if(menuIndex > 0) {
								menuIndex--;
								return;
							}
							return;
						// Any of these confirms: blinkCounter is set and menuIndex becomes the new
						// state, which is then remapped below.
						case 16:
						case 103:
						case 4096:
						case 32768:
							blinkCounter = 12;
						 	state = menuIndex;
						 	if(state == 0) {	// 音乐开关.
						 		state = 3;
								// The pointer starts on the current sound setting: at the view
								// center for on, or 30 + 2*spacing pixels right of it for off.
								ResourceLoader.loadImage( "/res/battle/dl0" );
								contentY = (Display.height >> 1) - lineHeight + 10;
								if( InputState.isSoundOn() ) {
								    selected = 0; // yes.
								    contentX = viewWidth >> 1;
								} else {
								    contentX = (viewWidth >> 1) + 30 + (spacing << 1);
								    selected = 1; // no.
								}
								return;
							}
							else if(state == 1) {
								// battleState is cleared after it is handed to SaveLoadScreen.
								Director.pushPanel( new SaveLoadScreen( battleState, 1 ) );
								battleState = null;
								return;
							} 
							else if(state == 2) {
								if(panel == null) {
									panel = new Panel();
								}
								InputState.isSoundOn();
								state = 0;	// 返回：关闭面板.
								// With header closed, update leaves the panel once the extent
								// reaches 0.
								header.open = false;
								return;
							}
						 	else if(this.state == 3) {
						 		state = 0;
						 	} 
						 	else return;
						 	// 状态3 继续执行下面的关闭.

						case 8192:
							// Starts the close that update waits for.
							header.open = false;
							return;
						case 32:
						case 104:
						case 524288:
							// Moves the selection forward, stopping at lastSlot.
							if(menuIndex < lastSlot) {
								menuIndex++;
								return;
							}
					}
				return;
			case 1:
			 	return;  
			case 3:
			 	// Each move key in the toggle applies its choice at once through InputState and
			 	// moves the pointer.
			 	switch(key) {
			 		case 8:
			 		case 102:
			 		case 262144:
			 			contentX = viewWidth >> 1;
						selected = 0;
						InputState.enableSound();
						return;
					case 16:
					case 103:
					case 4096:
					case 32768:
						// The key goes to Display first; enableSound or disableSound then runs
						// only if the current setting differs from selected.
						Display.keyEvent( key );
						if(selected == 0 && !InputState.isSoundOn()) {
							InputState.enableSound();
							return;
						}
    				if(this.selected == 1 && InputState.isSoundOn()) {
    					InputState.disableSound();
         				return;
    				}
         			break;
         		case 32:
         		case 104:
         		case 524288:
         			contentX = (viewWidth >> 1) + 30 + (spacing << 1);
         			selected = 1;
         			InputState.disableSound();
         			return;

         		case 8192:
         			// Returns to the list; the setting already applied stays in effect.
         			state = 0;
         			break;
         	}
		}
	}

	public final void keyReleased(int key) {}
}
