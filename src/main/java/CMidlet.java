/*
 * Runs the MIDlet lifecycle: the first startApp starts a GameCanvas2 loop, and later calls only
 * put the shared gameCanvas back on screen. initGame fills the static midlet, gameCanvas and
 * display fields that showCanvas and other classes read, and starts the canvas thread, so it must
 * run before showCanvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet {
   public static CMidlet midlet;
   
   public static GameCanvas gameCanvas;
   
   public static EndingScreen screen;
   
   public static Display display;
   
   public static boolean initialized = false;
   
   static Form form = new Form("test");
   
   public static int startCount = 0;
   
   public void startApp() {
       
      // startCount makes the GameCanvas2 loop start once; a resumed app only reshows the canvas.
      if(startCount == 0) {
        
        new GameCanvas2(this).startLoop();
        startCount++;
      }
      
      else
         showCanvas();

   }

   public void pauseApp() {
      super.notifyPaused();
   }

   public void destroyApp(boolean unconditional) {
      super.notifyDestroyed();
   }
   
   public void initGame() {
      midlet = this;
      gameCanvas = new GameCanvas();
      display = Display.getDisplay(midlet);
      new Thread(gameCanvas).start();
   }

   public void showCanvas(){
      display.setCurrent(gameCanvas);
   }
   

   public void initialize(){

      this.initGame();
      
   }

   public void showGame(){
      this.showCanvas();
   }

}
