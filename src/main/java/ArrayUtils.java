/*
 * Grows or shrinks boolean, int, double and String arrays to a requested length, keeping the
 * leading elements that fit. The fill overloads call the plain resize, then set only the slots it
 * added.
 */
import java.io.Serializable;

public class ArrayUtils implements Serializable {

   /**
    * f counts the old elements kept (0 for null), so only indices f to n-1 get fill. For example,
    * length 3 and n 5 sets indices 3 and 4, while n 2 sets nothing.
    */
   public static boolean[] resize(boolean[] array, int n, boolean fill) {
      int i, f = array == null ? 0 : Math.min(array.length, n);
      array = resize(array, n);
      for (i = f; i < n; i++) array[i] = fill;
      return array;
   }

   public static int[] resize(int array[], int n , int fill) {
      int i, f = array == null ? 0 : Math.min(array.length, n);
      array = resize(array, n);
      for (i = f; i < n; i++) array[i] = fill;

      return array;
   }

   public static double[] resize(double[] array, int n, double fill) {
      int i, f = array == null ? 0 : Math.min(array.length, n);
      array = resize(array, n);
      for (i = f; i < n; i++) array[i] = fill;
      return array;
   }

   /**
    * When the length already equals n, the same array is returned, so the caller shares it. A
    * smaller n truncates, new slots stay null, and a negative n throws NegativeArraySizeException.
    */
   public static String[] resize(String[] array,  int n) {
      if (array == null) return new String[n];
      if (array.length == n) return array;
      String[] b = new String[n];
      int i, m = Math.min(array.length, n);
      for (i = 0; i < m; i++) b[i] = array[i];
      return b;
   }

   public static boolean[] resize(boolean[] array,  int n) {
      if (array == null) return new boolean[n];
      if (array.length == n) return array;
      boolean[] b = new boolean[n];
      int i, m = Math.min(array.length, n);
      for (i = 0; i < m; i++) b[i] = array[i];
      return b;
   }

   /**
    * Follows the same rules as the other plain overloads, with new slots starting at 0.
    */
   public static int[] resize(int[] array, int n) {
      int[] b = new int[n];
      if (array == null) return new int[n];
      if (array.length == n) return array;
      int i, m = Math.min(array.length, n);
      for (i = 0; i < m; i++) b[i] = array[i];
      return b;
   }

   public static double[] resize(double[] array, int n) {
      if (array == null) return new double[n];
      if (array.length == n) return array;
      double[] b = new double[n];
      int i, m = Math.min(array.length, n);
      for (i = 0; i < m; i++) b[i] = array[i];
      return b;
   }
}
/* end class ArrayUtils */
