/*
 * Runs a three-tab character menu (stats with equipped items, a bag grid with an equip/use/discard
 * popup, and skill icons) that is redrawn every frame from static state, with each draw method
 * also reading keys through GameCanvas.consumeKey. paintScreen draws the tabs, calls the panel for
 * screenState, then cycles the tab and calls enterScreen to rebuild mainList for the new tab. The
 * cursor fields, pageIndex, subIndex and the popup flags are static and shared by all three
 * panels. The instance half is a splash canvas: the constructor decrypts the bundled "/_bb"
 * resource with an RC4 keystream keyed by a SHA-1 digest, checks an embedded SHA-1 value and
 * parses numbers and a logo from it. run() then repaints for a fixed time, sets launchCount and
 * hands control to the MIDlet; until then now(), currentDisplayable() and getResourceStream return
 * neutral values.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 菜单类
 */
public class GameCanvas2 extends Canvas implements Runnable {
	static Graphics screenGraphics;

	/** 列表 */
	static ScrollableText mainList;
	/** 弹出提示 */
	static ScrollableText popupList;
	
	/**
	 * Scratch x, y, width, height rectangle shared by the list and popup builders; each writer
	 * fills all four entries before use, so the contents only mean something right after the last
	 * writer.
	 */
	static int[] viewRect = new int[4];
	/**
	 * screenState picks the panel in paintScreen (0 stats, 1 bag, 2 skills); the values 4 and 5
	 * disable tab cycling. listIndex copies mainList.selected after each list build.
	 */
	static int listIndex,screenState;
	/**
	 * Highlighted row of the open popup: 0..1 in the stats unequip popup, 0..2 in the bag popup;
	 * it is set back to 0 whenever a popup opens or confirms.
	 */
	static int subIndex = 0;
	static Image biaoImage,buttonImage,tabImage,iconImage,headImage,killImage;
	static boolean cursorActive = false; 	
	static int cursorCol = 0;
	static int cursorRow = 0;
	/**
	 * Which block of 12 bag slots the grid shows; a slot's bag index is cursorCol + cursorRow*3 +
	 * pageIndex*12, e.g. column 1, row 2, page 1 gives 1+6+12 = 19.
	 */
	static int pageIndex = 0;
	static int padValue = 0;
	/**
	 * equipMode is true when the chosen bag item's category (value 13) is below 3, so the first
	 * popup option equips instead of using; inDetail freezes grid navigation while the bag popup
	 * is open; confirmOpen marks the unequip popup on the stats panel.
	 */
	static boolean equipMode,inDetail,confirmOpen;
	
	/**
	 * Builds a 10-entry list one line tall, anchored 10 pixels above the screen bottom and
	 * spanning its width, fills it with six entries of GameScreen.strings starting at 15, and
	 * loads the menu images; GameCanvas.font and GameScreen.groups must already exist.
	 */
	public static void initMainMenu() {
		mainList = new ScrollableText(10, 0, GameCanvas.font);
		viewRect[0] = 0;
		// With a 320-pixel screen and a 16-pixel line spacing the list starts at y = 320 - 16 - 10
		// = 294.
		viewRect[1] = GameCanvas.screenHeight - mainList.lineSpacing - 10;
		viewRect[2] = GameCanvas.screenWidth;
		viewRect[3] = mainList.lineSpacing;
		mainList.setBounds(viewRect[0],viewRect[1],viewRect[2],viewRect[3], 0);
		mainList.reset();
		mainList.centerWhenSmall = true;	
		mainList.setAlignment(1);
		mainList.customFont = GameScreen.groups[0];
		for (int i = 0; i < 6; i++)
			mainList.addItem(GameScreen.strings[15+i]);		
		mainList.selected = 0;
		listIndex = mainList.selected;
		// Every image is loaded through GameCanvas.loadImage; drawItemIcon checks iconImage for
		// null before drawing, so a missing icon sheet hides icons instead of failing.
		biaoImage = GameCanvas.loadImage("/biao.png");
		buttonImage = GameCanvas.loadImage("/button.png");
		tabImage = GameCanvas.loadImage("/button1.png");
		iconImage = GameCanvas.loadImage("/tubiao.png");
		headImage = GameCanvas.loadImage("/head1.png");
		killImage = GameCanvas.loadImage("/kill.png");
		System.out.println("init mainmenu");
	}
	
	/**
	 * Cursor and cursorActive are shared by all three panels, so they are reset when leaving one.
	 */
	public static void resetCursor(){
		cursorCol = 0;
		cursorRow = 0;
		cursorActive = false;
	}
	
	/**
	 * Called once per frame; the panel method runs before the tab keys are read, so a panel's own
	 * handlers take navigation keys first.
	 */
	public static void paintScreen(Graphics graphics) {
		drawTabs(graphics, screenState);
		switch (screenState) {
			case 0:
				drawStatsPanel(graphics);
				break;
			case 1:
				drawEquipPanel(graphics);
				break;
			case 2:
				drawSkillPanel(graphics);
				break;		
		}
		// Tabs can't be switched on states 4 and 5, or while a cursor is inside a panel
		// (cursorActive).
		if(screenState !=4 && screenState !=5)
		if (GameCanvas.consumeKey(32771)&& !cursorActive) {
			// Tab index wraps forward: 0, 1, 2, then back to 0.
			screenState++;
			if (screenState >= 3) {
				screenState = 0;
			}
			enterScreen();
		} else if (GameCanvas.consumeKey(32770)&& !cursorActive) {
			// Tab index wraps backward: from 0 it goes to 2.
			screenState--;
			if (screenState < 0) {
				screenState = 2;
			}
			enterScreen();
		}
	}// paintScreen;
	
	/**
	 * Rebuilds mainList for the tab just entered: tab 1 calls initSkillMenu and tab 2 calls
	 * initSkillList, while tab 0 keeps the list that is already there.
	 */
	public static void enterScreen() {
		switch (screenState) {
			case 0:
				break;
			case 1:
				initSkillMenu();
				break;
			case 2:
				initSkillList();
				break;
		}
	}// enterScreen;

