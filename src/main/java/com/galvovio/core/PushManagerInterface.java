/*
 * Contract for push messaging: sending user tags and switching notifications on or off.
 */
package com.galvovio.core;

public interface PushManagerInterface {
	void setTag(String key, String value);

	void setTags(String jsonTagsString);

	void enableNotifications(boolean enable);
}
