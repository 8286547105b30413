import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The game's data. In statics: the purchase settings and texts, the hero, the play flags and the
 * saved game; in each instance, the state of one actor slot. saveData holds a version int, a
 * non-zero int once saved, the level byte, then progress, flags, the hero's stats, hp, mp,
 * equipment and bag.
 */
public class GameData {
    public static String productCode = "00000000000";
    /**
     * Each array here holds two entries, so indexes must be 0 or 1.
     */
    public static int[] counts = {2, 2};
    public static String[] promptMessages = { "开通后续关卡,精彩不容错过.跟主角一起挥刀弑魔,隐藏的剧情,畅通无阻的打击快感等着您!", "是否复活主角！可原地满血满魔复活.复活2次将开启终生复活功能!"};
    public static String[] statusMessages = {"已经开启了一键秒杀功能！", "已经开启了一键复活功能"};
    public static String supportPhone = "010-55501234";

    static GameData player;

    static boolean menuOpen;

    static int activeIndex;

    static int progress;

    static byte[] flags = new byte[64];

    static long resumeTime;

    static long lastTime;

    static byte[] saveData = new byte[1024];

    int hp;

    int mp;

    // 2 level, 3 max hp, 4 max mp, 5 attack, 6 defence, 7 exp, 8 crit
    short[] stats = new short[9];

    int action;

    public void setAction(int action) {
        this.action = action;
    }

    public int nextLevelExp() {
        return (stats[2] + 1) * 100;
    }

    public static void save(String name, int record) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(1);
            out.writeInt(1);
            out.writeByte(GameScreen.currentLevel);
            out.writeInt(progress);
            out.write(flags);
            for (int i = 0; i < player.stats.length; i++) {
                out.writeShort(player.stats[i]);
            }
            out.writeShort(player.hp);
            out.writeShort(player.mp);
            for (int i = 0; i < Player.equipped.length; i++) {
                out.writeShort(Player.equipped[i]);
            }
            out.writeByte(Player.bag.size());
            for (int i = 0; i < Player.bag.size(); i++) {
                short[] item = (short[]) Player.bag.elementAt(i);
                for (int j = 0; j < item.length; j++) {
                    out.writeShort(item[j]);
                }
            }
            saveData = bytes.toByteArray();
            GameCanvas.accessRecordStore(name, true, record, saveData, 0, saveData.length);
        } catch (Exception e) {
        }
    }

    // An absent record leaves saveData all zero.
    public static void load(String name, int record) {
        saveData = new byte[1024];
        GameCanvas.accessRecordStore(name, false, record, saveData, 0, saveData.length);
    }

    // brings back the saved hero as a new Player
    public static void restore() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saveData, 9, saveData.length - 9));
        progress = in.readInt();
        flags = new byte[64];
        in.readFully(flags);
        Player hero = new Player();
        for (int i = 0; i < hero.stats.length; i++) {
            hero.stats[i] = in.readShort();
        }
        hero.hp = in.readShort();
        hero.mp = in.readShort();
        for (int i = 0; i < Player.equipped.length; i++) {
            Player.equipped[i] = in.readShort();
        }
        for (int n = in.readByte(); n > 0; n--) {
            short[] item = new short[14];
            for (int j = 0; j < item.length; j++) {
                item[j] = in.readShort();
            }
            Player.bag.addElement(item);
        }
    }
}
