/*
 * Serializable attachment record for a received message, built empty or copied from a
 * BaseFileBean. Its fields start as empty strings, 0 or false, except shareCode, pathId and uId,
 * which start null. The two path getters return the stored realPath when one is set. Otherwise
 * they derive a download address from UrlConstant.getFileUrl() and the id, so callers get a path
 * before any real path is known.
 */
package com.neusoft.nmaf.im.beans;

import com.neusoft.nmaf.im.constant.UrlConstant;

import java.io.Serializable;

/**
 * 接收到recevie消息后附带的文件信息,包含基础信息和文件所在路径
 * 
 */
public class ReceivedMessageFileBean implements Serializable {

	private static final long serialVersionUID = 7084661035423218346L;
	private String id = "";
	private String markId = "";
	private String name = "";
	private String ext = "";
	private String from = "";
	private Long size = 0L;
	private String realPath = "";
	private Double second = 0.0;
	private Integer imageWidth = 0;
	private Integer imageHeight = 0;
	private Integer mthumbnailWidth = 0;
	private Integer mthumbnailHeight = 0;
	private boolean selfFlag = false;
	private Integer voiceState = 0;
	private String shareCode;
	private String pathId;
	private String uId;
	

	public ReceivedMessageFileBean() {

	}

	/**
	 * A null argument leaves every default in place. Otherwise thirteen values are copied as they
	 * stand, so a null name or size in the source replaces the empty or zero default here. markId,
	 * realPath, selfFlag and voiceState are not copied and keep their defaults.
	 */
	public ReceivedMessageFileBean(BaseFileBean baseFileBean) {
		if (baseFileBean != null) {
			this.id = baseFileBean.getId();
			this.name = baseFileBean.getName();
			this.ext = baseFileBean.getExt();
			this.from = baseFileBean.getFrom();
			this.second = baseFileBean.getSecond();
			this.size = baseFileBean.getSize();
			this.imageHeight = baseFileBean.getImageHeight();
			this.imageWidth = baseFileBean.getImageWidth();
			this.mthumbnailHeight = baseFileBean.getMthumbnailHeight();
			this.mthumbnailWidth = baseFileBean.getMthumbnailWidth();
			this.shareCode = baseFileBean.getShareCode();
			this.pathId = baseFileBean.getPathId();
			this.uId = baseFileBean.getuId();
		}
	}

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

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	/**
	 * With realPath empty or null, a file URL F and id abc yield F + image/obtain/abc_mobile. A
	 * set realPath is returned unchanged, the same value getRealPath gives, and a null id is
	 * joined as the text null.
	 */
	public String getThumbnailPath() {
		if (realPath != null && !realPath.isEmpty())
			return realPath;
		else
			return UrlConstant.getFileUrl() + "image/obtain/" + this.getId()
					+ "_mobile";
	}

	/**
	 * Uses the same fallback as getThumbnailPath without the _mobile suffix, so id abc gives F +
	 * image/obtain/abc. The base is read from configuration on each call, not stored.
	 */
	public String getRealPath() {
		if (realPath != null && !realPath.isEmpty())
			return realPath;
		else
			return UrlConstant.getFileUrl() + "image/obtain/" + this.getId();
	}

	public void setRealPath(String realPath) {
		this.realPath = realPath;
	}

	public Double getSecond() {
		return second;
	}

	public void setSecond(Double second) {
		this.second = second;
	}

	public String getMarkId() {
		return markId;
	}

	public void setMarkId(String markId) {
		this.markId = markId;
	}

	public Integer getVoiceState() {
		return voiceState;
	}

	public void setVoiceState(Integer voiceState) {
		this.voiceState = voiceState;
	}

	public Integer getMthumbnailHeight() {
		return mthumbnailHeight;
	}

	public void setMthumbnailHeight(Integer mthumbnailHeight) {
		this.mthumbnailHeight = mthumbnailHeight;
	}

	public Integer getMthumbnailWidth() {
		return mthumbnailWidth;
	}

	public void setMthumbnailWidth(Integer mthumbnailWidth) {
		this.mthumbnailWidth = mthumbnailWidth;
	}

	public Integer getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(Integer imageHeight) {
		this.imageHeight = imageHeight;
	}

	public Integer getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(Integer imageWidth) {
		this.imageWidth = imageWidth;
	}

	public boolean isSelfFlag() {
		return selfFlag;
	}

	public void setSelfFlag(boolean selfFlag) {
		this.selfFlag = selfFlag;
	}

	public String getuId() {
		return uId;
	}

	public void setuId(String uId) {
		this.uId = uId;
	}

	/**
	 * Prints the realPath field itself, so an unset path shows as empty rather than the fallback
	 * address the getters build.
	 */
	@Override
	public String toString() {
		return "ReceivedMessageFileBean [id=" + id + ", markId=" + markId
				+ ", name=" + name + ", ext=" + ext + ", from=" + from
				+ ", size=" + size + ", realPath=" + realPath + ", second="
				+ second + ", imageWidth=" + imageWidth + ", imageHeight="
				+ imageHeight + ", mthumbnailWidth=" + mthumbnailWidth
				+ ", mthumbnailHeight=" + mthumbnailHeight + ", shareCode="
				+ shareCode + ", pathId=" + pathId + ", uId=" + uId
				+ ", selfFlag=" + selfFlag + ", voiceState=" + voiceState + "]";
	}
}
