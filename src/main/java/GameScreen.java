/*
 * Runs the game's screens as one state machine. loadAll reads the config, strings, zones, groups,
 * frame sprites and sound clips from resources. After that, renderFrame is called once per frame:
 * it switches on the static state field, draws that screen, and moves on through changeState,
 * which prepares resources for the state being entered. Level loading is spread over frames: state
 * 5 passes its frame counter to runCommand as a step number, so images and the map load one step
 * per frame while a progress bar fills. Most fields are static and shared with GameCanvas,
 * GameCanvas2, TileMap and GameData. The "jh" and "fh" keys in saveStore decide when frames are
 * handed to an EndingScreen in state 17.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameScreen {
    public static boolean showMessage = false;        // 是否展示对话框
    /**
     * Text drawn by drawDialog in states 7 and 8 while showMessage is true; a null messageSub
     * gives the two-row box.
     */
    public static String messageText;
    public static String messageSub;
    public static boolean loadedSave = false;         // 是否是loadgame进入的游戏(false为新游戏)
    /**
     * When true during state 7, the game leaves for the main menu, state 4.
     */
    public static boolean showTimer = false;
    public static boolean paused = false;
    /**
     * Set during state 7, this sends the game to the revive screen, state 14; resetGame and the
     * "no" key there clear it.
     */
    public static boolean returnToGame = false;
    /**
     * playerHp and playerMp are copied from GameData.player in state 7, just before state 11 is
     * entered when TileMap.levelReady is set.
     */
    public static int playerHp;
    public static int playerMp;

    /**
     * Seconds, from GameCanvas2.now() / 1000. A message started at 100 is hidden on the first
     * frame where currentTime reaches 103, because the test is "more than 2".
     */
    static long messageStartTime;
    static long currentTime;

    /**
     * Level that state 5 loads; a value of -1 is turned into 0 there.
     */
    static int currentLevel = 6;
    // the level whose images are loaded; callers set currentLevel to the next level before state 5
    static int loadedLevel;

    static int imageCount;
    static Image[] images;
    /**
     * Bit set of imageCount * flagsPerImage bits from the config. With flagsPerImage 4, image 3
     * used in level 2 is bit 3*4+2 = 14.
     */
    static int[] imageFlags;
    static int zoneCount;
    /**
     * One Layer per zone, read in order from /res/a by loadZones; a group picks its layer by the
     * first value of its charData.
     */
    static Layer[] zones;
    static int flagsPerImage;
    /**
     * Stays null when the config's group count is 0.
     */
    static TextLayout[] groups;

    Image splashImage;
    Image arrowImage;
    Image[] buttonImages = new Image[3];

    static Image headImage;
    static Image barImage;

    /**
     * Read from /res/t; states 10 and 9 use entries 17 and 18 as their titles.
     */
    static String[] strings;

    /**
     * Scratch buffer for loadStrings; a string longer than 512 chars throws, which ends loadAll's
     * try block.
     */
    static char[] charBuffer = new char[512];
    static int[] intBuffer = new int[256];

    static byte[] byteBuffer = new byte[4];
    static short counter;

    /**
     * Each pair goes to GameCanvas.defineLookup under its index. The codes 16384, 16385 and 16388
     * are the ones state 12 tests to move its cursor up, move it down and select.
     */
    public static final int[][] keyMap = { { 50, 16384 }, { 56, 16385 },
            { 52, 16386 }, { 54, 16387 }, { 53, 16388 } };
    /**
     * Screen being shown; renderFrame switches on it, and 17 hands the frame to CMidlet.screen.
     */
    static int state;
    static int stateTimer;
    /**
     * Recorded by changeState when it enters 9, 10 or 16, so that help, about and exit can go
     * back; -1 means go back to the main menu.
     */
    static int lastState = -1;
    /**
     * Cursor of the system menu, from 0 to 4; every changeState call resets it to 0.
     */
    static int menuIndex;
    static int pendingFlags;

    /**
     * Opened once under the name "kf" by loadAll and kept across calls.
     */
    static RecordStoreMap saveStore = null;
    /**
     * bgTop and bgBottom are the loading-screen backgrounds. changeState(5) loads them from
     * entries 2*level+1 and 2*level of TileMap.bgIndexTable (level 2 uses entries 5 and 4), and
     * they are dropped when loading ends.
     */
    Image bgTop;
    Image bgBottom;

    int screenHeight = 240;

    int selectedIndex = -1;
    int splashSelection;

    int[][] slots = new int[10][4];

    int frameRate = 5;
    int frameSpeed = 5;
    int scrollSpeed = 5;
    /**
     * Actor that plays the opening animation in states 0 to 3.
     */
    static Actor menu;
    /**
     * Created the first time state 5 is entered and then reused; state 7 paints it while
     * TileMap.loaded is set.
     */
    static Actor popup;
    /**
     * frameImage is loaded by loadSprites; drawFrame, drawPanel and drawDialog each cut corners
     * and edges out of it.
     */
    static Image frameImage;
    static Image[] edgeImages = new Image[2];
    int scrollPos = 0;
    int fadeSpeed = 6;
    /**
     * Off until the player answers yes in state 13 or switches it in the system menu; while it is
     * false, playSoundInternal does nothing.
     */
    static boolean soundOn;
    static Player[] players;
    static byte[][] soundData;
    /**
     * Index of the clip whose player was last created; -1 before any.
     */
    static int currentSound;
    /**
     * Byte length of each clip stored in /res/snd, in order; loadSounds reads exactly this many
     * bytes per clip.
     */
    final static int[] soundSizes = { 1963, 6380, 5770, 11052, 4572 };

    /**
     * musicNames[0] is the name passed to GameData.save and GameData.load.
     */
    public static final String[] musicNames = { "mo1", "mo2" };

    /**
     * Set on entry to states 3 and 4; '+' separates its paragraphs for splitText.
     */
    public static String introText = null;
    /**
     * Top offset of the scrolling intro: set to the screen height on entering state 15, then
     * lowered by scrollStep each frame.
     */
    static int scrollY = 0;
    /**
     * Chooses where the intro ends: true goes back to the main menu, false goes on to level
     * loading.
     */
    static boolean skipAllowed;
    /**
     * Scroll speed of the intro, in pixels per frame: 2 normally, 8 while key 32772 is held.
     */
    int scrollStep = 2;

    public void onShow() {
    }

    public void onHide() {
    }

    /**
     * loadZones must fill zones before groups are bound to them. An exception skips the rest of
     * the try block, but sounds are still loaded.
     */
    public void loadAll() {
        // The store is opened only if it is not open yet, so a second loadAll reuses it.
        if (saveStore == null) {
            saveStore = RecordStoreMap.open("kf");
        }

        // 初始化
        state = 0;
        headImage = GameCanvas.loadImage("/head.png");
        barImage = GameCanvas.loadImage("/xuetiao.png");
        TileMap.initBuffer(GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The pool is built with room for 40, and the loop below puts a GameData into each of
        // those 40 slots; the two numbers must stay equal.
        Actor.initPool(40, 5);

        for (int i = 0; i < 40; ++i) {
            Actor.setSlot(i, new GameData());
        }

        for (int i = 0; i < keyMap.length; ++i) {
            GameCanvas.defineLookup(i, keyMap[i]);
        }

        try {
            loadConfig();
            loadStrings();
            loadZones();

            // Each group is bound to the zone named by its first charData value, and that zone's
            // image is loaded ahead of use through the loadImage cache.
            for (int i = 0; i < groups.length; ++i) {
                groups[i].setRenderer(zones[groups[i].charData[0]]);
                loadImage(groups[i].glyphRenderer.imageIndex);
            }

            loadSprites();

        } catch (Exception exception) {
            exception.printStackTrace();
        }
        loadSounds();
    }

    /**
     * Fields are read in the order the resource stores them: zone count, image count and flags per
     * image, each as a signed byte, so a count above 127 reads as negative. Then come the image
     * bit set (30 images by 4 levels is 120 bits), the actor data, a header and the groups. Any
     * change to the order breaks every later read.
     */
    public void loadConfig() throws Exception {
        DataInputStream in = new DataInputStream(GameCanvas2
                .getResourceStream(getClass(), "/res/cfg"));
        zoneCount = in.readByte();
        zones = new Layer[zoneCount];
        imageCount = in.readByte();
        images = new Image[imageCount];
        flagsPerImage = in.readByte();
        imageFlags = DataUtils.readBitSet(in, imageCount * flagsPerImage);
        Actor.readData(in);

        DataUtils.readHeader(in);

        // Groups are read while zones still holds no layers; loadZones fills it afterwards.
        loadGroups(in);

        in.close();
    }

    public void loadStrings() throws Exception {
        DataInputStream in = new DataInputStream(GameCanvas2
                .getResourceStream(getClass(), "/res/t"));
        // The count and each length are masked to 16 unsigned bits, so 0xFFFF reads as 65535, not
        // -1; each char is read as two bytes.
        int count = in.readShort() & 65535;
        strings = new String[count];
        System.out.println(count);
        for (int n = 0; n < count; n++) {
            int len = in.readShort() & 65535;
            for (int j = 0; j < len; j++) {
                charBuffer[j] = in.readChar();
            }

            strings[n] = new String(charBuffer, 0, len);

        }
        in.close();
    }

    /**
     * Needs zoneCount and the zones array from loadConfig. Each Layer reads its own record, one
     * after another, from the same stream.
     */
    public void loadZones() throws Exception {
        DataInputStream in = new DataInputStream(GameCanvas2
                .getResourceStream(getClass(), "/res/a"));
        for (int idx = 0; idx < zoneCount; ++idx) {
            zones[idx] = new Layer();
            zones[idx].read(in);
        }
        in.close();
    }

    public static void loadGroups(DataInputStream in) throws Exception {
        // The byte is masked to 0–255; a count of 0 leaves groups as it was.
        int count = in.readByte() & 255;
        if (count > 0) {
            groups = new TextLayout[count];
            for (int i = 0; i < count; ++i) {
                groups[i] = TextLayout.read(in, zones);
            }
        }
    }

    /**
     * Works as a cache: the file is read only while the slot is null. Index 7 loads /res/i7.png.
     */
    public static void loadImage(int idx) {
        if (images[idx] == null) {
            images[idx] = GameCanvas.loadImage("/res/i" + idx + ".png");
        }
    }

    /**
     * Empties the slot, so the next loadImage for it reads the file again.
     */
    public static void unloadImage(int idx) {
        images[idx] = null;
    }

    /**
     * Runs one numbered load step for level. A step of -1 runs steps 0 to 100 in one call. Bit
     * image*flagsPerImage+level of imageFlags marks an image as used by a level, so level must be
     * below flagsPerImage. Any exception ends the step silently.
     */
    public static void runCommand(int level, int step) {
        try {
            // Runs the steps 0 to 100 one after another, each through its own call, so a failing
            // step does not stop the later ones.
            if (step == -1) {
                for (int i = 0; i <= 100; ++i) {
                    runCommand(level, i);
                }
                return;
            }

            // Step 5 drops the map and every image flagged for loadedLevel, the level being left.
            // loadedLevel only changes at step 70, so this step must come first.
            if (step == 5) {
                TileMap.unloadMap();
                for (int i = 0; i < imageCount; ++i) {
                    if (DataUtils.testBit(imageFlags,
                            i * flagsPerImage + loadedLevel)) {
                        unloadImage(i);
                    }
                }
                System.gc();
            } else if (step >= 10 && step < 10 + imageCount) {
                if (DataUtils.testBit(imageFlags,
                        (step -= 10) * flagsPerImage + level)) {
                    loadImage(step);
                }
            } else if (step == 70) {
                // The map is read from /res/l plus the level, so level 2 reads /res/l2.
                // currentLevel and loadedLevel change only after the map has loaded; if reading
                // throws, both keep their old values.
                DataInputStream in = new DataInputStream(GameScreen.class
                        .getResourceAsStream("/res/l" + level));
                TileMap.loadMap(in);
                in.close();
                currentLevel = level;
                loadedLevel = level;
            }
        } catch (Exception e) {
        }
    }

    public boolean renderFrame(Graphics g) {
        // The counter goes up before the switch. After changeState(5) sets it to 0, state 5
        // therefore runs steps 1 to 100 and never step 0.
        ++stateTimer;
        g.setFont(GameCanvas.font);
        switch (state) {
        case 0: // 开始画面
            // Creates the opening actor 15 pixels below the centre. State 1 plays it to the end;
            // state 2 then plays animation 1 and frees it.
            menu = Actor.create(10, 0, 0, 0);
            menu.setPosition(GameCanvas.centerX, GameCanvas.centerY + 15);
            state = 1;
            break;
        case 1: // 显示， 卷
            GameCanvas.fillScreen(0xffffff);
            menu.paint(g);
            if (menu.finished) {
                menu.setAnimation(1, 15);
                menu.setPosition(GameCanvas.centerX, GameCanvas.centerY + 15);
                state = 2;
            }
            break;
        case 2: // 展开
            GameCanvas.fillScreen(0xffffff);
            menu.paint(g);
            if (menu.finished) {
                // The image index is read through menu.layer before the actor is released and the
                // field is cleared.
                unloadImage(menu.layer.imageIndex);
                menu.release(true);
                menu = null;
                System.gc();
                stateTimer = 0;
                // state is set directly, so changeState's preparation for 13 is skipped; that
                // screen draws only text.
                GameCanvas2.initMainMenu();
                state = 13;
            }
            break;
        case 3:
            g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            menu.paint(g);
            if (menu.finished) {
                unloadImage(menu.layer.imageIndex);
                menu.release(true);
                menu = null;
                changeState(4);
            }

            break;
        case 4: // 主菜单

            // The splash and arrow images are loaded lazily, because new game, load game and the
            // intro set them to null.
            if (splashImage == null) {
                splashImage = GameCanvas.loadImage("/res/splash.png");

            }

            g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (arrowImage == null) {
                arrowImage = GameCanvas.loadImage("/res/z.png");
            }

            // The clip is a 16-pixel band at row 48 + 16 * selection, and the arrow image is drawn
            // from row 48, so only its band for the selected row shows. For selection 2 that band
            // is rows 80 to 95.
            g.setClip(66, 48 + splashSelection * 16, arrowImage.getWidth(),
                    16);
            g.drawImage(arrowImage, 66, 48, 0);
            // Key 32772 confirms. Keys 32768 and 32769 move the cursor and stop at 0 and 4 without
            // wrapping, unlike the system menu.
            if (GameCanvas.consumeKey(32772)) {
                switch (splashSelection) {
                case 0: // 新游戏
                    paused = true;
                    splashImage = null;
                    arrowImage = null;
                    // A new game clears progress and the 64 flag bytes, starts at level 0, and
                    // shows the intro before loading.
                    GameData.progress = 0;
                    GameData.flags = new byte[64];
                    currentLevel = 0;
                    stopSound();
                    // 先显示前言
                    changeState(15);

                    break;
                case 1: // 载入记录
                    splashImage = null;
                    changeState(6);
                    break;
                case 2:
                    changeState(10);
                    break;
                case 3: // 支持游戏
                    changeState(9);
                    break;
                case 4: // 退出游戏
                    changeState(16);
                    break;

                default:
                    break;
                }
            } else if (GameCanvas.consumeKey(32768)) {
                if (splashSelection > 0) {
                    splashSelection--;
                }
            } else if (GameCanvas.consumeKey(32769)) {
                if (splashSelection < 4) {
                    splashSelection++;
                }
            }
            break;

        case 5: // 载入关卡
            // These GameCanvas fields are reset on every loading frame, so state 7 starts with
            // them in a known state.
            GameCanvas.counter = 0;
            GameCanvas.frameIndex = 19;
            GameCanvas.ready = false;
            if (currentLevel == -1) {
                currentLevel = 0;
            }

            runCommand(currentLevel, stateTimer);
            GameCanvas.fillScreen(0x000000);

            g.drawImage(bgTop, 0, 0, 0);
            g.drawImage(bgBottom, 0, 0, 0);
            g.setColor(0x00ff00);
            g.drawRect(GameCanvas.centerX - 50, GameCanvas.centerY + 20, 100,
                    5);
            g.setColor(0xb61c1c);
            // The fill is 99 * stateTimer / 100 pixels inside the 100-pixel outline: step 50 draws
            // 49 pixels, step 100 draws 99.
            g.fillRect(GameCanvas.centerX - 50 + 1, GameCanvas.centerY + 20
                    + 1, 99 * stateTimer / 100, 4);
            // At step 100 every load step has run. The backgrounds are released, the level starts
            // and progress is saved under musicNames[0].
            if (stateTimer == 100) {
                bgTop = null;
                bgBottom = null;
                GameData.activeIndex = -1;

                TileMap.startLevel();
                GameCanvas2.screenGraphics = g;
                GameData.save(musicNames[0], 1);

                // On level 2, while the store has no "jh" key, an EndingScreen is built and state
                // 17 takes over; the state it returns to is 5, the current state.
                if (currentLevel == 2) {
                    if (saveStore.get("jh") == null) {
                        SmsConfig.setPhoneNumber(GameData.productCode);

                        CMidlet.screen = new EndingScreen(CMidlet.midlet,
                                CMidlet.display, CMidlet.gameCanvas, 1,
                                GameData.counts[0], GameData.promptMessages[0],
                                0, 0);
                        CMidlet.screen.setReturnState(state);
                        state = 17;
                    } else {
                        state = 7;
                    }

                } else {
                    state = 7;
                }
            }
            break;

        case 6: // 载入记录
            GameData.load(musicNames[0], 1);
            // A zero int at offset 4 of the save data means there is no save, so new-game values
            // are set. Otherwise the level comes from byte 8 and loadedSave is set.
            if (DataUtils.readInt(GameData.saveData, 4) == 0) {
                GameData.flags = new byte[64];
                GameData.progress = 0;
                currentLevel = 0;
            } else {
                currentLevel = GameData.saveData[8];
                loadedSave = true;
            }

            changeState(5);
            break;
        // Checked in this order: showTimer goes to the main menu, returnToGame goes to revive, and
        // an open item menu is painted instead of handling keys. Otherwise a ready level leads to
        // state 11, key 16389 to state 8 and key 16390 to the system menu.
        case 7: // 游戏中
            TileMap.render(g);
            if (showTimer) {
                changeState(4);
            }
            if (returnToGame) {
                if (TileMap.flashing) {
                    TileMap.stopFlash();
                }
                state = 14;
            }
            if (GameData.menuOpen) {
                if (TileMap.flashing) {
                    TileMap.stopFlash();
                }
                ItemSelector.paint(g);
            } else {
                if (TileMap.levelReady) {
                    playerHp = GameData.player.hp;
                    playerMp = GameData.player.mp;
                    changeState(11);
                } else if (GameCanvas.consumeKey(16389)) {
                    showMessage = false;
                    changeState(8);
                } else if (GameCanvas.consumeKey(16390)) {
                    showMessage = false;
                    changeState(12);
                }
            }

            if (showMessage) {
                if (TileMap.flashing) {
                    TileMap.stopFlash();
                }

                // The dialog disappears once more than two whole seconds have passed since
                // messageStartTime.
                currentTime = GameCanvas2.now() / 1000L;

                if (currentTime - messageStartTime > 2) {
                    showMessage = false;
                }
                drawDialog(g, messageText, messageSub, 0, 60);
            }
            drawHud(g);
            TileMap.drawCounter(g);
            if (GameCanvas.ready) {
                // While GameCanvas.ready is set, the screen is filled black when counter is 18 or
                // frameIndex is 0, and drawFrame is used otherwise.
                if (GameCanvas.counter == 18 || GameCanvas.frameIndex == 0) {
                    GameCanvas.fillScreen(0x000000);
                } else {
                    GameCanvas.drawFrame(g, false);
                }
            }
            if (TileMap.loaded) {
                popup.paint(g);
                if (popup.finished) {
                    // After the popup finishes, counter goes from 0 up to 6 on the next frames; on
                    // the seventh it is reset and TileMap.loaded is cleared, which hides the
                    // popup.
                    if (counter > 5) {
                        counter = 0;
                        TileMap.loaded = false;
                    } else {
                        ++counter;
                    }
                }
            }

            break;

        case 8:
            GameCanvas2.paintScreen(g);
            // Key 16390 leaves for the game only when GameCanvas2's cursor is not active; the
            // cursor is reset on the way out.
            if (GameCanvas.consumeKey(16390)
                    && !GameCanvas2.cursorActive) {
                GameCanvas2.resetCursor();
                changeState(7);
            }

            if (showMessage) {
                currentTime = GameCanvas2.now() / 1000L;

                if (currentTime - messageStartTime > 2) {
                    showMessage = false;
                }
                drawDialog(g, messageText, messageSub, 0, 60);
            }
            break;

        case 9: // 关于

            drawFrame(g);

            g.setColor(0xffffff);
            g.drawString(strings[18], GameCanvas.centerX, 15,
                    Graphics.TOP | Graphics.HCENTER);
            String[] company = new String[5];
            company[0] = "示例软件工作室";
            company[1] = "客服邮箱";
            company[2] = "support@studio.example";
            company[3] = "客服电话";
            company[4] = "000-00000000";
            for (int j = 0; j < company.length; j++) {
                g.drawString(company[j], GameCanvas.centerX, 50 + j * 30,
                        Graphics.TOP | Graphics.HCENTER);
            }
            // Either key goes back to the state recorded by changeState(9), or to the main menu
            // when none was recorded.
            if (GameCanvas.consumeKey(16390)
                    || GameCanvas.consumeKey(32772)) {
                System.out.println("lastState=" + lastState);
                if (lastState == -1) {
                    changeState(4);
                } else {
                    changeState(lastState);
                }

            }
            break;

        case 10: // game controls

            drawFrame(g);
            g.setColor(0xffffff);
            g.drawString(strings[17], GameCanvas.centerX, 15,
                    Graphics.TOP | Graphics.HCENTER);
            String[] details = new String[8];
            details[0] = "按2键或上键向上移动";
            details[1] = "按4键或左键向左移动";
            details[2] = "按5键或右键向右移动";
            details[3] = "按8键或下键向下移动";
            details[4] = "长按4,8或左右键疾行";
            details[5] = "7,9键释放技能";
            details[6] = "左软键:功能菜单";
            details[7] = "右软键:系统菜单,返回";
            for (int j = 0; j < details.length; j++) {
                g.drawString(details[j], GameCanvas.centerX, 40 + j * 30,
                        Graphics.TOP | Graphics.HCENTER);
            }
            // Same return rule as the about screen. lastState is 4 when help is opened from the
            // main menu and 12 when it is opened from the system menu.
            if (GameCanvas.consumeKey(16390)
                    || GameCanvas.consumeKey(32772)) {
                System.out.println("lastState=" + lastState);
                if (lastState == -1) {
                    changeState(4);
                } else {
                    changeState(lastState);
                }

            }

            break;

        case 11:
            // Levels below flagsPerImage have bits in imageFlags and are loaded through state 5;
            // any higher level goes to state 6, which reloads the save. With flagsPerImage 4,
            // level 3 loads and level 4 does not.
            if (currentLevel <= flagsPerImage - 1) {
                changeState(5);
            } else {
                changeState(6);
            }
            break;
        case 12: // 系统菜单
            drawFrame(g);
            if (GameCanvas.consumeKey(16390)) {
                changeState(7);
            }
            String[] menuItems = new String[5];
            menuItems[0] = "返回游戏";
            menuItems[1] = "帮助";
            menuItems[2] = "音乐:";
            menuItems[3] = "保存";
            menuItems[4] = "返回主菜单";

            for (int index = 0; index < menuItems.length; index++) {
                if (menuIndex == index) {
                    g.setColor(0xff0000);
                } else {
                    g.setColor(0xffb619);
                }
                // Item 2 has the on or off marker added according to soundOn.
                g.drawString(menuItems[index]
                                + (index == 2 ? soundOn ? "开" : " 关" : ""),
                                GameCanvas.centerX, GameCanvas.centerY - 50
                                        + index
                                        * (GameCanvas.font.getHeight() + 5),
                                Graphics.TOP | Graphics.HCENTER);
            }
            if (GameCanvas.consumeKey(16384)) {
                // Unlike the main menu, this cursor wraps: up from 0 goes to 4 and down from 4
                // goes to 0.
                if (--menuIndex < 0) {
                    menuIndex = 4;
                }
            }
            if (GameCanvas.consumeKey(16385)) {
                if (++menuIndex > 4) {
                    menuIndex = 0;
                }
            }
            if (GameCanvas.consumeKey(16388)) {
                switch (menuIndex) {
                case 0: // return to game
                    changeState(7);
                    break;

                case 1: // help
                    changeState(10);
                    break;
                case 2: // sound on/off
                    // Switching sound off stops the clip now playing; switching it on starts
                    // nothing until the next playSound.
                    soundOn = !soundOn;
                    if (!soundOn) {
                        stopSound();
                    }
                    break;
                case 3: // save game
                    // After saving, the confirmation is timestamped and the game resumes in state
                    // 7, which shows it for about three seconds.
                    GameData.save(musicNames[0], 1);
                    messageText = "保存进度成功!";
                    messageSub = null;
                    showMessage = true;
                    messageStartTime = GameCanvas2.now() / 1000L;
                    changeState(7);
                    break;

                case 4:// main menu
                    changeState(4);

                    break;
                default:
                    break;
                }
            }

            break;

        case 13: // 音乐开关
            GameCanvas.fillScreen(0x000000);
            g.setColor(0xffffff);
            g.drawString("是否开启游戏音乐?", GameCanvas.centerX,
                    GameCanvas.centerY, Graphics.TOP | Graphics.HCENTER);
            g.drawString("是", 3, GameCanvas.screenHeight - 5,
                    Graphics.BASELINE | Graphics.LEFT);
            g.drawString("否", GameCanvas.screenWidth - 3,
                    GameCanvas.screenHeight - 5, Graphics.BASELINE | Graphics.RIGHT);
            // Key 16389 turns sound on and plays clip 0 once. Key 16390 leaves sound off. Both go
            // to the main menu.
            if (GameCanvas.consumeKey(16389)) {
                soundOn = true;
                playSound(0, 1);
                changeState(4);
            }
            if (GameCanvas.consumeKey(16390)) {
                changeState(4);
            }
            break;

        case 14: // 复活
            // While "fh" is missing or equal to "0" (spaces trimmed), revive is handed to an
            // EndingScreen that returns to state 14. Any other value shows the free revive prompt
            // instead.
            if (saveStore.get("fh") == null) {
                SmsConfig.setPhoneNumber(GameData.productCode);
                CMidlet.screen = new EndingScreen(CMidlet.midlet, CMidlet.display,
                        CMidlet.gameCanvas, 2, GameData.counts[1],
                        GameData.promptMessages[1], 0, 0);

                CMidlet.screen.setReturnState(state);
                state = 17;
            } else if (saveStore.get("fh").trim().equals("0")) {
                SmsConfig.setPhoneNumber(GameData.productCode);
                CMidlet.screen = new EndingScreen(CMidlet.midlet, CMidlet.display,
                        CMidlet.gameCanvas, 2, GameData.counts[1],
                        GameData.promptMessages[1], 0, 0);

                CMidlet.screen.setReturnState(state);
                state = 17;
            } else {
                GameCanvas.fillScreen(0x000000);
                g.setColor(0xffffff);
                g.drawString("是否复活主角(免费)?", GameCanvas.centerX,
                        GameCanvas.centerY, Graphics.TOP | Graphics.HCENTER);
                g.drawString("是", 3, GameCanvas.screenHeight - 5,
                        Graphics.BASELINE | Graphics.LEFT);
                g.drawString("否", GameCanvas.screenWidth - 3,
                        GameCanvas.screenHeight - 5, Graphics.BASELINE | Graphics.RIGHT);
                if (GameCanvas.consumeKey(16389)) {
                    resetGame();
                }
                if (GameCanvas.consumeKey(16390)) {
                    returnToGame = false;
                    changeState(4);
                }
            }
            break;

        case 15: // 介绍，过场文字
            drawIntro(g);
            if (GameCanvas.isKeyHeld(32772)) {
                scrollStep = 8;
            } else {
                scrollStep = 2;
            }
            // Skipping uses the same rule as reaching the end of the text in drawIntro.
            if (GameCanvas.consumeKey(16390)) {
                if (skipAllowed) {
                    changeState(4);
                } else {
                    changeState(5);
                }
            }
            break;
        case 16: // 退出确认
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0xffffff);
            g.drawString("是否退出游戏?",
                    (GameCanvas.screenWidth - GameCanvas.font
                            .stringWidth("是否退出游戏?")) / 2,
                    (GameCanvas.screenHeight - GameCanvas.font.getHeight()) / 2,
                    0);
            g.drawString("确定", 0, GameCanvas.screenHeight
                    - GameCanvas.font.getHeight(), 0);
            g.drawString("返回", GameCanvas.screenWidth
                    - GameCanvas.font.stringWidth("返回"),
                    GameCanvas.screenHeight - GameCanvas.font.getHeight(), 0);

            // Key 16389 clears GameCanvas.running. Key 16390 returns to lastState, or back to
            // state 17 when an EndingScreen is open, giving it its own return state again.
            if (GameCanvas.consumeKey(16389)) {
                GameCanvas.running = false;
            } else if (GameCanvas.consumeKey(16390)) {
                if (CMidlet.screen == null) {
                    state = lastState;
                } else {
                    CMidlet.screen.setReturnState(CMidlet.screen.returnState);
                    state = 17;
                }
            }
            break;
        case 17:
            // The screen is updated first; painting is skipped when CMidlet.screen is null after
            // that.
            CMidlet.screen.update();
            if (CMidlet.screen != null) {
                CMidlet.screen.paint(g);
            }
            break;
        default:
            break;
        }
        return true;
    }

    public void changeState(int newState) {
        // The new state is assigned only at the end, so the cases for 9, 10 and 16 can still read
        // the state being left and store it in lastState.
        menuIndex = 0;
        switch (newState) {
        case 3:
        case 4:
            introText = "+\u76d8\u53e4\u5f00\u5929\u8f9f\u5730\uff0c\u521b\u9020\u5929\u5730\u4e16\u754c\uff0c\u540c\u65f6\u4e5f\u521b\u9020\u4e86\u4e16\u95f4\u4e07\u7269\u3002+\u4ece\u6b64\uff0c\u4e09\u754c\u516d\u9053\u4fbf\u5b58\u4e8e\u4e16\u95f4\u2014\u2014\u795e\u3001\u4eba\u3001\u9b54\u4e09\u754c\u5404\u5206\u5929\u4e0b\uff0c\u4e92\u4e0d\u76f8\u6270\u3002+\u534e\u590f\u6781\u5317\u4e4b\u5730\u6709\u53e4\u4eba\u796d\u5929\u4e4b\u53f0\uff0c\u4e43\u201c\u5929\u4eba\u201d\u4e24\u754c\u552f\u4e00\u901a\u9053\u3002\u897f\u57df\u60b2\u5207\u4e4b\u539f\u5c3d\u5934\uff0c\u6709\u95e8\u66f0\u201c\u5730\u72f1\u201d\uff0c\u4e3a\u201c\u4eba\u9b54\u201d\u4e24\u754c\u4e4b\u552f\u4e00\u901a\u9053\u3002\u4e3a\u4eba\u95f4\u514d\u53d7\u795e\u9b54\u4e24\u754c\u4e4b\u4fb5\u6270\uff0c\u5404\u8def\u8bf8\u4faf\u5408\u4ee4\u5929\u4e0b\uff0c\u51e1\u95f4\u4fd7\u5b50\uff0c\u5747\u4e0d\u53ef\u63a5\u8fd1\u6b64\u4e24\u5904\u7981\u5730\u3002+\u5728\u84ec\u52c3\u91ce\u5fc3\u7684\u9a71\u4f7f\u4e0b\uff0c\u9b54\u795e\u86a9\u5c24\u5728\u4eba\u95f4\u7eaa 7 \u5e74\u7387\u4f17\u6253\u7834\u4eba\u9b54\u7ed3\u754c\u8fdb\u72af\u4e5d\u5dde\u4e4b\u57df\uff0c\u610f\u56fe\u9738\u5360\u534e\u590f\u4e50\u571f\u3002\u5e78\u5f97\u4eba\u95f4\u4e0d\u5c11\u80fd\u4eba\u5f02\u58eb\uff0c\u6c47\u96c6\u4e8e\u4e5d\u5dde\u4e4b\u9f0e\uff0c\u5728\u534e\u590f\u8f69\u8f95\u6c0f\u7684\u53f7\u4ee4\u4e0b\uff0c\u534f\u540c\u4e5d\u5dde\u5404\u8def\u8bf8\u4faf\uff0c\u4e0e\u9b54\u65cf\u52bf\u529b\u5c55\u5f00\u4e86\u5386\u65f6\u767e\u5e74\u7684\u634d\u536b\u7586\u571f\u4e4b\u6218\u3002+\u4eba\u95f4\u7eaa 136 \u5e74\uff0c\u4eba\u9b54\u4e24\u754c\u2014\u2014\u201c\u5730\u72f1\u4e4b\u95e8\u201d\u9644\u8fd1\u7684\u6dbf\u9e7f\u4e00\u6218\uff0c\u9b54\u795e\u86a9\u5c24\u529b\u7aed\u91cd\u4f24\u9000\u56de\u9b54\u754c\u3002\u201c\u5730\u72f1\u4e4b\u95e8\u201d\u4e5f\u88ab\u6b67\u5c71\u4e0a\u6cd5\u529b\u6700\u5f3a\u7684\u4e5d\u4f4d\u9053\u4eba\uff0c\u878d\u5408\u5929\u5730\u4e4b\u7075\u6c14\u5c01\u5370\u8d77\u6765\u3002\u968f\u540e\uff0c\u8f69\u8f95\u6c0f\u6d3e\u9063\u731b\u5c06\u7cbe\u82f1\uff0c\u5927\u4e3e\u8083\u6e05\u9b54\u65cf\u7684\u6b8b\u4f59\u52bf\u529b\u3002+\u6b66\u536b\u5c06\u519b\u82f1\u62db\u4e8e\u9010\u9e7f\u4e4b\u6218\u4e2d\u91cd\u521b\u9b54\u65cf\u6218\u5c06\u8680\u5fc3\u9b54\u738b\uff0c\u5374\u88ab\u5176\u9003\u8131\uff0c\u4e00\u8def\u8ffd\u5bfb\uff0c\u7ec8\u5728\u5176\u5bb6\u4e61\u9644\u8fd1\u53d1\u73b0\u5176\u8e2a\u8ff9\u3002";
            splashImage = GameCanvas.loadImage("/res/splash.png");
            arrowImage = GameCanvas.loadImage("/res/z.png");
            break;

        // The popup is created on the first entry only. The two backgrounds are loaded for
        // currentLevel, and stateTimer is reset so that loading restarts at step 1.
        case 5:
            if (popup == null) {
                popup = Actor.create(30, 0, 0, 0);
                popup.setPosition(GameCanvas.screenWidth - 25,
                        GameCanvas.screenHeight - 80);
            }
            if (bgTop == null) {
                bgTop = GameCanvas.loadImage("/bg/l"
                        + TileMap.bgIndexTable[currentLevel * 2 + 1] + ".png");
            }

            if (bgBottom == null) {
                bgBottom = GameCanvas.loadImage("/bg/l"
                        + TileMap.bgIndexTable[currentLevel * 2] + ".png");
            }
            stateTimer = 0;
            break;
        case 6:
            pendingFlags = flagsPerImage;
            break;
        case 8:
            // Loads the image of the zone given by Actor.layerIds[24] and resets GameCanvas2's
            // screen state before state 8 paints it.
            loadImage(zones[Actor.layerIds[24]].imageIndex);
            GameCanvas2.screenState = 0;
            break;

        case 9:
            lastState = state;
            break;
        case 10:
            lastState = state;
            break;
        case 15:
            // The intro starts just below the screen and scrolls at normal speed.
            scrollY = GameCanvas.screenHeight;
            scrollStep = 2;
            break;
        case 16:
            lastState = state;
            break;
        default:
            break;
        }
        state = newState;
    }

    // draws the hp, mp and exp bars
    public static void drawHud(Graphics g) {// 此处为打印游戏 hud info
        // Bars are 100, 110 and 120 pixels wide at full value: hp against stats[3], mp against
        // stats[4], and stats[7] against nextLevelExp. For example, 45 hp of 90 fills 50 pixels.
        // resetGame restores hp and mp to stats[3] and stats[4].
        GameData p = GameData.player;
        int barY = 13;

        int expLimit = p.nextLevelExp();
        if (p.hp > 0) {
            int percent = p.hp * 100 / p.stats[3];
            g.setClip(0, barY, 100, 8);
            g.setColor(0xff0000);

            g.fillRect(0, barY, percent, 8);
        }
        barY += 11;
        if (p.mp > 0) {
            int percent = p.mp * 110 / p.stats[4];
            g.setClip(0, barY, 110, 8);
            g.setColor(0x0000ff);

            g.fillRect(0, barY, percent, 8);
        }
        barY += 11;
        int percent = p.stats[7] * 120 / expLimit;
        g.setClip(0, barY, 120, 8);
        g.fillRect(0, barY, percent, 8);

        // Every one of the nine 10-pixel slices shows columns 80 to 89 of barImage, because the
        // image is drawn 80 pixels left of each clip. The last clip, at x 90, shows 32 columns
        // starting at 93. The clip is left set on return.
        int slices = 9;
        for (int x = 0; x < slices; x++) {
            g.setClip(x * 10, 10, 10, slices + 27);
            g.drawImage(barImage, x * 10 - (slices - 1) * 10, 0, 0);
        }
        g.setClip(slices * 10, 10, 32, 36);
        g.drawImage(barImage, slices * 10 - 93, 0, 0);
    }

    /**
     * Must run before drawFrame, drawPanel or drawDialog, since all three draw from these images.
     */
    public static void loadSprites() {
        frameImage = GameCanvas.loadImage("/frame.png");
        edgeImages[0] = GameCanvas.loadImage("/shang.png");
        edgeImages[1] = GameCanvas.loadImage("/xia.png");
    }

    // frame.png holds 23x23 corners at 0 and 46, with the 3 pixel edges between them
    public static void drawFrame(Graphics g) {
        GameCanvas.fillScreen(0x034553);
        int cornerW = 23;
        int cornerH = 23;
        int edgeH = 3;
        int edgeW = 3;
        // Tile counts are rounded down: on a 240-pixel width, 240 / 23 gives 10 tiles covering 230
        // pixels. The corners are drawn afterwards, over the ends.
        int tilesX = GameCanvas.screenWidth / cornerW;
        int tilesY = GameCanvas.screenHeight / cornerH;
        for (int q = 0; q < tilesX; q++) {
            // Top and bottom edges are 3-pixel strips taken from rows 0 and 66; left and right
            // edges are strips taken from columns 0 and 66.
            g.drawRegion(frameImage, 23, 0, cornerW, edgeH, 0, q * cornerW, 0, 0);
            g.drawRegion(frameImage, 23, 66, cornerW, edgeH, 0,
                    q * cornerW, GameCanvas.screenHeight - edgeH, 0);
        }
        for (int p = 0; p < tilesY; p++) {
            g.drawRegion(frameImage, 0, 23, edgeW, cornerH, 0, 0,
                    p * cornerH, 0);
            g.drawRegion(frameImage, 66, 23, edgeW, cornerH, 0,
                    GameCanvas.screenWidth - edgeW, p * cornerH, 0);
        }

        g.drawRegion(frameImage, 0, 0, cornerW, cornerH, 0, 0, 0, 0);
        g.drawRegion(frameImage, 46, 0, cornerW, cornerH, 0,
                GameCanvas.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
        g.drawRegion(frameImage, 0, 46, cornerW, cornerH, 0, 0,
                GameCanvas.screenHeight - cornerH, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(frameImage, 46, 46, cornerW, cornerH, 0,
                GameCanvas.screenWidth, GameCanvas.screenHeight - cornerH,
                Graphics.TOP | Graphics.RIGHT);
        // The two edge images are centred, one at the top and one 7 pixels above the bottom.
        g.drawImage(edgeImages[0], GameCanvas.centerX, 0,
                Graphics.TOP | Graphics.HCENTER);
        g.drawImage(edgeImages[1], GameCanvas.centerX,
                GameCanvas.screenHeight - 7, Graphics.TOP | Graphics.HCENTER);
    }

    // framed panel centred horizontally
    public static void drawPanel(Graphics g, int y, int width, int height) {
        // This uses a clip and an offset draw instead of drawRegion. For each piece the whole
        // frame image is shifted so that only the wanted part falls inside the clip: drawing 23
        // pixels left shows column 23, and drawing 66 pixels up shows row 66.
        int panelX = GameCanvas.centerX - (width >> 1);
        g.setColor(0x034553);
        g.setClip(panelX + 1, y + 1, width, height);
        g.fillRect(panelX + 1, y + 1, width - 1,
                height - 1);
        int cornerW = 23;
        int cornerH = 23;
        int edgeH = 3;
        int edgeW = 3;
        int tilesX = width / cornerW;
        int tilesY = height / cornerH;
        for (int q = 0; q < tilesX; q++) {
            g.setClip(panelX + q * cornerW, y, cornerW, edgeH);
            g.drawImage(frameImage, panelX + q * cornerW - cornerW, y, 0);
            g.setClip(panelX + q * cornerW, y + height - edgeH, cornerW, edgeH);
            g.drawImage(frameImage, panelX + q * cornerW - cornerW,
                    y + height - edgeH - 66, 0);
        }
        for (int p = 0; p < tilesY; p++) {
            g.setClip(panelX, y + p * cornerH, edgeW, cornerH);
            g.drawImage(frameImage, panelX, y + p * cornerH - cornerH, 0);
            g.setClip(panelX + width - edgeW, y + p * cornerH, edgeW, cornerH);
            g.drawImage(frameImage, panelX + width - edgeW - 66,
                    y + p * cornerH - cornerH, 0);
        }
        g.setClip(panelX, y, cornerW, cornerH);
        g.drawImage(frameImage, panelX, y, 0);
        g.setClip(panelX + width - cornerW, y, cornerW, cornerH);
        // Right-hand corners are drawn 46 + 23 pixels to the left of the panel's right edge, so
        // that image column 46 falls inside the clip. The clip is left on the bottom-right corner
        // when the method returns.
        g.drawImage(frameImage, panelX + width - 46 - cornerW, y, 0);
        g.setClip(panelX, y + height - cornerH, cornerW, cornerH);
        g.drawImage(frameImage, panelX, y + height - cornerH - 46, 0);
        g.setClip(panelX + width - cornerW, y + height - cornerH, cornerW, cornerH);
        g.drawImage(frameImage, panelX + width - 46 - cornerW,
                y + height - cornerH - 46, 0);
    }

    // message box across the screen width, two rows high or three with a subtitle
    public static void drawDialog(Graphics g, String text, String subtitle,
            int x, int y) {
        int cornerW = 23;
        int cornerH = 23;

        // The box is 46 pixels high without a subtitle and 69 with one.
        int tilesX = GameCanvas.screenWidth / cornerW;
        int tilesY;
        if (subtitle == null) {
            tilesY = 2;
        } else {
            tilesY = 3;
        }

        g.setColor(0x034553);
        g.setClip(x, y, GameCanvas.screenWidth, tilesY
                * cornerH);
        g.fillRect(x, y, GameCanvas.screenWidth, tilesY
                * cornerH);

        int edgeH = 3;
        int edgeW = 3;

        for (int q = 0; q < tilesX; q++) {
            g.setClip(x + q * cornerW, y, cornerW, edgeH);
            g.drawImage(frameImage, x + q * cornerW - cornerW, y, 0);
            g.setClip(x + q * cornerW, y + tilesY * cornerH - edgeH, cornerW,
                    edgeH);
            g.drawImage(frameImage, x + q * cornerW - cornerW,
                    y + tilesY * cornerH - edgeH - 66, 0);
        }
        for (int p = 0; p < tilesY; p++) {
            // The left and right edges and the right corners are placed against 0 and the screen
            // width, whatever x is.
            g.setClip(0, y + p * cornerH, edgeW, cornerH);
            g.drawImage(frameImage, 0, y + p * cornerH - cornerH, 0);
            g.setClip(GameCanvas.screenWidth - edgeW, y + p * cornerH, edgeW,
                    cornerH);
            g.drawImage(frameImage, GameCanvas.screenWidth - edgeW - 66,
                    y + p * cornerH - cornerH, 0);
        }
        g.setClip(x, y, cornerW, cornerH);
        g.drawImage(frameImage, x, y, 0);
        g.setClip(GameCanvas.screenWidth - cornerW, y, cornerW, cornerH);
        g.drawImage(frameImage, GameCanvas.screenWidth - 46 - cornerW, y, 0);
        g.setClip(0, y + tilesY * cornerH - cornerH, cornerW, cornerH);
        g.drawImage(frameImage, 0, y + tilesY * cornerH - cornerH - 46, 0);
        g.setClip(GameCanvas.screenWidth - cornerW, y + tilesY * cornerH
                - cornerH, cornerW, cornerH);
        g.drawImage(frameImage, GameCanvas.screenWidth - 46 - cornerW,
                y + tilesY * cornerH - cornerH - 46, 0);
        g.setColor(0xb7892c);
        // The clip is widened back to the whole box so the text is not cut to the last corner
        // drawn. The title sits 13 pixels below the top and the subtitle one tile lower.
        g.setClip(x, y, GameCanvas.screenWidth, tilesY
                * cornerH);
        if (subtitle != null) {
            g.drawString(subtitle, GameCanvas.centerX, y + 13 + 23,
                    Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString(text, GameCanvas.centerX, y + 13,
                Graphics.TOP | Graphics.HCENTER);
    }

    public void loadSounds() {
        try {
            currentSound = -1;
            DataInputStream in = new DataInputStream(GameCanvas2
                    .getResourceStream(getClass(), "/res/snd"));
            // Reads the clip count as 16 unsigned bits and skips a 4-byte int. Each clip's bytes
            // are then read in full; a short stream throws, and the handler ends the load.
            int count = in.readShort() & 0xffff;
            players = new Player[count];
            soundData = new byte[count][];
            in.readInt();
            for (int i = 0; i < count; i++) {
                soundData[i] = new byte[soundSizes[i]];
                in.readFully(soundData[i], 0, soundData[i].length);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void playSound(int soundIndex, int loops) {
        // Plays without forcing; the clip restarts only when it is not already playing.
        playSoundInternal(soundIndex, false, loops);
    }

    public static void playSoundInternal(int soundIndex, boolean forcePlay,
            int loops) {
        if (!soundOn) {
            return;
        }
        try {

            // A new clip, or one with no player yet, stops the current clip and closes its player,
            // then builds a new player from the stored bytes. Index 0 is read as MIDI and any
            // higher index as WAV. The same clip with a player is only restarted when it is not
            // already STARTED.
            if (soundIndex != currentSound || players[soundIndex] == null) {
                stopSound();
                if (currentSound >= 0) {
                    if (players[currentSound] != null) {
                        players[currentSound].close();
                    }
                }
                ByteArrayInputStream in = new ByteArrayInputStream(
                        soundData[soundIndex]);
                players[soundIndex] = Manager.createPlayer(in,
                        soundIndex <= 0 ? "audio/midi" : "audio/x-wav");
                players[soundIndex].realize();
                players[soundIndex].setLoopCount(loops);
                players[soundIndex].start();

                currentSound = soundIndex;
                in.close();
            } else {
                if (players[soundIndex].getState() != Player.STARTED) {
                    players[soundIndex].setLoopCount(loops);
                    players[soundIndex].start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing before any clip has played; any exception from stop is ignored.
     */
    public static void stopSound() {
        if (currentSound < 0) {
            return;
        }
        try {
            players[currentSound].stop();
        } catch (Exception e) {
        }
    }

    // restores the player's hp and mp and goes back to the game
    public static void resetGame() {
        // Both clocks are set to the current second so the resumed game counts time from now.
        // state is assigned directly, skipping changeState.
        GameData.resumeTime = System.currentTimeMillis() / 1000L;
        GameData.lastTime = System.currentTimeMillis() / 1000L;
        returnToGame = false;
        state = 7;
        GameData.player.setAction(0);
        GameData.player.hp = GameData.player.stats[3];
        GameData.player.mp = GameData.player.stats[4];
    }

    public void drawIntro(Graphics g) {
        GameCanvas.fillScreen(0x000000);
        String[] intro = splitText(introText);
        g.setColor(0xffffff);

        scrollY -= scrollStep;

        String s = "5键加速浏览右键跳过";
        g.drawString(s, (GameCanvas.screenWidth - GameCanvas.font
                .stringWidth(s)) / 2, 5, 0);

        for (int i = 0; i < intro.length; i++) {
            if (scrollY + i
                    * (GameCanvas.font.getHeight() + 5) <= GameCanvas.screenHeight
                    && scrollY + i
                            * (GameCanvas.font.getHeight() + 5) >= 0) {
                g.drawString(intro[i], 10, -35 + i
                        * (GameCanvas.font.getHeight() + 5) + scrollY, 0);
            }
        }

        // A black 20-pixel band is painted over the bottom lines so the skip label stays readable.
        g.setColor(0);
        g.fillRect(0, GameCanvas.screenHeight - 20, GameCanvas.screenWidth, 20);
        g.setColor(0xffffff);
        g.drawString("跳过", GameCanvas.screenWidth - GameCanvas.font
                .stringWidth("跳过"), GameCanvas.screenHeight
                - 20, 0);

        // The intro ends once the whole block has scrolled above the top: 30 lines of 20 pixels
        // end when scrollY drops below -600.
        if (intro.length
                * (GameCanvas.font.getHeight() + 5)
                + scrollY < 0) {
            if (skipAllowed) {
                changeState(4);
            } else {
                changeState(5);
            }
        }
    }

    public String[] wrapText(String text) {
        // The line width in characters comes from the width of one CJK character. A 240-pixel
        // screen with 12-pixel characters gives 220 / 12 = 18.
        int charsPerLine = (GameCanvas.screenWidth - 20)
                / GameCanvas.font.stringWidth("游");
        int qty = 0;
        // Rounds up: 40 characters give lines of 18, 18 and 4. An empty string gives no lines.
        if (text.length() % charsPerLine == 0) {
            qty = text.length() / charsPerLine;
        } else {
            qty = text.length() / charsPerLine + 1;
        }
        String[] ret = new String[qty];
        for (int i = 0; i < ret.length; i++) {
            if (i < ret.length - 1) {
                ret[i] = text.substring(i * charsPerLine, (i + 1)
                        * charsPerLine);
            } else {
                ret[i] = text.substring(i * charsPerLine, text.length());
            }
        }
        return ret;
    }

    // splits on '+' and then wraps each paragraph to the screen width
    public String[] splitText(String str) {
        Vector lines = new Vector();
        StringBuffer text = new StringBuffer();
        // Each '+' ends a paragraph, and so does the last character. "+ab+c" gives "", "ab" and
        // "c"; the empty paragraph wraps to no lines. A trailing '+' adds only one paragraph,
        // because both tests share one branch.
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) != '+') {
                text.append(str.charAt(i));
            }
            if (str.charAt(i) == '+' || i == str.length() - 1) {
                lines.addElement(text.toString());
                text = new StringBuffer();
            }
        }

        String[] paragraphs = new String[lines.size()];
        for (int i = 0; i < paragraphs.length; i++) {
            paragraphs[i] = (String) lines.elementAt(i);
        }

        lines.removeAllElements();
        for (int i = 0; i < paragraphs.length; i++) {
            String[] wrapped = wrapText(paragraphs[i]);
            for (int j = 0; j < wrapped.length; j++) {
                lines.addElement(wrapped[j]);
            }
        }

        String[] ret = new String[lines.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (String) lines.elementAt(i);
        }

        return ret;
    }

    public static void handleOption(byte soundIndex) {
        // Option 0 stores "jh" as "0" and resumes the game, which stops level 2 from opening the
        // EndingScreen again. Option 1 writes "fh" as "0" the first time and as "1" after that, so
        // the revive screen shows its free prompt once "fh" is "1". Both resume through resetGame;
        // other values do nothing.
        switch (soundIndex) {
        case 0:
            saveStore.put("jh", "0");
            saveStore.save();
            resetGame();
            break;
        case 1:// 复活
            if (saveStore.get("fh") == null) {
                saveStore.put("fh", "0");
                saveStore.save();
            } else {
                saveStore.put("fh", "1");
                saveStore.save();
            }
            resetGame();
            break;
        default:
            break;
        }
    }
}
