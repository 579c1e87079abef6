/*
 * Wraps a chapter number so the chapter spinner shows it followed by 장.
 */
package org.welnevel.app;

public class BibleChapter {

    public int chapter;

    public String toString() {
        return chapter + "장";
    }
}
