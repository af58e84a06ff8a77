/* Replaces the QuickBlox SDK's dialog type (order as in the SDK: GROUP's ordinal is 1). */
package com.quickblox.chat.model;

public enum QBDialogType {
	PUBLIC_GROUP, GROUP, PRIVATE
}
