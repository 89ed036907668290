/*
 * Holds the full detail of one activity as parsed from a server reply. Because it extends
 * AppReponse, one parsed object carries the success flag and error message alongside the author,
 * text, dates, comments and pictures. Every field is filled only through its setter, so a key the
 * reply omits leaves that field null.
 */
package com.lorririx.collectioninfo.model;

import java.util.Date;
import java.util.List;

/**
 * 活动详情: 发布人, 评论和图片
 */
public class AppActivityInfo extends AppReponse {
	private String activityID;
	private String title;
	private String content;
	private AppUser user;
	private Date createTime;
	/**
	 * The time the activity is set for, kept apart from createTime, which is when it was posted.
	 */
	private Date implementTime;
	private List<AppComment> comments;
	/**
	 * Typed as ImageHolder rather than String so the JSON parser can map each array element, an
	 * object with an imageUrl key, onto one holder.
	 */
	private List<ImageHolder> imageUrls;

	public String getActivityID() {
		return activityID;
	}

	public void setActivityID(String activityID) {
		this.activityID = activityID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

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

	public Date getImplementTime() {
		return implementTime;
	}

	public void setImplementTime(Date implementTime) {
		this.implementTime = implementTime;
	}

	public List<AppComment> getComments() {
		return comments;
	}

	public void setComments(List<AppComment> comments) {
		this.comments = comments;
	}

	public List<ImageHolder> getImageUrls() {
		return imageUrls;
	}

	public void setImageUrls(List<ImageHolder> imageUrls) {
		this.imageUrls = imageUrls;
	}
}
