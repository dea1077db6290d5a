/*
 * Holds a shared separator string for marking off UI output lines.
 */
package ui;

public class UIConstants {

    public static final String OUTPUT_LINE_DELIMITER = "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++";

}
