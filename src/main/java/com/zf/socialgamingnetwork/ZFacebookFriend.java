/*
 * Fields are package-private and final with no getters, so the id and name are read directly.
 */
package com.zf.socialgamingnetwork;

/**
 * A friend from the Graph friends list, handed to native code by ZFacebook.friendsListLoaded, which
 * reads its fields.
 */
public class ZFacebookFriend {
	final String id;
	final String name;

	public ZFacebookFriend(String id, String name) {
		this.id = id;
		this.name = name;
	}
}
