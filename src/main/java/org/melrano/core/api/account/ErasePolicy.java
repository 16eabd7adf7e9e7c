/*
 * Answers whether an erase is due, given a number of timed minutes.
 */
package org.melrano.core.api.account;

public interface ErasePolicy {


  boolean eraseDue(int timedMinutes);
}
