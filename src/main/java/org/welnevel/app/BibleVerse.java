/*
 * One verse as Gson reads it; the fragment uses its number and content.
 */
package org.welnevel.app;

/**
 * 성경 구절
 */
public class BibleVerse {
    public String hash;
    public String code;
    public String content;
    public String bookName;
    public int book;
    public int chapter;
    public int verse;
    public int version;
}