	/**
	 * Draws level, life, inner power and experience on the left and attack, defense and the other
	 * combat stats on the right, then the three equipped-item slots with a tooltip box, the slot
	 * cursor and the unequip popup.
	 */
	public static void drawStatsPanel(Graphics graphics) {
		Player player = Player.current;
		int startX = 20;
		int startY = 25;
		graphics.setColor(0x00ff00);
		// Each left-column line gets its own 70×20 clip, so text wider than 70 pixels is cut off
		// instead of overlapping the right column.
		graphics.setClip(startX, startY + 16, 70, 20);
		graphics.drawString("等级 : " + player.stats[2], startX, startY + 16, 0);
		graphics.setClip(startX, startY + 16 + 16, 70, 20);
		graphics.drawString("生命 : " + player.hp + "/" + player.stats[3], startX,
			startY + 16 + 16, 0);
		graphics.setClip(startX, startY + 16 + 16 + 16, 70, 20);
		graphics.drawString("内力 : " + player.mp + "/" + player.stats[4], startX,
			startY + 16 + 16 + 16, 0);
		graphics.setClip(startX, startY + 16 + 16 + 16 + 16, 70, 20);
		graphics.drawString("经验 : " + player.stats[7] + "/" + player.nextLevelExp(),
			startX, startY + 16 + 16 + 16 + 16, 0);

		startX = 110;
		startY = 25 + 15;
		short atk = player.stats[5];
		GameScreen.groups[0].drawString("攻击 : " + atk, graphics, startX, startY, 0);
		short def = player.stats[6];
		GameScreen.groups[0].drawString("防御 : " + def, graphics, startX,
				startY + 16, 0);
		short cri = player.stats[8];
		GameScreen.groups[0].drawString("暴击 : " + cri, graphics, startX,
				startY + 16 + 16, 0);
		int kill = player.getStat(11);
		GameScreen.groups[0].drawString("斩杀 : " + kill, graphics, startX,
				startY + 16 + 16 + 16, 0);
		int absorb = player.getStat(12);
		GameScreen.groups[0].drawString("吸命 : " + absorb, graphics, startX,
				startY + 16 + 16 + 16 + 16, 0);

		// Three 26×26 slot frames 40 pixels apart at x = 15, 55 and 95, plus a 155×35 tooltip
		// frame below them.
		startX = 15;
		startY = 91 + 16;
		graphics.setColor(0xfac319);
		graphics.setClip(15, 91 + 16, 26, 26);
		graphics.drawRect(startX, startY, 25, 25);
		graphics.setClip(15 + 40, 91 + 16, 26, 26);
		graphics.drawRect(startX + 40, startY, 25, 25);
		graphics.setClip(15 + 40 + 40, 91 + 16, 26, 26);
		graphics.drawRect(startX + 40 + 40, startY, 25, 25);
		graphics.setClip(8, 134 + 10, 155, 35);
		graphics.drawRect(8, 134 + 10, 154, 34);
		// Player.equipped is flat with 13 values per slot, slot k starting at 13*k with its icon
		// index first, so offsets 0, 13 and 26 give the three slot icons.
		drawItemIcon(graphics, Player.equipped[0], 16, 92 + 16);
		drawItemIcon(graphics, Player.equipped[13], 56, 92 + 16);
		drawItemIcon(graphics, Player.equipped[26], 96, 92 + 16);
		// Here the cursor moves along one row: cursorRow is the slot number 0..2 (x = 15 +
		// cursorRow*40) and cursorCol stays 0.
		if (cursorActive && !confirmOpen) {
		    graphics.setColor(0xff0000);
		    graphics.setClip(startX + cursorRow * 40, startY, 26, 26);
		    graphics.drawRect(startX + cursorRow * 40, startY, 
		    					25, 25);
			if (GameCanvas.consumeKey(32768)) {
				cursorActive = false;
				cursorRow = 0;
				cursorCol = 0;
			}
			// Moving back from slot 0 clamps at 0 rather than leaving the panel; key 32768 is what
			// leaves.
			if (GameCanvas.consumeKey(32770)) {
				cursorRow--;
				if (cursorRow < 0) {
					cursorRow = 0;
					cursorCol = 0;
				}
			}
			// Moving forward clamps at slot 2, so presses walk 0, 1, 2, 2.
			if (GameCanvas.consumeKey(32771)) {
				if (cursorCol == 0 && cursorRow == 0) {
					cursorActive = true;
				}
				cursorRow++;
				if (cursorRow > 2 && cursorActive)
					cursorRow = 2;
			}
			// An empty slot has -1 as its icon value, so the popup opens only on an occupied slot;
			// because of ||, key 16389 is not tested when 16388 was consumed.
			if (GameCanvas.consumeKey(16388) || GameCanvas.consumeKey(16389)) {
				// empty equipment slot: nothing to take off
				if (Player.equipped[0 + 13 * cursorRow] == -1) {
					return;
				}
				confirmOpen = true;
			}
			// Copies the slot's 13 values into a 14-value record and stores the slot number in
			// value 13, which is the category field that drawItemTooltip and drawEquipPanel read
			// from bag items.
			if(cursorActive){
				short[] temp = new short[14];
				for(int idx = 0; idx < 13; idx++)
					temp[idx] = (short)Player.equipped[13 * cursorRow + idx];
				temp[13] = (short)cursorRow;
				drawItemTooltip(graphics, temp, 10, 134 + 10, 154, 94);
			}
		}
		// Runs after the cursor block, so entering the panel with key 32769 only draws the cursor
		// from the next frame on.
		if(!confirmOpen && GameCanvas.consumeKey(32769) && 
			cursorCol == 0 && cursorRow == 0){
		    cursorActive = true;
		}
		if (cursorActive && !confirmOpen&& GameCanvas.consumeKey(16390)) {
			cursorActive = false;
			cursorCol = 0;
			cursorRow = 0;
		}

		// The record is rebuilt here because the tooltip copy above is made only while confirmOpen
		// is false.
		if (confirmOpen) {
			short[] temp = new short[14];
			for (int idx = 0; idx < 13; idx++)
				temp[idx] = (short) Player.equipped[13 * cursorRow + idx];
			temp[13] = (short) cursorRow;
			// Key 16390 closes the popup, but the rest of this block still draws it for the
			// current frame.
			if (GameCanvas.consumeKey(16390)) {
				confirmOpen = false;
			}
			// Both keys wrap subIndex within 0..1.
			if (GameCanvas.consumeKey(32768)) {
				subIndex --;
				if (subIndex < 0) {
					subIndex = 1;
				}
			}
			if (GameCanvas.consumeKey(32769)) {
				subIndex++;
				if (subIndex > 1) {
					subIndex = 0;
				}
			}
			GameScreen.drawPanel(graphics, 60, 110, 120);
			// Entries 0 and 1 are the normal labels and entries 2 and 3 the highlighted ones; row
			// i shows items[i+2] when it is selected.
			String[] items = new String[] {"卸想","取消","xq","gh"};
			for (int i = 0; i < 2; i++) {
				if (i == subIndex)
					GameScreen.groups[0].drawString(items[i + 2], graphics,
						GameCanvas.centerX - GameScreen.groups[0].measureString("使"), 
						GameCanvas.centerY - 50 + i * 20, 0);
				else
					GameScreen.groups[0].drawString(items[i], graphics,
						GameCanvas.centerX - GameScreen.groups[0].measureString("使"), 
						GameCanvas.centerY - 50 + i * 20, 0);
			}
			// Option 0 moves the slot's item into the bag, or shows a message stamped with
			// now()/1000 seconds when the bag is full; option 1 only prints the slot number.
			if (GameCanvas.consumeKey(16388) || GameCanvas.consumeKey(16389)) {
				switch (subIndex) {
					case 0:
						if(Player.bag.size() == Player.bagCapacity){
							GameScreen.messageText = "包裹已满无法卸下!";
							GameScreen.messageSub = null;
							GameScreen.showMessage = true;
							GameScreen.messageStartTime = now() / 1000L;						
						} else {
							// temp was copied before clearEquipped, so the bag receives the item's
							// values even though the slot is emptied right after.
							player.addToBag(temp);
							player.clearEquipped(cursorRow);
						}					
						break;
					case 1:
						System.out.println(cursorRow);
						break;
				}
				// Any confirmation closes the popup and puts the highlight back on the first
				// option.
				subIndex = 0;
				confirmOpen = false;
			}
		}
	}// drawStatsPanel;
	
	/**
	 * Builds a list of the three equipment categories, places each in its own cell with setCell,
	 * and then opens the info popup for the selection.
	 */
	public static void initSkillMenu() {
		mainList = new ScrollableText(4, 2, GameCanvas.font);
		mainList.reset();
		viewRect[0] = 20;
		viewRect[1] = 20;
		viewRect[2] = 80;
		viewRect[3] = 80;
		mainList.setBoundsFrom(viewRect, 0);
		mainList.centerWhenSmall = true;
		mainList.setAlignment(1);
		mainList.customFont = GameScreen.groups[0];
		mainList.addItem("武器");
		mainList.setCell(0,0,0);
		mainList.addItem("服装");
		mainList.setCell(1,0,1);
		mainList.addItem("配饰");
		mainList.setCell(2,0,2);	
		mainList.selected = 0;
		listIndex = mainList.selected;
		// showMenuInfo reads the selected cell of mainList, so it must run after the items and the
		// selection are set.
		showMenuInfo();	
	}

