/*
 * Drives the game: run asks for a repaint every 50 ms while visible, and paint steps through a
 * one-time screen setup, a one-time data load with key reset, then per-frame key updates and
 * GameScreen rendering. Key events write bit masks into keyBits, which holds three pairs of ints:
 * current state at 0-1, presses since the last update at 2-3 and releases at 4-5. updateKeys folds
 * these together once per frame. processKey resolves a key code, through flags or lookupTable
 * where marked, to the masks that applyKeyOperation acts on.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
    
    /**
     * When false, the loop in run ends and the MIDlet is destroyed.
     */
    static boolean running = true;
    /**
     * Set by hideNotify and showNotify; while false, run yields instead of repainting.
     */
    static boolean visible = true;
    static Random random = new Random();
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    //DRAW为true直接返回 不继续执行
    boolean painting = false;
    //绘制帧
    int stage = 0;
    static Graphics graphics;
    static Font font;
    GameScreen state = new GameScreen();

    /**
     * Bit positions are offset + (key >> 5) for the int and key & 31 for the bit, so each pair
     * covers 64 keys.
     */
    public static int[] keyBits = new int[6];
    /**
     * Per-pair masks saved by applyKeyOperation opCode 2 or 7 and cleared from the buffer by
     * opCode 6; updateKeys zeroes them each frame.
     */
    public static int[] keyHeld = new int[2];
    /**
     * Two ints per action, filled by defineLookup with the combined bits of every key mapped to
     * that action.
     */
    public static int[] lookupTable = new int[16];
    /**
     * Remap table copied from one presets row; resolveKey reads it for codes carrying bit 0x4000.
     */
    public static byte[] flags = new byte[7];
    protected static final String[] platformNames = {"Nokia", "Motorokr", "Motorola", "SonyEricsson", "Samsung", "j2me", "SunMicrosystems_wtk"};
    /**
     * presets[0][0] picks the row loadPresets copies; it is 1 here, so flags becomes {1, 2, 3, 4,
     * 5, 6, 7}.
     */
    protected static final byte[][] presets = {
        {1, 3, 2, 1, 1, 1, 1}, {1, 2, 3, 4, 5, 6, 7}, {1, 6, 2, 5, 20, 21, 22}, {1, 2, 3, 4, 5, 21, 22}
    };
    /**
     * True after a press and false after a release, except in state 17.
     */
    static boolean keyDownFlag = false;

    // 半透明黑色遮罩颜色
    static int[] fadeAlphas = {-1728053248, 1996488704, 1426063360, 855638016, 570425344, 285212672, 0};
    
    /**
     * Each pass requests a repaint and sleeps 50 ms, about 20 frames a second; any exception is
     * swallowed so the loop keeps going.
     */
    public void run() {
        
        while (running) {

            try { 

               if (visible) {           
                  repaint();
                  //0.05秒 比如当前1秒刷20帧
                  Thread.sleep(50);
               } else {
                  Thread.yield();
               }

            } catch (Exception e){}

        }
        // Reached only after running turns false.
        CMidlet.midlet.destroyApp(true);
    }

    

    protected void hideNotify() {

        visible = false;

        this.state.onHide();

    }

    /**
     * Repainting resumes only when GameCanvas2.verifyKey1 returns false; otherwise visible keeps
     * its value.
     */
    protected void showNotify() {
        
        if (GameCanvas2.verifyKey1()){

        } else {

            visible = true;

            this.state.onShow();
        }
    }

    /**
     * Uses a fixed 176x208 logical screen whatever the real canvas size, so centerX is 88 and
     * centerY is 104.
     */
    public void initScreen(Graphics g) {
        
        // set full screen mode to true
        this.setFullScreenMode( true );
        //强制使用默认字体
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        
        screenWidth = 176;
        screenHeight = 208;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;

    }

    // 绘制游戏画面
    protected void paint(Graphics g) { 

        //正在绘制直接返回
        if (painting) return;
         
        // 设置绘制标识
        painting = true;

        //静态缓存, 某些位置获取的Graphics都是它
        graphics = g;

        // stage goes 0, 1, then stays at 2, so setup and loading each take one paint and only
        // later paints update keys and render.
        switch (stage) {

           //只执行一次
           case 0:
              this.initScreen(g);

              //读取预设
              loadPresets(); 
              stage++;
              break;

          case 1:
             this.state.loadAll();

             // Zeroes the current and new-press pairs, dropping input that arrived during setup;
             // the release pair is left alone.
             clearKeys();
             stage++;
             break;

          case 2:

             // Presses and releases are merged before the state reads keys for this frame.
             updateKeys();

             // 每一帧更新操作的时候 
             this.state.renderFrame(g);

             break;

        }

        
        // 完成绘制
        painting = false;
        
    }

    protected void keyPressed( int keyCode ) { 
        
       // In state 17 keys go to CMidlet.screen instead of the bit buffers.
       if (state.state == 17) {

          CMidlet.screen.keyPressed( keyCode);

        } else {
            
            // 判断是否按键有点击
            keyDownFlag = true;
            // 设置按键bit
            setKeyBits(2, keyCode);
   
        }
        
    }
        
    protected void keyReleased( int keyCode ) {
        
        if (state.state == 17) {

           CMidlet.screen.keyReleased( keyCode);

        } else { 

           // 判断是否按键没点击
           keyDownFlag = false; 
           // 设置按键bit
           setKeyBits(4, keyCode);   
        }
       
    }
    
    /**
     * Offset 2 records a press and 4 a release; a plain key's opCode 0 becomes an OR in
     * processKey, so bits pile up until updateKeys.
     */
    public static void setKeyBits(int offset, int code) {

        // 这里为处理键码, 将传入的keycode映射到正常的代表localkeyCode

        processKey(keyBits, offset, code, 0);
        
    }
    
    public static void clearKeys() {

        for (int i = 0; i < 2; i++) {

            keyBits[0 + i] = 0;

            keyBits[2 + i] = 0;

        }
        
    }

