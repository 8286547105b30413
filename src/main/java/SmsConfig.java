/*
 * Holds SMS sending settings in statics behind a lazily created singleton: the target number, how
 * many messages to send and how many were sent, plus stage, level and text fields. The constructor
 * stores itself in instance, which getInstance returns on later calls.
 */
import java.util.Random;

public class SmsConfig {

    public static SmsConfig instance = null;

    public static Random random = new Random();

    public static String message = null;

    public static int mode = 0;

    //当前阶段
    public static int stage = 0;

    public static int sentCount = 0;

    public static int smsCount = 0;

    public static int level = 0;

    public static String phoneNumber = "000000000";

    public static String text = null;

    public static String label = null;

    public static String title = null;

    public static String hint = null;

    public static String note = null;

    public static String[] greetings = null;

    public static String[] tips = null;

    public static String[] prompts = null;

    public static String[] replies = null;

    public static String[] options = null;

    public static boolean enabled = true;

    private SmsConfig() {
        instance = this;
    }

    public static SmsConfig getInstance() {
        if (instance == null) {
            return new SmsConfig();
        } else {
            return instance;
        }
    }

    public void setStage(int val) {
        stage = val;
    }

    public void setLevel(int val) {
        level = val;
    }

    /**
     * Zero or negative counts throw NumberFormatException; a valid count restarts sentCount at 0.
     */
    public static void setSmsCount(int smsNum) {
        if (smsNum <= 0)
            throw new NumberFormatException("发送的短信数量必须大于或等于 1");
        smsCount = smsNum;
        sentCount = 0;
    }

    /**
     * Only exactly eleven ASCII digits are accepted; anything else prints a message and keeps the
     * previous number.
     */
    public static void setPhoneNumber(String phoneNumberStr) {
        if (phoneNumberStr == null || phoneNumberStr.length() != 11) {
            System.out.println("设置当乐分配的模糊指令失败");
            return;
        }
        for (int i = 0; i < phoneNumberStr.length(); i++) {
            char item = phoneNumberStr.charAt(i);
            if (item < '0' || item > '9') {
                System.out.println("设置当乐分配的模糊指令失败");
                return;
            }
        }
        // 设置当乐分配的号码
        phoneNumber = phoneNumberStr;
    }

    public boolean resetState(int paramInt1, int paramInt2, int paramInt3) {
        boolean i = true;

        setStage(0);
        setLevel(0);
        // Integer halving: paramInt2 of 5 gives 2, while 0 or 1 gives 0, which makes setSmsCount
        // throw.
        setSmsCount(paramInt2 / 2);
        return i;
    }

}
