/*
 * One version as Gson reads it; its number keys the cache and sets speech language.
 */
package org.welnevel.app;

/**
 * 성경 버전
 */
public class BibleVersion {
    public int version;
    public String code;
    public String name;
    public int totalVerseCnt;

    public String toString() {
        return name;
    }
}
