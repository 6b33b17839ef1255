package com.neusoft.nmaf.im;

import static org.junit.Assert.assertEquals;

import com.neusoft.nmaf.im.beans.ReceivedMessageBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A SockJS "a[...]" MESSAGE frame from the IM server becomes a ReceivedMessageBean with its headers and body. */
@RunWith(RobolectricTestRunner.class)
public class EscapeUtilTest {

    @Test
    public void historyArrayFrameGivesMessagesWithTextAndFile() {
        String dest = Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr().replace("{id}", "u2").replace("{cursor}", "now");
        String frame = "a[\"MESSAGE\\ndestination:" + dest + "\\ncontent-type:application/json;charset=UTF-8"
                + "\\nsubscription:android-abcdef\\nmessage-id:m-3\\ncontent-length:200\\n\\n"
                + "[{\\\"id\\\":\\\"r1\\\",\\\"sender\\\":\\\"u2\\\",\\\"recipient\\\":\\\"u1\\\",\\\"time\\\":1500,"
                + "\\\"message\\\":\\\"{\\\\\\\"msg\\\\\\\":\\\\\\\"说 \\\\\\\\\\\\\\\"好\\\\\\\\\\\\\\\"\\\\\\\"}\\\"},"
                + "{\\\"id\\\":\\\"r2\\\",\\\"sender\\\":\\\"u1\\\",\\\"time\\\":1600,\\\"message\\\":"
                + "\\\"{\\\\\\\"msg\\\\\\\":\\\\\\\"[图片]\\\\\\\",\\\\\\\"file\\\\\\\":\\\\\\\"{\\\\\\\\\\\\\\\"id"
                + "\\\\\\\\\\\\\\\":\\\\\\\\\\\\\\\"img9\\\\\\\\\\\\\\\",\\\\\\\\\\\\\\\"from\\\\\\\\\\\\\\\":"
                + "\\\\\\\\\\\\\\\"image\\\\\\\\\\\\\\\",\\\\\\\\\\\\\\\"imageWidth\\\\\\\\\\\\\\\":64}\\\\\\\"}\\\"}]"
                + "\\u0000\"]";

        ReceivedMessageBean bean = EscapeUtil.str2Bean(frame);

        assertEquals("MESSAGE", bean.getCommand());
        assertEquals(dest, bean.getDestination());
        assertEquals("200", bean.getContentLength());
        ReceivedMessageBodyBean first = bean.getData().getDatas().get(0);
        ReceivedMessageBodyBean second = bean.getData().getDatas().get(1);
        assertEquals("r1", first.getId());
        assertEquals("说 \"好\"", first.getMessage().getMsg());
        assertEquals("", first.getMessage().getFmfb().getFrom());
        assertEquals(Long.valueOf(1600), second.getTime());
        assertEquals("img9", second.getMessage().getFmfb().getId());
        assertEquals(Integer.valueOf(64), second.getMessage().getFmfb().getImageWidth());
        assertEquals(-1, first.compareTo(second));
    }

    @Test
    public void headerValueKeepsItsColonsAndMayBeEmpty() {
        String frame = "a[\"MESSAGE\\ndestination:/user/queue/x\\nmessage-id:ID:im-1:2:3\\nreceipt:\\n\\n"
                + "{\\\"name\\\":\\\"读书\\\"}\\u0000\"]";

        ReceivedMessageBean bean = EscapeUtil.str2Bean(frame);

        assertEquals("ID:im-1:2:3", bean.getMessageId());
        assertEquals("读书", bean.getData().getName());
    }
}
