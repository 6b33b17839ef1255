/*
 * Turns one received IM text frame into a ReceivedMessageBean. str2Bean cuts fixed framing off
 * both ends and splits the headers from the body at the first escaped blank line. It passes each
 * header line, and the unescaped body, to assembler. assembler maps known header keys onto bean
 * setters and parses the body as a JSON array, a JSON object or an integer. fillBodyBean copies
 * each recognised key of one JSON object onto a body bean and its message bean, parsing again the
 * fields that hold JSON text. The class keeps no state; everything is written into the bean passed
 * along.
 */
package com.neusoft.nmaf.im;

import com.neusoft.nmaf.im.beans.ReceivedMessageBaseBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageDeptBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageFileBean;
import com.neusoft.nmaf.utils.NMafStringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EscapeUtil {

    /**
     * Never returns null; a frame with no recognised header or body still yields a bean. Needs a
     * non-null messageStr of at least 11 characters, or substring throws.
     */
    public static ReceivedMessageBean str2Bean(String messageStr) {
        ReceivedMessageBean rmb = new ReceivedMessageBean();
        // The first 3 and last 8 characters are cut off unread, whatever they hold.
        String origin = messageStr.substring(3, messageStr.length() - 8);
        // 头部与消息体之间以转义后的空行分隔
        String[] info = origin.split("\\\\n\\\\n");
        // The separators are the two-character text backslash-n, not real newlines. Only the first
        // two parts are used, so any text after a second escaped blank line is dropped.
        String headerStr = info[0];
        String bodyStr = "";
        if (info.length > 1) {
            // Unescapes the body: backslash-quote becomes a quote, so {\"a\":1} becomes {"a":1}.
            bodyStr = info[1].replaceAll("\\\\\\\"", "\"");
            // Runs after the quote step and turns each doubled backslash into a single one.
            bodyStr = bodyStr.replaceAll("\\\\\\\\", "\\\\");
        }
        // Header lines are split on the same literal backslash-n text.
        String[] headers = headerStr.split("\\\\n");
        for (String header : headers) {
            // The line is split at the first colon only, so the value keeps any later colons, and
            // a line of the form "key:" gives an empty value. Keys
            // are not trimmed and are matched case-sensitively in assembler.
            if (header.indexOf(":") >= 0 && header.indexOf("{") < 0) {
                String[] split = header.split(":", 2);
                assembler(rmb, split[0], split[1]);
            } else {
                // Lines with no colon, or with a brace, are stored as the command; with several
                // such lines the last one wins.
                assembler(rmb, "command", header);
            }
        }
        // bodyStr is never null here, so only an empty or whitespace-only body skips data parsing.
        if (bodyStr != null && !bodyStr.trim().isEmpty()) {
            assembler(rmb, "data", bodyStr);
        }
        return rmb;
    }

    /**
     * The data key always replaces rmb's body with a new body bean, even when parsing fails.
     * Unknown keys are ignored, and the same rmb is returned.
     */
    private static ReceivedMessageBean assembler(ReceivedMessageBean rmb, String key, String value) {
        if (key.equals("data")) {
            ReceivedMessageBaseBean rmBaseBean = new ReceivedMessageBaseBean();
            ReceivedMessageBodyBean rmBodyBean = new ReceivedMessageBodyBean();
            List<ReceivedMessageBodyBean> rmBodyBeans = new ArrayList<ReceivedMessageBodyBean>();
            // The branch is chosen by the first character, with no trimming. A body starting with
            // a space falls to the integer branch, fails there and leaves an empty body bean.
            if (value.startsWith("[")) {
                try {
                    // Each element must be a JSON object and gets its own body bean and message
                    // bean, so a two-element array yields two datas entries.
                    JSONArray data = new JSONArray(value);
                    for (int i = 0; i < data.length(); i++) {
                        ReceivedMessageBodyBean item = new ReceivedMessageBodyBean();
                        ReceivedMessageBaseBean itemBaseBean = new ReceivedMessageBaseBean();
                        JSONObject jsonObject = data.getJSONObject(i);
                        fillBodyBean(item, itemBaseBean, jsonObject);
                        rmBodyBeans.add(item);
                    }
                    // If any element fails to parse, the catch below keeps the elements parsed
                    // before it.
                    rmBodyBean.setDatas(rmBodyBeans);
                } catch (JSONException e) {
                    e.printStackTrace();
                    rmBodyBean.setDatas(rmBodyBeans);
                }
            } else if (value.startsWith("{")) {
                try {
                    // On a JSONException partway through, fields already set stay on rmBodyBean,
                    // but its message bean is not attached.
                    fillBodyBean(rmBodyBean, rmBaseBean, new JSONObject(value));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    rmBodyBean.setOnline(Integer.parseInt(value));
                } catch (Exception e) {
                    // 非数字的消息体忽略
                }
            }
            rmb.setData(rmBodyBean);
        } else if (key.equals("content-length")) {
            rmb.setContentLength(value);
        } else if (key.equals("command")) {
            rmb.setCommand(value);
        } else if (key.equals("content-type")) {
            rmb.setContentType(value);
        } else if (key.equals("destination")) {
            rmb.setDestination(value);
        } else if (key.equals("message-id")) {
            rmb.setMessageId(value);
        } else if (key.equals("subscription")) {
            rmb.setSubscription(value);
        }

        return rmb;
    }

    /**
     * Reads only the keys that are present, and later reads of the same field win. A value of the
     * wrong type throws JSONException, which stops the copy before rmBaseBean is attached.
     */
    private static ReceivedMessageBodyBean fillBodyBean(ReceivedMessageBodyBean rmBodyBean, ReceivedMessageBaseBean rmBaseBean, JSONObject data) throws JSONException {
        if (data.has("companyCount")) {
            rmBodyBean.setCompanyCount(data.getInt("companyCount"));
        }
        if (data.has("onlineCount")) {
            rmBodyBean.setOnlineCount(data.getInt("onlineCount"));
        }
        if (data.has("unreadCount")) {
            rmBodyBean.setUnreadCount(data.getInt("unreadCount"));
        }

        if (data.has("unreadGroupCount")) {
            rmBodyBean.setUnreadGroupCount(data.getInt("unreadGroupCount"));
        }

        if (data.has("sender")) {
            rmBodyBean.setSender(data.getString("sender"));
        }
        if (data.has("recipient")) {
            rmBodyBean.setRecipient(data.getString("recipient"));
        }
        if (data.has("recipientName")) {
            rmBodyBean.setRecipientName(data.getString("recipientName"));
        }
        // sender is read a second time; this read replaces the first one and maps a JSON null to
        // an empty string.
        if (data.has("sender")) {
            rmBodyBean.setSender(data.isNull("sender") ? "" : data.getString("sender"));
        }
        if (data.has("senderName")) {
            rmBodyBean.setSenderName(data.isNull("senderName") ? "" : data.getString("senderName"));
        }
        if (data.has("time")) {
            rmBodyBean.setTime(data.getLong("time"));
        }
        if (data.has("chatTime")) {
            // A JSON null chatTime is stored as 0. The other isNull guards below give an empty
            // string, except online (-1), newMsgCtr (0) and state (close).
            rmBodyBean.setChatTime(data.isNull("chatTime") ? 0 : data.getLong("chatTime"));
        }
        if (data.has("securityFlag")) {
            rmBodyBean.setSecurityFlag(data.getBoolean("securityFlag"));
        }
        if (data.has("referUserIdList")) {
            // The value is taken as text whatever its JSON type, then split on commas; an empty
            // string leaves the list unset.
            String referUserIdStr = data.get("referUserIdList").toString();
            if (NMafStringUtils.isNotEmpty(referUserIdStr)) {
                List<String> referUserIdList = NMafStringUtils.spliterStr(referUserIdStr, ",");
                rmBodyBean.setReferUserIdList(referUserIdList);
            }
        }
        // message holds either plain text, stored as msg, or a JSON object encoded as a string
        // whose fields go onto rmBaseBean.
        if (data.has("message")) {
            String msgString = data.getString("message");
            if (msgString.startsWith("{")) {
                JSONObject message = new JSONObject(msgString);
                if (message.has("msg")) {
                    rmBaseBean.setMsg(message.getString("msg"));
                }
                if (message.has("url")) {
                    rmBaseBean.setUrl(message.getString("url"));
                }
                if (message.has("fun")) {
                    rmBaseBean.setFun(message.getString("fun"));
                }
                if (message.has("funname")) {
                    rmBaseBean.setFunname(message.getString("funname"));
                }
                if (message.has("friendId")) {
                    rmBaseBean.setFriendId(message.getString("friendId"));
                }
                if (message.has("type")) {
                    rmBaseBean.setType(message.getString("type"));
                }
                if (message.has("file")) {
                    // file is JSON text nested inside the message JSON, so it is parsed a second
                    // time into a ReceivedMessageFileBean.
                    String msg = message.getString("file");
                    JSONObject file = new JSONObject(msg);

                    ReceivedMessageFileBean rmfb = new ReceivedMessageFileBean();

                    if (file.has("id")) {
                        rmfb.setId(file.getString("id"));
                    }
                    if (file.has("uid")) {
                        rmfb.setuId(file.getString("uid"));
                    }
                    if (file.has("name")) {
                        rmfb.setName(file.getString("name"));
                    }
                    if (file.has("size")) {
                        rmfb.setSize(file.getLong("size"));
                    }
                    if (file.has("ext")) {
                        rmfb.setExt(file.getString("ext"));
                    }
                    if (file.has("from")) {
                        rmfb.setFrom(file.getString("from"));
                    }
                    if (file.has("second")) {
                        rmfb.setSecond(file.getDouble("second"));
                    }
                    if (file.has("imageWidth")) {
                        rmfb.setImageWidth(file.getInt("imageWidth"));
                    }
                    if (file.has("imageHeight")) {
                        rmfb.setImageHeight(file.getInt("imageHeight"));
                    }
                    if (file.has("mthumbnailWidth")) {
                        rmfb.setMthumbnailWidth(file.getInt("mthumbnailWidth"));
                    }
                    if (file.has("mthumbnailHeight")) {
                        rmfb.setMthumbnailHeight(file.getInt("mthumbnailHeight"));
                    }
                    rmBaseBean.setFmfb(rmfb);
                }
            } else {
                rmBaseBean.setMsg(msgString);
            }
        }
        if (data.has("depts")) {

            // depts is read as a string and parsed as a JSON array of objects. Each becomes a dept
            // bean appended to the bean's existing depts list, so repeated fills of the same bean
            // accumulate entries.
            JSONArray deptsJson = new JSONArray(data.getString("depts"));
            for (int i = 0; i < deptsJson.length(); i++) {
                ReceivedMessageDeptBean deptItem = new ReceivedMessageDeptBean();
                JSONObject jsonObject = deptsJson.getJSONObject(i);
                if (jsonObject.has("allCount")) {
                    deptItem.setAllCount(jsonObject.getInt("allCount"));
                }
                if (jsonObject.has("onlineCount")) {
                    deptItem.setOnlineCount(jsonObject.getInt("onlineCount"));
                }
                if (jsonObject.has("name")) {
                    deptItem.setName(jsonObject.getString("name"));
                }
                if (jsonObject.has("changed")) {
                    deptItem.setChanged(jsonObject.getBoolean("changed"));
                }
                if (jsonObject.has("id")) {
                    deptItem.setId(jsonObject.getString("id"));
                }

                rmBodyBean.getDepts().add(deptItem);
            }
        }
        if (data.has("userIdList")) {
            JSONArray userIdListJson = new JSONArray(data.getString("userIdList"));
            for (int i = 0; i < userIdListJson.length(); i++) {
                // Each element is cast to String. A non-string element raises ClassCastException,
                // which the JSONException handlers in assembler do not catch.
                String userid = (String) userIdListJson.get(i);
                rmBodyBean.getUserIdList().add(userid);
            }
        }
        if (data.has("conferenceId")) {
            rmBodyBean.setTeleconfrenceId(data.getString("conferenceId"));
        }
        if (data.has("conferenceType")) {
            rmBodyBean.setConferenceType(data.getString("conferenceType"));
        }
        if (data.has("id")) {
            rmBodyBean.setId(data.getString("id"));
        }

        if (data.has("type")) {
            rmBodyBean.setType(data.isNull("type") ? "" : data.getString("type"));
        }
        if (data.has("value")) {
            rmBodyBean.setValue(data.isNull("value") ? "" : data.getString("value"));
        }

        if (data.has("name")) {
            rmBodyBean.setName(data.getString("name"));
        }

        if (data.has("online")) {
            rmBodyBean.setOnline(data.isNull("online") ? -1 : data.getInt("online"));
        }

        if (data.has("newMsgCtr")) {

            rmBodyBean.setNewMsgCtr(data.isNull("newMsgCtr") ? 0 : data.getInt("newMsgCtr"));
        }

        if (data.has("avatar")) {

            rmBodyBean.setAvatar(data.getString("avatar"));

        }

        if (data.has("dept")) {

            rmBodyBean.setDept(data.isNull("dept") ? "" : data.getString("dept"));
        }
        if (data.has("count")) {
            rmBodyBean.setCount(data.getInt("count"));
        }
        if (data.has("creatorId")) {
            rmBodyBean.setCreatorId(data.isNull("creatorId") ? "" : data.getString("creatorId"));
        }
        if (data.has("userId")) {
            rmBodyBean.setUserId(data.isNull("userId") ? "" : data.getString("userId"));
        }
        if (data.has("data")) {
            // data holds the JSON text of a nested object; only its discussion group id and name
            // are read.
            JSONObject nestedData = new JSONObject(data.getString("data"));
            if (nestedData.has("discussionGroupId")) {
                rmBodyBean.setDiscussionGroupId(nestedData.getString("discussionGroupId"));
            }
            if (nestedData.has("discussionGroupName")) {

                rmBodyBean.setDiscussionGroupName(nestedData.getString("discussionGroupName"));
            }
        }
        // A top-level discussionGroupId is read after the nested one and overrides it: nested g1
        // with top-level g2 leaves g2.
        if (data.has("discussionGroupId")) {
            rmBodyBean.setDiscussionGroupId(data.isNull("discussionGroupId") ? "" : data.getString("discussionGroupId"));
        }
        if (data.has("code")) {
            rmBodyBean.setCode(data.isNull("code") ? "" : data.getString("code"));
        }

        if (data.has("msg")) {
            rmBodyBean.setMsg(data.isNull("msg") ? "" : data.getString("msg"));

        }

        if (data.has("senderAvatar")) {
            rmBodyBean.setSenderAvatar(data.isNull("senderAvatar") ? "" : data.getString("senderAvatar"));

        }
        if (data.has("contactId")) {
            rmBodyBean.setContactId(data.isNull("contactId") ? "" : data.getString("contactId"));

        }
        if (data.has("state")) {
            rmBodyBean.setState(data.isNull("state") ? "close" : data.getString("state"));
        }

        // Reached for every object that parsed fully, so the body then carries a message bean,
        // which is empty when there was no message key.
        rmBodyBean.setMessage(rmBaseBean);

        return rmBodyBean;
    }
}
