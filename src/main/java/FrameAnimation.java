/*
 * Steps through frameData, whose step i keeps its layer frame at byte 1+2i and its hold count at
 * byte 2+2i; draw shows the current frame, advanceFrame counts ticks, and wrapping past frameCount
 * sets finished.
 */
import javax.microedition.lcdui.Graphics;

public class FrameAnimation {
   
   Layer layer;
   
   byte[] frameData;
   
   int frameCount;
   //当前帧
   int frameIndex;
   int tickCount;
   //完成播放
   boolean finished;
   //翻转
   boolean mirrored;
   
   short x0[] = new short[4];
   short y0[] = new short[4];
      
   //绘制
   public void draw(Graphics g, int x, int y) {
      int frame = frameData[1 + (frameIndex << 1)] & 255;
      layer.drawFrame(g, frame, x, y, mirrored);
   }
   
   public void advanceFrame() {
      
      // 获取下一帧间隔
      int hold = frameData[2 + (frameIndex << 1)] & 255;
      
      if (++tickCount >= hold) {
        
         // 更新到下一帧
         if (++frameIndex >= frameCount) {
            frameIndex = 0;
            finished = true;
         }
         tickCount = 0;
      }
   }
   
}
