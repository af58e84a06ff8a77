/* Replaces the QuickBlox SDK's signalling channel type (call signals travel through the server poll here). */
package com.quickblox.chat;

public class QBSignaling {
}
