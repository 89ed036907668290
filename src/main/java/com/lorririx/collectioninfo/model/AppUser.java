/*
 * Account record, parsed from login and registration replies and nested as the author inside
 * activities and comments. Every field is a String, including type, so the account kind is
 * compared as text and not as a number.
 */
package com.lorririx.collectioninfo.model;

/**
 * 账号信息; type: 0 社团, 1 院系, 其他为学生
 */
public class AppUser extends AppReponse {
	private String userID;
	/**
	 * Spelled as it stands; the JSON parser maps keys by bean property name, so renaming this
	 * getter or setter changes the key it looks for.
	 */
	private String studengID;
	private String phone;
	private String name;
	private String password;
	/**
	 * A server file name rather than a full address: AccountTest fetches the picture by appending
	 * this value to the server's image path.
	 */
	private String faceUrl;
	private String type;

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getStudengID() {
		return studengID;
	}

	public void setStudengID(String studengID) {
		this.studengID = studengID;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFaceUrl() {
		return faceUrl;
	}

	public void setFaceUrl(String faceUrl) {
		this.faceUrl = faceUrl;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
