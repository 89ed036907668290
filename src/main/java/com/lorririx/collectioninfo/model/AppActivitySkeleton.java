/*
 * Carries one row of an activity list: its title, a single picture, its counters and dates, and
 * the two head counts. Extending AppReponse lets the same parse also read a success flag and error
 * message. The counters are boxed Integer, so a count the reply leaves out stays null rather than
 * 0, and any code that unboxes one must check for null first.
 */
package com.lorririx.collectioninfo.model;

import java.util.Date;

/**
 * 活动列表中的一项
 */
public class AppActivitySkeleton extends AppReponse {
	private String activityID;
	private String title;
	/**
	 * A single picture for the row, unlike AppActivityInfo, which carries a list of them.
	 */
	private String imageUrl;
	private Integer browseCount;
	private Integer commentCount;
	private Integer enshrineCount;
	private Date createTime;
	private Date implementTime;
	/**
	 * Like the other counters, these stay null unless the reply includes them.
	 */
	private Integer maleCount;
	private Integer femaleCount;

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

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public Integer getBrowseCount() {
		return browseCount;
	}

	public void setBrowseCount(Integer browseCount) {
		this.browseCount = browseCount;
	}

	public Integer getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(Integer commentCount) {
		this.commentCount = commentCount;
	}

	public Integer getEnshrineCount() {
		return enshrineCount;
	}

	public void setEnshrineCount(Integer enshrineCount) {
		this.enshrineCount = enshrineCount;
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

	public Integer getMaleCount() {
		return maleCount;
	}

	public void setMaleCount(Integer maleCount) {
		this.maleCount = maleCount;
	}

	public Integer getFemaleCount() {
		return femaleCount;
	}

	public void setFemaleCount(Integer femaleCount) {
		this.femaleCount = femaleCount;
	}
}
