/* Replaces the QuickBlox SDK's typing listener. */
package com.quickblox.chat.listeners;

public interface QBIsTypingListener<T> {
	void processUserIsTyping(T chat, Integer userId);

	void processUserStopTyping(T chat, Integer userId);
}
