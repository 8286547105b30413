import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The purchase screen of state 17. It shows its prompt and the support number; the left soft
 * key sends the text messages that pay for it, one a frame, and once all are sent the purchase
 * of its type is recorded through GameScreen.handleOption. A send that fails leaves it unpaid.
 * The right soft key goes to the exit prompt.
 */
public class EndingScreen {

   GameCanvas canvas;

   int type;

   int returnState;

   boolean sending;

   String status = "";

   public EndingScreen(MIDlet midlet, Display display, GameCanvas canvas, int type, int count,
         String prompt, int stage, int level) {
      this.canvas = canvas;
      this.type = type;
      SmsConfig.getInstance().resetState(stage, count, level);
      TextScroller.getInstance().setContent(prompt, GameCanvas.font, GameCanvas.screenWidth - 20, 96, 0);
   }

   public void setReturnState(int state) {
      returnState = state;
   }

   public void update() {
      if (!sending) {
         return;
      }
      try {
         MessageConnection connection = (MessageConnection) Connector.open("sms://" + SmsConfig.phoneNumber);
         TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
         message.setPayloadText(GameData.productCode);
         connection.send(message);
         connection.close();
         SmsConfig.sentCount++;
      } catch (Exception e) {
         sending = false;
         status = "发送失败,未能开通";
         return;
      }
      if (SmsConfig.sentCount >= SmsConfig.smsCount) {
         sending = false;
         GameScreen.messageText = GameData.statusMessages[type - 1];
         GameScreen.messageSub = null;
         GameScreen.showMessage = true;
         GameScreen.messageStartTime = GameCanvas2.now() / 1000L;
         CMidlet.screen = null;
         GameScreen.handleOption((byte) (type - 1));
      }
   }

   public void paint(Graphics g) {
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      TextScroller.getInstance().paint(g, 10, 10, 0xffffff, 0);
      int bottom = GameCanvas.screenHeight - GameCanvas.font.getHeight();
      g.drawString("客服电话:" + GameData.supportPhone, 10, 112, 0);
      g.drawString(status, 10, 132, 0);
      g.drawString("确定", 0, bottom, 0);
      g.drawString("返回", GameCanvas.screenWidth - GameCanvas.font.stringWidth("返回"), bottom, 0);
   }

   public void keyPressed(int keyCode) {
      if (keyCode == -6 && !sending) {
         status = "正在发送...";
         sending = true;
      } else if (keyCode == -7) {
         canvas.state.changeState(16);
      }
   }

   // Keys act when pressed; a release still frees the key in the canvas's key bits.
   public void keyReleased(int keyCode) {
      GameCanvas.keyDownFlag = false;
      GameCanvas.setKeyBits(4, keyCode);
   }
}
