public class GameData {
    public static String productCode = "00000000000";
    /**
     * Each array here holds two entries, so indexes must be 0 or 1.
     */
    public static int[] counts = {2, 2};
    public static String[] promptMessages = { "开通后续关卡,精彩不容错过.跟主角一起挥刀弑魔,隐藏的剧情,畅通无阻的打击快感等着您!", "是否复活主角！可原地满血满魔复活.复活2次将开启终生复活功能!"};
    public static String[] statusMessages = {"已经开启了一键秒杀功能！", "已经开启了一键复活功能"};
    public static String supportPhone = "010-55501234";
}
