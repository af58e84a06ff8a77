/* Replaces the QuickBlox SDK's contact roster type (named by the app, never used). */
package com.quickblox.chat;

public class QBRoster {
}
