/*
 * Declares comparison against a WearController.WearMessage.
 */
package com.teltario.email;

public interface WearMessage {
	public int compareTo(WearController.WearMessage message);
}
