/*
 * A chapter lookup result; its verses fill the list and feed speech.
 */
package org.welnevel.app;

import java.util.List;

/**
 * 검색결과 구절
 */
public class BibleVerseQuery {
    public int totalCnt;
    public String summary;
    public List<BibleVerse> verses;
}