// 合并新按下的键位, 清除已释放的键位
    public static void updateKeys() {

        for (int i = 0; i < 2; i++) {

           // New presses join the current state first, then releases clear it.
           keyBits[0 + i] |= keyBits[2 + i];

           // So a key pressed and released between two updates ends at 0: current 0, new 2,
           // release 2 gives current 2, then 0.
           keyBits[0 + i] &= ~(keyBits[0 + i] & keyBits[4 + i]);

           // New-press bits survive across frames until the key is released or consumeKey clears
           // them.
           keyBits[2 + i] &= ~keyBits[4 + i];

           keyBits[4 + i] = 0;

           keyHeld[i] = 0;

        }
        
    }

    /**
     * Returns true only when the result mask is non-zero, which only opCodes 2, 4, 5 and 7 can
     * produce.
     */
    public static boolean processKey(int[] buffer, int offset, int localKeyCode, int opCode) {

        int keyValue = resolveKey(localKeyCode);

        int map = 0;

        // Bit 0x8000 marks an action: its number times 2 indexes two lookupTable masks applied to
        // offset and offset+1, so action 3 uses lookupTable[6] and [7]; opCode is passed unchanged
        // here.
        if ((keyValue & 0x8000) != 0x0) {
            
            int index = (keyValue & ~0x8000) * 2;

            for (int j = 0; j < 2; j++) {
                //index裡面赋了两个值
                map |= applyKeyOperation(buffer, offset + j, lookupTable[index + j], opCode);
            }
             
        } else {

            // 本地虚拟按键转成按键bit

            int mask = 1 << (keyValue & 0x1f);
            // For key 37, bit 5 of offset+1 is used; opCode 0 becomes 3, so the bit is OR-ed in
            // rather than overwriting the int.
            map |= applyKeyOperation(buffer, offset + (keyValue >> 5), mask, opCode == 0 ? 3 : opCode);
        }

        return map != 0;

    }

// 处理按键bit信息
    public static int applyKeyOperation(int[] keyBuffer, int index, int mask, int opCode) {

        int result = 0;
        
        // 0 assigns, 1 clears, 3 ORs in, 4 returns the masked bits, 5 returns the whole int, 2
        // also saves them in keyHeld, 7 does 2 for all bits, 6 clears the saved bits.
        switch (opCode) {
          case 0:
             keyBuffer[index] = mask;
             break;

          case 1:
             keyBuffer[index] = 0;
             break;

          // Cases 7 and 2 have no break, so they fall into case 4 and also return the masked bits.
          case 7:
             mask = -1;

          case 2:
             keyHeld[index % 2] = keyBuffer[index] & mask;

          case 4:
             result |= keyBuffer[index] & mask;
             break;

          case 3:
             keyBuffer[index] = keyBuffer[index] | mask;
             break;

          case 5:
             result |= keyBuffer[index];
             break;

          case 6:
             keyBuffer[index] &= ~keyHeld[index % 2];
             break;
        }

        return result;
        
    }
    
    /**
     * Negative codes are made positive; a code with bit 0x4000 is replaced by flags[k & ~0x4000],
     * so 0x4002 becomes flags[2], which is 3 with the loaded preset.
     */
    public static int resolveKey(int k) {

        if (k < 0) k = -k;

        if ((k & 0x4000) != 0) k = flags[k & ~0x4000];

        return k;
        
    }

