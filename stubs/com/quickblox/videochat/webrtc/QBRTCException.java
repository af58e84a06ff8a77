/* Replaces the QuickBlox SDK's call error type. */
package com.quickblox.videochat.webrtc;

public class QBRTCException extends Exception {
}