	/**
	 * Draws a 3×4 grid of bag slots for the current page, the stats the player would have if the
	 * selected item were equipped, the grid cursor and the equip/use/discard popup.
	 */
	public static void drawEquipPanel(Graphics graphics) {
		Player player = Player.current;
		int startX = 5;
		int startY = 25;
		int cellSpacing = 28;
		graphics.setColor(0xfac319);
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 3; j++) {
				// getBagItem returns null for an empty index, which is drawn as icon -1 and
				// skipped by drawItemIcon; value 0 of a bag item is its icon.
				drawItemIcon(graphics, player.getBagItem(j+i*3+pageIndex*12) == null ? -1:player.getBagItem(j + i * 3 + pageIndex * 12)[0],
					startX + cellSpacing * j + 1, startY + i * cellSpacing + 1);
				// Cells are 28 pixels apart with 25-pixel frames, so column j starts at x = 5 +
				// 28*j.
				graphics.setClip(startX + cellSpacing * j, startY + i * cellSpacing, 26, 26);
				graphics.drawRect(startX + cellSpacing * j, startY + i * cellSpacing, 25, 25);
			}
		}
		// stat changes if the selected item were equipped, and "equal" flags
		int dAtk = 0, dDef = 0, dCri = 0, dKill = 0, dAbsorb = 0, dHP = 0, dMP = 0;
		int bAtk = 0, bDef = 0, bCri = 0, bKill = 0, bAbsorb = 0, bHP = 0, bMP = 0;
		short atk = player.stats[5];
		short def = player.stats[6];
		short cri = player.stats[8];
		int kill = player.getStat(11);
		int absorb = player.getStat(12);
		short baseHp = player.stats[3];
		short baseMp = player.stats[4];
	   if(cursorActive){
	   	graphics.setColor(0xff0000);
	    graphics.setClip(startX + cursorCol * cellSpacing,
				  startY + cursorRow * cellSpacing, 26, 26);
	    graphics.drawRect(startX + cursorCol * cellSpacing, 
					      startY + cursorRow * cellSpacing, 25, 25);
		if(!inDetail){	    
		    if (GameCanvas.consumeKey(32770)) {
			    cursorCol--;
			    if (cursorCol < 0) {
			    	cursorCol = 0;
		    	}
		    }
		    if (GameCanvas.consumeKey(32771)) {
		    	cursorCol++;
		    	if (cursorCol > 2) {
		    		cursorCol = 2;
		    	}
		    }
		    if (GameCanvas.consumeKey(32768)) {
			    // With a capacity of 12 there is a single page, and moving above row 0 leaves the
			    // grid; otherwise row 0 of page 1 goes to row 3 of page 0, and row 0 of page 0
			    // leaves.
			    if (Player.bagCapacity == 12) {
		  			cursorRow--;
			  	    if (cursorRow < 0) {
						cursorActive = false;
						cursorRow = 0;
						cursorCol = 0;
					}
			    } else {
			    	cursorRow--;
			    	if (cursorRow < 0) {
			    		if (pageIndex == 1) {
           				    cursorRow = 3;
			    			pageIndex = 0;
			    		} else {
							cursorActive = false;
							cursorRow = 0;
							cursorCol = 0;
						}
			    	}
				}
			}
			// Forward row moves: with a capacity of 12 the cursor clamps at row 3; otherwise row 3
			// of page 0 goes to row 0 of page 1 and page 1 clamps at row 3, giving at most 24
			// reachable slots.
			if (GameCanvas.consumeKey(32769)) {				
				if (cursorCol == 0 && cursorRow == 0) {
					cursorActive = true;
				}
				if (Player.bagCapacity == 12) {
				   cursorRow++;
				   if (cursorRow > 3 && cursorActive) {
				    	cursorRow = 3;
				    }								    	
			    } else {
			        cursorRow ++;
			        if (cursorRow > 3 && cursorActive) {
			    		if (pageIndex == 0) {
							cursorRow = 0;
			    			pageIndex = 1;
			    		} else {
			    			cursorRow = 3;
			    		}
			    	}
				} 
			}
		}//if(!inDetail)					    	
			// Deltas are computed only for an occupied slot; items with category 3 or above match
			// no case, so every delta and flag stays 0.
			if (player.getBagItem(cursorCol + cursorRow * 3 + pageIndex * 12) != null && cursorActive) {
				short[] temp = player.getBagItem(cursorCol + cursorRow * 3 + pageIndex * 12);
					// Category 0, 1 or 2 is compared with equipped slot 0, 13 or 26. Value 5 is
					// folded into attack, defense or life depending on the category, as in
					// drawItemTooltip. Example, category 0: item values 5 and 6 of 3 and 7 against
					// equipped 2 and 4 give dAtk = 10 - 6 = 4.
					switch (temp[13]) {
						case 0:	
							dAtk = temp[5] + temp[6] 
							 - (Player.equipped[5] + Player.equipped[6]);
							if(temp[5] + temp[6] != 0 && temp[5] + temp[6] == Player.equipped[5] + Player.equipped[6])
								bAtk = 1;
							dDef = temp[7] - Player.equipped[7];
							if(temp[7] != 0 && temp[7] == Player.equipped[7])
								bDef = 1;
							dCri = temp[10] - Player.equipped[10];
							if(temp[10] != 0 && temp[10] == Player.equipped[10])
								bCri = 1;
							dKill = temp[11] - Player.equipped[11];
							if(temp[11] != 0 && temp[11] == Player.equipped[11])
								bKill = 1;
							dAbsorb = temp[12] - Player.equipped[12];
							if(temp[12] != 0 && temp[12] == Player.equipped[12])
								bAbsorb = 1;							
							dHP = temp[8] - Player.equipped[8];
							if(temp[8] != 0 && temp[8] == Player.equipped[8])
								bHP = 1;
							dMP = temp[9] - Player.equipped[9];
							if(temp[9] != 0 && temp[9] == Player.equipped[9])
								bMP = 1;
							break;
						case 1:
							dAtk = temp[6] - Player.equipped[19];
							if(temp[6] != 0 && temp[6] == Player.equipped[19])
								bAtk = 1;
							dDef = temp[5] + temp[7] - Player.equipped[18] - Player.equipped[20];
							if(temp[5] + temp[7] != 0 && temp[5] + temp[7] 
								== Player.equipped[18] + Player.equipped[20])
								bDef = 1;
							dCri = temp[10] - Player.equipped[23];
							if(temp[10] != 0 && temp[10] == Player.equipped[23])
								bCri = 1;
							dKill = temp[11] - Player.equipped[24];
							if(temp[11] != 0 && temp[11] == Player.equipped[24])
								bKill = 1;
							dAbsorb = temp[12] - Player.equipped[25];
							if(temp[12] != 0 && temp[12] == Player.equipped[25])
								bAbsorb = 1;							
							dHP = temp[8] - Player.equipped[21];
							if(temp[8] != 0 && temp[8] == Player.equipped[21])
								bHP = 1;
							dMP = temp[9] - Player.equipped[22];
							if(temp[9] != 0 && temp[9] == Player.equipped[22])
								bMP = 1;
							break;
						case 2:
							dAtk = temp[6] - Player.equipped[32];
							if(temp[6] != 0 && temp[6] == Player.equipped[32])
								bAtk = 1;
							dDef = temp[7] - Player.equipped[33];
							if(temp[7] != 0 && temp[7] == Player.equipped[33])
								bDef = 1;
							dCri = temp[10] - Player.equipped[36];
							if(temp[10] != 0 && temp[10] == Player.equipped[36])
								bCri = 1;
							dKill = temp[11] - Player.equipped[37];
							if(temp[11] != 0 && temp[11] == Player.equipped[37])
								bKill = 1;
							dAbsorb = temp[12] - Player.equipped[38];
							if(temp[12] != 0 && temp[12] == Player.equipped[38])
								bAbsorb = 1;							
							dHP = temp[5] + temp[8] - Player.equipped[31] - Player.equipped[34];
							if(temp[5] + temp[8] != 0 && temp[5] + temp[8] == Player.equipped[31] + Player.equipped[34])
								bHP = 1;
							dMP = temp[9] - Player.equipped[35];
							if(temp[9] != 0 && temp[9] == Player.equipped[35])
								bMP = 1;
							break;
					}
					// The popup opens only from grid mode; equipMode is chosen from the category
					// so that option 0 equips equipment and uses anything else.
					if(!inDetail && (GameCanvas.consumeKey(32772) 
										|| GameCanvas.consumeKey(16389))){
						if(temp[13] < 3){
							equipMode = true;
						} else {
							equipMode = false;
						}
						inDetail = true;
						subIndex = 0;
					}
				}
		}//if cursorActive
		startX = 95;
		// The right column starts at y = 25 + 12 = 37 with a 16-pixel line step.
		startY += 35 - 23;
		// Each line shows base plus delta, then a rising or falling marker when the delta is
		// nonzero and the equal marker when its b flag is set; life shows current over the changed
		// maximum.
		GameScreen.groups[0].drawString("生命 : " + player.hp + "/" + (baseHp+dHP) +( dHP != 0 ? (dHP > 0 ? " 上":" 下"):"") + (bHP != 0 ? "平":""), graphics, startX, startY, 0);
		GameScreen.groups[0].drawString("内力 : " + player.mp + "/" + (baseMp + dMP) + ( dMP != 0 ? (dMP > 0 ? " 上":" 下"):"") + (bMP != 0 ? "平":""), graphics, startX,
				startY + 16, 0);
		GameScreen.groups[0].drawString("攻击 : " + (atk + dAtk) + ( dAtk != 0 ? (dAtk > 0 ? " 上":" 下"):"") + (bAtk != 0 ? "平":""), graphics, startX,
				startY + 16 + 16, 0);
		GameScreen.groups[0].drawString("防御 : " + (def + dDef) + ( dDef != 0 ? (dDef > 0 ? " 上":" 下"):"") + (bDef != 0 ? "平":""), graphics, startX,
				startY + 16 + 16 + 16, 0);
		GameScreen.groups[0].drawString("暴击 : " + (cri + dCri) + ( dCri != 0 ? (dCri > 0 ? " 上":" 下"):"") + (bCri != 0 ? "平":""), graphics, startX,
				startY + 16 + 16 + 16 + 16, 0);
		GameScreen.groups[0].drawString("斩杀 : " + (kill + dKill) + ( dKill != 0 ? (dKill > 0 ? " 上":" 下"):"") + (bKill != 0 ? "平":""), graphics, startX,
				startY + 16 + 16 + 16 + 16 + 16, 0);
		GameScreen.groups[0].drawString("吸命 : " + (absorb + dAbsorb) + ( dAbsorb != 0 ? (dAbsorb > 0 ? " 上":" 下"):"") + (bAbsorb != 0 ? "平":""), graphics, startX,
				startY + 16 + 16 + 16 + 16 + 16 + 16, 0);
		    
		if (inDetail) {
			if (GameCanvas.consumeKey(16390)) {
				inDetail = false;
			}
			// Both keys wrap subIndex within 0..2.
			if(GameCanvas.consumeKey(32768)){
				subIndex --;
				if(subIndex < 0)
					subIndex = 2;
			}
			if(GameCanvas.consumeKey(32769)){
				subIndex ++;
				if(subIndex > 2)
					subIndex = 0;
			}
			
			GameScreen.drawPanel(graphics, 30, 110, 140);
			// Entries 0..2 are normal labels and 4..6 highlighted ones; for a non-equipment item
			// entry 0 becomes the use label and entry 4 takes the text of entry 7.
			String[] items = new String[] {"装备","丢弃","取消","使用","ab","ef","gh","cd"};
			for(int i = 0; i < 3; i++){
				if(i == 0 && !equipMode)
					items[0] = "使用";
				if(i == 0 && !equipMode)
					items[4] = "cd";
				if(i == subIndex)
					GameScreen.groups[0].drawString(items[i+4], graphics, GameCanvas.centerX - GameScreen.groups[0].measureString("使"), GameCanvas.centerY - 20 + i * 20, 0);
				else
					GameScreen.groups[0].drawString(items[i], graphics, GameCanvas.centerX - GameScreen.groups[0].measureString("使"), GameCanvas.centerY - 20 + i * 20, 0);
			}
			// Only key 16388 confirms here, while the stats popup also accepts 16389.
			if(GameCanvas.consumeKey(16388)){
				switch(subIndex){
					case 0:
						if(equipMode){							
							// The old item is taken out of its slot before the new one is equipped
							// and only then returned to the bag. Every read of the bag item by
							// index happens before removeBagItem.
							short[] temp2 = player.takeEquipped(player.getBagItem(cursorCol + cursorRow * 3 + pageIndex * 12)[13]);
							player.equip(player.getBagItem(cursorCol + cursorRow * 3 + pageIndex * 12)[13],player.getBagItem(cursorCol + cursorRow * 3 + pageIndex * 12));
							if(temp2 != null)
								player.addToBag(temp2);
						}else{
							// A consumable restores life by its value 3 and inner power by its
							// value 5, matching the two amounts drawItemTooltip lists for category
							// 3.
							player.restoreHp(player.getBagItem(cursorCol + cursorRow * 3 + pageIndex * 12)[3]);
							player.restoreMp(player.getBagItem(cursorCol + cursorRow * 3 + pageIndex * 12)[5]);							
						}
						player.removeBagItem(cursorCol + cursorRow * 3 + pageIndex * 12);							
						break;					
					case 1:
						// Discard removes the slot, then falls into case 2, which only breaks;
						// option 2 cancels.
						player.removeBagItem(cursorCol + cursorRow * 3 + pageIndex * 12);
					case 2:
						break;
				}
				// Every confirmed option closes the popup, so the next frame returns to grid
				// navigation.
				inDetail = false;
			}
		}
		// Leaving the grid also resets the page, so re-entering always starts at slot 0.
		if (cursorActive && GameCanvas.consumeKey(16390)) {
			cursorActive = false;
			cursorCol = 0;
			cursorRow = 0;
			pageIndex = 0;
		}
		
		// Key 32769 enters the grid only when the cursor is at the origin, i.e. not already
		// inside.
		if (GameCanvas.consumeKey(32769) && cursorCol == 0 && cursorRow == 0) {
			cursorActive = true;
		}
		
	}// drawEquipPanel;
	
	/**
	 * Shows a 180×160 popup at 30,130 for the selected cell: the name string from skillTable
	 * column col+1, the effect text and the string at col+2, joined with '&', which showPopup sets
	 * as the list's fill character.
	 */
	public static void showMenuInfo() {
			viewRect[0] = 30;
			viewRect[1] = 130;
			viewRect[2] = 180;
			viewRect[3] = 160;
			// Nothing is shown for an empty list or when either selected-cell coordinate is
			// negative.
			if (mainList.count > 0) {
				int row = mainList.cellOfSelected(0);
				int col = mainList.cellOfSelected(1);
				if (row >= 0 && col >= 0) {
					showPopup(GameScreen.strings[Player.skillTable[row][col + 1]] + '&' + describeEffect(row,col) + '&' + GameScreen.strings[Player.skillTable[row][col + 2]], viewRect);
				}
			}
	}// showMenuInfo;
	
	/**
	 * Sizes the list to the total number of entries across all rows of skillTable (rows of 10 and
	 * 12 give 22) and makes it eight lines tall; no items are added here.
	 */
	public static void initSkillList(){
		int count = 0;
		for (int i = 0; i < Player.skillTable.length;i++)
		count+=Player.skillTable[i].length;
		mainList = new ScrollableText(count, 2, GameCanvas.font);
		mainList.reset();
		viewRect[0] = 40;
		viewRect[1] = 30;
		viewRect[2] = 160;
		viewRect[3] = 8 * mainList.lineSpacing;
		mainList.setBoundsFrom(viewRect, 0);
		mainList.centerWhenSmall = true;
		mainList.setAlignment(1);
		mainList.customFont = GameScreen.groups[0];
		mainList.selected = 0;
		listIndex = mainList.selected;
		showSkillInfo();
	}
	
	/**
	 * Draws the player's level, life, inner power and experience, two skill icons at a 30-pixel
	 * pitch and a description box, with a cursor that moves over the two icons.
	 */
	public static void drawSkillPanel(Graphics graphics) {
			Player player = Player.current;
			int startX = 5;
			int startY = 25;
			
			GameScreen.groups[0].drawString("等级 : " + player.stats[2], graphics,
				startX, startY + 16, 0);
			GameScreen.groups[0].drawString(
				"生命 : " + player.hp + "/" + player.stats[3], graphics, startX,
				startY + 16 + 16, 0);
			GameScreen.groups[0].drawString(
				"内力 : " + player.mp + "/" + player.stats[4], graphics, startX,
				startY + 16 + 16 + 16, 0);
			GameScreen.groups[0].drawString(
				"经验 : " + player.stats[7] + "/" + player.nextLevelExp(), graphics, startX,
				startY + 16 + 16 + 16 + 16, 0);
			startX += 85;
			int cellSpacing = 30;
			// Icon indices 35 and 36 of the icon sheet are drawn for the two skill cells.
			int[] skills = {35,36};
			graphics.setColor(0xfac319);
			for (int j = 0; j < 2; j++) {
				drawItemIcon(graphics, skills[j],
					startX + 1 + cellSpacing * j, startY + 1);
				graphics.setClip(startX + cellSpacing * j, startY, 26, 26);
				graphics.drawRect(startX + cellSpacing * j, startY, 25, 25);
			}
			graphics.setClip(7, 103, 164, 71);
			graphics.drawRect(7, 103, 163, 70);
			// Only the column changes here (0..1); the row stays 0, so the first press of key
			// 32768 leaves the panel.
			if (cursorActive) {
				graphics.setColor(0xff0000);
				graphics.setClip(startX + cursorCol * cellSpacing, startY + cursorRow * cellSpacing, 26, 26);
				graphics.drawRect(startX + cursorCol * cellSpacing, startY + cursorRow * cellSpacing, 25, 25);
				if (GameCanvas.consumeKey(32770)) {
					cursorCol--;
					if (cursorCol < 0) {
						cursorCol = 0;
					}
				}
				if (GameCanvas.consumeKey(32771)) {
					cursorCol++;
					if (cursorCol > 1) {
						cursorCol = 1;
					}
				}
				if (GameCanvas.consumeKey(32768)) {
					cursorRow--;
					if (cursorRow < 0) {
						cursorActive = false;
						cursorRow = 0;
						cursorCol = 0;
					}
				}
				if(cursorActive){
					graphics.setClip(8, 103+2, 163, 70);
					// The description string is GameScreen.strings[52 + cursorCol]: 52 for the
					// first icon and 53 for the second.
					drawWrappedText(graphics, 8, 103+2, GameScreen.strings[50 + cursorCol+2], 156);
				}
			}
			if (GameCanvas.consumeKey(32769) && cursorCol == 0 && cursorRow == 0) {
				cursorActive = true;
			}
			// Either key 16390 or 16389 leaves the cursor mode and resets it to the origin.
			if (cursorActive && (GameCanvas.consumeKey(16390) || GameCanvas.consumeKey(16389))) {
				cursorActive = false;
				cursorCol = 0;
				cursorRow = 0;
			}
	}// drawSkillPanel;	
		
	/**
	 * Like showMenuInfo but at 40,200 in a 160×80 box, without the name string: only the effect
	 * text and the string at column col+2.
	 */
	public static void showSkillInfo(){
			viewRect[0] = 40;
			viewRect[1] = 200;
			viewRect[2] = 160;
			viewRect[3] = 80;				
			if (mainList.count > 0) {
				int row1 = mainList.cellOfSelected(0);
				int col1 = mainList.cellOfSelected(1);
				if (row1 >= 0 && col1 >= 0) {
				showPopup(describeEffect(row1,col1) + "&" + GameScreen.strings[Player.skillTable[row1][col1 + 2]], viewRect);
			}
		}			
	}//showSkillInfo;
	
	/**
	 * Each call replaces popupList with a new one-item list, so only the latest message is kept;
	 * '&' inside msg is set as the fill character.
	 */
	public static void showPopup(String msg, int[] viewRect) {
		popupList = new ScrollableText(1, 0, GameCanvas.font);
		popupList.reset();
		popupList.setBoundsFrom(viewRect, 0);
		popupList.centerWhenSmall = true;
		popupList.setFillChar('&');
		popupList.addItem(msg);
	}

	/**
	 * Row 0 reads skillTable columns col+7, col+8 and col+9, row 1 reads col+6, col+8 and col+9;
	 * only positive values are appended, and any other row yields an empty string. The '&' before
	 * the second part is the popup fill character.
	 */
	public static String describeEffect(int row,int col){
		String desc = "";
		switch(row){
			case 0:
				if(Player.skillTable[row][col+7]>0)
				desc = desc + "防力加"+Player.skillTable[row][col+7];
				if(Player.skillTable[row][col+8]>0)
				desc = desc + "&回血" + Player.skillTable[row][col+8]+" ";
				if(Player.skillTable[row][col+9]>0)
				desc = desc + "回魔" + Player.skillTable[row][col+9];
				break;
			case 1:
				if(Player.skillTable[row][col+6]>0)
				desc = desc + "武力加" + Player.skillTable[row][col+6]+" ";
				if(Player.skillTable[row][col+8]>0)
				desc = desc + "&回血" + Player.skillTable[row][col+8]+" ";
				if(Player.skillTable[row][col+9]>0)
				desc = desc + "回魔" + Player.skillTable[row][col+9];
				break;
		}
		return desc;
	}
	
	/**
	 * Fills h/5 stripes 5 pixels tall, each darker by channel/rectCount per channel. Example:
	 * 0x1584cb with h = 100 gives 20 stripes and red 21 drops by 1 per stripe, reaching 2 at the
	 * last. For h under 5 nothing is drawn, and h%5 leftover rows stay unfilled.
	 */
	public static void fillGradient(Graphics graphics, int color, int x,int y, int w, int h) {
        int colorR = (color & 0x00ff0000) >> 16;
        int colorG = (color & 0x0000ff00) >> 8;
        int colorB = (color & 0x000000ff) >> 0;
        int rectCount = h / 5;
        for (int i = 0; i < rectCount; i++) {
            graphics.setColor((colorR - colorR / rectCount * i) << 16
                | (colorG - colorG / rectCount * i) << 8
                | colorB - colorB / rectCount * i);
            graphics.fillRect(x, y + i * 5, w, 5);
        }
    }
	
	/**
	 * button.png holds two 19-pixel-tall frames stacked vertically; a 46×19 clip shows the top
	 * frame for mode 0, and shifting the image up 19 pixels shows the bottom one for mode 1.
	 */
	public static void drawButton(Graphics graphics, int x, int y, int flipMode) {
		switch (flipMode) {
			case 0:
				graphics.setClip(x, y, 46, 19);
				graphics.drawImage(buttonImage, x, y, 0);
				break;
			case 1:
				graphics.setClip(x, y, 46, 19);
				graphics.drawImage(buttonImage, x, y - 19, 0);
				break;
		}
	}
	
	/**
	 * Clears the screen, fills the body with the gradient and draws three tabs (screenWidth-10)/3
	 * pixels apart; e.g. a width of 240 gives 76, so tabs at x = 3, 79 and 155.
	 */
	public static void drawTabs(Graphics graphics, int activeTab) {
		String[] tabNames = { "状态", "物品", "技能", "是啊", "的美", "游戏" };
		GameCanvas.fillScreen(0);
		fillGradient(graphics, 0x1584cb, 3, 23, GameCanvas.screenWidth - 6,
		GameCanvas.screenHeight - 48);
		int cellWidth = (GameCanvas.screenWidth - 10) / 3;
		for (int i = 0; i < 3; i++) {
			// The active tab uses the top half of the tab image and the label at tabNames[i+3];
			// the others use the bottom half (image drawn at y -23) and tabNames[i].
			if (i == activeTab) {
				graphics.setClip(3 + i * cellWidth, 0, 56, 23);
				graphics.drawImage(tabImage, 3 + i * cellWidth, 0, 0);
				GameScreen.groups[1].drawString(tabNames[i + 3], graphics, 24 + i * cellWidth, 14, 0);
			} else {
				graphics.setClip(3 + i * cellWidth, 0, 56, 23);
				graphics.drawImage(tabImage, 3 + i * cellWidth, -23, 0);
				GameScreen.groups[1].drawString(tabNames[i], graphics, 24 + i * cellWidth, 14, 0);
			}
		}
		// Two soft-key buttons: one 80 pixels left of center in frame 0, one 34 pixels right of
		// center in frame 1.
		drawButton(graphics, GameCanvas.centerX - 80, GameCanvas.screenHeight - 23, 0);
		drawButton(graphics, GameCanvas.centerX + 34, GameCanvas.screenHeight - 23, 1);
	}// drawTabs;
	
	public static void drawItemIcon(Graphics graphics, int iconIndex, int x, int y) {
		if (iconImage == null ||iconIndex == -1)
			return;
		// icon sheet has 7 icons of 24x24 per row
		graphics.setClip(x, y, 24, 24);
		// The sheet is shifted so that icon n shows in the 24×24 clip: n = 9 is column 2, row 1,
		// drawn at x-48, y-24.
		graphics.drawImage(iconImage, x - iconIndex % 7 * 24, y - iconIndex / 7 * 24, 0);
	}
	
	/**
	 * Builds "name:" plus the nonzero bonuses of the item's category and draws it character by
	 * character; value 1 indexes GameScreen.strings and value 13 is the category (0..2 equipment,
	 * 3 consumable).
	 */
	public static void drawItemTooltip(Graphics graphics, short[] item, int x, int y,int w, int h) {
		// Icon -1 marks an empty record, which draws nothing.
		if (item == null || item[0] == -1)
			return;
		String str = GameScreen.strings[item[1]] + ":";
		switch (item[13]) {
			case 0:
				if(item[6] + item[5] > 0)
					str += "攻击+" + (item[6] + item[5]) + ".";
				if(item[7] > 0)
					str += "防御+" + item[7] + ".";	
				if(item[10] > 0)
					str += "暴击+" + item[10] + ".";
				if(item[11] > 0)
					str += "斩杀+" + item[11] + ".";
				if(item[12] > 0)
					str += "吸命+" + item[12] + ".";
				if(item[8] > 0)
					str += "生命上限+" + item[8] + ".";	
				if(item[9] >0)
					str += "内力上限+" + item[9] + ".";
				break;
			case 1:
				if(item[6] > 0)
					str += "攻击+" + item[6] + ".";
				if(item[7] + item[5] > 0)
					str += "防御+" + (item[7]+item[5]) + ".";
				if(item[10] > 0)
					str += "暴击+" + item[10] + ".";
				if(item[11] > 0)
					str += "斩杀+" + item[11] + ".";
				if(item[12] > 0)
					str += "吸命+" + item[12] + ".";
				if(item[8] > 0)
					str += "生命上限+" + item[8] + ".";	
				if(item[9] >0)
					str += "内力上限+" + item[9] + ".";
				break;
			case 2:
				if(item[6] > 0)
					str += "攻击+" + item[6] + ".";
				if(item[7] > 0)
					str += "防御+" + item[7] + ".";
				if(item[10] > 0)
					str += "暴击+" + item[10] + ".";
				if(item[11] > 0)
					str += "斩杀+" + item[11] + ".";
				if(item[12] > 0)
					str += "吸命+" + item[12] + ".";
				if(item[8] + item[5] > 0)
					str += "生命上限+" + (item[8]+item[5]) + ".";
				if(item[9] > 0)
					str += "内力上限+" + item[9] + ".";
				break;
			case 3:
				if(item[3] > 0)
					str += "恢复生命+" + item[3] + ".";
				if(item[5] > 0)
					str += "恢复内力+" + item[5] + ".";
				break;
		}
		if (str != null) {
			int len = str.length();
			int index = 0;
			char[] ch = new char[len];
			for (int i = 0; i < len; i++) {
				ch[i] = str.charAt(i);
			}
			int line = 0;
			graphics.setColor(0xb7892c);
			// The clip is a fixed 154×34 whatever h is, so only about two lines of the default
			// font show.
			graphics.setClip(x,y,154,34);
			for (int i = 0; i < len; i++) {
			    graphics.drawChar(ch[i], x + 6 + index,	y + 2 + line * Font.getDefaultFont().getHeight(), 0);
			    index += Font.getDefaultFont().charWidth(ch[i]);
			    // The wrap test comes after a character is drawn and advanced, so a line can run
			    // up to one glyph past w-20 before breaking.
			    if (index > w - 20) {
			    	line++;
			    	index = 0;
			    }
			}
		}
	}//drawItemTooltip;
	
	/**
	 * Same per-character wrapping as the tooltip, with a line break once the advance passes
	 * maxWidth-20, but it sets no clip of its own.
	 */
	public static void drawWrappedText(Graphics graphics, int startX,
		int startY, String text, int maxWidth) {
		int len = text.length();
		int index = 0;
		char[] ch = new char[len];
		for (int i = 0; i < len; i++) {
			ch[i] = text.charAt(i);
		}
		int line = 0;		
		graphics.setColor(0xb7892c);
		for (int i = 0; i < len; i++) {
			graphics.drawChar(ch[i], startX + 6 + index, startY + 2 + line
			* Font.getDefaultFont().getHeight(), 0);
		    index += Font.getDefaultFont().charWidth(ch[i]);
		    if (index > maxWidth - 20) {
				line++;
				index = 0;
			}
		}
	}

	/**
	 * Next entry of strings that paint decodes; one entry per frame until all 20 are done.
	 */
	private int decodeIndex = 0;	
	/**
	 * frameDelay is the frame time in milliseconds and durationMs the splash length; elapsedMs
	 * grows by frameDelay per shown frame, so the splash lasts 2048/64 = 32 frames.
	 */
	private int frameDelay;
	private long durationMs;
	private static long elapsedMs = 0;
	/**
	 * Set by the MIDlet constructor; the static display and exit helpers depend on it.
	 */
	private static MIDlet midlet;
	private Image logo;
	/**
	 * decryptData rejects input whose first byte differs from this value.
	 */
	private byte seedByte = 2;

	/** sbox */
	private final byte[] sbox = new byte[256];

	/** RC4 key index 1 */
	private int rcI;

	/** RC4 key index 2 */
	private int rcJ;

	/** SHA state word A */
	private int hashA;

	/** SHA state word B */
	private int hashB;

	/** SHA state word C */
	private int hashC;

	/** SHA state word D */
	private int hashD;

	/** SHA state word E */
	private int hashE;

	/** Total number of bits processed so far */
	private long byteCount;

	/** Number of bytes currently in the block buffer */
	private int bufLen;

	/** 64-byte block buffer */
	private byte[] block;

	/** 80-word message schedule */
	private int[] schedule;

	/**
	 * Stays 0 until run() finishes the splash; now(), currentDisplayable(), getResourceStream()
	 * and paint() all branch on it.
	 */
	private static int launchCount = 0;
	
	 /** Cached check values */
    private static int checkValue0 = -958357483;
    private static long checkValue1 = 19526;
    
    private static int checkValue2 = 325837835;
    private static long checkValue3 = 19545;
    
    private static int checkValue4 = 1654294807;
    private static long checkValue5 = 1867370200;
    
    private static int checkValue6 = 298961889;
    private static long checkValue7 = 1430561264;
    
    private static int checkValue8 = 251978846;
    private static long checkValue9 = 1867370200;
    
    private static int checkValue10 = -1868310297;
    private static long checkValue11 = -582408845;
    
    private static int checkValue12 = -2052725989;
    private static long checkValue13 = 3172254;
    
    private static int checkValue14 = -582408845;
    private static long checkValue15 = 466620299;
    
    private static int checkValue16 = 163930757;
    private static long checkValue17 = 934281994;
    
    private static int checkValue18 = -126577053;
    private static long checkValue19 = -126577053;
	 // Cache for strings and data 
 private static String[] strings = new String[20]; 
 /** Encrypted resource data, read from "/_bb" */
 private static byte[] data = new byte[0x1317]; 

    static {
    	// Loads the encrypted resource once at class load with a single read into the fixed-size
    	// buffer; exceptions are ignored, so loadData later fails on the unchanged buffer and
    	// exits.
    	try {
    		InputStream in = "".getClass().getResourceAsStream("/_bb");
    		in.read(data);
    		in.close();
    	} catch (Exception e) {
    	}
    }

    /** Offset of the logo image inside the decrypted data */
    private static final int LOGO_OFFSET = 80;

    /*
     * Parses the decrypted data into strings and the logo image
     */
    private void setData(byte[] decryptedData) {
    	// Reads 20 big-endian 4-byte ints from the start of the data (bytes 00 00 01 02 give
    	// "258"), which fills exactly the first 80 bytes, so the logo image starts at LOGO_OFFSET
    	// and runs to the end.
    	data = decryptedData;
    	int index = 0;

    	// Parse strings
    	for (int i = 0; i < strings.length; i++) {
    		int len = (data[index] & 0xFF) << 24
    		| (data[index + 1] & 0xFF) << 16
    		| (data[index + 2] & 0xFF) << 8
    		| (data[index + 3] & 0xFF);
    		strings[i] = "" + len;
    		index += 4;
    	}

    	// Create logo image
    	int logoOffset = LOGO_OFFSET;
    	// A null data array makes the parsing above throw first; any exception here reaches
    	// loadData, which clears data and destroys the MIDlet.
    	logo = Image.createImage(data, logoOffset, data.length - logoOffset);
    	data = null;

    	if (logo == null) {
    		midlet.notifyDestroyed();
    	}
    }

    /*
     * RC4 key schedule
     */
    private void initKeyState(byte[] key) {
    	// RC4 key scheduling: start from the identity permutation and swap by the running sum of
    	// state and key bytes.
    	for (int i = 0; i < 256; i++) {
    		sbox[i] = (byte) i;
    	}
    	int j = 0;
    	for (int i = 0; i < 256; i++) {
    		// The state bytes are signed, but the & 0xff keeps j in 0..255.
    		j = (j + sbox[i] + key[i % key.length]) & 0xff;
    		byte swap = sbox[i];
    		sbox[i] = sbox[j];
    		sbox[j] = swap;
    	}
    	rcI = 0;
    	rcJ = 0;
    }

    /*
     * decode string Decodes an obfuscated string
     */
    private String decodeString(String str) {
    	// Each character has 1 subtracted and is then XORed with its position; e.g. code 0x45 at
    	// position 3 becomes 0x44 ^ 3 = 0x47.
    	char[] chars = new char[str.length()];
    	str.getChars(0, str.length(), chars, 0);
    	int offset = (char) 0;
    	for (int i = 0; i < chars.length; i++) {
    		chars[i] = (char) ((chars[i] - 1) ^ (offset++));
    	}
    	return new String(chars);
    }

    /**
     * Apply RC4 keystream
     */
    private void applyKeystream(byte[] input, int start, byte[] output, int outputStart, int length) {
        // RC4 output generation; rcI and rcJ are saved at the end, so consecutive calls continue
        // one keystream.
        int i = rcI;
        int j = rcJ;

        for (int k = 0; k < length; k++) {
            i = (i + 1) & 0xff;
            j = (j + sbox[i]) & 0xff;

            byte swap = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = swap;

            // Each output byte is the input XORed with the state byte at (sbox[i]+sbox[j]) & 0xff,
            // which also absorbs the sign of the bytes.
            output[outputStart + k] = (byte) (input[start + k]
            		^ sbox[(sbox[i] + sbox[j]) & 0xff]);
        }

        rcI = i;
        rcJ = j;
    }

    /**
     * Loads the SHA-1 starting words and fresh buffers; finishDigest drops the buffers, so this
     * must run before every new digest.
     */
    private final void initSha() {
        hashA = 0x67452301;
        hashB = 0xefcdab89;
        hashC = 0x98badcfe;
        hashD = 0x10325476;
		hashE = 0;
		byteCount = 0;
		bufLen = 0;
		hashE = 0xc3d2e1f0;
		block = new byte[64];
		schedule = new int[80];
    }

    private static void putIntBE(byte[] buf, int off, int val) {
    	buf[off] = (byte) (val >>> 24);
    	buf[off + 1] = (byte) (val >>> 16);
    	buf[off + 2] = (byte) (val >>> 8);
    	buf[off + 3] = (byte) val;
    }

    /**
     * SHA-1 compression of one 64-byte block from data at offset into the five state words.
     */
    private void processBlock(byte[] data, int offset) {
        int a = hashA;
        int b = hashB;
        int c = hashC;
        int d = hashD;
        int e = hashE;

        int[] w = schedule;

        for (int i = 0; i < 16; i++) {
            // The first byte needs no mask: shifting it by 24 pushes its sign-extension bits out
            // of the int.
            w[i] = (data[offset] << 24)
                | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8)
                | (data[offset + 3] & 0xFF);
            offset += 4;
        }

        // Expands the 16 words to 80, each the XOR of four earlier words rotated left by 1.
        for (int i = 16; i < 80; i++) {
            int temp = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = (temp << 1) | (temp >>> 31);
        }

        int i;

        // Four groups of 20 steps using the choose, parity, majority and parity functions with
        // their own constants.
        for (i = 0; i < 20; i++) {
        	int temp = (a << 5) | (a >>> 27);
            temp += (b & c) | (~b & d);
            temp += e + w[i] + 0x5a827999;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }

        for (; i < 40; i++) {
        	int temp = (a << 5) | (a >>> 27);
            temp += (b ^ c ^ d);
            temp += e + w[i] + 0x6ed9eba1;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }

        for (; i < 60; i++) {
        	int temp = (a << 5) | (a >>> 27);
            temp += (b & c) | (b & d) | (c & d);
            temp += e + w[i] + 0x8f1bbcdc;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }

        for (; i < 80; i++) {
        	int temp = (a << 5) | (a >>> 27);
            temp += (b ^ c ^ d);
            temp += e + w[i] + 0xca62c1d6;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }

        hashA += a;
        hashB += b;
        hashC += c;
        hashD += d;
        hashE += e;
        // Counts bits, not bytes: 512 per block, which finishDigest needs for the length field.
        byteCount += 512;
    }

    /**
     * Pads with 0x80 and zeros to byte 56, writes the 64-bit bit count and processes the last
     * block. Example: 60 pending bytes need an extra all-padding block, while 55 fit in one.
     */
    private final void finishDigest(byte[] out, int outOffset) {
        byte[] buf = block;
        if (buf != null) {
            int len = bufLen;

            // byteCount covers only full blocks, so the pending bytes are added as len*8 bits.
            long totalBits = byteCount + (len << 3);

            buf[len++] = (byte) 0x80;

            if (len > 56) {
                while (len < 64)
                    buf[len++] = 0;
                processBlock(buf, 0);
                len = 0;
            }

            while (len < 56)
                buf[len++] = 0;

            putIntBE(buf, 56, (int) (totalBits >> 32));
            putIntBE(buf, 60, (int) totalBits);
            processBlock(buf, 0);
            // The buffers are dropped, so a second call skips padding and only writes the state
            // words again.
            block = null;
            schedule = null;
        }

        putIntBE(out, outOffset, hashA);
        putIntBE(out, outOffset + 4, hashB);
        putIntBE(out, outOffset + 8, hashC);
        putIntBE(out, outOffset + 12, hashD);
        putIntBE(out, outOffset + 16, hashE);
    }

    /**
     * Returns the 20-byte SHA-1 value of everything fed since initSha.
     */
    private final byte[] digest() {
        byte[] digest = new byte[20];
        finishDigest(digest, 0);
        return digest;
    }

    /**
     * Tops up a partial block first, hashes whole 64-byte blocks straight from the caller's array,
     * then keeps the remainder. Example: 7 buffered bytes plus 100 new ones give a block from 57
     * of them, and 43 are kept.
     */
    private final void updateDigest(byte[] data, int offset, int length) {
        if (bufLen > 0) {
            int available = 64 - bufLen;
            if (length >= available) {
                System.arraycopy(data, offset, block, bufLen, available);
                processBlock(block, 0);
                bufLen = 0;
                offset += available;
                length -= available;
            }
        }

        while (length >= 64) {
            processBlock(data, offset);
            offset += 64;
            length -= 64;
        }

        System.arraycopy(data, offset, block, bufLen, length);
        bufLen += length;
    }

    /*
     * Current time in milliseconds, or 0 while the splash has not finished
     */
    public static long now() {
    	// Returns 0 until the splash ends, so message timestamps taken from it during the splash
    	// are 0.
    	if (launchCount < 1) {
    		return 0L;
    	}
    	return System.currentTimeMillis();
    }

    /*
     * Current displayable, or null while the splash has not finished
     */
    public static Displayable currentDisplayable() {
        // Returns null while nothing is shown or the splash is still running.
        if (Display.getDisplay(midlet).getCurrent() == null) {
            return null;
        }

        if (launchCount < 1) {
            return null;
        }

        return Display.getDisplay(midlet).getCurrent();
    }

    /*
     * Marks the splash as finished
     */
    private void incrementLaunch() {
        launchCount++;
    }
    
    /**
     * Reads a big-endian int; every byte is masked, unlike in processBlock.
     */
    private static int readIntBE(byte[] buf, int off) {
    	return ((buf[off] & 0xFF) << 24)
        | ((buf[off + 1] & 0xFF) << 16)
        | ((buf[off + 2] & 0xFF) << 8)
        | (buf[off + 3] & 0xFF);
    }

    /**
     * Byte 0 must equal seedByte; bytes 1..7 plus keymat hash to the RC4 key. The rest is
     * decrypted, and the last 20 decrypted bytes must be the SHA-1 of the 8 header bytes plus all
     * decrypted bytes before them. Decrypted bytes 0..3 hold the output length and bytes 4..7 must
     * be -1.
     */
    private byte[] decryptData(byte[] keymat, byte[] in) {
    	int inLen = in.length;

    	// 36 is the minimum: 8 header bytes, 8 length and flag bytes and a 20-byte check value.
    	if (inLen < 36 || in[0] != seedByte)
    		throw new IllegalArgumentException();

    	initSha();
    	updateDigest(in, 1, 7);
    	updateDigest(keymat, 0, keymat.length);
    	initKeyState(digest());

    	byte[] bytes = new byte[inLen - 8];
    	applyKeystream(in, 8, bytes, 0, inLen - 8);
    	initSha();
    	updateDigest(in, 0, 8);
    	// Hashes inLen-28 decrypted bytes, i.e. all but the final 20; with inLen = 100 that is 72
    	// of 92.
    	updateDigest(bytes, 0, inLen - 28);
    	byte[] hash = digest();
    	for (int i = 0; i < 20; i++) {
    		if (hash[i] != bytes[inLen - 28 + i])
    			throw new IllegalArgumentException();
    	}

    	int len = readIntBE(bytes, 0);
    	int checksum = readIntBE(bytes, 4);
    	byte[] out = new byte[len];
    	if (checksum == -1) {
    		// Copies inLen-36 payload bytes from offset 8 into an array sized by the stored
    		// length, so that length must be at least inLen-36.
    		System.arraycopy(bytes, 8, out, 0, inLen - 36);
    		return out;
    	}

    	throw new IllegalArgumentException();
    }

    /*
     * Builds the key from two encoded strings and decrypts the resource data
     */
    private byte[] loadKeyData() {
    	// Concatenates two decoded 8-character strings into 16 bytes of key material; any failure
    	// returns null.
    	try {
    		byte[] keyMaterial = new byte[16];
    		System.arraycopy(decodeString("bdg5116c").getBytes(), 0, keyMaterial, 0, 8);
    		System.arraycopy(decodeString("78b3=>hc").getBytes(), 0, keyMaterial, 8, 8);
    		return decryptData(keyMaterial, data);
    	} catch (Exception e) {
    	}
    	return null;
    }

    /*
     * Decrypts the resource data, parses the strings and loads the logo
     */
    private void loadData() {
    	try {
    		byte[] decrypted = loadKeyData();
    		// A null result from loadKeyData makes setData throw, which lands in the catch below
    		// and exits the MIDlet.
    		setData(decrypted);
		} catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Create effect with outline
     */
    private static final void DrawEffect(Graphics g, String text, int x, int y) {
        // Draw black outline
        g.setColor(0x000000);
        // Draws the text in black at the four one-pixel offsets to make an outline, then in white
        // on top.
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);

        // Draw white text on top
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /*
     * Called when the splash ends - initializes the midlet and shows the game
     */
    public void destroyGame() throws Exception {
    	((CMidlet) midlet).initialize();
    	((CMidlet) midlet).showGame();
    }

    private void update() {
    }

    /**
     * Leaves all static state unchanged, so the static helpers keep using whatever MIDlet a
     * previous constructor stored.
     */
    public GameCanvas2() {
    }

    /*
     * Constructor - initializes midlet, loads data, sets display to fullscreen
     */
    public GameCanvas2(MIDlet m) {
    	frameDelay = 64;
    	durationMs = 2048L;
    	elapsedMs = 0L;
    	// midlet is set before loadData because a failed load calls midlet.notifyDestroyed.
    	midlet = m;
    	loadData();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /*
     * Splash loop - repaints until the splash duration has elapsed
     */
    public void run() {
    	// Time advances only while the canvas is shown, and always by frameDelay rather than the
    	// measured time, so slow frames still count as 64 ms.
    	long lastFrameTime;
    	while (elapsedMs < durationMs) {
    		if (isShown()) {
    			lastFrameTime = System.currentTimeMillis();

    			update();

                // Render frame
    			repaint();
    			serviceRepaints();
    			int frameTime = (int) (System.currentTimeMillis() - lastFrameTime);
    			// A frame shorter than frameDelay sleeps for the rest of it, keeping about 64 ms
    			// per frame.
    			if (frameTime < frameDelay) {
    				try {
    					Thread.sleep(frameDelay - frameTime);
    				} catch (Exception e) {
    					// Ignore sleep interruption
    				}
    				elapsedMs += frameDelay;
    			} else {
    				elapsedMs += frameDelay;
    			}
    		}
    	}

    	// Ends the splash: paint stops drawing the logo and the static helpers start returning
    	// real values.
    	incrementLaunch();

    	try {
    		// Errors while starting the game are ignored.
    		destroyGame();
    	} catch (Exception e) {
    	}
    }

    /*
     * Start game loop Creates and starts the thread running the splash loop
     */
    public void startLoop() {
    	new Thread(this).start();
    }

    /*
     * Renders the logo while the splash is running
     */
    public void paint(Graphics g) {
    	if (launchCount < 1) {
            // Decode one string per frame
    		if (decodeIndex < 20) {
    			// setData filled these slots with decimal strings; after 20 painted frames all of
    			// them have been passed through decodeString.
    			strings[decodeIndex] = decodeString(strings[decodeIndex]);
    			decodeIndex++;
    		}

            // Draw black background
    		g.setColor(0x000000);
    		g.fillRect(0, 0, (this).getWidth(), (this).getHeight());

    		g.setColor(0xFFFFFF);
    		if (logo != null) {
    			g.drawImage(logo, (this).getWidth() / 2, (this).getHeight() / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
    		}
    		return;
    	}
    }

    /*
     * Returns true if the hash of string 16 does not match its check value
     */
    public static boolean verifyKey0() {
    	// Returns true on a mismatch; elapsedMs ends the splash at exactly 2048 (32 × 64), and
    	// that value is subtracted from the hash before comparing.
    	return checkValue16 != hashString(strings[16]) - elapsedMs;
    }

    /*
     * Returns true if the hash of string 1 does not match its check value
     */
    public static boolean verifyKey1() {
    	return checkValue1 != hashString(strings[1]) - elapsedMs;
    }

    /*
     * Returns true if the hash of string 13 does not match its check value
     */
    public static boolean verifyKey2() {
    	return checkValue13 != hashString(strings[13]) - elapsedMs;
    }

    /**
     * Folds the bytes from last to first as hash*0x93 XOR byte, starting at 0x93 and wrapping on
     * overflow; a single byte 1 gives 147*147 ^ 1 = 21608, and an empty string gives 147.
     */
    private static final int hashString(String str) {
        byte[] data = str.getBytes();
        int hash = 0x93;
        try {
            for (int i = data.length; i > 0;)
            	hash = (hash * 0x93) ^ data[--i];
        } catch (Exception e) {
        }
        return hash;
    }

	/**
	 * Returns null during the splash; with a class it delegates to that class, otherwise it makes
	 * the path absolute ("a.png" becomes "/a.png") and resolves it through String's class.
	 */
	public static InputStream getResourceStream(Class c, String path) {
        if (launchCount < 1) {
            return null;
        }

        if (c != null) {
        	return c.getResourceAsStream(path);
        }

        if (!path.startsWith("/")) {
            path = "/" + path;
        }
    	return "".getClass().getResourceAsStream(path);
    }
}
