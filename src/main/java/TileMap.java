/*
 * Holds the state of the level in play as static fields shared with GameScreen, ItemSelector and
 * the Actor pool. loadMap must run before startLevel: loadMap fills the tile grid, enemy rows and
 * item list, and startLevel turns them into pooled Actors and sets up the hero's GameData. After
 * that, render runs once per frame: it reads keys, moves the hero through step, hits enemies
 * through strikeEnemy or castSkill, and lets enemies act through moveEnemies. It then draws the
 * map, items and actors through a camera offset. unloadMap hands the actors back to the pool.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The level in play, read from /res/l<n>: a grid of 16-pixel tiles (0 floor, 1 wall, 2 exit),
 * the hero's start, the enemies with their stats and the items lying on the map. render plays
 * one frame: the hero moves a tile at a time, faster while a direction is held, and strikes an
 * enemy he moves into; enemies close in and strike back.
 */
public class TileMap {

   /**
    * Actor positions are kept in pixels and are always multiples of this, so dividing by it gives
    * the tile.
    */
   static final int TILE = 16;

   // two background numbers per level for /bg/l<n>.png
   static int[] bgIndexTable = { 0, 1, 2, 3, 4, 5 };

   /**
    * Red overlay after the hero is hit, timed by flashTicks.
    */
   static boolean flashing;

   static boolean levelReady;

   static boolean loaded;

   /**
    * Set by initBuffer and used for the camera clamp and the size of the flash overlay.
    */
   static int viewWidth;

   static int viewHeight;

   static int cols;

   static int rows;

   /**
    * Row-major grid; tile (col, row) is at row * cols + col.
    */
   static byte[] tiles;

   static int startCol;

   static int startRow;

   // actor type, column, row, hp, attack, defence and exp of each enemy
   static short[][] enemyData;

   // each item's 14 values, then its column and row
   static Vector items;

   /**
    * The map item under the hero, set by step and read by ItemSelector while the pick-up prompt is
    * open.
    */
   static short[] pickedItem;

   static Actor hero;

   /**
    * The action the hero's animation was last started for; render compares it with player.action.
    */
   static int heroAnimation;

   static Vector enemies = new Vector();

   static int kills;

   static int tick;

   static int heldTicks;

   static int flashTicks;

   /**
    * Makes one buffer per fadeAlphas entry, each 240 by 320 ints whatever w and h are, filled with
    * that alpha value.
    */
   public static void initBuffer(int w, int h) {
      viewWidth = w;
      viewHeight = h;
      GameCanvas.frameBuffers = new int[GameCanvas.fadeAlphas.length][];
      for (int k = 0; k < GameCanvas.frameBuffers.length; k++) {
         int[] buffer = new int[240 * 320];
         for (int i = 0; i < buffer.length; i++) {
            buffer[i] = GameCanvas.fadeAlphas[k];
         }
         GameCanvas.frameBuffers[k] = buffer;
      }
   }

   public static void loadMap(DataInputStream in) throws Exception {
      cols = in.readByte();
      rows = in.readByte();
      tiles = new byte[cols * rows];
      in.readFully(tiles);
      startCol = in.readByte();
      startRow = in.readByte();
      enemyData = new short[in.readByte()][7];
      for (int i = 0; i < enemyData.length; i++) {
         for (int j = 0; j < 7; j++) {
            // The first three values (type, column, row) are stored as bytes and the four stats as
            // shorts.
            enemyData[i][j] = j < 3 ? in.readByte() : in.readShort();
         }
      }
      items = new Vector();
      for (int n = in.readByte(); n > 0; n--) {
         // Column and row are read first but kept at 14 and 15, after the 14 item values, so the
         // first 14 shorts match a bag item.
         short[] item = new short[16];
         item[14] = in.readByte();
         item[15] = in.readByte();
         for (int j = 0; j < 14; j++) {
            item[j] = in.readShort();
         }
         items.addElement(item);
      }
   }

