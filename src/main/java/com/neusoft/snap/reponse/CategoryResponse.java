/*
 * Flattens a folder listing reply into one list of FileVO, with folders first and then files.
 * parseJson reads the top-level "dir" array and tags each entry with file type "dir", then reads
 * the "file" array and tags each entry "file". Callers tell the two kinds apart by that type
 * rather than by position.
 */
package com.neusoft.snap.reponse;

import com.neusoft.nmaf.network.http.Response;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.vo.FileVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryResponse extends Response {
	private static final long serialVersionUID = 1L;
	/**
	 * Null until parseJson runs, then replaced with a fresh list on each call, so getmFileVOs
	 * returns null on an unparsed response.
	 */
	private List<FileVO> mFileVOs = null;

	@Override
	public void parseJson(JSONObject obj) {
		super.parseJson(obj);
		mFileVOs = new ArrayList<FileVO>();
		// One try covers both arrays, so a bad folder entry also skips every file; whatever was
		// added before the failure is kept.
		try {

			JSONArray mJsonArray = obj.getJSONArray("dir");
			for (int i = 0; i < mJsonArray.length(); i++) {
				FileVO mFileVO = new FileVO();
				JSONObject mObject = (JSONObject) mJsonArray.get(i);
				mFileVO.setFileType("dir");
				mFileVO.setFileAmount((mObject.getString("fileAmount")));
				mFileVO.setId(mObject.getString("id"));
				mFileVO.setName(mObject.getString("name"));
				mFileVO.setOrderNumber(mObject.getString("orderNumber"));
				mFileVO.setOwner(mObject.getString("owner"));
				// Unlike the surrounding fields, creator is read through MyJsonUtils rather than
				// directly from the object.
				mFileVO.setCreator(MyJsonUtils.getString(mObject, "creator"));
				mFileVO.setParent(mObject.getString("parent"));
				mFileVOs.add(mFileVO);
			}

			mJsonArray = obj.getJSONArray("file");
			for (int i = 0; i < mJsonArray.length(); i++) {
				FileVO mFileVO = new FileVO();
				JSONObject mObject = (JSONObject) mJsonArray.get(i);
				mFileVO.setFileType("file");
				mFileVO.setCompressed(mObject.getString("compressed"));
				mFileVO.setDescription(mObject.getString("description"));
				mFileVO.setId(mObject.getString("id"));
				mFileVO.setUid(mObject.getString("uid"));
				mFileVO.setName(mObject.getString("name"));
				mFileVO.setOwner(mObject.getString("owner"));
				mFileVO.setPath(mObject.getString("path"));
				mFileVO.setPreview(mObject.getString("preview"));
				mFileVO.setPublisherName(mObject.getString("publisherName"));
				mFileVO.setSizeInBytes(mObject.getString("sizeInBytes"));
				mFileVO.setType(mObject.getString("type"));
				mFileVO.setUid(mObject.getString("uid"));
				mFileVO.setUploadTime(mObject.getString("uploadTime"));
				mFileVOs.add(mFileVO);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<FileVO> getmFileVOs() {
		return mFileVOs;
	}

	public void setmFileVOs(List<FileVO> mFileVOs) {
		this.mFileVOs = mFileVOs;
	}

}
