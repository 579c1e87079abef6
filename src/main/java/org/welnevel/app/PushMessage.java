/*
 * Holds one push message; hasMessage is true only for a non-null, non-empty Message, and Link
 * starts empty.
 */
package org.welnevel.app;

public class PushMessage {
    public long Srl = 0;
    public String Title;
    public String Message;
    public int Badge = -1;
    public String From;
    public String Link = "";
    public String RegDate;

    public boolean hasMessage() {
        return Message != null && Message.length() > 0;
    }
}
