package com.neusoft.snap.reponse;

import com.neusoft.nmaf.network.http.Response;
import com.neusoft.snap.vo.CommentVO;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments of a task (task/comment/obtain): result.comments, each with commentId, userName,
 * userAvatar, commentTime (epoch milliseconds) and content, in server order.
 */
public class CommentResponse extends Response {

	private static final long serialVersionUID = 1L;

	private List<CommentVO> mCommentVOs = new ArrayList<CommentVO>();

	/**
	 * A missing result or comments array leaves the list empty.
	 */
	@Override
	public void parseJson(JSONObject obj) {
		super.parseJson(obj);
		mCommentVOs = new ArrayList<CommentVO>();
		JSONObject result = obj.optJSONObject("result");
		JSONArray comments = result == null ? null : result.optJSONArray("comments");
		if (comments == null) {
			return;
		}
		for (int i = 0; i < comments.length(); i++) {
			JSONObject item = comments.optJSONObject(i);
			if (item == null) {
				continue;
			}
			CommentVO vo = new CommentVO();
			vo.setCommentId(item.optString("commentId"));
			vo.setUserName(item.optString("userName"));
			vo.setUserAvatar(item.optString("userAvatar"));
			vo.setCommentTime(item.optString("commentTime"));
			vo.setContent(item.optString("content"));
			mCommentVOs.add(vo);
		}
	}

	public List<CommentVO> getmCommentVOs() {
		return mCommentVOs;
	}
}
