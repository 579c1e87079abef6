/*
 * Public-field holder with no logic of its own.
 */
package org.welnevel.app;

public class TicketResult {
    public String ticket;
    public int result;
    public int cnt;
    public String message;
}
