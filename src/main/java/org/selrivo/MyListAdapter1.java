/*
 * Binds chat messages to list rows, placing each MessageItem either on the logged-in member's side
 * or on the other person's side, and showing it as text, a picture or a voice clip. getView picks
 * the side by comparing the sender with the logged-in member and fills the row. It then adds a
 * time header unless the previous message is under a minute older. Voice rows share one
 * MediaPlayer: the click handlers set each item's playing flag, track the started row in
 * curClickPos, and call stopPlaying before startPlaying, while notifyDataSetChanged redraws the
 * icons. The host should call doFinish when done so the player is released.
 */
package org.selrivo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.star.xuanshang.MyBaseActivity;
import com.star.xuanshang.R;
import com.star.xuanshang.UIBaseActivity;
import com.star.xuanshang.chattingActivity;
import com.star.xuanshang.otherManDetail;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.selrivo.items.MessageItem;

/**
 * The lint suppression covers the SimpleDateFormat built in getView with the default locale.
 */
@SuppressLint("SimpleDateFormat")
public class MyListAdapter1 extends BaseAdapter {
    private Context mContext;
    /**
     * Must hold MessageItem elements, since getView and every click handler cast each entry. The
     * reference is kept, not copied, so the caller's later changes show after
     * notifyDataSetChanged.
     */
    private ArrayList<?> arrListItem = null;
    /**
     * Application object, cast in the constructor; it supplies the logged-in user and GetSendText,
     * which is used for text bodies.
     */
    MyGlobal myglobal = null;
    /**
     * Passed as the personid extra when the other person's avatar is tapped.
     */
    public String selectedIdx = "";
    public String etValue = "";
    public boolean editMode = false;
    public int param = 0;
    ListView mListView = null;
    /**
     * Single player for voice clips, null when nothing is loaded; stopPlaying releases and clears
     * it before each new clip.
     */
    private MediaPlayer mPlayer = null;
    /**
     * Row index of the clip last started, or -1 for none. It is used to clear that item's flag
     * when another clip starts, and is read by the completion and error paths.
     */
    int curClickPos = -1;
    public ProgressBar upload_progress = null;

    /**
     * The context's application must be a MyGlobal, and getView further needs the context itself
     * to be a UIBaseActivity.
     */
    public MyListAdapter1(Context context, ArrayList<?> arrItem) {
        mContext = context;
        arrListItem = arrItem;
        myglobal = (MyGlobal) context.getApplicationContext();
    }

    @Override
    public int getCount() {
        return arrListItem.size();
    }

