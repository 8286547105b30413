import java.util.Vector;

/**
 * The hero. His equipment is three slots of 13 values, one per item type (value 0 the icon, -1
 * when empty); bag items are 14 shorts with the type at 13. An item's values count into the
 * stats while it is equipped, value 5 as attack, defence or max hp by type.
 */
public class Player extends GameData {

   static Player current;

   static int[] equipped = new int[39];

   static Vector bag = new Vector();

   static int bagCapacity = 12;

   // icon, name and description strings, mp cost, damage, reach in tiles, then the attack,
   // defence, hp and mp bonuses that describeEffect reads
   static short[][] skillTable = { { 35, 54, 52, 20, 15, 1, 0, 0, 0, 0, 0, 0 },
         { 36, 55, 53, 30, 25, 2, 0, 0, 0, 0, 0, 0 } };

   static int[] skillList = { 0, 1 };

   public Player() {
      current = this;
      player = this;
      stats = new short[] { 0, 0, 1, 100, 50, 10, 3, 0, 5 };
      hp = 100;
      mp = 50;
      bag = new Vector();
      for (int i = 0; i < equipped.length; i++) {
         equipped[i] = i % 13 == 0 ? -1 : 0;
      }
   }

   // kill (11) and absorb (12) come from what is equipped
   public int getStat(int field) {
      return equipped[field] + equipped[13 + field] + equipped[26 + field];
   }

   public void addToBag(short[] item) {
      bag.addElement(item);
   }

   public short[] getBagItem(int index) {
      return index < bag.size() ? (short[]) bag.elementAt(index) : null;
   }

   public void removeBagItem(int index) {
      bag.removeElementAt(index);
   }

   public void equip(int type, short[] item) {
      for (int i = 0; i < 13; i++) {
         equipped[type * 13 + i] = item[i];
      }
      addBonus(type, 1);
   }

   public short[] takeEquipped(int type) {
      if (equipped[type * 13] == -1) {
         return null;
      }
      short[] item = new short[14];
      for (int i = 0; i < 13; i++) {
         item[i] = (short) equipped[type * 13 + i];
      }
      item[13] = (short) type;
      clearEquipped(type);
      return item;
   }

   public void clearEquipped(int slot) {
      addBonus(slot, -1);
      for (int i = 0; i < 13; i++) {
         equipped[slot * 13 + i] = i == 0 ? -1 : 0;
      }
      restoreHp(0);
      restoreMp(0);
   }

   private void addBonus(int type, int sign) {
      int base = type * 13;
      int main = equipped[base + 5];
      stats[5] += sign * (equipped[base + 6] + (type == 0 ? main : 0));
      stats[6] += sign * (equipped[base + 7] + (type == 1 ? main : 0));
      stats[3] += sign * (equipped[base + 8] + (type == 2 ? main : 0));
      stats[4] += sign * equipped[base + 9];
      stats[8] += sign * equipped[base + 10];
   }

   public void restoreHp(int amount) {
      hp = Math.min(hp + amount, stats[3]);
   }

   public void restoreMp(int amount) {
      mp = Math.min(mp + amount, stats[4]);
   }

   // past the limit the hero rises a level and his stats with it
   public void addExp(int exp) {
      stats[7] += exp;
      while (stats[7] >= nextLevelExp()) {
         stats[7] -= nextLevelExp();
         stats[2]++;
         stats[3] += 20;
         stats[4] += 10;
         stats[5] += 3;
         stats[6] += 1;
         hp = stats[3];
         mp = stats[4];
      }
   }
}
