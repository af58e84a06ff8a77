/* Replaces the QuickBlox SDK's presence type (named by a listener the app implements, never built). */
package com.quickblox.chat.model;

public class QBPresence {
}
