/*
 * Plain data for one Bible book, filled by Gson from JSON; toString gives the spinner label, name
 * plus abbreviation.
 */
package org.welnevel.app;

/**
 * 성경 책
 */
public class BibleBook {

    public String code;
    public String subCode;
    public String name;
    public String abbrName;
    public int book;
    public int chapterCnt;
    public int verseCnt;
    public int version;
    public int division;

    public String toString() {
        return name + " (" + abbrName + ")";
    }

}
