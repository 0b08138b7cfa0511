/*
 * A mutable chat-message bean whose id starts as a random number from 0 to 99,999,999, unless
 * setId replaces it; equals compares by sender or by id.
 */
package com.teltetec.storage.model;

import java.util.Random;

public class ChatMessage {

	/**
	 * A single Random is shared by all instances to draw the default ids, so two messages can draw
	 * the same id and then compare equal.
	 */
	private static final Random random = new Random();

	private int id = random.nextInt(100000000);
	private long timestamp;
	private int group;
	private int fromType;
	private int fromMember;
	private int toType;
	private int toMember;
	private String name;
	private String body;
	private int unread;
	private int state;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getGroup() {
		return group;
	}

	public void setGroup(int group) {
		this.group = group;
	}

	public int getFromType() {
		return fromType;
	}

	public void setFromType(int fromType) {
		this.fromType = fromType;
	}

	public int getFromMember() {
		return fromMember;
	}

	public void setFromMember(int fromMember) {
		this.fromMember = fromMember;
	}

	public int getToType() {
		return toType;
	}

	public void setToType(int toType) {
		this.toType = toType;
	}

	public int getToMember() {
		return toMember;
	}

	public void setToMember(int toMember) {
		this.toMember = toMember;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * For example, two messages from fromType 1 and member 5 with ids 10 and 20 are equal. Two
	 * messages from different senders that both have id 10 are also equal.
	 */
	@Override
	public boolean equals(Object o) {
		boolean isEquals = false;
		if (o instanceof ChatMessage) {
			ChatMessage c = (ChatMessage) o;
			// && binds before ||: objects are equal when sender type and member both match, or
			// when ids match. A null argument or any other class gives false.
			if (this.fromType == c.getFromType() && this.fromMember == c.getFromMember() || id == c.getId()) {
				isEquals = true;
			}
		}
		return isEquals;
	}

}
