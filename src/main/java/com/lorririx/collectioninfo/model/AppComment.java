/*
 * Holds one comment: its text, the AppUser who wrote it and when. It does not extend AppReponse,
 * so it has no success flag and is parsed as an element of a larger reply such as
 * AppActivityInfo's comment list.
 */
package com.lorririx.collectioninfo.model;

import java.util.Date;

/**
 * 一条评论及其发表人
 */
public class AppComment {
	private String content;
	private AppUser user;
	private Date createTime;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public AppUser getUser() {
		return user;
	}

	public void setUser(AppUser user) {
		this.user = user;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
