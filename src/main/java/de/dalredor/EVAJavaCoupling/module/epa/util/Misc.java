package de.dalredor.EVAJavaCoupling.module.epa.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Verschiedene Hilfsfunktionen.
 */
public class Misc {
  /**
   * Matches only a "(n)" preceded by a space and followed by at most one extension, e.g. "a
   * (2).txt" gives group 1 = "2"; "a(2).txt" does not match.
   */
  private static final Pattern bracketNumberPattern = Pattern.compile(".* \\((\\d+)\\)(\\.[^\\.]*)?");

  /**
   * Erhöhe die Zahl innerhalb von runden Klammern in einem Dateinamen um 1 oder hänge " (1)" an, wenn keine Zahl bisher vorgekommen ist.
   * 
   * @param fileName
   *          Dateiname
   * 
   * @param isDirectory
   *          TRUE, wenn es sich bei der umzubenennenden Datei um ein Ordner handelt
   * 
   * @return Dateiname mit gezählter Endung
   */
  public static String renameDoubledFile(String fileName, boolean isDirectory) {
    Matcher bracketNumberMatcher = bracketNumberPattern.matcher(fileName);
    if (bracketNumberMatcher.matches()) {
      // Only the bracket right before the extension or the end is replaced, e.g. "a (2).txt"
      // becomes "a (3).txt".
      fileName = fileName.replaceAll("\\(\\d+\\)(?=(\\.[^\\.]*)?$)",
          "(" + Integer.toString(Integer.parseInt(bracketNumberMatcher.group(1)) + 1) + ")");
    } else {
      if (fileName.contains(".") && !isDirectory) {
        // The counter goes before the last dot only, e.g. "a.b.txt" becomes "a.b (1).txt".
        fileName = fileName.replaceAll("\\.(?=[^\\.]*$)", " (1).");
      } else {
        fileName += " (1)";
      }
    }
    return fileName;
  }
}