    @Override
    public Object getItem(int position) {
        return arrListItem.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id names a different message once the list shifts.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A position past the list end returns convertView unchanged, which can be null.
        if (position >= arrListItem.size()) {
            return v;
        }

        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rows are recycled and a layout is inflated only when no convertView is offered, so each
        // branch below must set every visibility it relies on.
        if (v == null) {
            v = vi.inflate(R.layout.list_item_xiaoxineirong, null);
        }

        // A null list entry gets no binding and comes back as the bare, possibly recycled, view.
        if (v != null && arrListItem.get(position) != null) {
            TextView tvTitle = (TextView) v.findViewById(R.id.tvItemTitle);
            MessageItem item = (MessageItem) arrListItem.get(position);
            LinearLayout otherLayout = (LinearLayout) v.findViewById(R.id.otherLayout);
            RelativeLayout myLayout = (RelativeLayout) v.findViewById(R.id.myLayout);

            ImageView ivOtherPhoto = (ImageView) v.findViewById(R.id.ivOtherPhoto);
            TextView tvOtherContent = (TextView) v.findViewById(R.id.tvOtherContent);

            ImageView ivMyPhoto = (ImageView) v.findViewById(R.id.ivMyPhoto);
            TextView tvMyContent = (TextView) v.findViewById(R.id.tvMyContent);
            LinearLayout otherProgLayout = (LinearLayout) v.findViewById(R.id.otherProgLayout);
            LinearLayout myProgLayout = (LinearLayout) v.findViewById(R.id.myProgLayout);
            LinearLayout otherVoiceLayout = (LinearLayout) v.findViewById(R.id.otherVoiceLayout);
            ImageView ivOtherVoice = (ImageView) v.findViewById(R.id.ivOtherVoice);
            TextView tvOtherVoiceLength = (TextView) v.findViewById(R.id.tvOtherVoiceLength);

            LinearLayout myVoiceLayout = (LinearLayout) v.findViewById(R.id.myVoiceLayout);
            ImageView ivMyVoice = (ImageView) v.findViewById(R.id.ivMyVoice);
            TextView tvMyVoiceLength = (TextView) v.findViewById(R.id.tvMyVoiceLength);
            LinearLayout otherPicLayout = (LinearLayout) v.findViewById(R.id.otherPicLayout);
            ImageView ivOtherSendPhoto = (ImageView) v.findViewById(R.id.ivOtherSendPhoto);

            LinearLayout myPicLayout = (LinearLayout) v.findViewById(R.id.myPicLayout);
            ImageView ivMySendPhoto = (ImageView) v.findViewById(R.id.ivMySendPhoto);

            // The hint view is hidden for messages from either side.
            TextView tvItemHint = (TextView) v.findViewById(R.id.tvItemHint);

            // Messages whose sender is the logged-in member fill myLayout with the member's own
            // photo; all others fill otherLayout.
            if (item.getSenderIdx().equals(myglobal.user.getMemberIdx())) {
                tvItemHint.setVisibility(View.GONE);
                // The progress layout shows only while the item is still uploading.
                if (item.isBeingUpload()) {
                    myProgLayout.setVisibility(View.VISIBLE);
                } else {
                    myProgLayout.setVisibility(View.GONE);
                }
                otherLayout.setVisibility(View.GONE);
                myLayout.setVisibility(View.VISIBLE);
                // The avatar URL is the photo base URL plus the item's user photo name. The
                // imageLoader and display options require mContext to be a UIBaseActivity.
                String url = MyHttpConnection.photo_url + item.getUserPhoto();
                ((UIBaseActivity) mContext).imageLoader.displayImage(url, ivMyPhoto,
                        ((UIBaseActivity) mContext).optionsPortrait);

                // Each file type shows its own view and hides the rest. A type other than Text,
                // Image or Audio changes none of them, so the row keeps whatever the recycled view
                // had.
                if (item.getFileType().equals("Text")) {
                    tvMyContent.setVisibility(View.VISIBLE);
                    myVoiceLayout.setVisibility(View.GONE);
                    myPicLayout.setVisibility(View.GONE);
                    tvMyVoiceLength.setVisibility(View.GONE);
                    tvMyContent.setText(myglobal.GetSendText(mContext, item.getMsgContent()));
                    tvMyContent.setTag(Integer.toString(position));
                } else if (item.getFileType().equals("Image")) {
                    myPicLayout.setVisibility(View.VISIBLE);
                    myVoiceLayout.setVisibility(View.GONE);
                    tvMyContent.setVisibility(View.GONE);
                    tvMyVoiceLength.setVisibility(View.GONE);

                    // Padding around the sent picture is in pixels.
                    myPicLayout.setPadding(30, 25, 30, 25);
                    String pic_url = MyHttpConnection.chat_file_url + item.getMsgContent();
                    ((UIBaseActivity) mContext).imageLoader.displayImage(pic_url, ivMySendPhoto,
                            ((UIBaseActivity) mContext).optionsNone);
                    // The row position is stored as a string tag. The handler reads it back from
                    // the clicked view and looks the item up again in arrListItem.
                    ivMySendPhoto.setTag(Integer.toString(position));
                    ivMySendPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int pos = MyUtil.getIntFromString((String) v.getTag());
                            MessageItem item = (MessageItem) arrListItem.get(pos);
                            String url = MyHttpConnection.chat_file_url + item.getMsgContent();

                            // Opening the full picture needs the host to be a chattingActivity
                            // with an ivBigPic view and a MyBaseActivity for the loader. It loads
                            // the same chat file URL into that view and makes it visible.
                            ImageView ivBig = (ImageView) ((chattingActivity) mContext).findViewById(R.id.ivBigPic);
                            ((MyBaseActivity) mContext).imageLoader.displayImage(url, ivBig,
                                    ((MyBaseActivity) mContext).optionsNone1);

                            ivBig.setVisibility(View.VISIBLE);
                        }
                    });
                } else if (item.getFileType().equals("Audio")) {
                    myVoiceLayout.setVisibility(View.VISIBLE);
                    tvMyVoiceLength.setVisibility(View.VISIBLE);
                    tvMyContent.setVisibility(View.GONE);
                    myPicLayout.setVisibility(View.GONE);

                    // A clip still uploading shows no length. For example, content dir/12_a_b_c
                    // gives the file name 12_a_b_c, which splits into four parts, so the label
                    // reads 12 followed by a quote mark. A name with three or five parts, or a
                    // path without a slash, leaves the label empty.
                    if (!item.isBeingUpload()) {
                        // The voice length is the first of four '_'-separated parts of the file name
                        String url_path = item.getMsgContent();
                        int pos = url_path.lastIndexOf("/");
                        if (pos >= 0) {
                            String file_name = url_path.substring(pos + 1);
                            String[] parts = file_name.split("_");
                            if (parts != null && parts.length == 4) {
                                tvMyVoiceLength.setText(parts[0] + "”");
                            } else {
                                tvMyVoiceLength.setText("");
                            }
                        } else {
                            tvMyVoiceLength.setText("");
                        }
                    } else {
                        tvMyVoiceLength.setText("");
                    }
                    // A playing item shows the animated icon, restarted each time the row is
                    // bound; otherwise it shows the static icon.
                    if (item.isPlaying()) {
                        ivMyVoice.setImageResource(R.anim.voice_to_icon_anim);
                        AnimationDrawable ani = (AnimationDrawable) ivMyVoice.getDrawable();
                        ani.start();
                    } else {
                        ivMyVoice.setImageResource(R.drawable.chatto_voice_playing);
                    }
                    ivMyVoice.setTag(Integer.toString(position));
                    ivMyVoice.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int pos = MyUtil.getIntFromString((String) v.getTag());
                            MessageItem item = (MessageItem) arrListItem.get(pos);

                            // Taps on clips still uploading do nothing.
                            if (!item.isBeingUpload()) {
                                // Tapping the clip that is playing clears its flag and releases
                                // the player; curClickPos keeps its value.
                                if (item.isPlaying()) {
                                    item.setPlaying(false);
                                    stopPlaying();
                                } else {
                                    // Starting a different clip first clears the flag of the row
                                    // recorded in curClickPos, so that row stops animating. It
                                    // then releases the old player before the new one is created.
                                    if (curClickPos >= 0) {
                                        MessageItem item1 = (MessageItem) arrListItem.get(curClickPos);
                                        item1.setPlaying(false);
                                    }
                                    curClickPos = pos;
                                    item.setPlaying(true);
                                    stopPlaying();

                                    // Empty content passes an empty string instead of the bare
                                    // base URL.
                                    String s = (item.getMsgContent().equals("")) ? ""
                                            : (MyHttpConnection.chat_file_url + item.getMsgContent());
                                    startPlaying(s);
                                }

                                // Redrawing the list switches every icon to match the new flags.
                                notifyDataSetChanged();
                            }
                        }
                    });
                }

            } else {
                tvItemHint.setVisibility(View.GONE);
                otherLayout.setVisibility(View.VISIBLE);
                myLayout.setVisibility(View.GONE);

                if (item.isBeingUpload()) {
                    otherProgLayout.setVisibility(View.VISIBLE);
                } else {
                    otherProgLayout.setVisibility(View.GONE);
                }
                // The other side's avatar comes from the item's person photo rather than its user
                // photo.
                String url = MyHttpConnection.photo_url + item.getPersonPhoto();
                ((UIBaseActivity) mContext).imageLoader.displayImage(url, ivOtherPhoto,
                        ((UIBaseActivity) mContext).optionsPortrait);
                // Tapping the other person's avatar opens otherManDetail with the current member
                // as userid and selectedIdx as personid. It then finishes the host, which must be
                // a chattingActivity.
                ivOtherPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent it = new Intent(mContext, otherManDetail.class);
                        it.putExtra("userid", myglobal.user.getMemberIdx());
                        it.putExtra("personid", selectedIdx);
                        mContext.startActivity(it);
                        ((chattingActivity) mContext).finish();
                    }
                });
                // Mirrors the own-message branch using the other side's views.
                if (item.getFileType().equals("Text")) {
                    tvOtherContent.setVisibility(View.VISIBLE);
                    otherVoiceLayout.setVisibility(View.GONE);
                    otherPicLayout.setVisibility(View.GONE);
                    tvOtherVoiceLength.setVisibility(View.GONE);
                    tvOtherContent.setText(myglobal.GetSendText(mContext, item.getMsgContent()));
                    tvOtherContent.setTag(Integer.toString(position));
                } else if (item.getFileType().equals("Image")) {
                    otherPicLayout.setVisibility(View.VISIBLE);
                    tvOtherContent.setVisibility(View.GONE);
                    otherVoiceLayout.setVisibility(View.GONE);
                    tvOtherVoiceLength.setVisibility(View.GONE);

                    otherPicLayout.setPadding(30, 25, 30, 25);
                    String pic_url = MyHttpConnection.chat_file_url + item.getMsgContent();
                    ((UIBaseActivity) mContext).imageLoader.displayImage(pic_url, ivOtherSendPhoto,
                            ((UIBaseActivity) mContext).optionsNone);
                    ivOtherSendPhoto.setTag(Integer.toString(position));
                    ivOtherSendPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int pos = MyUtil.getIntFromString((String) v.getTag());
                            MessageItem item = (MessageItem) arrListItem.get(pos);
                            String url = MyHttpConnection.chat_file_url + item.getMsgContent();

                            ImageView ivBig = (ImageView) ((chattingActivity) mContext).findViewById(R.id.ivBigPic);
                            ((MyBaseActivity) mContext).imageLoader.displayImage(url, ivBig,
                                    ((MyBaseActivity) mContext).optionsNone1);

                            ivBig.setVisibility(View.VISIBLE);
                        }
                    });
                } else if (item.getFileType().equals("Audio")) {
                    otherVoiceLayout.setVisibility(View.VISIBLE);
                    tvOtherVoiceLength.setVisibility(View.VISIBLE);
                    tvOtherContent.setVisibility(View.GONE);
                    otherPicLayout.setVisibility(View.GONE);

                    // Same length parsing as the own-message branch: four '_' parts after the last
                    // slash, otherwise an empty label.
                    if (!item.isBeingUpload()) {
                        String url_path = item.getMsgContent();
                        int pos = url_path.lastIndexOf("/");
                        if (pos >= 0) {
                            String file_name = url_path.substring(pos + 1);
                            String[] parts = file_name.split("_");
                            if (parts != null && parts.length == 4) {
                                tvOtherVoiceLength.setText(parts[0] + "”");
                            } else {
                                tvOtherVoiceLength.setText("");
                            }
                        } else {
                            tvOtherVoiceLength.setText("");
                        }
                    } else {
                        tvOtherVoiceLength.setText("");
                    }
                    // Incoming clips use their own animation and static icon.
                    if (item.isPlaying()) {
                        ivOtherVoice.setImageResource(R.anim.voice_from_icon_anim);
                        AnimationDrawable ani = (AnimationDrawable) ivOtherVoice.getDrawable();
                        ani.start();
                    } else {
                        ivOtherVoice.setImageResource(R.drawable.chatfrom_voice_playing);
                    }
                    ivOtherVoice.setTag(Integer.toString(position));
                    ivOtherVoice.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int pos = MyUtil.getIntFromString((String) v.getTag());
                            MessageItem item = (MessageItem) arrListItem.get(pos);

                            // Same single-player toggle as the own-message voice handler, sharing
                            // curClickPos and mPlayer.
                            if (!item.isBeingUpload()) {
                                if (item.isPlaying()) {
                                    item.setPlaying(false);
                                    stopPlaying();
                                } else {
                                    if (curClickPos >= 0) {
                                        MessageItem pItem1 = (MessageItem) arrListItem.get(curClickPos);
                                        pItem1.setPlaying(false);
                                    }
                                    curClickPos = pos;
                                    item.setPlaying(true);
                                    stopPlaying();

                                    String s = (item.getMsgContent().equals("")) ? ""
                                            : (MyHttpConnection.chat_file_url + item.getMsgContent());
                                    startPlaying(s);
                                }
                                notifyDataSetChanged();
                            }
                        }
                    });
                }
            }

            // Both this message's time and the previous row's must match yyyy-MM-dd HH:mm:ss, read
            // in the default time zone.
            Date date = null;
            Date old_date = null;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {
                date = format.parse(item.getMsgDate());
                if (position > 0) {
                    old_date = format.parse(((MessageItem) arrListItem.get(position - 1)).getMsgDate());
                }
            } catch (ParseException e) {
                // A time that fails to parse returns the bound row without touching tvTitle, which
                // keeps the visibility and text of the recycled view.
                e.printStackTrace();
                return v;
            }
            // Hide the time header when the previous message is less than a minute older
            if (position > 0 && (date.getTime() - old_date.getTime() < 60000)) {
                // For example, messages at 10:00:00 and 10:00:45 differ by 45000 ms, so the second
                // row gets no header.
                tvTitle.setVisibility(View.GONE);
            } else {
                tvTitle.setVisibility(View.VISIBLE);
                // A message dated today shows only its time; older ones show the full date and
                // time. Comparing year, month and day field by field against now needs no 1900 or
                // zero-based adjustment.
                Date current = new Date();
                if (date != null) {
                    if (date.getYear() == current.getYear() && date.getMonth() == current.getMonth()
                            && date.getDate() == current.getDate())
                        tvTitle.setText(getTime(date, 2));
                    else
                        tvTitle.setText(getDateTime(date, 1));
                } else
                    tvTitle.setText(getDateTime(date, 1));
            }
        }

        return v;
    }

    /**
     * Prepares the clip asynchronously and starts it in onPrepared. On completion, the row in
     * curClickPos loses its playing flag and curClickPos returns to -1. An IOException from
     * setDataSource resets the same state at once, so the icon stops animating.
     */
    private void startPlaying(String url) {
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(url);
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mPlayer.prepareAsync();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (curClickPos >= 0) {
                        ((MessageItem) arrListItem.get(curClickPos)).setPlaying(false);
                        curClickPos = -1;
                        notifyDataSetChanged();
                    }
                }

            });
        } catch (IOException e) {
            if (curClickPos >= 0) {
                ((MessageItem) arrListItem.get(curClickPos)).setPlaying(false);
                curClickPos = -1;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Release frees the player entirely, so every clip needs the fresh MediaPlayer that
     * startPlaying creates.
     */
    private void stopPlaying() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Call when the host closes so that any clip still loaded is released.
     */
    public void doFinish() {
        stopPlaying();
    }

    /**
     * Minutes are zero-padded but hours are not, so 9 h 5 min gives 9:05. Type 1 adds a
     * period-of-day prefix chosen by the hour ranges 0-5, 6-11, 12-13, 14-17 and 18-23; any other
     * type, such as the 2 passed by getView, adds none.
     */
    String getTime(Date date, int type) {
        String str = "";
        int h = date.getHours();
        String m = Integer.toString(date.getMinutes());
        if (m.length() == 1)
            m = "0" + m;

        if (type == 1) {
            if (h >= 0 && h < 6)
                str = "早上";
            else if (h >= 6 && h < 12)
                str = "上午";
            else if (h >= 12 && h < 14)
                str = "中午";
            else if (h >= 14 && h < 18)
                str = "下午";
            else if (h >= 18 && h < 24)
                str = "晚上";
        }

        return str + Integer.toString(h) + ":" + m;
    }

    /**
     * Type 1 gives year-month-day followed by the time, adding 1900 to the year and 1 to the
     * zero-based month, with no padding. Other types give month-day followed by a fixed suffix
     * character.
     */
    String getDateTime(Date date, int type) {
        if (type == 1)
            return Integer.toString(date.getYear() + 1900) + "-"
                    + Integer.toString(date.getMonth() + 1) + "-"
                    + Integer.toString(date.getDate()) + " " +
                    getTime(date, 2);
        else
            return Integer.toString(date.getMonth() + 1) + "-"
                    + Integer.toString(date.getDate()) + "日";
    }

    /**
     * Splits a count of seconds into zero-padded hours, minutes and seconds; 3725 gives 01:02:05.
     * Hours are not wrapped, so 100 hours or more print extra digits.
     */
    String getTimeString(long time) {
        return String.format("%02d:%02d:%02d", time / 3600, (time % 3600) / 60, (time % 60));
    }
}
