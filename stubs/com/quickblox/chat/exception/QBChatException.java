/* Replaces the QuickBlox SDK's chat error type. */
package com.quickblox.chat.exception;

public class QBChatException extends Exception {
}
