/* Replaces the QuickBlox SDK's call signalling channel type. */
package com.quickblox.chat;

public class QBWebRTCSignaling extends QBSignaling {
}