   public static void unloadMap() {
      if (hero != null) {
         // Releasing with reset gives the slot a fresh GameData, so the next actor in it does not
         // inherit the player's data.
         hero.release(true);
         hero = null;
      }
      for (int i = 0; i < enemies.size(); i++) {
         ((Actor) enemies.elementAt(i)).release(true);
      }
      enemies.removeAllElements();
      tiles = null;
   }

   public static void startLevel() {
      // A loaded save restores everything, and a failed restore is ignored. Level 0 builds a new
      // Player, which becomes GameData.player. Later levels keep the player and take back the hp
      // and mp stored in GameScreen.
      if (GameScreen.loadedSave) {
         GameScreen.loadedSave = false;
         try {
            GameData.restore();
         } catch (Exception e) {
         }
      } else if (GameScreen.currentLevel == 0) {
         new Player();
      } else {
         GameData.player.hp = GameScreen.playerHp;
         GameData.player.mp = GameScreen.playerMp;
      }
      hero = Actor.create(0, startCol * TILE, startRow * TILE, 0);
      // The hero's slot is pointed at the player, so hero.data() returns the player's GameData.
      Actor.setSlot(hero.slot, GameData.player);
      GameData.player.setAction(0);
      heroAnimation = 0;
      for (int i = 0; i < enemyData.length; i++) {
         short[] e = enemyData[i];
         Actor enemy = Actor.create(e[0], e[1] * TILE, e[2] * TILE, 0);
         GameData data = enemy.data();
         data.hp = e[3];
         data.stats[5] = e[4];
         data.stats[6] = e[5];
         data.stats[7] = e[6];
         enemies.addElement(enemy);
      }
      kills = 0;
      GameData.menuOpen = false;
      stopFlash();
      levelReady = false;
      loaded = true;
      GameScreen.popup.setAnimation(0, 0);
   }

   public static void render(Graphics g) {
      tick++;
      GameData p = GameData.player;
      // Input is ignored while the pick-up prompt is open, while a level change is pending, and
      // after the hero has died.
      if (!GameData.menuOpen && !GameCanvas.ready && !GameScreen.returnToGame) {
         int dx = 0;
         int dy = 0;
         // Only one direction acts per frame, tried in the order up, down, left, right.
         if (GameCanvas.isKeyHeld(32768)) {
            dy = -1;
         } else if (GameCanvas.isKeyHeld(32769)) {
            dy = 1;
         } else if (GameCanvas.isKeyHeld(32770)) {
            dx = -1;
         } else if (GameCanvas.isKeyHeld(32771)) {
            dx = 1;
         }
         if (dx == 0 && dy == 0) {
            heldTicks = 0;
         } else {
            // a step at once, then every 4 frames, every 2 once held for 8
            if (heldTicks % (heldTicks < 8 ? 4 : 2) == 0) {
               step(dx, dy);
            }
            // The count is raised after the check, so steps fall on held counts 0, 4, 8, 10, 12
            // and so on.
            heldTicks++;
         }
         // These are the key codes of the 7 and 9 number keys; consuming them casts once per
         // press, not every frame the key is held.
         if (GameCanvas.consumeKey(55)) {
            castSkill(0);
         }
         if (GameCanvas.consumeKey(57)) {
            castSkill(1);
         }
         if (tick % 8 == 0) {
            moveEnemies();
         }
      }
      if (GameCanvas.ready && GameCanvas.frameIndex == 0) {
         levelReady = true;
      }
      // moveEnemies sets flashTicks to 6 earlier in the same frame, so the counts seen are 5, 4,
      // 3, 2, 1. The overlay shows on 4 and 2, and the flash stops at 0.
      if (flashing && --flashTicks <= 0) {
         stopFlash();
      }
      // A new action restarts the hero's animation. A non-idle animation that has played out sets
      // action 0, and the next frame restarts the idle animation.
      if (p.action != heroAnimation) {
         heroAnimation = p.action;
         hero.setAnimation(heroAnimation, 0);
      } else if (hero.finished && p.action != 0) {
         p.setAction(0);
      }

      // Centres the hero's tile and clamps to the map. For example, with a view 176 wide, a map 20
      // tiles wide (320 px) and hero.x 300: 300 + 8 - 88 = 220, capped at 320 - 176 = 144. A map
      // narrower than the view gives a negative bound, which max turns into 0.
      int camX = Math.max(0, Math.min(hero.x + TILE / 2 - viewWidth / 2, cols * TILE - viewWidth));
      int camY = Math.max(0, Math.min(hero.y + TILE / 2 - viewHeight / 2, rows * TILE - viewHeight));
      GameCanvas.fillScreen(0);
      g.translate(-camX, -camY);
      // The tile value is used directly as the frame of the layer of actor type 20, and frame 3
      // marks an item.
      Layer tileLayer = GameScreen.zones[Actor.layerIds[20]];
      for (int i = 0; i < tiles.length; i++) {
         tileLayer.drawFrame(g, tiles[i], i % cols * TILE, i / cols * TILE, false);
      }
      for (int i = 0; i < items.size(); i++) {
         short[] item = (short[]) items.elementAt(i);
         tileLayer.drawFrame(g, 3, item[14] * TILE, item[15] * TILE, false);
      }
      // Enemies are painted before the hero so he stays on top; paint also advances each
      // animation.
      for (int i = 0; i < enemies.size(); i++) {
         ((Actor) enemies.elementAt(i)).paint(g);
      }
      hero.paint(g);
      // Undoing the offset keeps the flash overlay in screen coordinates.
      g.translate(camX, camY);
      if (flashing && (flashTicks & 1) == 0) {
         g.setColor(0xff0000);
         g.fillRect(0, 0, viewWidth, viewHeight);
      }
   }

