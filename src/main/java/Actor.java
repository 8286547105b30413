import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * An actor of the pool: a FrameAnimation over the Layer of its type, drawn at its position. Each
 * pool slot holds the GameData of the actor in it. The pool starts with the given capacity and
 * grows by the given step when every slot is taken.
 */
public class Actor extends FrameAnimation {

   static Actor[] pool;

   static GameData[] slots;

   static int growStep;

   // zone index of each actor type, from /res/cfg
   static byte[] layerIds;

   int type;

   int slot;

   int x;

   int y;

   public static void initPool(int capacity, int step) {
      pool = new Actor[capacity];
      slots = new GameData[capacity];
      growStep = step;
   }

   public static void setSlot(int index, GameData data) {
      slots[index] = data;
   }

   public static void readData(DataInputStream in) throws Exception {
      layerIds = new byte[in.readByte() & 255];
      in.readFully(layerIds);
   }

   // takes a free slot and starts the given animation of the type's layer at x, y
   public static Actor create(int type, int x, int y, int animation) {
      int index = 0;
      while (index < pool.length && pool[index] != null) {
         index++;
      }
      if (index == pool.length) {
         Actor[] actors = new Actor[pool.length + growStep];
         GameData[] data = new GameData[actors.length];
         System.arraycopy(pool, 0, actors, 0, pool.length);
         System.arraycopy(slots, 0, data, 0, slots.length);
         for (int i = slots.length; i < data.length; i++) {
            data[i] = new GameData();
         }
         pool = actors;
         slots = data;
      }
      Actor actor = new Actor();
      pool[index] = actor;
      actor.slot = index;
      actor.type = type;
      actor.layer = GameScreen.zones[layerIds[type]];
      GameScreen.loadImage(actor.layer.imageIndex);
      actor.setPosition(x, y);
      actor.setAnimation(animation, 0);
      return actor;
   }

   public GameData data() {
      return slots[slot];
   }

   public void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   // plays the animation from its first frame, holding that frame delay ticks longer
   public void setAnimation(int animation, int delay) {
      frameData = layer.animations[animation];
      frameCount = frameData[0];
      frameIndex = 0;
      tickCount = -delay;
      finished = false;
   }

   public void paint(Graphics g) {
      draw(g, x, y);
      advanceFrame();
   }

   // frees the slot; with reset its data starts anew for the next actor
   public void release(boolean reset) {
      pool[slot] = null;
      if (reset) {
         slots[slot] = new GameData();
      }
   }
}
