package utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Stellt verschiedene Methoden zur Verfuegung,
 * um (ein- oder zweidimensionale) int-Arrays in Streams
 * zu serialisieren bzw. zu deserialisieren, sowie Daten
 * von einem InputStream auf einen OutputStream zu kopieren.
 */
public class MySerialization {

    /**
     * Serialisierung in einen OutputStream
     * erzeugt zunaechst die Laenge des Arrays, danach
     * die Elemente nacheinander als int (mit DataOutputStream)
     *
     * @param sample Array von integers
     * @param os der OutputStream
     * @throws IOException die z.B. bei NULL-Arrays a.u.
     */
   public void serialize(int[] sample, OutputStream os) throws IOException {

      // Empty arrays are refused here, although deserialize accepts a length of 0.
      if (sample == null || sample.length == 0)
         throw new IOException("null or empty array");

      DataOutputStream daos = new DataOutputStream(os);
      // Format: length, then elements, each as a big-endian int. For example, {7, 9} becomes 12
      // bytes: 2, 7, 9.
      daos.writeInt(sample.length);
      for (int i = 0; i < sample.length; i++)
         daos.writeInt(sample[i]);
   }

    /**
     * Deserialisierung aus InputStream
     * liest zunaechst Laenge des Arrays, danach
     * die Elemente nacheinander (mit DataInputStream)
     * und baut int-Array daraus
     *
     * @param is der InputStream, aus dem serialisierte Daten gelesen werden
     * @return das deserialisierte Array
     * @throws IOException bei Fehlern (z.B. ungueltiges Datenformat)
     */
   public int[] deserialize(InputStream is) throws IOException {

      DataInputStream dais = new DataInputStream(is);
      int len = dais.readInt();
      if (len < 0)
         throw new IOException("invalid array length: " + len);
      // Capacity starts at 1024 at most and grows only as elements arrive. A bogus large length
      // then fails with EOFException instead of allocating up front.
      int[] intArray = new int[initialCapacity(len)];
      for (int i = 0; i < len; i++) {
         if (i == intArray.length)
            intArray = Arrays.copyOf(intArray, grownCapacity(intArray.length, len));
         intArray[i] = dais.readInt();
      }
      return intArray;
   }


    /**
     * Serialisierung eines zweidimensionales int-Arrays in einen OutputStream
     * erzeugt zunaechst die Dimensions eines zweidimensionalen int-Arrays,
     * und serialisiert die Zeilen mit der Methode serialize(sample,os)
     *
     *
     * @param sample das zweidimensionale int-Array, das serialisiert werden soll
     * @param os der Stream, in den serialisiert werden soll
     * @throws IOException bei Fehlern (z.B. NULL oder leeres Array)
     */
   public void serialize2Dim(int[][] sample, OutputStream os)
                                                        throws IOException {

      if (sample == null || sample.length == 0)
         throw new IOException("null or empty array");

      DataOutputStream daos = new DataOutputStream(os);
      // The row count comes first, then each row with its own length. For example, {{1},{2,3}}
      // gives 2,1,1,2,2,3. A null or empty row throws after the count is already written.
      daos.writeInt(sample.length);
      for (int dim0 = 0; dim0 < sample.length; dim0++)
         serialize(sample[dim0],os);
   }

    /**
     * deserialisiert int-Array
     * liest zunaechst Anzahl Zeilen und deserializiert
     * mit der Methode deserialize(is)
     *
     * @param is der Stream, aus dem die Daten deserialisiert werden sollen
     * @return das deserialisierte Array
     * @throws IOException bei Fehlern (z.B. Ungueltiges Datenformat)
     */
   public int[][] deserialize2Dim(InputStream is) throws IOException {

      DataInputStream dais = new DataInputStream(is);
      int dim0 = dais.readInt();
      if (dim0 < 0)
         throw new IOException("invalid array length: " + dim0);
      int[][] intArray = new int[initialCapacity(dim0)][];
      for (int i = 0; i < dim0; i++) {
         if (i == intArray.length)
            intArray = Arrays.copyOf(intArray, grownCapacity(intArray.length, dim0));
         // Each row carries its own length, so rows may differ in size.
         intArray[i] = deserialize(is);
      }
      return intArray;
   }

   private static int initialCapacity(int len) {
      return Math.min(len, 1024);
   }

   private static int grownCapacity(int current, int len) {
      // Long arithmetic keeps the doubling from overflowing before the cap applies.
      return (int) Math.min(len, 2L * current);
   }

    /**
     * Kopiert len Bytes von InputStream auf OutputStream
     *
     * @param len Anzahl der zu uebertragenden Bytes
     * @param is InputStream, aus dem Daten gelesen werden sollen
     * @param os OutputStream, auf den Daten geschrieben werden sollen
     * @throws IOException bei Fehlern beim Lesen oder Schreiben
     */
   public void streamContent(long len, InputStream is, OutputStream os)
                                           throws IOException {
      // A len of 0 or below copies nothing. For example, if len is 5 and the stream ends after 2
      // bytes, the message reports 3 bytes too early.
      while (len-- > 0) {
         int b = is.read();
         if (b < 0)
            throw new EOFException("stream ended " + (len + 1) + " bytes too early");
         os.write(b);
      }
   }


}