//读取预设
    public void loadPresets() {

        System.arraycopy(presets[presets[0][0]], 0, flags, 0, 7);
        
    }

    /**
     * action becomes the index of its pair; 0x8000 with opCode 1 zeroes both ints, then each plain
     * key ORs in its bit, so action 1 with keys 3 and 35 leaves lookupTable[2] = 8 and
     * lookupTable[3] = 8.
     */
    public static void defineLookup(int action, int[] keys) {

        action *= 2;    
        
        processKey(lookupTable, action, 32768, 1);

        for (int i = 0; i < keys.length; i++) {
            processKey(lookupTable, action, keys[i], 0);
        }
    }

    /**
     * Tests the current-state pair without changing it.
     */
    public static boolean isKeyHeld(int key) {
        return processKey(keyBits, 0, key, 4);
    }

    /**
     * Reads the key's current bits, saving them in keyHeld, then clears them from the current and
     * new-press pairs, so the press is not reported again until the key is pressed anew.
     */
    public static boolean consumeKey(int key) {
        boolean ret = processKey(keyBits, 0, key, 2);
        processKey(keyBits, 0, key, 6);
        processKey(keyBits, 2, key, 6);
        return ret;
    }

    /**
     * Record ids start at 1; a write appends empty records until id recordIndex exists, then
     * overwrites it. Returns bytes written or read, or 0 when a read finds too few records or an
     * exception comes before the value is set.
     */
    public static int accessRecordStore(String storeName, boolean write, int recordIndex, byte[] data, int offset, int length) {

        int returnValue = 0;

        try {

           RecordStore store = RecordStore.openRecordStore(storeName, true);

           if (write) {

             while (store.getNumRecords() < recordIndex) {
                 store.addRecord(data, 0, 0);
             }

             store.setRecord(recordIndex, data, offset, length);
             returnValue = length;

           } else if (store.getNumRecords() >= recordIndex) {

             returnValue = store.getRecord(recordIndex, data, offset);
              
           } 

           store.closeRecordStore();

        } catch (Exception e) {}
        
        return returnValue;

    }
    /**
     * Returns null when the image can't be created, so callers must check.
     */
    public static Image loadImage(String imageName){
        try{
            return Image.createImage(imageName); 
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Draws through the Graphics cached by the latest paint, so it needs a paint to have run; the
     * clip is reset to the whole logical screen.
     */
    public static void fillScreen(int color){
        graphics.setColor(color);
        graphics.setClip(0,0,screenWidth,screenHeight);
        graphics.fillRect(0,0,screenWidth,screenHeight);
    }

    /**
     * Both ends are inclusive: randomRange(2, 5) computes abs(n) % 4 + 2, giving 2 to 5.
     */
    public static int randomRange(int min, int max){

        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    static boolean ready;
    
    static int[][] frameBuffers;
    
    static int counter = 0;
    
    static int frameIndex = 19;
    
    /**
     * forward raises counter up to 18, otherwise frameIndex falls to 0; dividing by 3 maps 0..18
     * onto buffers 0..6, so counter 8 draws frameBuffers[2], each as a 240x320 image with alpha.
     */
    public static void drawFrame(Graphics g, boolean forward) {

          if (forward) {

            if (++counter > 18) {
               counter = 18;
            }
            g.drawRGB(frameBuffers[ ( counter / 3) ], 0, 240, 0, 0, 240, 320, true);

          } else {

            if (--frameIndex < 0) {
              frameIndex = 0;
            }

            g.drawRGB(frameBuffers[ ( frameIndex / 3) ], 0, 240, 0, 0, 240, 320, true);
          }
       
    }
 
}
