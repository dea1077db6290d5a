/*
 * Checks that a "number | name" string, after trimming, has a delimiter, a name of at least two
 * characters and a six-digit number. It logs the first failing check to the ProtocolEngineImpl,
 * then logs a final verdict and returns it.
 */
package testing;

public class Utils {
  /**
   * Untersucht, ob matrikelAndNameString dem verlangten Format
   * mNumber | name gehorcht.
   *
   * @param matrikelAndNameString
   *           der zu checkende String.
   * @return ob alles ok ist
   */
     public static boolean checkMatrikelAndName(String matrikelAndNameString, ProtocolEngineImpl pe) {
         matrikelAndNameString = matrikelAndNameString.trim();
         boolean formatOkay = true;
         int delimiterIndex = matrikelAndNameString.indexOf("|");
         // An index of 0 also fails, since a leading "|" leaves no number part; for example
         // "|Anna" is rejected here.
         if (delimiterIndex <= 0) {
             pe.addToLog("falsches Format. Trennzeichen \"|\" nicht gefunden");
             formatOkay = false;
         } else if (matrikelAndNameString.substring(delimiterIndex + 1).trim().length() < 2) {
             pe.addToLog("der Name hat wenigstens zwei Buchstaben.");
             formatOkay = false;
         } else {
             // Example: " 123456 | Li " trims to "123456 | Li", and the part before "|" trims to
             // "123456", which passes.
             String mNumber = matrikelAndNameString.substring(0, delimiterIndex).trim();
             if (mNumber.length() != 6) {
                 pe.addToLog("Matrikelnummer hat 6 Ziffern: " + mNumber);
                 formatOkay = false;
             } else {
                 for (int i = mNumber.length() - 1; i > -1; i--) {
                     char digitChar = mNumber.charAt(i);
                     if (digitChar < '0' || digitChar > '9') {
                         pe.addToLog("Matrikelnummer hat 6 Ziffern: " + mNumber);
                         formatOkay = false;
                         break;
                     }
                 }
             }
         }
         // A failed check has already logged its specific reason, so failures produce two log
         // lines and success produces one.
         if (formatOkay) {
             pe.addToLog("ok: gültiges Stringformat erkannt: "
                     + matrikelAndNameString);
         } else {
             pe.addToLog("ungültiges Stringformat: " + matrikelAndNameString);
         }
         return formatOkay;
     }
}