   static void step(int dx, int dy) {
      int col = hero.x / TILE + dx;
      int row = hero.y / TILE + dy;
      if (dx != 0) {
         hero.mirrored = dx < 0;
      }
      // Moving into an enemy attacks it and leaves the hero where he stands.
      Actor enemy = enemyAt(col, row);
      if (enemy != null) {
         GameData.player.setAction(2);
         strikeEnemy(enemy, 0);
      } else if (tiles[row * cols + col] != 1) {
         hero.setPosition(col * TILE, row * TILE);
         GameData.player.setAction(1);
         // Entering an exit raises the level and sets GameCanvas.ready, which stops further input
         // in render.
         if (tiles[row * cols + col] == 2) {
            GameScreen.currentLevel++;
            GameCanvas.ready = true;
         }
         // The loop does not stop at a match, so if two items share a tile, the later one in the
         // list is offered.
         for (int i = 0; i < items.size(); i++) {
            short[] item = (short[]) items.elementAt(i);
            if (item[14] == col && item[15] == row) {
               pickedItem = item;
               GameData.menuOpen = true;
            }
         }
      }
   }

   static Actor enemyAt(int col, int row) {
      for (int i = 0; i < enemies.size(); i++) {
         Actor enemy = (Actor) enemies.elementAt(i);
         // Exact pixel comparison works because every move snaps to whole tiles.
         if (enemy.x == col * TILE && enemy.y == row * TILE) {
            return enemy;
         }
      }
      return null;
   }

   static boolean chance(int percent) {
      return GameCanvas.randomRange(1, 100) <= percent;
   }

