/*
 * Holds one file's metadata and turns it into org.json form: id, name, size, extension, sender, a
 * second value, share code, path id, user id, and image and thumbnail sizes. toJsonStr and toJson
 * write the same ten core keys, but only toJson adds shareCode, pathId and uid, and it returns the
 * object rather than its text. ReceivedMessageFileBean's constructor copies every field of this
 * bean into a new file bean.
 */
package com.neusoft.nmaf.im.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接受到的消息文件的基本属性id,name,size,ext,from
 * 
 */
public class BaseFileBean {

	private String id;

	private String name;

	private Long size;

	private String ext;

	private String from;
	private Double second;
	private String shareCode;
	private String pathId;
	private String uId;
	
	/**
	 * The four size fields start at 0 rather than null, so both JSON methods carry these keys
	 * unless a setter stores null. Every other field starts as null.
	 */
	private Integer imageWidth = 0;
	private Integer imageHeight = 0;
	private Integer mthumbnailWidth = 0;
	private Integer mthumbnailHeight = 0;
	

	public String getShareCode() {
		return shareCode;
	}

	public void setShareCode(String shareCode) {
		this.shareCode = shareCode;
	}

	public String getPathId() {
		return pathId;
	}

	public void setPathId(String pathId) {
		this.pathId = pathId;
	}

	public String getuId() {
		return uId;
	}

	public void setuId(String uId) {
		this.uId = uId;
	}

	public Integer getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(Integer imageWidth) {
		this.imageWidth = imageWidth;
	}

	public Integer getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(Integer imageHeight) {
		this.imageHeight = imageHeight;
	}

	public Integer getMthumbnailWidth() {
		return mthumbnailWidth;
	}

	public void setMthumbnailWidth(Integer mthumbnailWidth) {
		this.mthumbnailWidth = mthumbnailWidth;
	}

	public Integer getMthumbnailHeight() {
		return mthumbnailHeight;
	}

	public void setMthumbnailHeight(Integer mthumbnailHeight) {
		this.mthumbnailHeight = mthumbnailHeight;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * Returns the text of a new object built from ten fields, leaving out shareCode, pathId and
	 * uId. org.json's put removes a key whose value is null, so unset fields such as id or name
	 * are simply absent from the result.
	 */
	public String toJsonStr() throws JSONException {
		JSONObject fileJson = new JSONObject();
		fileJson.put("id", this.getId());
		fileJson.put("name", this.getName());
		fileJson.put("size", this.getSize());
		fileJson.put("ext", this.getExt());
		fileJson.put("from", this.getFrom());
		fileJson.put("second", this.getSecond());
		fileJson.put("imageWidth", this.getImageWidth());
		fileJson.put("imageHeight", this.getImageHeight());
		fileJson.put("mthumbnailWidth", this.getMthumbnailWidth());
		fileJson.put("mthumbnailHeight", this.getMthumbnailHeight());
		return fileJson.toString();
	}

	
	/**
	 * Builds the same ten keys plus shareCode, pathId and the user id, the last under the
	 * lowercase key uid rather than the field's own spelling. Returning the object itself lets a
	 * caller add keys before serializing it.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject fileJson = new JSONObject();
		fileJson.put("id", this.getId());
		fileJson.put("name", this.getName());
		fileJson.put("size", this.getSize());
		fileJson.put("ext", this.getExt());
		fileJson.put("from", this.getFrom());
		fileJson.put("imageWidth", this.getImageWidth());
		fileJson.put("imageHeight", this.getImageHeight());
		fileJson.put("mthumbnailWidth", this.getMthumbnailWidth());
		fileJson.put("mthumbnailHeight", this.getMthumbnailHeight());
		fileJson.put("second", this.getSecond());
		fileJson.put("shareCode", this.getShareCode());
		fileJson.put("pathId", this.getPathId());
		fileJson.put("uid", this.getuId());

		return fileJson;
	}

	public Double getSecond() {
		return second;
	}

	public void setSecond(Double second) {
		this.second = second;
	}
}
