import javax.microedition.lcdui.Graphics;

/**
 * Shown while GameData.menuOpen: the item the hero stands on. Fire takes it into the bag, the
 * right soft key leaves it on the map.
 */
public class ItemSelector {

   public static void paint(Graphics g) {
      short[] item = TileMap.pickedItem;
      GameScreen.drawDialog(g, "拾取物品?", null, 0, 60);
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setColor(0x034553);
      g.fillRect(8, 110, 160, 38);
      GameCanvas2.drawItemTooltip(g, item, 10, 110, 154, 38);
      if (GameCanvas.consumeKey(32772)) {
         if (Player.bag.size() == Player.bagCapacity) {
            GameScreen.messageText = "包裹已满无法拾取!";
            GameScreen.messageSub = null;
            GameScreen.showMessage = true;
            GameScreen.messageStartTime = GameCanvas2.now() / 1000L;
         } else {
            short[] taken = new short[14];
            System.arraycopy(item, 0, taken, 0, 14);
            Player.current.addToBag(taken);
            TileMap.items.removeElement(item);
         }
         GameData.menuOpen = false;
      } else if (GameCanvas.consumeKey(16390)) {
         GameData.menuOpen = false;
      }
   }
}
