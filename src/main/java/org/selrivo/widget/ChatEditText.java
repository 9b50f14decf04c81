/*
 * An EditText that tells its handler about pastes. After the text menu's paste item has run, it
 * sends a message whose data bundle has "type" set to MyHttpConnection.PasteRefresh. Nothing is
 * sent until setHandler is given a handler.
 */
package org.selrivo.widget;

import org.selrivo.MyHttpConnection;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 聊天输入框: 粘贴后通知 handler 重新显示表情 (type = PasteRefresh)
 */
public class ChatEditText extends EditText
{
	private Handler mHandler = null;

	public ChatEditText(Context context)
	{
		super(context);
	}

	public ChatEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ChatEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setHandler(Handler handler)
	{
		mHandler = handler;
	}

	@Override
	public boolean onTextContextMenuItem(int id)
	{
		// The super call runs first, so the pasted text is already in the field when the handler
		// acts on the message.
		boolean result = super.onTextContextMenuItem(id);
		if (id == android.R.id.paste && mHandler != null) {
			Message msg = mHandler.obtainMessage();
			Bundle data = new Bundle();
			data.putInt("type", MyHttpConnection.PasteRefresh);
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
		return result;
	}
}