   // attack less defence, at least 1; crit doubles it, kill slays at once, absorb heals a share
   static void strikeEnemy(Actor enemy, int bonus) {
      Player hero = Player.current;
      GameData target = enemy.data();
      // For example, attack 17 against defence 5 gives 12, and against defence 20 gives 1.
      int damage = Math.max(1, hero.stats[5] + bonus - target.stats[6]);
      if (chance(hero.stats[8])) {
         damage *= 2;
      }
      if (chance(hero.getStat(11))) {
         // Raising damage to at least the target's hp makes the hit lethal.
         damage = Math.max(damage, target.hp);
      }
      target.hp -= damage;
      // Integer division: 12 damage with absorb 5 heals 0, and 40 damage heals 2; restoreHp caps
      // the result at max hp.
      hero.restoreHp(damage * hero.getStat(12) / 100);
      if (target.hp <= 0) {
         hero.addExp(target.stats[7]);
         kills++;
         enemies.removeElement(enemy);
         enemy.release(true);
      }
   }

   // a skill costs mp and strikes every enemy within its reach
   static void castSkill(int index) {
      short[] skill = Player.skillTable[Player.skillList[index]];
      GameData p = GameData.player;
      if (p.mp < skill[3]) {
         return;
      }
      p.mp -= skill[3];
      p.setAction(2);
      // Walking backwards lets strikeEnemy remove the current enemy without skipping the next one.
      for (int i = enemies.size() - 1; i >= 0; i--) {
         Actor enemy = (Actor) enemies.elementAt(i);
         // The reach is a square: reach 1 covers the 3x3 tiles around the hero, and reach 2 covers
         // 5x5.
         if (Math.abs(enemy.x - hero.x) <= skill[5] * TILE && Math.abs(enemy.y - hero.y) <= skill[5] * TILE) {
            strikeEnemy(enemy, skill[4]);
         }
      }
   }

   static void moveEnemies() {
      GameData p = GameData.player;
      for (int i = 0; i < enemies.size(); i++) {
         Actor enemy = (Actor) enemies.elementAt(i);
         int col = enemy.x / TILE;
         int row = enemy.y / TILE;
         int dc = hero.x / TILE - col;
         int dr = hero.y / TILE - row;
         // Tile distance counted along rows plus columns. At 1 the enemy strikes, at 2 to 5 it
         // steps closer, and farther away it waits.
         int distance = Math.abs(dc) + Math.abs(dr);
         enemy.mirrored = dc < 0;
         if (distance == 1) {
            p.hp -= Math.max(1, enemy.data().stats[5] - p.stats[6]);
            flashing = true;
            flashTicks = 6;
            // Death ends the round early, so enemies later in the list do not act this time.
            if (p.hp <= 0) {
               p.hp = 0;
               GameScreen.returnToGame = true;
               return;
            }
         } else if (distance <= 5) {
            int sc = dc > 0 ? 1 : dc < 0 ? -1 : 0;
            int sr = dr > 0 ? 1 : dr < 0 ? -1 : 0;
            // The enemy moves along the larger gap first, horizontally on a tie, then tries the
            // other axis. For example, dc 3 and dr 1 tries the next column first; if that is
            // blocked, it tries the next row.
            if (Math.abs(dc) >= Math.abs(dr) && isFree(col + sc, row)) {
               enemy.setPosition((col + sc) * TILE, row * TILE);
            } else if (sr != 0 && isFree(col, row + sr)) {
               enemy.setPosition(col * TILE, (row + sr) * TILE);
            } else if (sc != 0 && isFree(col + sc, row)) {
               enemy.setPosition((col + sc) * TILE, row * TILE);
            }
         }
      }
   }

   static boolean isFree(int col, int row) {
      // Enemies enter only floor tiles, never walls or exits, and never a tile held by another
      // enemy or the hero.
      return tiles[row * cols + col] == 0 && enemyAt(col, row) == null
            && (col != hero.x / TILE || row != hero.y / TILE);
   }

   public static void drawCounter(Graphics g) {
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.drawImage(GameCanvas2.killImage, GameCanvas.screenWidth - 40, 4, 0);
      g.setColor(0xffffff);
      g.drawString("" + kills, GameCanvas.screenWidth - 20, 4, 0);
   }

   public static void stopFlash() {
      flashing = false;
      flashTicks = 0;
   }
}
