import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One zone of /res/a: the frames cut from the image /res/i<imageIndex>.png and the animations
 * played over them. A frame is six shorts: its source rectangle (x, y, w, h) in the image and
 * the offset of its top-left corner from the point it is drawn at. An animation is the bytes a
 * FrameAnimation plays: the frame count, then frame id and hold-tick pairs.
 */
public class Layer {

   int imageIndex;

   short[] frames;

   byte[][] animations;

   public void read(DataInputStream in) throws Exception {
      imageIndex = in.readByte();
      frames = new short[(in.readByte() & 255) * 6];
      for (int i = 0; i < frames.length; i++) {
         frames[i] = in.readShort();
      }
      animations = new byte[in.readByte() & 255][];
      for (int i = 0; i < animations.length; i++) {
         int count = in.readByte() & 255;
         animations[i] = new byte[1 + count * 2];
         animations[i][0] = (byte) count;
         in.readFully(animations[i], 1, count * 2);
      }
   }

   // left, top, right and bottom of the frame around the point it is drawn at
   public void getFrameBounds(int[] out, int frame, int flags) {
      int f = frame * 6;
      out[0] = frames[f + 4];
      out[1] = frames[f + 5];
      out[2] = out[0] + frames[f + 2];
      out[3] = out[1] + frames[f + 3];
   }

   // Frames are drawn on the whole screen, whatever clip the caller left; a mirrored frame is
   // flipped in place, covering the same pixels as unmirrored.
   public void drawFrame(Graphics g, int frame, int x, int y, boolean mirrored) {
      Image image = GameScreen.images[imageIndex];
      int f = frame * 6;
      g.setClip(-g.getTranslateX(), -g.getTranslateY(), GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.drawRegion(image, frames[f], frames[f + 1], frames[f + 2], frames[f + 3],
            mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x + frames[f + 4], y + frames[f + 5], 0);
   }
}
